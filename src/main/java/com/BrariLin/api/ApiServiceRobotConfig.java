/*
 * Loads and edits the robot's global settings for the current user: two on/off flags and a default
 * answer text, held in fields and mirrored into two switches and a text box. onCreate starts
 * loadData, which posts a robot_config command on a background thread and fills the fields and
 * views on the UI thread. The switch and save handlers send a config_set command with a key and
 * value through saveData. saveData updates the matching field only when the reply code is 1, then
 * resyncs that switch through restoreSwitch.
 */
package com.BrariLin.api;

import android.app.Activity;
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

public class ApiServiceRobotConfig extends AppCompatActivity {
    /**
     * Both the load and the set commands post to this single endpoint; the command field of the
     * body selects the action.
     */
    private final String URL = My.url + "main/backend/service/AdminRobot.php";
    private Activity instance;
    /**
     * Last server-confirmed state of each flag; the toggle handlers send the opposite of these,
     * not whatever the switch currently shows.
     */
    private boolean isMatchingOpen, isAnswerOpen;
    /**
     * Last saved answer text, which saveAnswer compares against so an unchanged value is not sent.
     */
    private String answer;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.api_service_robot_config);
        instance = this;
        GifImageView loadView = findViewById(R.id.load);
        loadView.setImageResource(R.drawable.load);
        loadData();
    }
    
    /**
     * Shows the loading overlay, then fetches the settings off the main thread; every view change
     * is posted back with runOnUiThread.
     */
    private void loadData() {
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "robot_config")
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    // A code of 1 means success; any other code only shows the server's msg and
                    // leaves the views at their layout defaults.
                    if (code == 1){
                        // The data field is read as a string and parsed again as an object; search
                        // and open count as on only when they equal 1.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        isMatchingOpen = data.getInt("search") == 1;
                        isAnswerOpen = data.getInt("open") == 1;
                        answer = data.getString("answer");
                        runOnUiThread(() -> {
                            ((Switch) findViewById(R.id.matchingOpen)).setChecked(isMatchingOpen);
                            ((Switch) findViewById(R.id.answerOpen)).setChecked(isAnswerOpen);
                            ((EditText) findViewById(R.id.answerEdit)).setText(answer);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> 
                                Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        RelativeLayout content = findViewById(R.id.contentSpace);
                        // A network failure replaces the content with an error view whose action
                        // calls loadData again, repeating the whole request.
                        Module.requestErrorView(content, () -> loadData());
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        RelativeLayout content = findViewById(R.id.contentSpace);
                        // A malformed reply gets an error view with an empty action and the JSON
                        // error text, so this path triggers no reload.
                        Module.requestErrorView(content, () -> {}, false, getResources().getString(R.string.json_error));
                    });
                }
                // Runs after success or after either caught exception, so the overlay is hidden in
                // each of those cases.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }
    
    /**
     * Sends the flipped stored flag: with isMatchingOpen false the value sent is "1".
     */
    public void matchingOpen(View view) {
        saveData("api_robot_search", isMatchingOpen? "0" : "1");
    }
    
    public void answerOpen(View view) {
        saveData("api_robot_answer_open", isAnswerOpen? "0" : "1");
    }
    
    /**
     * Skips the request when the box is empty or still equals the last saved answer.
     */
    public void saveAnswer(View view) {
        String answerNow = ((EditText) findViewById(R.id.answerEdit)).getText().toString();
        if (!answerNow.equals("") && !answerNow.equals(answer)) {
            saveData("api_robot_answer", answerNow);
        }
    }
    
    /**
     * The second parameter carries the value for any key, not only the answer text.
     */
    private void saveData(String key, String answerNow) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "config_set")
                            .add("key", key)
                            .add("value", answerNow)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        // Saving the answer always shows the reply message; the two switch saves
                        // show it only on failure, so a successful toggle is silent.
                        if (key.equals("api_robot_answer") || code != 1) {
                            Module.ta(instance, msg);
                        }
                        if (code == 1){
                            switch (key) {
                                case "api_robot_search":
                                    isMatchingOpen = answerNow.equals("1");
                                    break;
                                case "api_robot_answer_open":
                                    isAnswerOpen = answerNow.equals("1");
                                    break;
                                case "api_robot_answer":
                                    answer = answerNow;
                                    break;
                            }
                        }
                        // Syncs the switch with the stored flag: if isMatchingOpen was false and
                        // the user tapped it on, success sets the flag true and the switch stays
                        // on, while failure leaves it false and turns the switch back off.
                        restoreSwitch(key);
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");
                        // Network and parse failures also resync the switch, undoing the user's
                        // visible toggle.
                        restoreSwitch(key);
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请求数据加载失败");
                        restoreSwitch(key);
                    });
                }
            }
        }.start();
    }
    
    /**
     * Does nothing for the answer key, because only the two flags have switches.
     */
    private void restoreSwitch(String key) {
        if (key.equals("api_robot_search")) {
            ((Switch) findViewById(R.id.matchingOpen)).setChecked(isMatchingOpen);
        } else if (key.equals("api_robot_answer_open")) {
            ((Switch) findViewById(R.id.answerOpen)).setChecked(isAnswerOpen);
        }
    }
    
    public void end(View view) {
        finish();
    }
}
