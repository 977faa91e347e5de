/*
 * Shows and toggles one on/off setting on the kami admin endpoint. loadData fetches kami_config
 * and stores the result in isOpen. open sends config_set with the opposite state and updates
 * isOpen only after the server accepts it. Both paths set the open switch from isOpen, so the
 * switch reflects the stored value rather than the user's tap.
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

public class ApiKamiConfig extends AppCompatActivity {

    private final String URL = My.url + "main/backend/kami/Admin.php";
    private Activity instance;
    /**
     * Holds data == 1 from the last load or accepted change. It stays false until loadData
     * succeeds, so a toggle made before that sends 1.
     */
    private boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_kami_config);
        instance = this;

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadData();
    }

    private void loadData() {
        RelativeLayout load = findViewById(R.id.loadSpace);
        load.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "kami_config")
                            .build();
                    String result = Module.http(URL,body);
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.getInt("code") == 1) {
                        // Here data is read directly as an integer, and 1 checks the switch.
                        isOpen = jsonObject.getInt("data") == 1;
                        runOnUiThread(() -> ((Switch)findViewById(R.id.open)).setChecked(isOpen));
                    }
                    else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure shows an error view whose retry action runs loadData
                    // again; a malformed reply gets a no-op action.
                    runOnUiThread(() -> {
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        Module.requestErrorView(contentSpace, () -> loadData());
                    });
                }
                catch (JSONException e) {
                    runOnUiThread(() -> {
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        Module.requestErrorView(contentSpace,() -> {},false, getResources().getString(R.string.json_error));
                    });
                }

                // Hidden after success and after either caught failure.
                runOnUiThread(() -> {
                    load.setVisibility(View.GONE);
                });
            }
        }.start();
    }


    public void open(View view) {
        new Thread(){
            @Override
            public void run() {
                try {
                    // Read on the worker thread when the tap is handled: with isOpen true, the
                    // request sends state 0.
                    int state = isOpen ? 0 : 1;
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "config_set")
                            .add("state",String.valueOf(state))
                            .build();
                    String result = Module.http(URL,body);
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.getInt("code") == 1) {
                        // This post is queued before the final setChecked post, so on success the
                        // switch is set from the already updated isOpen. For example, isOpen true
                        // sends state 0, and a code-1 reply gives isOpen false and an unchecked
                        // switch.
                        runOnUiThread(() -> {
                            // isOpen follows the new state only after a code-1 reply. A rejected
                            // request leaves isOpen unchanged and shows the server's msg.
                            isOpen = state == 1;
                        });
                    }
                    else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                }
                catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                }
                catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // After every answer the switch shows the last confirmed state.
                runOnUiThread(() -> ((Switch)findViewById(R.id.open)).setChecked(isOpen));
            }
        }.start();
    }

    public void end(View view) {
        finish();
    }
}
