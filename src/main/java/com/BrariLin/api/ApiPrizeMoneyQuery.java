/*
 * Shows one prize's settings in five edit fields, lets each one be saved separately, and lets the
 * prize be deleted, all through the same backend URL. loadData fetches the values with a
 * prize_query request; each save* handler checks its field and calls saveData, which sends a
 * prize_set request with one key and value; delete sends prize_delete after a confirmation dialog.
 * The fields name through chance cache the values last loaded or saved; the handlers compare input
 * against them and saveData updates them on success. Network calls run on plain threads, and every
 * view change is posted back with runOnUiThread.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPrizeMoneyQuery extends AppCompatActivity {
    private Activity instance;
    /**
     * Sent as the type field in all three request kinds: query, set and delete.
     */
    private final String TYPE = "api_prize_money";
    private final String URL = My.url + "main/backend/prize/Admin.php";
    /**
     * Read from the "id" extra of the launching intent and sent as id in every request; it is null
     * if the caller left that extra out.
     */
    private String prizeId;
    /**
     * name, money, min, max and chance are written on worker threads during loading and on the UI
     * thread after a save; they stay null until loadData succeeds.
     */
    private String name;
    private String money;
    private String min;
    private String max;
    private String chance;
    /**
     * One result Intent shared by all successful saves, so extras from several edits build up and
     * the caller receives all of them.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_prize_money_query);
        instance = this;
        prizeId = getIntent().getStringExtra("id");
        intent = new Intent();
        loadData();
    }

    private void loadData() {
        // The loading overlay is hidden again at the end of the thread on success and on both
        // caught failures.
        RelativeLayout relativeLayout = findViewById(R.id.loadSpace);
        relativeLayout.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "prize_query")
                            .add("type", TYPE)
                            .add("id", prizeId)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    // Only code 1 counts as success; "data" holds a JSON string that has to be
                    // parsed a second time.
                    if (jsonObject.getInt("code") == 1) {
                        jsonObject = new JSONObject(jsonObject.getString("data"));
                        name = jsonObject.getString("name");
                        money = jsonObject.getString("money");
                        max = jsonObject.getString("max");
                        min = jsonObject.getString("min");
                        // the server sends the chance multiplied by 100
                        chance = String.valueOf(jsonObject.getDouble("chance") / 100);
                        runOnUiThread(() -> {
                            ((EditText) findViewById(R.id.nameEdit)).setText(name);
                            ((EditText) findViewById(R.id.moneyEdit)).setText(money);
                            ((EditText) findViewById(R.id.maxEdit)).setText(max);
                            ((EditText) findViewById(R.id.minEdit)).setText(min);
                            ((EditText) findViewById(R.id.chanceEdit)).setText(chance);
                        });
                    } else {
                        // When the code is not 1, the server message is shown and the edit fields
                        // keep whatever they held before.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure swaps in the error view, whose retry action runs loadData
                    // again.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    // A malformed reply gets an error view with a no-op action, the false flag and
                    // the json_error text.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }
                runOnUiThread(() -> relativeLayout.setVisibility(View.GONE));
            }
        }.start();

    }

    public void saveName(View view) {
        String newTxt = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
        // Empty or unchanged input is ignored without any message.
        if (!newTxt.equals("") && !newTxt.equals(name)) {
            saveData("name", newTxt);
        }
    }

    public void saveMoney(View view) {
        String newTxt = ((EditText) findViewById(R.id.moneyEdit)).getText().toString();
        if (!newTxt.equals("") && !newTxt.equals(money)) {
            saveData("money", newTxt);
        }
    }

    public void saveMax(View view) {
        String newTxt = ((EditText) findViewById(R.id.maxEdit)).getText().toString();
        if (!newTxt.equals("") && !newTxt.equals(max)) {
            boolean invalid;
            try {
                // For example, with min "10", entering "10" or "5" is rejected because max must
                // stay strictly above min.
                invalid = Integer.parseInt(newTxt) <= Integer.parseInt(min);
            } catch (NumberFormatException e) {
                // If either value is not an integer, no comparison is made and the new value is
                // sent as it is.
                invalid = false;
            }
            if (invalid) {
                Module.ta(instance, "最大获得不能小于或等于最小获得");
            } else {
                saveData("max", newTxt);
            }
        }
    }

    public void saveMin(View view) {
        String newTxt = ((EditText) findViewById(R.id.minEdit)).getText().toString();
        if (!newTxt.equals("") && !newTxt.equals(min)) {
            boolean invalid;
            try {
                // For example, with max "50", entering "50" is rejected because min must stay
                // strictly below max.
                invalid = Integer.parseInt(newTxt) >= Integer.parseInt(max);
            } catch (NumberFormatException e) {
                invalid = false;
            }
            if (invalid) {
                Module.ta(instance, "最小获得不能大于或等于最大获得");
            } else {
                saveData("min", newTxt);
            }
        }
    }

    public void saveChance(View view) {
        String newTxt = ((EditText) findViewById(R.id.chanceEdit)).getText().toString();
        if (!newTxt.equals("") && !newTxt.equals(chance)) {
            // Input with three or more decimals is cut to two, without rounding: "12.3456" becomes
            // "12.34". Input with fewer decimals, or with a sign, is sent unchanged.
            if (newTxt.contains(".") && newTxt.matches("\\d+\\.\\d{3,}")) {
                newTxt = newTxt.substring(0, newTxt.indexOf('.') + 3);
            }
            saveData("chance", newTxt);
        }
    }

    /**
     * Sends one changed field and, on the UI thread, shows the server message for any code; the
     * cached value and the result extras change only when code is 1.
     */
    private void saveData(String key, String value) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "prize_set")
                            .add("type", TYPE)
                            .add("id", prizeId)
                            .add("key", key)
                            .add("value", value)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            switch (key) {
                                case "name":
                                    name = value;
                                    intent.putExtra("setName", true);
                                    intent.putExtra("name", value);
                                    setResult(RESULT_OK, intent);
                                    break;
                                case "money":
                                    money = value;
                                    intent.putExtra("setMoney", true);
                                    intent.putExtra("money", value);
                                    setResult(RESULT_OK, intent);
                                    break;
                                // max and min update only the cache and add nothing to the result
                                // Intent.
                                case "max":
                                    max = value;
                                    break;
                                case "min":
                                    min = value;
                                    break;
                                case "chance":
                                    chance = value;
                                    intent.putExtra("setChance", true);
                                    intent.putExtra("chance", value);
                                    setResult(RESULT_OK, intent);
                                    break;
                            }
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

    public void delete(View view) {
        // The request thread is created and started only when Module.dialog runs the callback.
        Module.dialog(this, "是否确定要删除该抽奖？", () -> new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "prize_delete")
                            .add("type", TYPE)
                            .add("id", prizeId)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            // A new Intent carrying only "delete" replaces the shared one, so
                            // extras from earlier saves are not returned after a deletion.
                            Intent intent = new Intent();
                            intent.putExtra("delete", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start(), "删除");
    }

    public void end(View view) {
        // The caller gets whatever Intent was last passed to setResult.
        finish();
    }
}
