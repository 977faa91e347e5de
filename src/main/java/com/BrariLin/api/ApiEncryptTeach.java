/*
 * Shows a guide page in a WebView, chosen by the integer key extra. The key picks a page id, which
 * is sent along with the user and token as query parameters. The loading overlay closes when a
 * page finishes, and a toast appears on a load error.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import pl.droidsonroids.gif.GifImageView;

public class ApiEncryptTeach extends AppCompatActivity {
    private Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_encrypt_teach);
        instance = this;
        // A missing extra defaults to 1, which gives the first page id.
        int key = getIntent().getIntExtra("key", 1);

        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);
        WebView webView = findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        // Keys outside 1 to 4 leave id empty, so the id parameter is sent with no value.
        String id = "";
        switch (key) {
            case 1:
                id = "23";
                break;
            case 2:
                id = "25";
                break;
            case 3:
                id = "26";
                break;
            case 4:
                id = "27";
                break;
        }

        webView.loadUrl(My.url + "main/web/teach.html?user=" + My.user + "&token=" + My.token + "&id=" + id);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading overlay once the page has loaded.
                Module.cardEnd((RelativeLayout) findViewById(R.id.loadSpace));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a toast is shown here, so the overlay stays open after a failed load.
                Toast.makeText(instance, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
