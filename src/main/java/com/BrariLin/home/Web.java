/*
 * Shows the page named by the "url" extra in a full-screen WebView, with JavaScript, file access
 * and content access enabled. An optional "black" extra paints the status bar black. A loading
 * overlay stays visible until the WebViewClient reports that the page finished or failed, and a
 * failure also shows a toast.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;

public class Web extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        boolean black = intent.getBooleanExtra("black", false);

        // setStatusBarColor only has an effect once the window draws system bar backgrounds and
        // the translucent status flag is cleared.
        if(black){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }

        WebView web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(false);
        // Together with setUseWideViewPort, pages are laid out at their viewport width and zoomed
        // out to fit the screen.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setAllowFileAccess(true);
        web.loadUrl(url);
        // onPageFinished fires for each completed page load, so the overlay is hidden after
        // redirects too. Hiding a view that is already gone does nothing.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url2) {
                RelativeLayout load = findViewById(R.id.loadSpace);
                load.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url3) {
                RelativeLayout load = findViewById(R.id.loadSpace);
                load.setVisibility(View.GONE);
                Toast.makeText(Web.this, "页面加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
