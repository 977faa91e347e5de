/*
 * Edits the user's signature. The current signature arrives in the launching intent, and the
 * editor shows it along with a remaining-character count. The save label turns black only while
 * the text differs from the last saved value. Saving posts the text to the server on a worker
 * thread; on success the saved value is updated and handed back to the caller as an activity
 * result, while the screen stays open.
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
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Signature extends AppCompatActivity {
    private Activity instance;

    private EditText editText;

    private TextView textView,save;

    /**
     * Last value known to the server; it is compared with the editor text to pick the save color
     * and to decide whether save sends anything.
     */
    private String signature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);

        instance = this;

        Intent intent = getIntent();
        signature = intent.getStringExtra("signature");

        editText = findViewById(R.id.signatureEdit); //获取编辑框
        textView = findViewById(R.id.num); //获取剩余字数文本框
        save = findViewById(R.id.save); //保存按钮

        // Only a non-empty signature is copied into the editor and counted; otherwise the counter
        // keeps its layout value.
        if (!Objects.equals(signature, "")) {
            editText.setText(signature);

            int num = contentSize(signature);
            textView.setText(String.valueOf(num)); //设置剩余字数
        }

        updateText(); //实时更新字符数
    }

    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Grey (#ffa4a2a2) marks that nothing needs saving and black marks a pending
                // change; the remaining count is refreshed on every edit.
                String text = String.valueOf(editText.getText());
                if (text.equals(signature)) {
                    save.setTextColor(Color.parseColor("#ffa4a2a2"));
                } else {
                    save.setTextColor(Color.parseColor("#ff000000"));
                }
                int num = contentSize(text);
                textView.setText(String.valueOf(num));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns how many of 40 allowed units remain. The "Unicode" charset encodes as UTF-16 with a
     * two-byte byte order mark, so the loop starts at index 2 and steps two bytes per char. A char
     * whose two bytes are both zero counts 2, any other counts 1, and counting stops once 40 is
     * reached. For "abc" the bytes are the mark plus 00 61 00 62 00 63, giving 3 and a result of
     * 37; an empty string returns 40.
     */
    private int contentSize(String text) {
        int textLength = 0;
        try {
            if (!Objects.equals(text, "")) {
                byte[] bytes = text.getBytes("Unicode");
                int i = 2;
                for (; i < bytes.length && textLength < 40; i += 2) {
                    if(bytes[i] == 0 && bytes[i + 1] == 0){
                        textLength += 2;
                    } else{
                        textLength += 1;
                    }
                }
            }
            return 40 - textLength;
        } catch (UnsupportedEncodingException e) {
            // Turns the checked encoding exception into an unchecked one, so callers need no
            // handling.
            throw new RuntimeException(e);
        }
    }

    public void save(View view) {
        String s = String.valueOf(editText.getText());
        // Unchanged text sends no request.
        if (!s.equals(signature)) {
            new Thread() {
                @Override
                public void run() {
                    // Sends the captured text s, so edits made while the request is in flight are
                    // not included.
                    try {
                        //连接到网络
                        String result = Module.http(My.url + "main/user/UserSet.php",
                                new HttpBody().add("user", My.user)
                                        .add("command", "signature")
                                        .add("signature",s).build());

                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            // On code 1 the new value becomes the baseline and the label is
                            // greyed. RESULT_OK with a signature extra lets the caller show the
                            // new value. Any other code only displays msg.
                            if (code == 1) {
                                signature = s;
                                save.setTextColor(Color.parseColor("#ffa4a2a2"));
                                Intent intent = new Intent();
                                intent.putExtra("signature",s);
                                setResult(RESULT_OK,intent);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    public void end(View view) {
        finish();
    }
}
