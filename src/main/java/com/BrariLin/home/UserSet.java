/*
 * Shows and edits the signed-in user's profile: avatar, name, gender, signature, label and ID
 * visibility. onCreate fills the views from string extras of the launching Intent. Avatar and
 * signature are edited on the HeadSet and Signature screens, whose results come back through
 * onActivityResult. Name, gender, label and visibility are edited in bottom panels that post a
 * command to the same server script on a worker thread. Each accepted change is written into one
 * shared result Intent and passed to setResult, so the caller gets every change from the session
 * as a flag such as nameSet plus the new value.
 */
package com.BrariLin.home;

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSet extends AppCompatActivity {

    //用户名
    private String userName;

    //用户头像
    private String headUrl;

    //用户签名
    private String userSignature;

    //用户标签
    private String userLabel;

    //启用修改后通过intent返回native页面一些参数的修改
    private Intent intent;

    //用于startActivityForResult()
    private Activity instance;
    /**
     * Each flag is set by its xxxSetStart and cleared by the matching xxxSetEnd, and onBackPressed
     * reads them to close an open panel instead of leaving the page.
     */
    private boolean nameState = false;
    private boolean genderState = false;
    private boolean labelState = false;
    private boolean IDState = false;

    //This method is invoked when the page is opened.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_set);
        // Kept so the anonymous Thread subclasses and their lambdas can reach the Activity for
        // Intents and toasts, since inside them this means the Thread.
        instance = this;
        Context context = getApplicationContext();
        // Created once and reused by every setResult call, so extras from earlier edits stay in
        // the result beside later ones.
        intent = new Intent();

        //加载性别图像
        ImageView boy = findViewById(R.id.boy);
        // The two gender icons are fetched from public files under My.url using the application
        // context.
        Glide.with(context).load(My.url + "file/public/boy.png").into(boy);
        ImageView girl = findViewById(R.id.girl);
        Glide.with(context).load(My.url + "file/public/girl.png").into(girl);

        //接收传递数据
        Intent intent = getIntent();

        //加载头像
        ImageView headView = findViewById(R.id.head);
        // Stored in headUrl so headSet can pass the current avatar on to HeadSet.
        headUrl = intent.getStringExtra("head");
        Glide.with(context).load(headUrl).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(headView);

        //加载用户名
        TextView name = findViewById(R.id.name);
        userName = intent.getStringExtra("name");
        name.setText(userName);

        //加载性别
        TextView gender = findViewById(R.id.gender);
        // The gender extra must be a numeric string or parseInt throws. 0 shows the male text and
        // any other number shows the female text, which matches genderSet(0) and genderSet(1).
        if (Integer.parseInt(intent.getStringExtra("gender")) == 0) {
            gender.setText("男");
        } else {
            gender.setText("女");
        }

        //加载签名
        String signature = intent.getStringExtra("signature");
        // Goes through loadSignature so that a long signature is cut. An empty one leaves the
        // view's text as laid out.
        loadSignature(signature);

        //加载标签
        TextView label = findViewById(R.id.label);
        userLabel = intent.getStringExtra("label");
        // An empty label leaves the view's text as laid out, while labelSet writes a placeholder
        // when a label is cleared.
        if (!Objects.equals(userLabel, "")) {
            label.setText(userLabel);
        }

        //加载ID
        TextView ID = findViewById(R.id.ID);
        // The ID extra must also parse as an integer. 1 shows the hidden-from-everyone text and
        // any other value shows the visible text, which matches IDSet(1) and IDSet(0).
        if (Integer.parseInt(intent.getStringExtra("ID")) == 1) {
            ID.setText("所有人不可见");
        } else {
            ID.setText("所有人可见");
        }
    }

    //处理返回到该Activity中的一些数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return changes nothing and leaves any earlier result in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 comes from headSet and request code 2 comes from signature.
                case 1:
                    //加载头像
                    String head = data.getStringExtra("head");
                    headUrl = head;
                    // Reloaded without the request options and cross-fade used in onCreate.
                    Glide.with(getApplicationContext()).load(head).into((ImageView) findViewById(R.id.head));

                    // The headSet flag tells the caller the avatar changed, and head carries the
                    // new URL.
                    intent.putExtra("headSet", true);
                    intent.putExtra("head", head);
                    break;
                case 2:
                    //加载签名
                    String signature = data.getStringExtra("signature");
                    // An empty signature skips loadSignature, which would leave the old text
                    // showing, and sets the placeholder text instead. The empty value is still
                    // stored and returned.
                    if (Objects.equals(signature, "")) {
                        ((TextView) findViewById(R.id.signature)).setText("这个人很懒，什么都没留下~");
                        userSignature = signature;
                    } else {
                        loadSignature(signature);
                    }

                    intent.putExtra("signatureSet", true);
                    intent.putExtra("signature", signature);
                    break;
            }
            // Reached only for RESULT_OK, and it re-sends every extra gathered so far.
            setResult(RESULT_OK, intent);
        }
    }

    //签名控件内容控制，超过36位则掩盖多余内容
    private void loadSignature(String signature) {
        TextView signatureView = findViewById(R.id.signature);
        userSignature = signature;
        try {
            if (!Objects.equals(signature, "")) {
                // The "Unicode" charset writes UTF-16 with a two-byte byte order mark first, so
                // the loop starts at index 2 and moves one code unit per pass.
                byte[] bytes = signature.getBytes("Unicode");  //字符串转字节数组
                int num = 0;
                // Each code unit adds 1, or 2 when both of its bytes are zero, and counting stops
                // once num reaches 18. For example, an 18-character signature gives 38 bytes and
                // reaches 18 on its last unit, while a 17-character one gives 36 bytes and ends at
                // 17.
                for (int i = 2; i < bytes.length && num < 18; i += 2) {
                    if (bytes[i] == 0 && bytes[i + 1] == 0) {
                        num += 2;
                    } else {
                        num += 1;
                    }
                }
                // Bytes 0 to 35 hold the mark plus 17 code units. An 18-character signature
                // therefore shows its first 17 characters and an ellipsis, while 17 characters or
                // fewer show in full.
                if (num >= 18) {
                    signatureView.setText(new String(bytes, 0, 36, "Unicode") + "...");
                } else {
                    signatureView.setText(userSignature);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    //跳转至头像设置页面
    public void headSet(View view) {
        Intent headIntent = new Intent(instance, HeadSet.class);
        headIntent.putExtra("head", headUrl);
        // The result comes back to onActivityResult as request code 1 with a "head" extra.
        startActivityForResult(headIntent, 1);
    }

    public void nameSetStart(View view) {
        nameState = true;
        RelativeLayout space = findViewById(R.id.nameSetSpace);
        LinearLayout content = findViewById(R.id.nameSetLayout);
        EditText edit = findViewById(R.id.nameSetEdit);
        // Pre-filled with the last saved name, so reopening the panel drops any edits that were
        // not sent.
        edit.setText(userName);
        bottomStart(space, content);
    }

    public void nameSetEnd(View view) {
        nameState = false;
        RelativeLayout space = findViewById(R.id.nameSetSpace);
        LinearLayout content = findViewById(R.id.nameSetLayout);
        EditText edit = findViewById(R.id.nameSetEdit);
        // Focus is cleared and the keyboard hidden before the panel is dismissed, so the keyboard
        // is not left over the page.
        edit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); //强制隐藏键盘
        bottomEnd(space, content);
    }

    //用户名修改功能
    public void nameSet(View view) {
        EditText edit = findViewById(R.id.nameSetEdit);
        String name = String.valueOf(edit.getText());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); //强制隐藏键盘

        // An empty name sends nothing and keeps the panel open, with only the keyboard hidden.
        if (!name.equals("")) {
            // The request runs off the main thread, and every view change and toast is posted back
            // with runOnUiThread.
            new Thread() {
                public void run() {
                    try {
                        //构建请求所需数据
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "name")
                                .add("name", name)
                                .build();
                        //上传数据
                        String body = http(URL, requestBody);
                        JSONObject json = new JSONObject(body);
                        // Code 1 means the server accepted the change. Any other code shows the
                        // server's msg and leaves the panel open with the old name.
                        if (json.getInt("code") == 1) {
                            runOnUiThread(() -> {
                                TextView nameView = findViewById(R.id.name);
                                nameView.setText(name);
                                userName = name;
                                // Closing reuses nameSetEnd, which also resets nameState.
                                nameSetEnd(view);

                                intent.putExtra("nameSet", true);
                                intent.putExtra("name", name);
                                // Called at once so the new name is returned even if nothing else
                                // is edited.
                                setResult(RESULT_OK, intent);
                            });
                        } else {
                            String msg = json.getString("msg");
                            runOnUiThread(() -> ta(instance, msg));
                        }
                    } catch (IOException e) {
                        // A network failure and an unparsable reply each get a fixed toast, and
                        // the shown name stays unchanged.
                        runOnUiThread(() -> ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    /**
     * Opens the gender panel. A choice is applied only after genderBoy or genderGirl gets the
     * server's approval.
     */
    public void genderSetStart(View view) {
        genderState = true;
        RelativeLayout space = findViewById(R.id.genderSetSpace);
        LinearLayout content = findViewById(R.id.genderSetLayout);
        bottomStart(space, content);
    }

    public void genderSetEnd(View view) {
        genderState = false;
        RelativeLayout space = findViewById(R.id.genderSetSpace);
        LinearLayout content = findViewById(R.id.genderSetLayout);
        bottomEnd(space, content);
    }

    //设为男
    public void genderBoy(View view) {
        // 0 and 1 are the same codes that onCreate reads from the gender extra.
        genderSet(0);
    }

    //设为女
    public void genderGirl(View view) {
        genderSet(1);
    }

    //性别设置功能
    private void genderSet(int gender) {
        // Uses the same request pattern as nameSet, sending the code as a string under command
        // gender. There is no empty check because the only callers in this class are the two
        // buttons.
        new Thread() {
            public void run() {
                try {
                    //构建请求所需数据
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "gender")
                            .add("gender", String.valueOf(gender))
                            .build();
                    //上传数据
                    String body = http(URL, requestBody);
                    JSONObject json = new JSONObject(body);
                    if (json.getInt("code") == 1) {
                        runOnUiThread(() -> {
                            TextView genderView = findViewById(R.id.gender);
                            if (gender == 0) {
                                genderView.setText("男");
                            } else {
                                genderView.setText("女");
                            }
                            // genderSetEnd does not use its View argument, so null is passed.
                            genderSetEnd(null);

                            intent.putExtra("genderSet", true);
                            // Returned as an int extra, while the incoming gender extra is read as
                            // a string.
                            intent.putExtra("gender", gender);
                            setResult(RESULT_OK, intent);
                        });
                    } else {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    //跳转至签名设置页面
    public void signature(View view) {
        Intent signatureIntent = new Intent(instance, Signature.class);
        signatureIntent.putExtra("signature", userSignature);
        // The result comes back as request code 2 with a "signature" extra.
        startActivityForResult(signatureIntent, 2);
    }

    public void labelSetStart(View view) {
        labelState = true;
        RelativeLayout space = findViewById(R.id.labelSetSpace);
        LinearLayout content = findViewById(R.id.labelSetLayout);
        EditText edit = findViewById(R.id.labelSetEdit);
        // Pre-filled with the last saved label.
        edit.setText(userLabel);
        bottomStart(space, content);
    }

    public void labelSetEnd(View view) {
        labelState = false;
        RelativeLayout space = findViewById(R.id.labelSetSpace);
        LinearLayout content = findViewById(R.id.labelSetLayout);
        EditText edit = findViewById(R.id.labelSetEdit);
        edit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); //强制隐藏键盘
        bottomEnd(space, content);
    }

    //标签设置功能
    public void labelSet(View view) {
        EditText edit = findViewById(R.id.labelSetEdit);
        String label = String.valueOf(edit.getText());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); //强制隐藏键盘
        // Unlike nameSet, there is no empty check here. An empty label is sent as it is and, on
        // success, shows the placeholder text.
        new Thread() {
            public void run() {
                try {
                    //构建请求所需数据
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "label")
                            .add("label", label)
                            .build();
                    //上传数据
                    String body = http(URL, requestBody);
                    JSONObject json = new JSONObject(body);
                    if (json.getInt("code") == 1) {
                        runOnUiThread(() -> {
                            TextView labelView = findViewById(R.id.label);
                            if (label.equals("")) {
                                labelView.setText("暂无标签");
                            } else {
                                labelView.setText(label);
                            }
                            // Updated only after the server accepts, so reopening the panel shows
                            // the accepted label.
                            userLabel = label;
                            labelSetEnd(view);

                            intent.putExtra("labelSet", true);
                            intent.putExtra("label", label);
                            setResult(RESULT_OK, intent);
                        });
                    } else {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    public void IDSetStart(View view) {
        IDState = true;
        RelativeLayout space = findViewById(R.id.IDSetSpace);
        LinearLayout content = findViewById(R.id.IDSetLayout);
        bottomStart(space, content);
    }

    public void IDSetEnd(View view) {
        IDState = false;
        RelativeLayout space = findViewById(R.id.IDSetSpace);
        LinearLayout content = findViewById(R.id.IDSetLayout);
        bottomEnd(space, content);
    }

    //设为可见
    public void allow(View view) {
        IDSet(0);
    }

    //设为不可见
    public void refuse(View view) {
        IDSet(1);
    }

    //ID可见性设置功能
    public void IDSet(int codeNum) {
        // Sent under command privacy. 0 shows the visible-to-everyone text and 1 shows the hidden
        // text, as set below.
        new Thread() {
            public void run() {
                try {
                    //构建请求所需数据
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "privacy")
                            .add("privacy", String.valueOf(codeNum))
                            .build();
                    //上传数据
                    String body = http(URL, requestBody);
                    JSONObject json = new JSONObject(body);
                    if (json.getInt("code") == 1) {
                        runOnUiThread(() -> {
                            TextView ID = findViewById(R.id.ID);
                            if (codeNum == 0) {
                                ID.setText("所有人可见");
                            } else {
                                ID.setText("所有人不可见");
                            }
                            IDSetEnd(null);

                            intent.putExtra("IDSet", true);
                            // Returned as an int extra, while the incoming ID extra is read as a
                            // string.
                            intent.putExtra("ID", codeNum);
                            setResult(RESULT_OK, intent);
                        });
                    } else {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back closes whichever panel is open, checked in the order name, gender, label, ID. Only
        // when no panel is open does it finish the page.
        if (nameState) {
            nameSetEnd(null);
        } else if (genderState) {
            genderSetEnd(null);
        } else if (labelState) {
            labelSetEnd(null);
        } else if (IDState) {
            IDSetEnd(null);
        } else {
            instance.finish();
        }
    }

    //关闭页面
    public void end(View view) {
        finish();
    }

    //request urls
    private final String URL = My.url + "main/user/UserSet.php";
}
