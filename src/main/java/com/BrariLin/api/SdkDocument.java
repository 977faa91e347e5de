/*
 * Index of SDK documentation topics: each tap handler passes its topic's layout resource to start,
 * which opens SdkDocumentQuery to display that layout.
 */
package com.BrariLin.api;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;

public class SdkDocument extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_document);
    }


    public void getUrl(View view) {
        start(R.layout.sdk_get_url);
    }


    public void show(View view) {
        start(R.layout.sdk_show);
    }


    public void connect(View view) {
        start(R.layout.sdk_connect);
    }


    public void suspend(View view) {
        start(R.layout.sdk_suspend);
    }


    public void agreeSuspend(View view) {
        start(R.layout.sdk_agree_suspend);
    }


    public void endSuspend(View view) {
        start(R.layout.sdk_end_suspend);
    }


    public void socketTool(View view) {
        start(R.layout.sdk_socket_tool);
    }


    public void voiceTool(View view) {
        start(R.layout.sdk_voice_tool);
    }


    public void close(View view) {
        start(R.layout.sdk_close);
    }


    public void sdkEnd(View view) {
        start(R.layout.sdk_end);
    }


    public void showKey(View view) {
        start(R.layout.sdk_show_key);
    }


    public void showPrivateKey(View view) {
        start(R.layout.sdk_show_private_key);
    }


    public void encode(View view) {
        start(R.layout.sdk_encode);
    }


    public void decode(View view) {
        start(R.layout.sdk_decode);
    }


    /**
     * The layout id travels under the "layout" extra, which SdkDocumentQuery reads back with the
     * same key, so adding a topic needs only a new handler that calls start with its layout.
     */
    private void start(int link) {
        Intent intent = new Intent(this, SdkDocumentQuery.class);
        intent.putExtra("layout", link);
        startActivity(intent);
    }


    public void end(View view) {
        finish();
    }


}
