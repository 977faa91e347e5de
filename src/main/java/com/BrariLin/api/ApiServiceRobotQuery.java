/*
 * Shows one question-and-answer entry of the robot, picked by the id extra of the launching
 * intent, and lets the user edit its name, question, answer and matching flag or delete it.
 * loadData fetches the entry with robot_query on a background thread and fills the text boxes and
 * switch. Each edit goes through saveData as a robot_set command carrying a key, a value and the
 * id. On a reply code of 1 the matching field is updated, and text changes are added to a shared
 * result intent so the calling screen learns what changed. delete asks for confirmation, sends
 * robot_delete and finishes with a delete result on success.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class ApiServiceRobotQuery extends AppCompatActivity {
    /**
     * Same endpoint as the settings screen; the command field chooses query, set or delete.
     */
    private final String URL = My.url + "main/backend/service/AdminRobot.php";
    private Activity instance;
    /**
     * name, ask and answer hold the last server-confirmed texts, used to skip saves that would
     * change nothing.
     */
    private String itemId, name, ask, answer;
    private boolean isOpen;
    /**
     * One result intent reused by every successful text save, so extras from several edits
     * accumulate and are returned together.
     */
    private Intent intent;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.api_service_robot_query);
        instance = this;
        // itemId is sent with every request; getStringExtra gives null when the launching intent
        // has no id extra.
        itemId = getIntent().getStringExtra("id");
        intent = new Intent();
        GifImageView loadView = findViewById(R.id.load);
        loadView.setImageResource(R.drawable.load);
        loadData();
    }
    
    private void loadData() {
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "robot_query")
                            .add("id", itemId)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    // Only a code of 1 fills the fields; otherwise the server's msg is shown and
                    // the views keep their layout defaults.
                    if (code == 1){
                        // The data field is read as a string and parsed again; matching counts as
                        // on only when it equals 1.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        name = data.getString("name");
                        ask = data.getString("ask");
                        answer = data.getString("answer");
                        isOpen = data.getInt("matching") == 1;
                        runOnUiThread(() -> {
                            ((EditText) findViewById(R.id.nameEdit)).setText(name);
                            ((EditText) findViewById(R.id.askEdit)).setText(ask);
                            ((EditText) findViewById(R.id.answerEdit)).setText(answer);
                            ((Switch) findViewById(R.id.open)).setChecked(isOpen);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> 
                                Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        RelativeLayout content = findViewById(R.id.contentSpace);
                        // A network failure shows an error view whose action reruns loadData.
                        Module.requestErrorView(content, () -> loadData());
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        RelativeLayout content = findViewById(R.id.contentSpace);
                        // A parse failure shows the JSON error text with an empty action, so this
                        // path does not reload.
                        Module.requestErrorView(content, () -> {}, false, getResources().getString(R.string.json_error));
                    });
                }
                // Hides the overlay after success or either caught exception.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }
    
    public void saveName(View view) {
        String nameNow = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
        // Empty or unchanged text is not sent; the same rule applies to saveAsk and saveAnswer.
        if (!nameNow.equals("") && !nameNow.equals(name)) {
            saveData("name", nameNow);
        }
    }
    
    public void saveAsk(View view) {
        String askNow = ((EditText) findViewById(R.id.askEdit)).getText().toString();
        if (!askNow.equals("") && !askNow.equals(ask)) {
            saveData("ask", askNow);
        }
    }
    
    public void saveAnswer(View view) {
        String answerNow = ((EditText) findViewById(R.id.answerEdit)).getText().toString();
        if (!answerNow.equals("") && !answerNow.equals(answer)) {
            saveData("answer", answerNow);
        }
    }
    
    /**
     * Puts the switch back to the stored state at once, so it only moves when the server accepts
     * the change.
     */
    public void open(View view) {
        ((Switch) findViewById(R.id.open)).setChecked(isOpen);
        // Sends the opposite of the stored flag: with isOpen true the value sent is "0".
        saveData("matching", isOpen? "0" : "1");
    }
    
    private void saveData(String key, String value) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "robot_set")
                            .add("key", key)
                            .add("value", value)
                            .add("id", itemId)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        // Text saves always show the reply message; a matching change shows it
                        // only on failure.
                        if (!key.equals("matching") || code != 1) {
                            Module.ta(instance, msg);
                        }
                        if (code == 1){
                            switch (key) {
                                case "name":
                                    name = value;
                                    intent.putExtra("setName", true);
                                    intent.putExtra("name", value);
                                    // setResult is called again with the same intent, which now
                                    // holds setName alongside any earlier setAsk or setAnswer
                                    // extras.
                                    setResult(RESULT_OK, intent);
                                    break;
                                case "ask":
                                    ask = value;
                                    intent.putExtra("setAsk", true);
                                    intent.putExtra("ask", value);
                                    setResult(RESULT_OK, intent);
                                    break;
                                case "answer":
                                    answer = value;
                                    intent.putExtra("setAnswer", true);
                                    intent.putExtra("answer", value);
                                    setResult(RESULT_OK, intent);
                                    break;
                                case "matching":
                                    isOpen = value.equals("1");
                                    ((Switch) findViewById(R.id.open)).setChecked(isOpen);
                                    break;
                            }
                        }
                    });
                } catch (IOException e) {
                    // Network and parse failures only show a fixed message; the fields, switch and
                    // result intent stay as they were.
                    runOnUiThread(() -> 
                            Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> 
                            Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }
    
    public void delete(View view) {
        // The request thread is started only from the dialog's action, after the user confirms.
        Module.dialog(this, "是否确定要删除该问答？", () -> new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "robot_delete")
                            .add("id", itemId)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            // A fresh intent carrying only the delete flag replaces any earlier
                            // edit result before the screen closes.
                            Intent intent = new Intent();
                            intent.putExtra("delete", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> 
                            Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> 
                            Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start(), "删除");
    }

    public void end(View view) {
        finish();
    }
}
