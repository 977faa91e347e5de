/*
 * Shows the "content" string extra from the launching intent in the content text view of the
 * maintain layout.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;

public class Maintain extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintain);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.content)).setText(intent.getStringExtra("content"));
    }
}
