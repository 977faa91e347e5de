/*
 * Takes a template id and type from the starting intent. It loads the logged-in user's rendered
 * page for that type into a WebView and shows the same address as text. The edit handler then
 * routes to the editor that matches the type.
 */
package com.BrariLin.api;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

/**
 * One web template chosen in ApiWeb: shows this user's page of the template and opens its editor
 * (ApiWebM1 or ApiWebM2) with the template id.
 */
public class ApiWebQuery extends AppCompatActivity {
    /**
     * Both fields are read once in onCreate from the intent extras "id" and "type". The type picks
     * both the page name and the editor; the id is only shown and passed on.
     */
    private String id;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_web_query);
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        TextView title = findViewById(R.id.title);
        title.setText("模板" + id);
        // For example, type "m1" and user "123" give My.useUrl + "main/backend/web/m1.html?u=123".
        String link = My.useUrl + "main/backend/web/" + type + ".html?u=" + My.user;
        TextView url = findViewById(R.id.url);
        url.setText(link);
        WebView web = findViewById(R.id.web);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to an outside browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(link);
    }

    public void edit(View view) {
        Intent intent;
        // Only the types "m1" and "m2" have editors. Any other type shows a toast and returns
        // without starting an activity.
        if (type.equals("m1")) {
            intent = new Intent(this, ApiWebM1.class);
        } else if (type.equals("m2")) {
            intent = new Intent(this, ApiWebM2.class);
        } else {
            Module.ta(this, "该模板暂不支持编辑");
            return;
        }
        intent.putExtra("id", id);
        startActivity(intent);
    }

    public void end(View view) {
        finish();
    }
}
