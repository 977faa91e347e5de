/*
 * Screen that takes a user name and posts it, with a key derived from it, to the server's
 * find-password endpoint. onCreate finds the send card and attaches a watcher to the input so the
 * card's colour follows whether the field is empty. send is bound from the layout: it reads the
 * field, starts the loading animation, and runs the request on a background thread. The server's
 * msg, or a local error text, is then shown on the UI thread, and the animation is ended after
 * success or any of the three caught exceptions.
 */
package com.BrariLin.home;

import android.app.Activity;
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
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class FindPassword extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous watcher and the worker thread's UI callbacks can use it
     * as the Context for colours and toasts.
     */
    public Activity instance;
    /**
     * Send button card, recoloured by the watcher on every edit; it is assigned in onCreate before
     * updateText attaches the listener.
     */
    private CardView cardView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password);
        instance = this;

        cardView = findViewById(R.id.sendSpace);
        EditText user = findViewById(R.id.user);
        updateText(user);
    }

    private void updateText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Reads the field itself rather than s, choosing lightBlue for empty text and
            // light_blue for anything else.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //判断编辑框的值是否为空
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    //背景色变灰
                    cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                } else {
                    //背景色变亮
                    cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.light_blue));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Click handler; blank input returns at once, so no animation or request starts.
     */
    public void send(View view) {
        String user = ((EditText) findViewById(R.id.user)).getText().toString();
        if (!TextUtils.isEmpty(user)) {
            GifImageView loading = findViewById(R.id.loading);
            TextView sendText = findViewById(R.id.sendText);
            //开启加载动画
            Module.loadingStart(loading, sendText, 1);
            // The digest and network work run off the main thread, and every view change is posted
            // back with runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        //生成密钥
                        String key = Module.md5(user + My.key);
                        //请求接口
                        String url = My.url + "main/user/FindPassword.php";

                        // Sends user and key as form fields built by HttpBody; the third argument
                        // is passed as null.
                        String rsp = Module.http(url, new HttpBody()
                                .add("user", user)
                                .add("key", key)
                                .build(), null);
                        // The response must be a JSON object with a string msg; any other text
                        // falls into the JSONException branch.
                        JSONObject rspBody = new JSONObject(rsp);
                        String msg = rspBody.getString("msg");
                        //显示请求结果
                        runOnUiThread(() -> Module.ta(instance, msg));
                    } catch (NoSuchAlgorithmException e) {
                        // Each failure shows a short local toast in place of the server message:
                        // digest failure here, then network failure, then an unreadable response.
                        runOnUiThread(() -> Toast.makeText(instance, "数据加密失败", Toast.LENGTH_SHORT).show());
                    } catch (IOException e) {
                        runOnUiThread(() -> Toast.makeText(instance, "请检查网络连接", Toast.LENGTH_SHORT).show());
                    } catch (JSONException e) {
                        runOnUiThread(() -> Toast.makeText(instance, "请求数据加载失败", Toast.LENGTH_SHORT).show());
                    }
                    //结束加载动画
                    runOnUiThread(() -> Module.loadingEnd(loading, sendText));
                }
            }.start();
        }
    }

    //结束当前活动
    public void end(View view) {
        finish();
    }

}
