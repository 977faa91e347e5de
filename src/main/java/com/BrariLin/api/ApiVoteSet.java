/*
 * Edits a vote's name and open state on the server and reports accepted changes to the caller. The
 * launching intent supplies the id, name and current state. saveName and open both go through
 * saveData, which posts a vote_set command with a key and value on a worker thread. Each accepted
 * change adds extras to one result intent, which is set again after every success, so the caller
 * sees all changes from this visit.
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

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiVoteSet extends AppCompatActivity{
    private Activity instance;
    private String name;
    private String voteId;
    /**
     * Last state the server confirmed; open sends its inverse.
     */
    private boolean isOpen;
    /**
     * Result intent shared by all successful saves, so name and state extras accumulate on it.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.api_vote_set);
        this.instance = ApiVoteSet.this;
        Intent intent=this.getIntent();
        voteId=intent.getStringExtra("id");
        name=intent.getStringExtra("name");
        isOpen=intent.getBooleanExtra("isStart",false);

        this.intent =new Intent();
        EditText nameEdit=findViewById(R.id.nameEdit);
        nameEdit.setText(name);
        Switch open=findViewById(R.id.open);
        open.setChecked(isOpen);
    }

    /**
     * Skips the request when the text is empty or equals the confirmed name.
     */
    public void saveName(View view){
        EditText nameEdit=findViewById(R.id.nameEdit);
        String str=nameEdit.getText().toString();
        if(!(str.equals("")||str.equals(name))){
            saveData("name",str);
        }
    }

    /**
     * Sends the opposite of the confirmed state: "0" when open, "1" when closed.
     */
    public void open(View view){
        saveData("open",isOpen?"0":"1");
        // The switch shows the confirmed state until the server accepts the change.
        Switch open=findViewById(R.id.open);
        open.setChecked(isOpen);
    }

    /**
     * On code 1 the local copy is updated from the value that was sent, not read back from the
     * reply. For open, isOpen becomes whether value equals "1", so sending "1" turns the switch
     * on.
     */
    private void saveData(String key,String value){
        new Thread(){
            public void run(){
                try{
                    RequestBody formBody=new HttpBody()
                            .add("user",My.user)
                            .add("command","vote_set")
                            .add("key",key)
                            .add("value",value)
                            .add("id",voteId)
                            .build();
                    String response=Module.http(My.url+"main/backend/vote/Admin.php",formBody);
                    JSONObject jsonObject=new JSONObject(response);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    runOnUiThread(()->{
                        // a successful switch toggle shows no message
                        if(!(key.equals("open")&&code==1)){
                            Module.ta(instance,msg);
                        }
                        if(code==1){
                            switch (key){
                                case "name":
                                    name=value;
                                    intent.putExtra("setName",true);
                                    intent.putExtra("name",value);
                                    break;
                                case "open":
                                    isOpen=value.equals("1");
                                    intent.putExtra("setState",true);
                                    intent.putExtra("state",isOpen);
                                    Switch open=findViewById(R.id.open);
                                    open.setChecked(isOpen);
                                    break;
                            }
                            setResult(RESULT_OK, intent);
                        }
                    });
                }
                catch (IOException e){
                    runOnUiThread(()->{
                        Module.ta(instance,"请检查网络连接");
                    });
                }
                catch (JSONException e){
                    runOnUiThread(()->{
                        Module.ta(instance,"请求数据加载失败");
                    });
                }
            }
        }.start();
    }

    public void end(View view){
        finish();
    }
}
