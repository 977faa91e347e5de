/*
 * Collects a title and content for a new notification and posts them with the notification_add
 * command to the notification endpoint on a background thread. On success it returns RESULT_OK to
 * the caller and finishes, which makes the caller reload its list from the first page. Text
 * watchers on both fields change the submit card's color depending on whether both are filled.
 * add() itself refuses to send while either field is empty.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiNotificationAdd extends AppCompatActivity {
    private Context context;
    private Activity instance;
    private CardView addSpace;
    private GifImageView loading;
    private EditText titleEdit, contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_notification_add);

        instance = this;
        context = getApplicationContext();
        loading = findViewById(R.id.loading);
        loading.setImageResource(R.drawable.loading2);
        titleEdit = findViewById(R.id.titleEdit);
        contentEdit = findViewById(R.id.contentEdit);
        addSpace = findViewById(R.id.addSpace);

        // 监听
        updateText(titleEdit);
        // Both fields share one watcher body, so a change in either field rechecks both.
        updateText(contentEdit);
    }

    /**
     * 更新输入框文本改变
     *
     * @param editText 输入框
     */
    private void updateText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The card takes light_blue only while both fields are non-empty, and lightBlue
                // otherwise.
                if (!TextUtils.isEmpty(titleEdit.getText().toString()) && !TextUtils.isEmpty(contentEdit.getText().toString())) {
                    addSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
                } else {
                    addSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lightBlue));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 发布公告
     *
     * @param view 组件
     */
    public void add(View view) {
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        // Nothing is sent if either field is empty. While the request runs, the loading image
        // replaces the button label.
        if (!(title.equals("") || content.equals(""))) {
            loading.setVisibility(View.VISIBLE);
            TextView addText = findViewById(R.id.addText);
            addText.setVisibility(View.GONE);

            new Thread() {
                @Override
                public void run() {
                    try {
                        // 参数
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "notification_add")
                                .add("title", title)
                                .add("content", content)
                                .build();

                        // 连接
                        String result = http(My.url + "main/backend/notification/Admin.php", body);
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        // The server's msg is shown for every reply. Only code 1 sets RESULT_OK
                        // with an empty intent and finishes; any other code keeps the form open so
                        // the user can retry.
                        runOnUiThread(() -> {
                            ta(instance, msg);
                            if (code == 1) {
                                // 刷新
                                Intent data = new Intent();
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                    }

                    // UI
                    runOnUiThread(() -> {
                        addText.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    });
                }
            }.start();
        }
    }

    /**
     * Closing without setResult leaves the result as RESULT_CANCELED, which the list screen
     * ignores.
     */
    public void end(View view) {
        finish();
    }
}
