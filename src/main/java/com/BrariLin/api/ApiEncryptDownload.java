/*
 * Lists download addresses for the encryption library and example files by writing five links,
 * each built on My.url, into text views when the screen opens; nothing is fetched.
 */
package com.BrariLin.api;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.My;

public class ApiEncryptDownload extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_encrypt_download);
        ((TextView)findViewById(R.id.jarLink)).setText(My.url + "file/example/code/narcissus-encrypt.jar");
        ((TextView)findViewById(R.id.dexLink)).setText(My.url + "file/example/code/narcissus-encrypt.dex");
        ((TextView)findViewById(R.id.iappLink)).setText(My.url + "file/example/iapp/com.narcissus.encrypt.iApp");
        ((TextView)findViewById(R.id.luaLink)).setText(My.url + "file/example/lua/com.narcissus.encrypt.alp");
        ((TextView)findViewById(R.id.mjavaLink)).setText(My.url + "file/example/code/narcissus.mjava");
    }

    /**
     * Close button handler; the screen keeps no state that needs saving.
     */
    public void end(View view) {
        this.finish();
    }
}
