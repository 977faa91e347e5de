/*
 * An activity that edits or deletes one notification on the backend. It takes the notification's
 * title, content and id from the launching intent and shows them in two edit fields. The save
 * buttons send a notification_set request for one field, and the delete button sends
 * notification_delete after a confirmation dialog. Each request runs on a new thread, and its
 * reply is handled on the UI thread. Only a reply with code 1 changes local state, and the caller
 * learns of changes through result extras.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiNotificationQuery extends AppCompatActivity {

    /**
     * Every request goes to this one endpoint, and the command field tells set and delete apart.
     */
    private final String URL = My.url + "main/backend/notification/Admin.php";
    private Activity instance;
    /**
     * title and content hold the last values the server accepted, so a save that changes nothing
     * is skipped; id is sent with every request.
     */
    private String title, content, id;
    /**
     * Result extras collect here across saves and are returned when the activity finishes.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_notification_query);
        instance = this;
        intent = new Intent();
        Intent parent = getIntent();
        title = parent.getStringExtra("title");
        content = parent.getStringExtra("content");
        id = parent.getStringExtra("id");

        EditText t = findViewById(R.id.titleEdit), c = findViewById(R.id.contentEdit);
        t.setText(title);
        c.setText(content);
    }

    /**
     * Empty text is never sent; for example, with title "A", a field reading "A" sends nothing,
     * while "B" calls saveData("title", "B").
     */
    public void saveTitle(View view) {
        String t = ((EditText)findViewById(R.id.titleEdit)).getText().toString();
        if(!t.equals("") && !t.equals(title)) {
            saveData("title", t);
        }
    }

    public void saveContent(View view) {
        String c = ((EditText)findViewById(R.id.contentEdit)).getText().toString();
        if(!c.equals("") && !c.equals(content)) {
            saveData("content", c);
        }
    }

    /**
     * key is "title" or "content". Module.http returns the response as a String, so the request
     * runs on a worker thread rather than the UI thread.
     */
    private void saveData(String key, String value) {
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "notification_set")
                            .add("key", key)
                            .add("value", value)
                            .add("id", id)
                            .build();
                    String http = Module.http(URL, body);
                    // The reply must be a JSON object with an int code and a string msg; if either
                    // is missing, a JSONException is thrown and handled below.
                    JSONObject json = new JSONObject(http);
                    final int code = json.getInt("code");
                    final String msg = json.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance, msg);
                        // Any code other than 1 only shows msg, so the fields keep their old
                        // values and the same text can be saved again.
                        if(code == 1) {
                            switch (key) {
                                case "title":
                                    title = value;
                                    intent.putExtra("setTitle", true);
                                    intent.putExtra("title", value);
                                    break;
                                case "content":
                                    content = value;
                                    intent.putExtra("setContent", true);
                                    intent.putExtra("content", value);
                                    break;
                            }
                            // The same intent is reused, so after saving
                            // both fields the result carries both sets of extras.
                            setResult(RESULT_OK, intent);
                        }
                    });
                } catch (IOException e) {
                    // A failed request shows a network hint and changes no state.
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    // Reached when the reply is not the expected JSON.
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    public void delete(View view) {
        // The request thread starts only from the dialog's callback, so nothing is sent until the
        // dialog invokes it.
        Module.dialog(this, "是否确定要删除该通知？", ()->{
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "notification_delete")
                                .add("id", id)
                                .build();
                        String http = Module.http(URL, body);
                        JSONObject json = new JSONObject(http);
                        final int code = json.getInt("code");
                        final String msg = json.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance, msg);
                            if(code == 1) {
                                // A new intent is used here, so extras from earlier saves are not
                                // in this result; the caller sees only delete.
                                Intent intent = new Intent();
                                intent.putExtra("delete", true);
                                setResult(RESULT_OK, intent);
                                // The activity closes only after a confirmed delete; on failure it
                                // stays open.
                                finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }, "删除");
    }

    public void end(View view) {
        // Any result set by earlier successful saves is kept; with none, the caller gets the
        // default RESULT_CANCELED.
        finish();
    }

}
