/*
 * Shows a static help page whose address comes from the "url" extra, with JavaScript disabled.
 * When the page finishes, the loading card is ended. A load error only reveals the error area and
 * offers no retry.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Module;

import pl.droidsonroids.gif.GifImageView;

public class QuestionQuery
        extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_query);

        //获取网址
        Intent intent = getIntent();
        // Used as given, with no filtering, unlike the notification page viewer.
        final String url = intent.getStringExtra("url");

        //动图加载
        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);

        //Web组件初始化
        WebView web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setBuiltInZoomControls(false);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.loadUrl(url);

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
                findViewById(R.id.errorSpace).setVisibility(View.VISIBLE);
            }
        });
    }
}
