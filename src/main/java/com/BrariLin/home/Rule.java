/*
 * Shows the static rules layout; end closes it.
 */
package com.BrariLin.home;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;

public class Rule extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rule);
    }

    public void end(View view) {
        finish();
    }
}
