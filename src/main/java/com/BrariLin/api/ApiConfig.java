/*
 * An Android screen for a user's API settings, all backed by one server endpoint. On creation it
 * fetches the current switch states, key and maintenance text on a background thread and fills the
 * views through runOnUiThread. The three switch handlers each send the opposite of a cached
 * boolean as an "api_set" command. They update that cache only on a reply code of 1, then reset
 * the switch to the cache, so a failed request puts the switch back. Resetting the key needs
 * confirmation first, and saving sends the maintenance text only when it differs from the last
 * saved copy.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiConfig extends AppCompatActivity {

    /**
     * Every request in this class posts to this one URL, and the "command" field in the body picks
     * the server action.
     */
    private final String URL = My.url + "main/backend/Api.php";

    /**
     * Keeps the activity itself so anonymous Thread subclasses and lambdas can pass it as the
     * context for toasts and intents.
     */
    private Activity instance;
    /**
     * These flags hold the server state as last loaded or confirmed, and the handlers build their
     * request value from them rather than from the Switch's own checked state.
     */
    private boolean isOpen;         //  是否开放接口
    private boolean isOpenKey;      //  是否开启安全码
    private boolean isOpenToken;    //  是否开启口令验证
    /**
     * This is the maintenance text last known to be on the server: saveContent compares against it
     * to skip unchanged submissions, and replaces it only after a code 1 reply.
     */
    private String maintainContent;

    private Switch open;
    private Switch openKey;
    private Switch openToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_config);
        // Assigned before loadData starts its thread, because that thread's error path uses it as
        // a toast context.
        instance = this;

        open = findViewById(R.id.open);
        openKey = findViewById(R.id.openKey);
        openToken = findViewById(R.id.openToken);

        loadData();
    }

    //  加载数据
    private void loadData() {
        // The loading overlay is shown before the request starts and is dismissed later by
        // Module.cardEnd.
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    //  获取所有数据
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "api_config")
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 1) {
                        // "data" is read as a string and parsed as JSON a second time; in it, 1
                        // means on and any other integer counts as off.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        isOpen = data.getInt("open") == 1;
                        isOpenKey = data.getInt("key_state") == 1;
                        isOpenToken = data.getInt("token_state") == 1;
                        // Copied into a local variable so the UI lambda below can capture it.
                        String key = data.getString("key");
                        maintainContent = data.getString("maintain_content");

                        runOnUiThread(() -> {
                            open.setChecked(isOpen);
                            openKey.setChecked(isOpenKey);
                            openToken.setChecked(isOpenToken);
                            TextView keyText = findViewById(R.id.key);
                            keyText.setText(key);
                            EditText contentEdit = findViewById(R.id.contentEdit);
                            contentEdit.setText(maintainContent);
                            // Only ever shows the maintenance panel; this method never hides it.
                            if (isOpen) {
                                LinearLayout maintainSpace = findViewById(R.id.maintainSpace);
                                maintainSpace.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure replaces the content area with an error view whose retry
                    // callback runs loadData again from the start.
                    runOnUiThread(() -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    // A malformed reply gets an error view with an empty callback and the JSON
                    // error string, so there is no retry.
                    runOnUiThread(() -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }

                // This is posted after the success path and after either caught exception, so the
                // overlay is dismissed in all those cases.
                runOnUiThread(() -> Module.cardEnd(loadSpace));
            }
        }.start();
    }

    //  开放接口功能开关
    public void open(View view) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // This sends the inverse of the cached state: if isOpen is true, "0" is sent,
                    // and isOpen becomes false only once the server replies with code 1.
                    int index = isOpen ? 0 : 1;
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "api_set")
                            .add("key", "open")
                            .add("value", String.valueOf(index))
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 1) {
                        // Written on the worker thread before the UI lambda reads it, so the
                        // panel's visibility follows the confirmed state.
                        isOpen = index == 1;
                        runOnUiThread(() -> {
                            LinearLayout linearLayout = findViewById(R.id.maintainSpace);
                            if (isOpen) {
                                linearLayout.setVisibility(View.VISIBLE);
                            } else {
                                linearLayout.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // Runs whatever the outcome: on any failure isOpen is unchanged, so the switch
                // returns to its previous position.
                runOnUiThread(() -> open.setChecked(isOpen));
            }
        }.start();
    }

    //  安全码开关
    public void openKey(View view) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Same toggle scheme as open, applied to "key_state": a cached true sends "0"
                    // and a cached false sends "1".
                    int index = isOpenKey ? 0 : 1;
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "api_set")
                            .add("key", "key_state")
                            .add("value", String.valueOf(index))
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 1) {
                        // Unlike open, no other view depends on this flag, so only the cache
                        // changes here.
                        isOpenKey = index == 1;
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // Resyncs the switch with the cache, which undoes the user's toggle when the
                // request failed.
                runOnUiThread(() -> openKey.setChecked(isOpenKey));
            }
        }.start();
    }

    //  口令验证开关
    public void openToken(View view) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Same toggle scheme, applied to "token_state".
                    int index = isOpenToken ? 0 : 1;
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "api_set")
                            .add("key", "token_state")
                            .add("value", String.valueOf(index))
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 1) {
                        isOpenToken = index == 1;
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // Resyncs the switch to the confirmed token state after success or failure.
                runOnUiThread(() -> openToken.setChecked(isOpenToken));
            }
        }.start();
    }

    //  重置key
    public void reset(View view) {
        // The network request is started only from the dialog's confirm callback.
        Module.dialog(this, "是否确定要重置key", () -> {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // No "value" is sent for this key; the server's reply carries the new key
                        // as a plain string in "data".
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "api_set")
                                .add("key", "key")
                                .build();
                        String result = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("code") == 1) {
                            String key = jsonObject.getString("data");
                            TextView keyText = findViewById(R.id.key);
                            // Only the text update is posted to the UI thread; the TextView lookup
                            // happens on the worker thread.
                            runOnUiThread(() -> keyText.setText(key));
                        } else {
                            String msg = jsonObject.getString("msg");
                            runOnUiThread(() -> Module.ta(instance, msg));
                        }
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        });
    }

    //  跳转至加密
    public void apiEncrypt(View view) {
        // Opens the ApiEncrypt screen on top of this one, without finishing this activity.
        startActivity(new Intent(instance, ApiEncrypt.class));
    }

    //  保存维护内容
    public void saveContent(View view) {
        EditText contentEdit = findViewById(R.id.contentEdit);
        String value = contentEdit.getText().toString();
        // If the text equals the last saved content, nothing is sent and no message appears. If
        // loading failed and maintainContent is still null, the comparison is false and the text
        // is sent.
        if (!value.equals(maintainContent)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "maintain_set")
                                .add("content", value)
                                .build();
                        String result = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        // Both fields are read before posting, so the server message is toasted
                        // whether or not the save succeeded.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                // Updated on the UI thread and only on code 1, so a rejected save
                                // is sent again on the next attempt even if the text is unchanged.
                                maintainContent = value;
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    public void end(View view) {
        // Closes this screen.
        finish();
    }
}
