/*
 * Shows and toggles one server-side setting, the "gag" switch. onCreate shows a loading overlay
 * and calls loadData, which asks the server with command chat_config and checks the switch when
 * "data" is 1. gagOpen sends the opposite of the stored state with config_set and updates isOpen
 * only when the server returns code 1. isOpen is written on background threads and read when the
 * switch is reset on the UI thread.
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

public class ApiChatConfig extends AppCompatActivity {

    /**
     * Both requests post to this one endpoint and differ only in their command field.
     */
    private final String URL = My.url + "main/backend/chat/AdminChat.php";
    private Activity instance;

    private Switch aSwitch;
    /**
     * The last state confirmed by the server, which stays false until loadData succeeds.
     */
    private boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_chat_config);
        instance = ApiChatConfig.this;

        GifImageView gifImageView = findViewById(R.id.load);
        gifImageView.setImageResource(R.drawable.load);

        aSwitch = findViewById(R.id.gagOpen);

        loadData();
    }

    private void loadData() {
        RelativeLayout load = findViewById(R.id.loadSpace);
        // The overlay is shown before the thread starts and hidden after the try block, so it is
        // hidden again after success and after either caught exception.
        load.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "chat_config")
                            .build();

                    String responseData = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(responseData);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        // Only a data value of 1 counts as on, and any other number is off.
                        isOpen = jsonObject.getInt("data") == 1;

                        runOnUiThread( () -> aSwitch.setChecked(isOpen));
                    }
                    else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread( () -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure shows an error view whose retry calls loadData again,
                    // while a parse failure shows one with an empty retry action.
                    runOnUiThread( () -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    runOnUiThread( () -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error)));
                }

                runOnUiThread( () -> load.setVisibility(View.GONE));
            }
        }.start();
    }

    public void gagOpen(View v) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The new value comes from isOpen, not from the switch's checked state, so
                    // with isOpen true the request sends "0".
                    int config = isOpen ? 0 : 1;

                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "config_set")
                            .add("gag", String.valueOf(config))
                            .build();

                    String responseData = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(responseData);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        // isOpen changes only on code 1, so on any failure the reset below puts
                        // the switch back to its old position.
                        isOpen = config == 1;
                    }
                    else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread( () -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread( () -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread( () -> Module.ta(instance, "请求数据加载失败"));
                }
                // The switch always returns to the last confirmed state.
                runOnUiThread( () -> aSwitch.setChecked(isOpen));
            }
        }.start();
    }

    public void end(View v) {
        finish();
    }

}
