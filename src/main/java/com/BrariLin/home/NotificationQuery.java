/*
 * Shows one notification's web page. The address comes from the "url" extra, run through
 * Module.filter, with "?id=" and the "id" extra appended. JavaScript is enabled while file and
 * content access are turned off. When the page finishes, the loading card is ended; a load error
 * shows an error view whose retry reloads the same address.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Module;

import pl.droidsonroids.gif.GifImageView;

public class NotificationQuery
        extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_query);

        //获取Url
        Intent intent = getIntent();
        final String url = Module.filter(intent.getStringExtra("url"));
        // If the "id" extra is missing this is null, and string concatenation then yields
        // "?id=null".
        final String id = intent.getStringExtra("id");

        //动图加载
        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);

        //WebView初始化
        final WebView web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(false);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setAllowFileAccess(false);
        web.loadUrl(url + "?id=" + id);

        //网页事件处理
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //结束加载效果
                Module.cardEnd(findViewById(R.id.loadSpace));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //加载失败
                Module.requestErrorView(findViewById(R.id.contentSpace), () -> web.loadUrl(url + "?id=" + id));
            }
        });
    }
}
