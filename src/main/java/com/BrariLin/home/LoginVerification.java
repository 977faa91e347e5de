/*
 * Second step of a login: the password arrives as an intent extra, the user asks the server for a
 * verification code with sendMail, then submits it with login. Both requests go to the same URL
 * with user, password, an MD5 key and a command field, on worker threads that post every UI change
 * through runOnUiThread. The isSend flag is shared between the request thread and the countdown
 * thread, and gates repeated code requests. A successful login stores the token in My.token,
 * writes login.txt to internal storage, returns RESULT_OK to the caller and finishes.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class LoginVerification extends AppCompatActivity {
    private CardView sendButton,mailSpace;
    private EditText codeEdit;
    private TextView mailText;
    private Activity instance;
    /**
     * Cleared when a code request starts and set again either when that request fails or when its
     * countdown ends, so a new request cannot begin while one is pending or counting down.
     */
    private boolean isSend =true;//判断是否可以发送请求
    private final String URL=My.url+"main/user/LoginVerification.php";//请求地址
    private String password;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login_verification);
        this.instance =this;
        Intent intent =this.getIntent();
        // If the extra is missing this is null, and the string concatenations below then contain
        // the text "null".
        this.password=intent.getStringExtra("password");//密码
        this.mailSpace =findViewById(R.id.mailSpace);
        this.mailText =findViewById(R.id.mailText);
        this.sendButton =findViewById(R.id.sendSpace);//提交按钮
        this.codeEdit =findViewById(R.id.code);
        // The listener recolors the submit card while typing, depending on whether the code field
        // is empty.
        this.updateText(this.codeEdit);//绑定文本框
    }
    //文本框监听
    private void updateText(final EditText editText){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field gives lightBlue and any text gives light_blue; the check reads
                // the field itself, which holds the same text as s.
                if (TextUtils.isEmpty(editText.getText().toString())){
                    sendButton.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                }else{
                    sendButton.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.light_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    //发送邮件
    public void sendMail(View view){
        if (this.isSend){
            this.isSend =false;
            final GifImageView loading =findViewById(R.id.loading);
            final TextView text =findViewById(R.id.mailText);
            // The same loading view and text are passed to loadingEnd at the end of the worker
            // thread.
            Module.loadingStart(loading, text,1);//启动加载
            new Thread(){
                @Override
                public void run() {
                    // Records whether the countdown thread has taken over resetting isSend;
                    // without it the check at the end would re-enable sending while the countdown
                    // still runs.
                    boolean timing =false;
                    try {
                        // The key is MD5 of user, password and My.key joined without separators;
                        // login derives it the same way.
                        String key = Module.md5(My.user+password+My.key);
                        RequestBody body = new HttpBody()
                                .add("user",My.user)
                                .add("password",password)
                                .add("key",key)
                                .add("command","code")
                                .build();
                        // A blocking network call, which is why the whole request runs on a worker
                        // thread.
                        String r= Module.http(URL,body,null);//网络请求
                        JSONObject js =new JSONObject(r);
                        final int code =js.getInt("code");
                        final String msg=js.getString("msg");
                        // The server message is shown whatever the status code is.
                        runOnUiThread(()->  Module.ta(instance,msg));
                        if (code==1){//发送成功
                            timing =true;
                            runOnUiThread(()-> {
                                mailSpace.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                                mailText.setText("60");
                            });
                            // Counts from 60 down to 0 inclusive, which is 61 updates about one
                            // second apart, so sending is re-enabled after roughly 61 seconds.
                            new Thread(){//计时器
                                @Override
                                public void run() {
                                    int i =60;
                                    while (i>=0){
                                        try {
                                            final String time =Integer.toString(i);
                                            runOnUiThread(()->mailText.setText(time));
                                            Thread.sleep(1000);//线程阻塞一秒
                                        }catch (InterruptedException e){
                                            runOnUiThread(()->Toast.makeText(instance, e.getMessage(), Toast.LENGTH_SHORT).show());
                                            break;
                                        }
                                        i--;
                                    }
                                    isSend =true;
                                    runOnUiThread(()->{
                                        mailSpace.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.light_blue));
                                        mailText.setText("发送");
                                    });
                                }
                            }.start();
                        }
                    }catch (NoSuchAlgorithmException e){
                        runOnUiThread(()->Toast.makeText(instance, "数据加密失败", Toast.LENGTH_SHORT).show());
                    }catch (IOException e){
                        runOnUiThread(()-> Module.ta(instance,"请检查网络连接"));
                    }catch (JSONException e){
                        runOnUiThread(()-> Module.ta(instance,"请求数据加载失败"));
                    }
                    // This covers a status other than 1 and every caught exception, all cases
                    // where no countdown was started.
                    if (!timing) isSend =true;
                    // Posted after every outcome, so the loading state always ends.
                    runOnUiThread(()-> Module.loadingEnd(loading, text));//加载结束

                }
            }.start();
        }
    }
    //登录
    public void login(View view){
        final String code =this.codeEdit.getText().toString();//验证码
        // An empty code does nothing and shows no message.
        if (!TextUtils.isEmpty(code)){//非空
            final GifImageView loading =findViewById(R.id.loadingLogin);
            final TextView text =findViewById(R.id.loginText);
            Module.loadingStart(loading, text,1);//启动加载
            new Thread(){
                @Override
                public void run() {
                    // Model, brand and SDK level are joined without separators; for example, model
                    // "M1", brand "B" and SDK 33 give "M1B33".
                    String brand =Build.MODEL+Build.BRAND+Build.VERSION.SDK_INT;
                    try {
                        String key = Module.md5(My.user+password+My.key);
                        RequestBody body = new HttpBody()
                                .add("user",My.user)
                                .add("password",password)
                                .add("key",key)
                                .add("code",code)
                                .add("command","login")
                                .build();
                        // Unlike sendMail, the device string is passed as the third argument
                        // instead of null.
                        String r= Module.http(URL,body,brand);
                        JSONObject js =new JSONObject(r);
                        // This shadows the entered verification code; from here on, code is the
                        // response status.
                        final int code =js.getInt("code");
                        final String msg=js.getString("msg");
                        runOnUiThread(()->Module.ta(instance,msg));
                        if (code==1){
                          // Kept in the shared My class, so it is available after this activity
                          // finishes.
                          My.token =js.getString("token");
                           File tempFile=new File(getFilesDir(),"login.txt");//获取文件目录
                           // The stored text is user and password joined by "|" and then passed
                           // through Module.bytes.
                           String str=Module.bytes(My.user+"|"+password);
                           fileOperate(tempFile,str);//写入登录信息
                           Intent intent=new Intent();
                           // The caller receives RESULT_OK; the final loadingEnd is still posted
                           // after finish is requested.
                           setResult(RESULT_OK,intent);
                           finish();
                        }
                    }catch (NoSuchAlgorithmException e){
                        runOnUiThread(()->Toast.makeText(instance, "数据加密失败", Toast.LENGTH_SHORT).show());
                    }catch (IOException e){
                        runOnUiThread(()-> Module.ta(instance,"请检查网络连接"));
                    }catch (JSONException e){
                        runOnUiThread(()-> Module.ta(instance,"请求数据加载失败"));
                    }
                    runOnUiThread(()-> Module.loadingEnd(loading, text));
                }
            }.start();
        }
    }
    //文件写入操作
    private void fileOperate(File tempFile, String str){
        // FileWriter replaces any earlier contents, and try-with-resources closes it; a failure
        // only shows a toast, so login still finishes.
        try (FileWriter fw=new FileWriter(tempFile)){//创建文件
            fw.write(str);//写入
        }catch (IOException e){
            runOnUiThread(()->Toast.makeText(instance,"登录信息写入失败，请检查存储权限是否开启",Toast.LENGTH_SHORT).show());
        }

    }
    /**
     * The View parameter fits the signature Android requires for click handlers named in a layout,
     * as sendMail and login do.
     */
    public void end(View view){
        this.finish();
    }
}
