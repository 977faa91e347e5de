/*
 * Edits two settings of one forum post that arrive as extras on the launching intent: a money
 * value and a VIP flag. Each change is posted to the backend on a background thread as a
 * "forum_set" command with a key, a value and the post id. On a success code the new value is
 * stored in a field and copied into one shared result intent, which is set as RESULT_OK so the
 * caller can read setMoney/money or setVip/isVip. Because the intent is reused, a later save keeps
 * the extras of an earlier one.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//帖子设置类

public class ApiForumSet extends AppCompatActivity {
    private Activity instance;
    private Intent intent;
    /**
     * money and isVip start from the extras and afterwards hold the last value the server
     * accepted.
     */
    private String forumId,money;
    private boolean isVip;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_forum_set);//加载视图

        instance = this;

        //得到传递数据
        Intent data = getIntent();
        forumId = data.getStringExtra("id");
        money = data.getStringExtra("money");
        isVip = data.getBooleanExtra("isVip",false);

        intent = new Intent();
        ((EditText)findViewById(R.id.moneyEdit)).setText(money);
        ((Switch)findViewById(R.id.vipOpen)).setChecked(isVip);
    }

    public void saveMoney(View view){//开始保存money
        String money = ((EditText)findViewById(R.id.moneyEdit)).getText().toString();
        // Empty input or an unchanged value sends nothing; for example, typing "10" when money is
        // already "10" is ignored.
        if(!money.equals("") && !money.equals(this.money))saveData("money",money);
    }

    public void vipOpen(View view){//开放vip
        // Sends the inverse of the last confirmed flag, not the switch's own state; for example,
        // isVip false sends "1".
        saveData("is_vip",isVip?"0":"1");
    }

    public void end(View view){//结束当前视图
        finish();
    }

    private void saveData(final String key,final String value){
        //执行保存操作
        new Thread(){
            @Override
            public void run(){
                try{
                    HttpBody httpBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","forum_set")
                            .add("key",key)
                            .add("value",value)
                            .add("id",forumId);

                    String responseData = Module.http(My.url + "main/backend/forum/AdminForum.php",httpBody.build());
                    JSONObject json = new JSONObject(responseData);
                    //提取数据
                    final int code = json.getInt("code");
                    final String msg = json.getString("msg");

                    //在主线程处理结果
                    runOnUiThread(() -> {
                        // A toast is shown for every money result and for a failed VIP change; a
                        // successful VIP change is silent because the switch already shows it.
                        if(!key.equals("is_vip") || code != 1)Module.ta(instance,msg);
                        if(code == 1){//开始保存数据
                            switch(key){
                                case "money":{
                                    money = value;
                                    intent.putExtra("setMoney",true);
                                    intent.putExtra("money",value);
                                    break;
                                }

                                case "is_vip":{
                                    isVip = value.equals("1");
                                    intent.putExtra("setVip",true);
                                    intent.putExtra("isVip",isVip);
                                    break;
                                }
                            }
                            setResult(Activity.RESULT_OK,intent);
                        }
                    });
                }catch(IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch(JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
                // This runs after success, failure or an exception and is queued after the result
                // post, so the switch ends on the confirmed isVip and a rejected toggle snaps
                // back.
                if(key.equals("is_vip"))runOnUiThread(() -> ((Switch)findViewById(R.id.vipOpen)).setChecked(isVip));
            }
        }.start();
    }
}
