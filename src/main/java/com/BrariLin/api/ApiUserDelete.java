/*
 * Screen for deleting the signed-in account (My.user) in two steps. sendMail posts
 * "delete_user_code" to Api.php and, on code 1, runs a 60-second cooldown before another send is
 * allowed. A non-empty code turns the confirm card red; delete opens a warning card whose 5-second
 * countdown gates sure. sure posts the code with "delete_every" and, on code 1, finishes with
 * RESULT_OK and a "delete_every" extra. The UI thread and worker threads share the volatile flags,
 * and the countdownThread reference lets a newer countdown replace an older one.
 */
package com.BrariLin.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

//用户删除
public class ApiUserDelete extends AppCompatActivity {
    /**
     * Card behind the send-code text; it turns lightBlue during the cooldown and light_blue when
     * sending is allowed again.
     */
    private CardView mailSpace;
    private TextView mailText;
    /**
     * Confirm card (buttonSpace); its colour follows whether codeEdit is empty, not whether a code
     * was sent.
     */
    private CardView sendButton;
    private EditText codeEdit;
    /**
     * Label of the warning's confirm button, showing the seconds left before sure is accepted.
     */
    private TextView num;
    private Activity instance;

    /**
     * Gates sendMail. It is false from a send tap until the request fails or the 60-second
     * cooldown ends.
     */
    private volatile boolean isSendMail = true;
    /**
     * Cleared by waringEnd so a running 5-second countdown leaves its loop at the next check.
     */
    private volatile boolean isCountdown;
    //当前倒计时线程
    private volatile Thread countdownThread;
    //确定状态
    private volatile boolean isCanClick = false;
    /**
     * True while the warning card is open; onBackPressed reads it to close the card instead of
     * leaving the screen.
     */
    private boolean waringState;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_user_delete);
        instance = this;

        //id查找
        {
            mailSpace = findViewById(R.id.mailSpace);
            mailText = findViewById(R.id.mailText);
            sendButton = findViewById(R.id.buttonSpace);
            codeEdit = findViewById(R.id.code);
            num = findViewById(R.id.num);
        }

        //输入变化时更新按钮颜色
        {
            // Only registers the watcher; the colour changes on the first edit, and until then the
            // layout's own colour shows.
            updateText(codeEdit);
        }
    }


    /**
     * 更新文字
     */
    private void updateText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the EditText rather than s, which holds the same text; empty text gives
                // text_grey, anything else gives red.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    //修改按钮背景色
                    sendButton.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.text_grey));
                } else {
                    sendButton.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.red));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //发送邮件
    public void sendMail(@SuppressWarnings("unused") View view) {
        //检测是否可执行
        if (isSendMail) {
            // Cleared on the UI thread before the worker starts, so a second tap during the
            // request or cooldown is ignored.
            isSendMail = false;
            GifImageView loading = findViewById(R.id.loading);
            TextView textView = findViewById(R.id.mailText);
            // Shows the loading GIF in place of the mail text until loadingEnd is posted at the
            // end of the worker.
            Module.loadingStart(loading, textView, 1);
            //新建线程
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "delete_user_code")
                                .build();
                        // Blocking network call, so it runs on this worker thread; network and
                        // parse failures land in the catches below.
                        String response = Module.http(My.url + "main/backend/Api.php", body);

                        //解析json数组
                        JSONObject check = new JSONObject(response);
                        //获取code
                        int code = check.getInt("code");
                        //获取msg
                        String msg = check.getString("msg");
                        //检测响应
                        runOnUiThread(() -> Module.ta(instance, msg));
                        // Only code 1 starts the cooldown. Any other code just shows msg and
                        // allows sending again.
                        if (code == 1) {
                            runOnUiThread(() -> {
                                //修改按钮背景色
                                mailSpace.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightBlue));
                                mailText.setText("60");
                            });

                            //新建线程
                            new Thread() {
                                @Override
                                public void run() {
                                    // Counts from 60 down to 0, showing each value and sleeping 1
                                    // s after it: 61 values, so about 61 seconds pass before
                                    // isSendMail returns to true.
                                    int i = 60;
                                    while (i >= 0) {
                                        try {
                                            String text = Integer.toString(i);
                                            //像任务队列提交一个任务
                                            runOnUiThread(() -> mailText.setText(text));
                                            Thread.sleep(1000);
                                            i--;
                                        } catch (InterruptedException e) {
                                            // An interrupt stops the count early, but control
                                            // still reaches the lines that allow sending again.
                                            runOnUiThread(() -> Toast.makeText(instance, e.getMessage(), Toast.LENGTH_SHORT).show());
                                            break;
                                        }
                                    }
                                    //允许再次发送
                                    isSendMail = true;
                                    runOnUiThread(() -> {
                                        //修改按钮背景色
                                        mailSpace.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.light_blue));
                                        mailText.setText("发送");
                                    });
                                }
                            }.start();
                        } else {
                            // Every non-1 reply, network error and parse error resets the flag, so
                            // only a successful send starts the cooldown.
                            isSendMail = true;
                        }
                    } catch (IOException e) {
                        isSendMail = true;
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        isSendMail = true;
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    // Runs after success and after both catches, because none of them returns
                    // early.
                    runOnUiThread(() -> Module.loadingEnd(loading, textView));
                }
            }.start();
        }
    }

    /**
     * 删除用户
     */

    @SuppressLint("SetTextI18n")
    public void delete(@SuppressWarnings("unused") View view) {
        //检测验证码
        String codeText = String.valueOf(codeEdit.getText());
        // An empty code does nothing: no keyboard change, no warning card, no countdown.
        if (!codeText.equals("")) {
            //关闭输入框焦点，关闭键盘
            Module.endInput(codeEdit);

            //打开警告
            Module.cardStart(findViewById(R.id.waring));

            //开始倒计时
            isCountdown = true;
            // Lets a back press close the warning instead of finishing the activity.
            waringState = true;

            //禁止确定
            isCanClick = false;
            //修改按钮
            num.setText("确定(5)");
            // Grey text signals that sure is still refused, because isCanClick is false.
            num.setTextColor(ContextCompat.getColor(this, R.color.text_grey_2));

            //新建线程
            countdownThread = new Thread() {
                @Override
                public void run() {
                    // Shows 5, 4, 3, 2, 1 with 1 s sleeps, so the button is enabled about 5
                    // seconds after the tap.
                    int i = 5;
                    try {
                        while (i > 0) {
                            //判断是否可继续
                            if (!isCountdown || countdownThread != this) {
                                // The loop breaks when the warning was cancelled or a later delete
                                // tap put another thread in countdownThread.
                                break;
                            }

                            //反馈信息
                            final String text = "确定(" + i + ")";
                            runOnUiThread(() -> {
                                // Drops label updates from a countdown that a newer delete tap has
                                // replaced.
                                if (countdownThread == this) num.setText(text);
                            });
                            i--;

                            Thread.sleep(1000);
                        }

                        runOnUiThread(() -> {
                            // Only the current thread enables the button. After a cancel this
                            // thread is still current, so this block still runs and sets
                            // isCanClick.
                            if (countdownThread == this) {
                                num.setText("确定");
                                num.setTextColor(ContextCompat.getColor(instance, R.color.light_blue));

                                //开放速率限制
                                isCanClick = true;
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep is rethrown as an unchecked exception on
                        // this worker thread.
                        throw new RuntimeException(e);
                    }
                }
            };
            countdownThread.start();
        }
    }

    //取消警告
    public void waringEnd(@SuppressWarnings("unused") View view) {
        // The card is hidden at once, and the countdown thread sees isCountdown false on its next
        // pass.
        Module.cardEnd(findViewById(R.id.waring));
        isCountdown = false;
        waringState = false;
    }

    //确定
    public void sure(@SuppressWarnings("unused") View view) {
        String code = String.valueOf(codeEdit.getText());
        // Requires both a typed code and a finished countdown; clearing isCanClick right away
        // blocks repeat taps while the request runs.
        if (!code.equals("") && isCanClick) {
            //执行速率限制
            isCanClick = false;
            waringState = false;

            //关闭确认框
            findViewById(R.id.waring).setVisibility(View.GONE);

            //加载框
            Module.loadDialog(instance);

            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "delete_every")
                                .add("code", code)
                                .build();
                        // Sends the typed code with "delete_every" to AdminUser.php; code 1 from
                        // the server means the account was deleted.
                        String response = Module.http(My.url + "main/backend/user/AdminUser.php", body);

                        //解析json数组
                        JSONObject check = new JSONObject(response);
                        //获取code
                        int code = check.getInt("code");
                        //获取msg
                        String msg = check.getString("msg");
                        //检测响应
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // Only code 1 sets RESULT_OK with the "delete_every" extra and closes
                            // the screen; other codes just show msg.
                            if (code == 1) {
                                Intent intent = new Intent();
                                intent.putExtra("delete_every", true);
                                setResult(Activity.RESULT_OK, intent);

                                instance.finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }

                    // The dialog is closed from the worker thread on every outcome. isCanClick is
                    // then set true, so sure can be tapped again without another countdown.
                    Module.endDialog();

                    //关闭速率限制
                    isCanClick = true;
                }
            }.start();
        }
    }


    /**
     * 回退
     */
    @Override
    public void onBackPressed() {
        // Back with the warning open acts like cancelling it.
        if (waringState) {
            waringEnd(null);
        } else {
            instance.finish();
        }
    }

    /**
     * 返回
     */
    public void end(@SuppressWarnings("unused") View view) {
        // Finishes without setting a result, unlike a successful sure.
        finish();
    }
}
