/*
 * A form that creates a robot entry from a name, a question, an answer and a matching flag by
 * posting "robot_add". On success it returns RESULT_OK to the caller and finishes; on failure the
 * screen stays open with the form restored.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class ApiServiceRobotAdd extends AppCompatActivity {
    /**
     * isOpen and matching change together in open(). matching is "1" when the switch is on and "0"
     * otherwise, and it starts at "0".
     */
    private boolean isOpen;
    private String matching="0";
    private GifImageView loading;
    private Activity instance;
    private final String URL = My.url + "main/backend/service/AdminRobot.php";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_service_robot_add);
        instance=this;
        loading=findViewById(R.id.loading);
        loading.setImageResource(R.drawable.loading2);

    }

    public void add(View view) {
        String name=((EditText)findViewById(R.id.nameEdit)).getText().toString();
        String ask=((EditText)findViewById(R.id.askEdit)).getText().toString();
        EditText answerEdit=findViewById(R.id.answerEdit);
        String answer=answerEdit.getText().toString();
        Module.endInput(answerEdit);
        // All three fields must be non-empty; otherwise only a toast is shown and no request is
        // made.
        if(name.equals("") || ask.equals("") || answer.equals("")){
            Module.ta(instance,"请输入完整");
        }else {
            loading=findViewById(R.id.loading);
            // The loading animation replaces the add text while the request runs.
            loading.setVisibility(View.VISIBLE);
            TextView textView=findViewById(R.id.addText);
            textView.setVisibility(View.GONE);
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody body=new HttpBody()
                                .add("user", My.user)
                                .add("command","robot_add")
                                .add("name",name)
                                .add("ask",ask)
                                .add("answer",answer)
                                .add("matching",matching)
                                .build();
                        String data= Module.http(URL,body);
                        JSONObject jsonObject=new JSONObject(data);
                        int code=jsonObject.getInt("code");
                        String content=jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,content);
                            // Only code 1 returns RESULT_OK and closes the form; other codes just
                            // show the server's message.
                            if(code==1){
                                Intent intent=new Intent();
                                ApiServiceRobotAdd.this.setResult(RESULT_OK,intent);
                                finish();
                            }
                        });
                    }catch (IOException e){
                        runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                    }catch (JSONException e){
                        runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                    }
                    // Runs after every outcome, so the add text comes back after a failure.
                    runOnUiThread(() -> {
                        loading.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                    });
                }
            }.start();
        }
    }

    /**
     * Each call flips the switch, and with it the matching value sent by the next add.
     */
    public void open(View view) {
        if(isOpen){
            isOpen=false;
            matching="0";
        }else {
            isOpen=true;
            matching="1";
        }
    }

    public void end(View view) {
        finish();
    }
}
