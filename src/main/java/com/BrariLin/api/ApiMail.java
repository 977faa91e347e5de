/*
 * Shows and edits the user's outgoing-mail settings stored by the backend. loadData fetches the
 * saved sender name, account, code, SMTP toggle, host and template index, fills the form, and
 * keeps the toggle, host and template in fields that the other handlers read. customMail asks the
 * server to flip the toggle and changes the local flag only when the server accepts. mailSet sends
 * the form with the selected host. mailStyle opens ApiMailSet with the current template index, and
 * onActivityResult takes back a new one. Each request runs on its own background thread and
 * reports back through runOnUiThread.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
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

import pl.droidsonroids.gif.GifImageView;

public class ApiMail extends AppCompatActivity {

    private Activity instance;
    private EditText name, user, codeEdit;
    /**
     * Template index from the server; it is passed to ApiMailSet and replaced by the index that
     * screen returns.
     */
    private int mailStyle;
    /**
     * Mirrors the server toggle; the switch widget is reset to this value after a toggle request
     * is answered or fails on the network.
     */
    private boolean isOpenMailSmtp = false;
    /**
     * Mail host string; it is null until loadData succeeds or a host button is tapped, and mailSet
     * refuses to send while it is null or empty.
     */
    private String mailType;

    private final String URL = My.url + "main/backend/Api.php";
    /**
     * Request code that onActivityResult matches before it accepts a template index.
     */
    private final int USE_MAIL_STYLE_CODE = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_mail);

        instance = this;

        name = findViewById(R.id.name);
        user = findViewById(R.id.user);
        codeEdit = findViewById(R.id.code);

        loadData();
    }

    private void loadData() {
        //加载动画
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        RelativeLayout relativeLayout = findViewById(R.id.loadSpace);
        // Overlay covers the form until the settings arrive and is hidden by cardEnd at the end of
        // the thread.
        relativeLayout.setVisibility(View.VISIBLE);
        // 创建子线程，执行耗时操作
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody submit = new HttpBody()
                            .add("user", My.user)
                            .add("command", "api_mail")
                            .build();

                    String result = Module.http(URL, submit);

                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        // The "data" value is taken in string form and parsed again as its own
                        // object.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        String mailName = data.getString("mail_name");
                        String mailUser = data.getString("mail_user");
                        String mailCode = data.getString("mail_code");
                        // Any value other than 1 counts as off.
                        isOpenMailSmtp = data.getInt("mail_smtp") == 1;
                        mailType = data.getString("mail_type");
                        mailStyle = data.getInt("mail_style");

                        //显示信息
                        runOnUiThread(() -> {
                            name.setText(mailName);
                            user.setText(mailUser);
                            codeEdit.setText(mailCode);

                            Switch customView = findViewById(R.id.customMail);
                            customView.setChecked(isOpenMailSmtp);

                            // Only the two listed hosts check a button; any other host leaves both
                            // unchecked while mailType still holds it, so mailSet sends it back
                            // unchanged.
                            if (mailType.equals("smtp.qq.com")) {
                                RadioButton radioButton = findViewById(R.id.mailQQ);
                                radioButton.setChecked(true);
                            } else if (mailType.equals("smtp.163.com")) {
                                RadioButton radioButton = findViewById(R.id.mail163);
                                radioButton.setChecked(true);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure swaps the content for an error view whose action calls
                    // loadData again.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), ApiMail.this::loadData));
                } catch (JSONException e) {
                    // A malformed reply shows the error view with an empty action, so no retry is
                    // offered.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }
                // Hides the overlay after success and after both caught failures.
                runOnUiThread(() -> Module.cardEnd(relativeLayout));
            }
        }.start();
    }

    /**
     * Tapping the switch sends the opposite of the stored flag as the wanted state, e.g. a flag of
     * true sends 0. The widget is then set back to the flag, so it shows the server's answer
     * rather than the tap.
     */
    public void customMail(View v) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody submit = new HttpBody()
                            .add("user", My.user)
                            .add("command", "mail_open")
                            .add("state", String.valueOf(isOpenMailSmtp ? 0 : 1))
                            .build();

                    String result = Module.http(URL, submit);

                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");

                    // Only looked up here; every change to the widget goes through runOnUiThread.
                    Switch customView = findViewById(R.id.customMail);
                    if (code == 1) {
                        // The flag flips only after the server accepts, so a rejected request
                        // leaves both flag and widget at the old state.
                        isOpenMailSmtp = !isOpenMailSmtp;

                        runOnUiThread(() -> customView.setChecked(isOpenMailSmtp));
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            customView.setChecked(isOpenMailSmtp);
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");
                        Switch customView = findViewById(R.id.customMail);
                        customView.setChecked(isOpenMailSmtp);
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Unchecks the other host button by hand and records this host; the tapped button checks
     * itself.
     */
    public void mailQQ(View v) {
        RadioButton radioButton = findViewById(R.id.mail163);
        radioButton.setChecked(false);
        mailType = "smtp.qq.com";
    }

    /**
     * Mirror of mailQQ for the second host.
     */
    public void mail163(View v) {
        RadioButton radioButton = findViewById(R.id.mailQQ);
        radioButton.setChecked(false);
        mailType = "smtp.163.com";
    }

    public void mailSet(View v) {
        String mailName = name.getText().toString();
        String mailUser = user.getText().toString();
        String mailCode = codeEdit.getText().toString();

        // All three text fields and a chosen host are required before anything is sent.
        if (mailName.equals("") || mailUser.equals("")
                || mailCode.equals("") || mailType == null || mailType.equals("")) {
            Module.ta(instance, "请填写完整");
        } else {
            // The loading animation replaces the button label while the request runs; the block at
            // the end of the thread restores them.
            GifImageView loading = findViewById(R.id.loading);
            loading.setImageResource(R.drawable.loading2);
            loading.setVisibility(View.VISIBLE);

            TextView textView = findViewById(R.id.setText);
            textView.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody submit = new HttpBody()
                                .add("user", My.user)
                                .add("command", "mail_set")
                                .add("mail_name", mailName)
                                .add("mail_user", mailUser)
                                .add("mail_code", mailCode)
                                .add("mail_type", mailType)
                                .build();

                        String result = Module.http(URL, submit);

                        JSONObject jsonObject = new JSONObject(result);
                        // The server's message is shown whatever its code, so success and
                        // rejection look alike apart from the text.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    // Runs after success and after both caught failures, so the button always
                    // returns from its loading state on those paths.
                    runOnUiThread(() -> {
                        loading.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                    });
                }
            }.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled return, or any other request code, leaves mailStyle unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == USE_MAIL_STYLE_CODE) {
                // Falls back to 0 if the result carries no index.
                mailStyle = intent.getIntExtra("mailStyle", 0);
            }
        }
    }

    /**
     * Passing the current index lets the template screen mark the card in use.
     */
    public void mailStyle(View v) {
        Intent intent = new Intent(instance, ApiMailSet.class);
        intent.putExtra("mailStyle", mailStyle);
        startActivityForResult(intent, USE_MAIL_STYLE_CODE);
    }

    /*结束页面*/
    public void end(View v) {
        finish();
    }
}
