/*
 * Loads two server-side feedback switches and lets the admin toggle them. loadData reads both
 * flags into isFeedbackOpen and isMailOpen and sets the matching Switch views. Each click sends
 * the inverse of the confirmed flag through checkOpen, which updates the flag only when the server
 * answers code 1. After each answer the switch is reset from the flag, so it ends up showing the
 * last state the server accepted rather than the user's tap.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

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

public class ApiFeedbackConfig extends AppCompatActivity {
    
    private Activity instance;
    /**
     * Same endpoint as the list screen; the "command" field selects the config actions.
     */
    private final String api = My.url + "main/backend/feedback/Admin.php";
    /**
     * Last server-confirmed states; both are false until loadData succeeds.
     */
    private boolean isFeedbackOpen;
    private boolean isMailOpen;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_feedback_config);
        instance=this;
        
        
        //数据获取
        GifImageView t=findViewById(R.id.load);
        t.setImageResource(R.drawable.load);
        loadData();
    }
    
    //加载反馈配置
    private void loadData() {
        // The loading view is shown before the request and hidden after any caught outcome.
        RelativeLayout loading=findViewById(R.id.loadSpace);
        loading.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "feedback_config")
                            .build();
                    String data = Module.http(api, requestBody);
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        // "data" is an object string. An "open" or "mail" value of 1 means on, and
                        // any other integer means off.
                        JSONObject object = new JSONObject(jsonObject.getString("data"));
                        isFeedbackOpen = object.getInt("open") == 1;
                        isMailOpen = object.getInt("mail") == 1;
                        runOnUiThread(() -> {
                            Switch t1 = findViewById(R.id.feedbackOpen);
                            t1.setChecked(isFeedbackOpen);
                            Switch t2 = findViewById(R.id.mailOpen);
                            t2.setChecked(isMailOpen);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        RelativeLayout t = findViewById(R.id.contentSpace);
                        // Retry reruns loadData, which shows the loading view again.
                        Module.requestErrorView(t, ApiFeedbackConfig.this::loadData);
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        RelativeLayout t = findViewById(R.id.contentSpace);
                        Module.requestErrorView(t, () -> {
                        }, false, getResources().getString(R.string.json_error));
                    });
                }
                runOnUiThread(()->loading.setVisibility(View.GONE));
            }
        }.start();
    }
    
    //反馈开关点击事件
    public void feedbackOpen(View view){
        // The value sent is computed from the confirmed flag, not the switch's checked state; for
        // example, a flag of false sends 1.
        checkOpen("feedback_open",!isFeedbackOpen ? 1 : 0);
    }
    
    //提醒开关点击事件
    public void mailOpen(View view){
        checkOpen("feedback_mail",!isMailOpen ? 1 : 0);
    }
    
    //开关设置提交函数
    public void checkOpen(String type,int op){
        // Request runs off the main thread; flag and switch changes are posted back to the UI
        // thread.
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody=new HttpBody()
                            .add("user", My.user)
                            .add("command", "config_set")
                            .add("key",type)
                            .add("state",String.valueOf(op))
                            .build();
                    String data= Module.http(api,requestBody);
                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    if (code==1){
                        // The flag is set from op only after the server accepts it.
                        runOnUiThread(()->{
                            if (type.equals("feedback_open")) {
                                isFeedbackOpen = op == 1;
                            }else if(type.equals("feedback_mail")){
                                isMailOpen=op==1;
                            }
                        });
                    }else{
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()-> Module.ta(instance,msg));
                    }
                } catch (IOException e) {
                    // On failure the flag keeps its old value, so the syncSwitch call below flips
                    // the switch back.
                    runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
                // After every answer the switch is brought back in line with the confirmed state.
                runOnUiThread(()->syncSwitch(type));
            }
        }.start();
    }
    
    //开关恢复为已确认状态
    private void syncSwitch(String type){
        // Runs on the UI thread; an unknown type leaves both switches alone.
        if (type.equals("feedback_open")) {
            Switch t=findViewById(R.id.feedbackOpen);
            t.setChecked(isFeedbackOpen);
        }else if(type.equals("feedback_mail")){
            Switch t=findViewById(R.id.mailOpen);
            t.setChecked(isMailOpen);
        }
    }
    
    //退出界面
    public void end(View view){
        finish();
    }
}
