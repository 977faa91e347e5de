/*
 * Edits a customized prize's name and price using the values handed in by the launching intent,
 * with no fetch from the server. Each save handler rejects empty input, skips unchanged input and
 * calls saveData, which sends a prize_set request of type api_prize_customize. On success the
 * cached value is updated and the change is added to a result Intent that builds up across edits.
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

public class ApiPrizeSet extends AppCompatActivity {
    private Activity instance;
    private final String URL = My.url + "main/backend/prize/Admin.php";
    private String prizeId;
    private String name;
    private String money;
    /**
     * Result Intent filled by successful saves; it is separate from the launching intent read in
     * onCreate.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_prize_set);
        instance = this;
        // This local variable hides the field; the field is given a new empty Intent a few lines
        // below.
        Intent intent = getIntent();
        prizeId = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        money = intent.getStringExtra("money");
        this.intent = new Intent();
        ((EditText) findViewById(R.id.nameEdit)).setText(name);
        ((EditText) findViewById(R.id.moneyEdit)).setText(money);
    }

    public void saveName(View view) {
        String str = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
        // Empty input shows a message; input equal to the cached value sends no request.
        if (str.equals("")) {
            Module.ta(instance, "名称不能为空");
        } else if (!str.equals(name)) {
            saveData("name", str);
        }
    }

    public void saveMoney(View view) {
        String str = ((EditText) findViewById(R.id.moneyEdit)).getText().toString();
        if (str.equals("")) {
            Module.ta(instance, "价格不能为空");
        } else if (!str.equals(money)) {
            saveData("money", str);
        }
    }

    /**
     * Runs the request on a new thread and posts the server message and any cache update back to
     * the UI thread.
     */
    public void saveData(String key, String value) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "prize_set")
                            .add("type", "api_prize_customize")
                            .add("key", key)
                            .add("value", value)
                            .add("id", prizeId)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // The message is shown whatever the code; only code 1 changes the cache and
                    // the result.
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            if (key.equals("name")) {
                                name = value;
                                intent.putExtra("setName", true);
                                intent.putExtra("name", value);
                                setResult(RESULT_OK, intent);
                            } else if (key.equals("money")) {
                                money = value;
                                intent.putExtra("setMoney", true);
                                intent.putExtra("money", value);
                                setResult(RESULT_OK, intent);
                            }
                        }
                    });
                } catch (IOException e) {
                    // Network failures and malformed replies only show a message, and the cached
                    // values stay as they were.
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    public void end(View view) {
        finish();
    }
}
