/*
 * Shows the external code store page in a WebView. A GIF overlay covers the page until it finishes
 * loading, and a load error reveals an error section. Links with an http or https scheme stay
 * inside the WebView, while any other scheme is passed to the system as an ACTION_VIEW intent.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Module;

import pl.droidsonroids.gif.GifImageView;

public class VipBuy extends AppCompatActivity {
    //继承主体
    private Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_buy);

        //绑定
        instance = this;

        //渲染
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        //获取控件
        WebView web = findViewById(R.id.web);

        //初始化
        initsetting(web);
        // Loads the fixed store page after the settings are applied.
        web.loadUrl("https://store.example/links/vip");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    // Returning false leaves a null URL to the WebView's default handling.
                    return false;
                }
                try {
                    // 非网页链接交给系统处理
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return true;
                }
                // Web links are loaded in this same WebView instead of an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can run for each page loaded, and each time it calls cardEnd on
                // the loading overlay.
                Module.cardEnd((RelativeLayout) findViewById(R.id.loadSpace));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Uses the errorCode overload of onReceivedError; this class has no step that
                // hides the error section again.
                LinearLayout errorSpace = findViewById(R.id.errorSpace);
                errorSpace.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * webView设置方法
     *
     * @param webView 控件
     */
    private void initsetting(WebView webView) {
        // Enables JavaScript, DOM and database storage, script-opened windows and a wide viewport
        // with overview mode, so pages are scaled to fit the view's width.
        WebSettings webSettings = webView.getSettings();
        //支持javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        //开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        //将图片调整到适合webView的大小
        webSettings.setUseWideViewPort(true);
        // 支持通过JS打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //支持自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //设置编码格式
        webSettings.setDefaultTextEncodingName("utf-8");
    }

    /**
     * 结束方法体
     *
     * @param view 视图
     */
    public void end(View view) {
        finish();
    }
}
