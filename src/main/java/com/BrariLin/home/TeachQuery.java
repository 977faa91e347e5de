/*
 * Shows one teaching entry. The title, content and view count come from the intent, and the body
 * is a WebView page requested from the server with the user, token and entry id. The page first
 * loads with isIp telling whether My.url is the last entry of My.domainList. The first load error
 * retries with isIp true, and a second error shows the error area.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import pl.droidsonroids.gif.GifImageView;

public class TeachQuery extends AppCompatActivity {
    private String id_2;
    /**
     * Set on the first load error so that the retry happens only once.
     */
    private boolean isRestartLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teach_query);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        id_2 = intent.getStringExtra("id");

        int watch = intent.getIntExtra("watch",0);

        String content = intent.getStringExtra("content");

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        TextView textView = findViewById(R.id.title);
        textView.setText(title); //把标题传递过来

        TextView num = findViewById(R.id.watch);
        // Displays the passed count plus one, so the current view is counted.
        num.setText(String.valueOf(watch + 1)); //设置观看次数

        TextView textView2 = findViewById(R.id.content);
        textView2.setText(content); //设置文本信息

        WebView web = findViewById(R.id.web);

        // Tablets get a square page whose side is the screen height minus 130; phones keep the
        // layout width and get a height equal to the screen width.
        if (My.isTablet) {
            int h = My.height - 130;
            web.getLayoutParams().height = h;
            web.getLayoutParams().width = h;
        } else {
            web.getLayoutParams().height = My.width;
        }

        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true); //允许访问文件数据
        // isIp is true when the active base URL is the last entry of My.domainList.
        boolean isIp = My.url.equals(My.domainList[My.domainList.length - 1]);
        loadWeb(web,isIp);
    }

    private void loadWeb(WebView web, boolean isIp) {
        //写入网页内容
        web.loadUrl(My.url + "main/web/teach.html?user=" + My.user + "&token=" +
                My.token + "&id=" + id_2 + "&isIp=" + isIp);
        // The client is set again on each retry; onPageFinished hides the loading card through
        // Module.cardEnd.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                RelativeLayout loadSpace = findViewById(R.id.loadSpace);
                Module.cardEnd(loadSpace);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A second error shows errorSpace instead of retrying, so at most one retry is
                // made.
                if (isRestartLoad) {
                    LinearLayout errorSpace = findViewById(R.id.errorSpace);
                    errorSpace.setVisibility(View.VISIBLE);
                } else {
                    isRestartLoad = true;
                    loadWeb(web,true);
                }
            }
        });
    }

    public void end(View view) {
        finish();
    }
}
