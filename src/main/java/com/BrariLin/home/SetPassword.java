/*
 * Lets a signed-in user change their password. Two fields feed a button whose color tracks whether
 * both are filled, and save sends the old and new password to the server on a background thread.
 * The server's JSON reply decides the outcome. On success the new credentials are written to the
 * local login file and to the local SQLite user row, then the screen closes. Network and parse
 * failures only show a message, and in every caught case the loading state is cleared afterwards.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class SetPassword extends AppCompatActivity {
    /**
     * Holds this activity so the lambdas and the anonymous thread can pass it to Module.ta and
     * finish it.
     */
    private Activity instance;

    private EditText passwordEdit,newPasswordEdit;

    private CardView cardView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_password);
        instance = this;

        passwordEdit = findViewById(R.id.password);
        newPasswordEdit = findViewById(R.id.newPassword);
        cardView = findViewById(R.id.button);

        updateText(passwordEdit); //实时更新按钮颜色
        updateText(newPasswordEdit); //实时更新按钮颜色
    }

    /**
     * Does nothing when either field is empty. Both values are captured as locals, so the worker
     * thread uses a snapshot taken at tap time rather than reading the live fields.
     */
    public void save(View view) {
        String password = String.valueOf(passwordEdit.getText());
        String newPassword = String.valueOf(newPasswordEdit.getText());

        if (!password.equals("") && !newPassword.equals("")) {
            GifImageView loading = findViewById(R.id.loading);
            TextView saveText = findViewById(R.id.saveText);
            // Switches the button into its loading state before the request starts; the matching
            // Module.loadingEnd is posted at the end of run.
            Module.loadingStart(loading,saveText,1);

            // Hides the soft keyboard; the old-password field's window token serves the whole
            // screen.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

            // The HTTP call blocks, so it runs off the main thread, and every UI change from it
            // goes through runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        //连接到网络
                        String result = Module.http(My.url + "main/user/UserSet.php",
                                new HttpBody().add("user", My.user)
                                        .add("password",password)
                                        .add("new_password",newPassword)
                                        .add("command", "password").build());

                        // Expects a JSON object with a string msg and an int code. A missing key
                        // or a non-JSON body raises JSONException and leads to the parse-failure
                        // message.
                        JSONObject jsonObject = new JSONObject(result);
                        String msg = jsonObject.getString("msg");
                        int code = jsonObject.getInt("code");

                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            // Only code 1 counts as success; any other code just shows msg and
                            // leaves the screen open for another try.
                            if (code == 1) {
                                // Overwrites login.txt in app-private storage with the user name
                                // and new password joined by a vertical bar and passed through
                                // Module.bytes, so the stored login matches the changed password.
                                File file = new File(getFilesDir(),"login.txt");
                                String text =  Module.bytes(My.user + "|" + newPassword);
                                fileOperate(file,text);
                                // Keeps the local user table in step with the server; the finally
                                // closes the database even if the UPDATE throws.
                                SQLiteDatabase db = openOrCreateDatabase("sql.db", MODE_PRIVATE, null);
                                try {
                                    db.execSQL("UPDATE user SET password=? WHERE user=?", new Object[]{newPassword, My.user});
                                } finally {
                                    db.close();
                                }
                                finish(); //关闭窗口
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    // Runs after success or after any caught failure. It is queued after the
                    // result lambda, so it executes after a possible finish call.
                    runOnUiThread(() -> Module.loadingEnd(loading, saveText));
                }
            }.start();
        }
    }

    /**
     * FileWriter truncates the file, so previous contents are replaced rather than appended. A
     * write failure is reported with a toast, and the caller still goes on to update the database
     * and close the screen.
     */
    private void fileOperate(File file,String text) {
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(text); //写入
        } catch (IOException e) {
            Toast.makeText(this,"登录信息写入失败，请检查存储权限是否开启",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both fields get this listener, and each check reads both fields, so typing in either
     * recomputes the color: light_blue when both hold text, lightBlue when either is empty.
     */
    private void updateText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(passwordEdit.getText().toString()) &&
                        !TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.light_blue));
                } else {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightBlue));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void end(View view) {
        instance.finish();
    }
}
