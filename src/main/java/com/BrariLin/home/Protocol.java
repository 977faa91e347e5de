/*
 * Displays the static protocol layout; end closes the screen and takes a View so the layout can
 * bind it as a click handler.
 */
package com.BrariLin.home;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;

public class Protocol
        extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol);
    }

    public void end(View view) {
        finish();
    }
}
