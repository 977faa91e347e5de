/*
 * Loads two server-side settings, document_api and document_issue, into two switches and lets the
 * user flip either one. The fields isDocumentOpen and isUploadOpen hold the last state the server
 * confirmed. A tap sends the opposite of that stored value, not the switch's own checked state. On
 * success the field and the switch take the new value. If the server rejects the request, or the
 * network or parsing fails, restoreSwitches puts both switches back to the stored values.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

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

public class ApiDocumentConfig extends AppCompatActivity {
    private boolean isDocumentOpen, isUploadOpen;
    private Activity instance;
    private final String URL = My.url + "main/backend/document/Admin.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_document_config);
        instance = this;
        GifImageView loadImage = findViewById(R.id.load);
        loadImage.setImageResource(R.drawable.load);
        loadData();
    }

    /**
     * Fetches the current settings under the loading overlay; each setting counts as on only when
     * the server reports 1.
     */
    private void loadData() {
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                        .add("user", My.user)
                        .add("command", "config")
                        .build();
                    String data = Module.http(URL, requestBody);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    if(code == 1) {
                        String jsonData = object.getString("data");
                        JSONObject allData = new JSONObject(jsonData);
                        isDocumentOpen = allData.getInt("document_api") == 1;
                        isUploadOpen = allData.getInt("document_issue") == 1;
                        runOnUiThread(() -> {
                            ((Switch) findViewById(R.id.documentOpen)).setChecked(isDocumentOpen);
                            ((Switch) findViewById(R.id.uploadOpen)).setChecked(isUploadOpen);
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure replaces the content with an error view whose retry
                    // fetches again; a parse failure shows json_error with a retry that does
                    // nothing.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> ApiDocumentConfig.this.loadData()));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error)));
                }
                // Hides the overlay after success or a caught failure.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        };
        th.start();
    }

    public void documentOpen(View v) {
        checkOpen("document_api", isDocumentOpen ? 0 : 1);
    }

    public void uploadOpen(View v) {
        checkOpen("document_issue", isUploadOpen ? 0 : 1);
    }

    /**
     * name picks the setting and num is the requested state, 1 for on and 0 for off. No overlay is
     * shown, and each tap starts its own request thread.
     */
    public void checkOpen(String name, int num) {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                        .add("user", My.user)
                        .add("command", "config_set")
                        .add("key", name)
                        .add("state", String.valueOf(num))
                        .build();
                    String data = Module.http(URL, requestBody);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    if(code == 1) {
                        runOnUiThread(() -> {
                            // Only the field matching the key is updated; any other key changes
                            // nothing.
                            if(name.equals("document_api")) {
                                ApiDocumentConfig.this.isDocumentOpen = num == 1;
                                ((Switch) findViewById(R.id.documentOpen)).setChecked(isDocumentOpen);
                            }
                            else if(name.equals("document_issue")) {
                                ApiDocumentConfig.this.isUploadOpen = num == 1;
                                ((Switch) findViewById(R.id.uploadOpen)).setChecked(isUploadOpen);
                            }
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> { Module.ta(instance, msg); restoreSwitches(); });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> { Module.ta(instance, "请检查网络连接"); restoreSwitches(); });
                } catch (JSONException e) {
                    runOnUiThread(() -> { Module.ta(instance, "请求数据加载失败"); restoreSwitches(); });
                }
            }
        };
        th.start();
    }

    /**
     * Re-syncs both switch widgets with the stored fields, undoing the checked change a tap makes
     * on the widget by itself.
     */
    private void restoreSwitches() {
        ((Switch) findViewById(R.id.documentOpen)).setChecked(isDocumentOpen);
        ((Switch) findViewById(R.id.uploadOpen)).setChecked(isUploadOpen);
    }

    public void end(View v) {
        finish();
    }
}
