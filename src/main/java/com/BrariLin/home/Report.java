/*
 * Lets the user report another user, whose id arrives as the "user" extra, by posting the text to
 * UserOperate.php with command "report". A watcher makes the report label black when the field has
 * text and grey when it is empty. report ignores empty text, sends the request on a worker thread,
 * shows the server message and closes only on success. rule opens the Rule screen.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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

public class Report extends AppCompatActivity {
    private TextView report;
    /**
     * Id of the user being reported, sent as to_user.
     */
    private String user;
    private EditText editText;
    private Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        instance = this;
        Intent intent = getIntent();
        user = intent.getStringExtra("user");

        editText = findViewById(R.id.contentEdit);
        report = findViewById(R.id.report);
        updateText();
    }

    /**
     * Registered once from onCreate; the colour follows every edit, so deleting the last character
     * turns the label grey again.
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(editText.getText()).equals("")) {
                    report.setTextColor(Color.parseColor("#ffa4a2a2"));
                } else {
                    report.setTextColor(Color.parseColor("#ff000000"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void report(View view) {
        String content = String.valueOf(editText.getText());
        // Empty text is ignored with no request and no toast.
        if (!content.equals("")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "report")
                                .add("content", content)
                                .add("to_user", user)
                                .build();

                        String res = Module.http(My.url + "main/user/UserOperate.php", requestBody);
                        JSONObject jsonObject = new JSONObject(res);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(Report.this, msg);

                            // Only code 1 closes the screen; on failure it stays open so the text
                            // can be sent again.
                            if (code == 1) {
                                finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(Report.this, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(Report.this, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    public void rule(View view) {
        Intent rule = new Intent(instance, Rule.class);
        startActivity(rule);
    }

    /**
     * instance is this activity, so this simply finishes it.
     */
    public void end(View view) {
        instance.finish();
    }
}
