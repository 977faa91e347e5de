/*
 * Shows a switch for whether statistics collection is on, and sends each toggle to the server. The
 * starting state comes from the caller as an int extra, where 1 means on. Each tap posts
 * config_set on a worker thread. After a success, the new value is returned through setResult so
 * that ApiStatistic can update its own copy.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiStatisticConfig extends AppCompatActivity
{
    private Switch open;
    /**
     * Holds the state last accepted by the server, not the switch's own checked state.
     */
    private boolean isOpen;
    private Activity instance;
    private int state;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_statistic_config);

        instance = this;

        Intent intent = getIntent();
        // A missing extra defaults to 0, so the switch starts off.
        state = intent.getIntExtra("state", 0);
        isOpen = state == 1;

        open = findViewById(R.id.open);
        open.setChecked(isOpen);
    }

    public void open(View view)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Asks for the opposite of the accepted state: "0" when it is on, "1" when it
                    // is off. It is derived from isOpen, not from the switch, so each tap inverts
                    // the server-confirmed state.
                    String configState = isOpen ? "0" : "1";

                    // 构建请求参数
                    String result = com.BrariLin.assist.Module.http(My.url + "main/backend/statistic/Admin.php", new HttpBody().add("user", My.user).add("command", "config_set").add("state", configState).build());
                    // 解析JSON响应
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");

                    // The local state and the result are updated only after the server accepts the
                    // change; the switch is set from the local state after every answer.
                    if (code == 1)
                    {
                        state = Integer.parseInt(configState);
                        isOpen = state == 1;

                        Intent intent = new Intent();
                        intent.putExtra("state", Integer.parseInt(configState));
                        // ApiStatistic copies this value into its state field in onActivityResult.
                        // A later successful toggle replaces the result.
                        setResult(RESULT_OK, intent);
                    }
                    else
                    {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, msg));
                    }
                }
                catch (IOException e)
                {
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请检查网络连接"));
                }
                catch (JSONException e)
                {
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请求数据加载失败"));
                }
                // A failed or rejected request therefore moves the switch the user just flipped
                // back to its old position.
                runOnUiThread(() -> open.setChecked(isOpen));
            }
        }.start();
    }


    public void end(View v)
    {
        finish();
    }
}
