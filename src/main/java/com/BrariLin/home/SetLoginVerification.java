/*
 * Handles turning login verification off. sendMail asks the server for a code with command
 * login_verification_code, then blocks resending during a 60-second countdown shown on mailText.
 * set opens a warning card and runs a 5-second countdown, after which click becomes true. sure
 * then posts the code with state 0 and, on code 1, finishes with a true "state" extra for the
 * caller. Worker threads and the UI thread share isSend, click, isCountdown and countdownId, and
 * the intended order is: enter a code, call set, wait, then call sure.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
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

/*
 * 设置登录验证页面
 */
public class SetLoginVerification extends AppCompatActivity {
    private Activity instance;  // 本类实例
    private Context context;  // 上下文
    private TextView mailText;  // 邮箱文本
    private CardView mailSpace;  // 邮箱空间
    private CardView sendButton;  // 发送邮箱按钮
    private EditText codeEdit;  // 编辑验证码
    /**
     * Label of the confirm action inside the warning card, showing the 5-second countdown.
     */
    private TextView num;  // 数字
    /**
     * True while the send button accepts taps. It is false from a tap until the request fails or
     * until that send's 60-second countdown ends.
     */
    private boolean isSend = true;  // 判断是否发送邮件
    /**
     * Set to false at the start of set and while sure's request runs. It becomes true when a
     * current countdown thread completes, or after sure's request ends.
     */
    private boolean click = false;  // 判断是否点击确定修改操作
    /**
     * Cleared by waringEnd. The countdown loop checks it each second and stops counting once it is
     * false.
     */
    private boolean isCountdown;  // 确认修改倒计时
    /**
     * Each set call increments it, and its thread keeps the new value as id. A thread whose id no
     * longer matches stops without touching the label or click. volatile makes increments on the
     * UI thread visible to those threads.
     */
    private volatile int countdownId;  // 倒计时编号
    /**
     * True while the warning card is open. onBackPressed uses it to choose between closing the
     * card and closing the screen.
     */
    private boolean waringState;  // 提示状态
    /**
     * One endpoint serves both the code request and the switch-off request, told apart by
     * "command".
     */
    private final String URL = My.url + "main/user/UserSet.php";  // 接口地址

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_login_verification);
        instance = this;
        context = getApplicationContext();
        mailSpace = findViewById(R.id.mailSpace);
        mailText = findViewById(R.id.mailText);
        sendButton = findViewById(R.id.sendSpace);
        codeEdit = findViewById(R.id.code);
        num = findViewById(R.id.num);
        updateText(codeEdit);
    }

    /*
     * 更新文本
     */
    private void updateText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Watches the code box but recolours the send button: lightBlue when the box is
                // empty, light_blue otherwise.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    sendButton.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lightBlue));
                } else {
                    sendButton.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /*
     * 发送邮箱
     */
    public void sendMail(View view) {
        // 判断是否发送邮箱变量
        if (isSend) {
            // Cleared at once on the UI thread, so taps made before the request returns are
            // ignored.
            isSend = false;
            // 转换组件
            GifImageView loading = findViewById(R.id.loading);
            TextView text = findViewById(R.id.mailText);
            // The loading state is always ended at the end of the outer thread, after success or
            // any failure.
            Module.loadingStart(loading, text, 1);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody formBody = new HttpBody().
                                add("user", My.user).
                                add("command", "login_verification_code").
                                build();
                        String response = Module.http(URL, formBody);
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        String msg = json.getString("msg");
                        // The server's msg is shown whatever the code.
                        runOnUiThread(() -> Module.ta(instance, msg));
                        // 判断执行状态
                        if (code == 1) {
                            runOnUiThread(() -> {
                                mailSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lightBlue));
                                mailText.setText("60");
                            });
                            // The countdown runs in its own thread, so the outer thread can end
                            // the loading state right away. num goes 60, 59, …, 0, which is 61
                            // updates about a second apart, and then the button is unlocked and
                            // relabelled.
                            new Thread() {
                                @Override
                                public void run() {
                                    int num = 60;
                                    while (num >= 0) {
                                        try {
                                            String numString = Integer.toString(num);
                                            runOnUiThread(() -> mailText.setText(numString));
                                            sleep(1000);
                                            num--;
                                        } catch (InterruptedException e) {
                                            runOnUiThread(() -> Toast.makeText(instance, e.getMessage(), Toast.LENGTH_SHORT).show());
                                            break;
                                        }
                                    }
                                    isSend = true;
                                    runOnUiThread(() -> {
                                        mailSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
                                        mailText.setText("发送");
                                    });
                                }
                            }.start();
                        } else {
                            // A refused request unlocks the button immediately, with no countdown.
                            isSend = true;
                        }
                    } catch (IOException i) {
                        isSend = true;
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        isSend = true;
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    runOnUiThread(() -> Module.loadingEnd(loading, text));
                }
            }.start();
        }
    }

    /*
     * 修改登陆验证
     */
    public void set(View view) {
        // 获取输入内容
        String code = String.valueOf(codeEdit.getText());
        // Empty input does nothing: no card and no countdown.
        if (!code.equals("")) {
            // 关闭键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), /*隐藏软键盘*/0);
            RelativeLayout layout = findViewById(R.id.waring);
            Module.cardStart(layout);
            // The flags are set before the thread starts, so its first loop check already sees
            // isCountdown true.
            isCountdown = true;  // 启动倒计时
            waringState = true;  // 启动提示
            click = false;
            num.setText("确认修改(5)");
            num.setTextColor(ContextCompat.getColor(context, R.color.text_grey_2));
            // Example: the first tap stores id 1. A second tap within five seconds makes
            // countdownId 2, so the first thread's loop ends and it returns at the id check.
            final int id = ++countdownId;
            new Thread() {
                @Override
                public void run() {
                    try {
                        int count = 5;
                        // Shows 5, 4, 3, 2, 1, each for about a second. The loop ends when count
                        // reaches 0, isCountdown is cleared, or the id is superseded.
                        while (count > 0 && isCountdown && id == countdownId) {
                            final int finalNum = count;
                            runOnUiThread(() -> {
                                String numStr = "确认修改(" + finalNum + ")";
                                num.setText(numStr);
                            });
                            sleep(1000);
                            count--;
                        }
                        // A superseded thread leaves the label and click to the newer countdown.
                        if (id != countdownId) {
                            return;
                        }
                        runOnUiThread(() -> {
                            num.setText("确认修改");
                            num.setTextColor(ContextCompat.getColor(context, R.color.light_blue));
                        });
                        // Written on the worker thread and read by sure on the UI thread.
                        click = true;
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }.start();
        }
    }

    /*
     * 提示结束
     */
    public void waringEnd(View view) {
        RelativeLayout layout = findViewById(R.id.waring);
        Module.cardEnd(layout);
        isCountdown = false;
        waringState = false;
    }

    /*
     * 确定发送
     */
    public void sure(View view) {
        String code = String.valueOf(codeEdit.getText());
        // Requires both a non-empty code and a finished countdown. click is cleared so a second
        // tap cannot resend while the request runs.
        if (!code.equals("") && click) {
            click = false;
            waringState = false;
            RelativeLayout layout = findViewById(R.id.waring);
            layout.setVisibility(View.GONE);
            Module.loadDialog(instance);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The code plus state 0 asks the server to switch verification off. Set
                        // reads the resulting "state" extra under request code 1.
                        RequestBody formBody = new HttpBody().
                                add("user", My.user).
                                add("command", "login_verification").
                                add("code", code).
                                add("state", "0").
                                build();
                        String response = Module.http(URL, formBody);
                        JSONObject json = new JSONObject(response);
                        int resultCode = json.getInt("code");
                        String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // Only code 1 closes the screen. Any other answer leaves it open for
                            // another attempt.
                            if (resultCode == 1) {
                                Intent intent = new Intent();
                                intent.putExtra("state", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } catch (IOException i) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    // Runs after every outcome. Restoring click lets sure be tapped again without
                    // a new countdown.
                    Module.endDialog();
                    click = true;
                }
            }.start();
        }
    }

    /*
     * 重写返回键
     */
    @Override
    public void onBackPressed() {
        // 判断提示状态
        if (waringState) {
            // Back first closes an open warning card and stops its countdown. Only a second press
            // closes the screen.
            waringEnd(null);
        } else {
            instance.finish();
        }
    }

    /*
     * 结束页面
     */
    public void end(View view) {
        instance.finish();
    }
}
