/*
 * Help screen whose buttons are wired through View-taking handlers. useTeach shows a loading
 * dialog, then on a worker thread posts the user and the command use_teach to the teach endpoint.
 * On code 1 it opens Web with the returned address; otherwise it toasts the server message. The
 * other four handlers open QuestionQuery on a fixed help page under My.url.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Question
        extends AppCompatActivity {
    private Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question);
        instance = this;
    }

    /**
     * Network failures and unparseable replies each get their own toast. The dialog is closed
     * after both success and a handled exception.
     */
    public void useTeach(View view) {
        //弹出加载框
        Module.loadDialog(this);

        //开启线程
        new Thread() {
            public void run() {
                try {
                    //开始请求数据
                    String response = Module.http(My.url + "main/teach/Teach.php", new HttpBody()
                            .add("user", My.user)
                            .add("command", "use_teach")
                            .build());

                    //解析响应数据
                    JSONObject data = new JSONObject(response);

                    //添加页面跳转事件
                    if (data.getInt("code") == 1) {
                        // On success the "data" field is the address itself, passed to Web
                        // together with the "black" flag set to true.
                        String url = data.getString("data");
                        Intent intent = new Intent(instance, Web.class);
                        intent.putExtra("url", url);
                        intent.putExtra("black", true);
                        startActivity(intent);
                    } else {
                        // Read before switching threads, so the UI-thread lambda only captures the
                        // final string.
                        String msg = data.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                //关闭加载框
                Module.endDialog();
            }
        }.start();
    }

    /**
     * Like the three handlers after it, this opens QuestionQuery with a static page path appended
     * to My.url. None of them makes a network request of its own.
     */
    public void loginVerification(View view) {
        String url = My.url + "main/web/question_login.html";
        Intent intent = new Intent(instance, QuestionQuery.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void addGroup(View view) {
        String url = My.url + "main/web/question_add.html";
        Intent intent = new Intent(instance, QuestionQuery.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void leadFail(View view) {
        String url = My.url + "main/web/question_leading.html";
        Intent intent = new Intent(instance, QuestionQuery.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void official(View view) {
        String url = My.url + "main/web/question_official.html";
        Intent intent = new Intent(instance, QuestionQuery.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Closes the help screen; the View parameter lets the layout bind it as a click handler.
     */
    public void end(View view) {
        finish();
    }
}
