/*
 * Shows one report fetched by the id passed in, and lets an administrator record a handling
 * result, ban the reported owner for a number of days, or delete the report. Each action posts its
 * own command to the same endpoint on a background thread and applies the reply on the UI thread.
 * loadData fills toUser and result, which ban and reportOperate later read. On success, each
 * action puts extras into the intent that started this screen and returns it with setResult.
 * ApiReport.onActivityResult then uses those extras to update or remove the matching row.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiReportQuery extends AppCompatActivity {
    private Activity instance;
    private Context context;

    /**
     * The handling text stored on the server, set on load and again after a successful handling.
     * reportOperate skips the request when the input equals it.
     */
    private String result;
    /**
     * True while the operate card is open, so the back key closes the card instead of the screen.
     */
    private boolean isOperate;
    private String toUser;//Api所有者
    private String reportId;
    /**
     * Holds the starting intent, which is reused as the result intent. Extras from separate
     * successful actions accumulate on it, so handling and then banning returns stateNew, content,
     * ban and user together.
     */
    private Intent intent;

    private final String URL = My.url + "main/backend/user/AdminReport.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_report_query);
        instance = this;
        context = getApplicationContext();

        Intent intent1 = getIntent();
        reportId = intent1.getStringExtra("id");
        intent = getIntent();

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadData();
    }

    private void loadData() {
        // The loading card is shown before each request, including retries, and closed at the end
        // of run after every outcome.
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "report_query")
                            .add("id", reportId)
                            .build();
                    String data = com.BrariLin.assist.Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        String data2 = jsonObject.getString("data");
                        JSONObject jsonObject2 = new JSONObject(data2);
                        String user = jsonObject2.getString("user");
                        String name = jsonObject2.getString("name");
                        String head = com.BrariLin.assist.Module.filter(jsonObject2.getString("head"));
                        // Kept in a field because ban sends it as api_user, so a ban depends on
                        // this load having succeeded.
                        toUser = jsonObject2.getString("to_user");
                        String toName = jsonObject2.getString("to_name");
                        String toHead = com.BrariLin.assist.Module.filter(jsonObject2.getString("to_head"));
                        String content = jsonObject2.getString("content");
                        String time = jsonObject2.getString("time");
                        // State 1 counts as handled: the label turns green and the result field is
                        // prefilled with the stored text. Any other value shows the unhandled
                        // label in red and leaves the field as laid out.
                        boolean isState = jsonObject2.getInt("state") == 1;
                        result = jsonObject2.getString("result");

                        runOnUiThread(() -> {
                            TextView useTextView = findViewById(R.id.user);
                            useTextView.setText(user);

                            TextView nameTextView = findViewById(R.id.name);
                            nameTextView.setText(name);

                            ImageView imageView = findViewById(R.id.head);
                            Glide.with(context).load(head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(imageView);

                            TextView useTextView2 = findViewById(R.id.toUser);
                            useTextView2.setText(toUser);

                            TextView nameTextView2 = findViewById(R.id.toName);
                            nameTextView2.setText(toName);

                            imageView = findViewById(R.id.toHead);
                            Glide.with(context).load(toHead).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(imageView);

                            TextView contentText = findViewById(R.id.content);
                            contentText.setText(content);

                            TextView timeText = findViewById(R.id.time);
                            timeText.setText(time);

                            TextView stateText = findViewById(R.id.state);
                            if (isState) {
                                stateText.setText("已受理");
                                stateText.setTextColor(ContextCompat.getColor(context, R.color.green));
                                EditText result2 = findViewById(R.id.result);
                                result2.setText(result);
                            } else {
                                stateText.setText("未受理");
                                stateText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            }
                        });
                    } else {
                        //服务器返回的错误
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    //请求失败
                    runOnUiThread(() -> com.BrariLin.assist.Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    //数据解析失败
                    runOnUiThread(() -> com.BrariLin.assist.Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }
                runOnUiThread(() -> com.BrariLin.assist.Module.cardEnd(loadSpace));
            }
        }.start();
    }

    /**
     * Sends the entered handling text for this report. Empty input only shows a toast, and input
     * equal to the stored result sends nothing at all. Example: stored text "ok" and input "ok"
     * leave the screen unchanged.
     */
    public void reportOperate(View view) {
        EditText contentEdit = findViewById(R.id.result);
        String content = contentEdit.getText().toString();

        if (content.equals("")) com.BrariLin.assist.Module.ta(instance, "受理内容不能为空");
        else if (!content.equals(result)) {
            // A spinner replaces the submit label while the request runs, and both are swapped
            // back after every outcome.
            GifImageView loading = findViewById(R.id.loading);
            loading.setImageResource(R.drawable.loading2);
            loading.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.resultText);
            textView.setVisibility(View.GONE);

            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "report_operate")
                                .add("id", reportId)
                                .add("content", content)
                                .build();
                        String data = com.BrariLin.assist.Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            com.BrariLin.assist.Module.ta(instance, msg);
                            if (code == 1) {
                                TextView stateText = findViewById(R.id.state);
                                stateText.setText("已受理");
                                stateText.setTextColor(ContextCompat.getColor(context, R.color.green));
                                // Updating result means that submitting the same text again is
                                // skipped.
                                result = content;
                                // The flag and the text tell the list screen to mark the row as
                                // handled with this content.
                                intent.putExtra("stateNew", true);
                                intent.putExtra("content", content);
                                setResult(RESULT_OK, intent);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请求数据加载失败"));
                    }
                    runOnUiThread(() -> {
                        loading.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                    });
                }
            }.start();
        }
    }

    /**
     * Opens the operate card and records that it is open, so onBackPressed can close it.
     */
    public void operateStart(View view) {
        isOperate = true;
        RelativeLayout operateSpace = findViewById(R.id.operateSpace);
        com.BrariLin.assist.Module.cardStart(operateSpace);
    }

    public void operateEnd(View view) {
        isOperate = false;
        RelativeLayout operateSpace = findViewById(R.id.operateSpace);
        com.BrariLin.assist.Module.cardEnd(operateSpace);
        // Closing the card also calls Module.endInput on the handling text field.
        EditText result = findViewById(R.id.result);
        com.BrariLin.assist.Module.endInput(result);
    }

    /**
     * Bans the report's owner, toUser, for the entered number of days. Only the day count is
     * required: the reason may be empty, and the day text is sent as entered.
     */
    public void ban(View view) {
        EditText banContentEdit = findViewById(R.id.banContent);
        EditText banDayEdit = findViewById(R.id.banDay);
        String banContent = banContentEdit.getText().toString();
        String banDay = banDayEdit.getText().toString();

        if (banDay.equals("")) com.BrariLin.assist.Module.ta(instance, "请输入天数");
        else {

            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "ban")
                                .add("api_user", toUser)
                                .add("content", banContent)
                                .add("num", banDay)
                                .build();
                        String data = com.BrariLin.assist.Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            com.BrariLin.assist.Module.ta(instance, msg);
                            if (code == 1) {
                                // On success the inputs are cleared and the card closed;
                                // operateEnd ignores its view argument, so null is passed.
                                banContentEdit.setText("");
                                banDayEdit.setText("");
                                operateEnd(null);
                                // The list screen forwards this user to its own caller.
                                intent.putExtra("ban", true);
                                intent.putExtra("user", toUser);
                                setResult(RESULT_OK, intent);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    public void delete(View view) {
        // The request is sent only after the confirmation dialog's action runs.
        com.BrariLin.assist.Module.dialog(this, "确定要删除该举报吗？", () -> {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "report_delete")
                                .add("id", reportId)
                                .build();
                        String data = com.BrariLin.assist.Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            com.BrariLin.assist.Module.ta(instance, msg);
                            if (code == 1) {
                                // On success, the delete flag tells the list screen to remove the
                                // row and lower its offset, and this screen closes. On failure it
                                // stays open with the message shown.
                                intent.putExtra("delete", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }, "删除");
    }

    /**
     * Back closes an open operate card first; a second press then finishes the screen.
     */
    @Override
    public void onBackPressed() {
        if (isOperate) {
            operateEnd(null);
        } else finish();
    }

    public void end(View view) {
        finish();
    }
}
