/*
 * Shows a chat partner's head image and name, and lets the current user toggle a black setting for
 * that partner or clear all chat records with them. Each action posts a command to the chat
 * endpoint on a background thread. The partner's user, name, head and black value come from the
 * starting Intent, and onCreate turns black into the initial switch state. Both actions report
 * success by adding extras to one shared result Intent and calling setResult, so a caller reading
 * the result can see both changes. userHome opens the partner's profile page, and end closes the
 * screen.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatQuery extends AppCompatActivity {
    /**
     * Both network actions post to this one endpoint and are told apart by the "command" field.
     */
    private final String URL = My.url + "main/chat/Chat.php";
    private Activity instance;
    private String user;
    /**
     * Black value from the caller, where 1 and 3 count as switched on. blackShake moves it between
     * 2 and 3 and leaves other values as they are.
     */
    private int black;
    /**
     * Switch state the server last confirmed. It is read and written on the worker thread in
     * blackShake and is used to reset the switch after every request.
     */
    private boolean isShake;
    /**
     * Result Intent kept for the whole screen, so extras from blackShake and deleteEvery add up
     * instead of replacing each other.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_query);

        instance=this;
        intent=new Intent();//需要返回本页信息码

        Intent sIntent=getIntent();
        user=sIntent.getStringExtra("user");
        black=sIntent.getIntExtra("black",0);
        String name=sIntent.getStringExtra("name");
        String head= Module.filter(sIntent.getStringExtra("head"));

        ImageView headView=findViewById(R.id.head);
        Glide.with(getApplicationContext())
                .load(head)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(headView);
        TextView nameView=findViewById(R.id.name);
        nameView.setText(name);

        // Example: black 3 turns the switch on, while black 2 or 0 leaves it off.
        if(black==1||black==3){
            isShake=true;
        }else{
            isShake=false;
        }
        Switch set=findViewById(R.id.blackShake);
        set.setChecked(isShake);
    }

    public void userHome(View view){
        Intent intent=new Intent(this, UserHome.class);
        intent.putExtra("user",user);
        startActivity(intent);
    }

    /**
     * Requests the opposite of the confirmed state: state "1" when isShake is false, "0" when it
     * is true.
     */
    public void blackShake(View view){
        new Thread(){
            public void run() {
                try {
                    String state;
                    if(isShake){
                        state="0";
                    }else{
                        state="1";
                    }

                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","black_add")
                            .add("state",state)
                            .add("to_user",user)
                            .build();

                    String result=Module.http(URL,body);
                    JSONObject json=new JSONObject(result);
                    int code=json.getInt("code");

                    if(code==1){
                        // isShake changes only on code 1; on any other code or a caught exception
                        // it keeps its old value.
                        isShake = state.equals("1");

                        runOnUiThread(()->{
                            String setBlack;
                            // Example traces: black 2 with state "1" becomes 3 and returns "3";
                            // black 2 with "0" returns "2"; black 3 with "0" becomes 2. Any other
                            // black returns the requested state itself, so black 0 with "1"
                            // returns "1".
                            if(black==2){
                                if(state.equals("0")){
                                    setBlack="2";
                                }else{
                                    black=3;
                                    setBlack="3";
                                }
                            }else if(black==3 && state.equals("0")){
                                black=2;
                                setBlack="2";
                            }else{
                                setBlack=state;
                            }

                            // setBlack flags that the black extra is present; black goes back as a
                            // String here, though the screen received it as an int.
                            intent.putExtra("setBlack",true);
                            intent.putExtra("black",setBlack);
                            setResult(RESULT_OK,intent);
                        });
                    }else{
                        String msg=json.getString("msg");
                        runOnUiThread(()-> Module.ta(instance,msg));
                    }
                }catch(IOException e){
                    runOnUiThread(()-> Module.ta(instance,"请检查网络连接"));
                }catch(JSONException e){
                    runOnUiThread(()-> Module.ta(instance,"请求数据解析失败"));
                }
                // Runs after every outcome, so a tap the server rejected, or one that failed,
                // flips the switch back to isShake.
                runOnUiThread(()-> ((Switch)findViewById(R.id.blackShake)).setChecked(isShake));
            }
        }.start();
    }

    public void deleteEvery(View view){
        // The request is built only inside the action handed to Module.dialog, so nothing is sent
        // unless that action runs.
        Module.dialog(this,
                "是否确定要清空所有聊天记录？",
                ()->{
                    new Thread(){
                        public void run() {
                            try {
                                RequestBody body=new HttpBody()
                                        .add("user",My.user)
                                        .add("command","delete_every")
                                        .add("to_user",user)
                                        .build();

                                String result=Module.http(URL,body);
                                JSONObject json=new JSONObject(result);
                                int code=json.getInt("code");
                                // msg is read before the code is checked, so a reply missing it
                                // falls into the JSONException branch even when code is 1.
                                String msg=json.getString("msg");

                                runOnUiThread(()->{
                                    Module.ta(instance,msg);

                                    if(code==1){
                                        // Only code 1 marks the result with delete=true; the
                                        // message is shown either way.
                                        intent.putExtra("delete",true);
                                        setResult(RESULT_OK,intent);
                                    }
                                });
                            }catch(IOException e){
                                runOnUiThread(()-> Module.ta(instance,"请检查网络连接"));
                            }catch(JSONException e){
                                runOnUiThread(()-> Module.ta(instance,"请求数据加载失败"));
                            }
                        }
                    }.start();
                },
                "清空");
    }

    public void end(View view){
        finish();
    }
}
