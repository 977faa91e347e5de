/*
 * Displays whichever layout resource arrives in the "layout" extra.
 */
package com.BrariLin.api;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SdkDocumentQuery extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        // 0 is the fallback when the extra is absent and is not a layout, so callers must always
        // supply it.
        int layout = intent.getIntExtra("layout", 0);
        setContentView(layout);
    }


    public void end(View view) {
        finish();
    }


}
