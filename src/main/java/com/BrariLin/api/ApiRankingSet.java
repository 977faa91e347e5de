/*
 * Edits or deletes one ranking entry identified by id, with its fields prefilled from the
 * launching intent's user and num. set posts a ranking_set request on a worker thread and shows a
 * loading animation in place of the button text until the request ends. On success it records the
 * new values and answers the caller through setResult with setUser (plus name and head) or setNum.
 * delete posts ranking_delete after confirmation and returns delete=true before finishing.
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
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiRankingSet extends AppCompatActivity
{
    private Activity instance;
    private EditText userEdit;
    private EditText numEdit;
    /**
     * Last values known to be saved on the server, starting from the intent; set compares against
     * them to skip unchanged submissions.
     */
    private String user;
    private String num;
    private String id;
    private final String URL=My.url+"main/backend/ranking/Admin.php";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_ranking_set);
        instance=this;
        Intent intent=getIntent();
        user=intent.getStringExtra("user");
        num=intent.getStringExtra("num");
        id=intent.getStringExtra("id");
        userEdit=findViewById(R.id.userEdit);
        numEdit=findViewById(R.id.numEdit);
        userEdit.setText(user);
        numEdit.setText(num);
    }
    /**
     * Both fields must be non-empty; if neither differs from the saved values, nothing is sent and
     * no message is shown.
     */
    public void set(View view)
    {
        final String user=userEdit.getText().toString();
        final String num=numEdit.getText().toString();
        if(!user.equals("")&&!num.equals(""))
        {
            if(!user.equals(this.user)||!num.equals(this.num))
            {
                // The loading animation takes the button text's place until the request finishes.
                final GifImageView loading=findViewById(R.id.loading);
                loading.setImageResource(R.drawable.loading);
                loading.setVisibility(View.VISIBLE);
                final TextView setText=findViewById(R.id.setText);
                setText.setVisibility(View.INVISIBLE);
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            RequestBody formBody=new HttpBody().add("user",My.user).add("command","ranking_set").add("id",id).add("to_user",user).add("num",num).build();
                            String res=com.BrariLin.assist.Module.http(URL,formBody);
                            JSONObject json=new JSONObject(res);
                            final int code=json.getInt("code");
                            final String msg=json.getString("msg");
                            runOnUiThread(()->{
                                com.BrariLin.assist.Module.ta(instance,msg);
                                if(code==1)
                                {
                                    // When the user changed, the server's data field carries that
                                    // user's name and head, and head is a path made absolute with
                                    // My.url.
                                    if(!user.equals(ApiRankingSet.this.user))
                                    {
                                        try
                                        {
                                            ApiRankingSet.this.user=user;
                                            Intent intent=new Intent();
                                            intent.putExtra("setUser",true);
                                            JSONObject jsonParam=new JSONObject(json.getString("data"));
                                            intent.putExtra("user",user);
                                            intent.putExtra("name",jsonParam.getString("name"));
                                            intent.putExtra("head",My.url+jsonParam.getString("head"));
                                            setResult(RESULT_OK,intent);
                                        }
                                        catch(JSONException e)
                                        {
                                            runOnUiThread(()->com.BrariLin.assist.Module.ta(instance,"请求数据加载失败"));
                                        }
                                    }
                                    // Each setResult replaces the previous one, so when both
                                    // values changed, setNum wins and the caller reloads
                                    // everything. The second test keeps setNum sticky: launched
                                    // with num "5" and saved as "8", a later change of user alone
                                    // still finds "8" unequal to the intent's "5", so setNum again
                                    // replaces setUser.
                                    if(!num.equals(ApiRankingSet.this.num)||!num.equals(getIntent().getStringExtra("num")))
                                    {
                                        ApiRankingSet.this.num=num;
                                        Intent intent=new Intent();
                                        intent.putExtra("setNum",true);
                                        setResult(RESULT_OK,intent);
                                    }
                                }
                            });
                        }
                        catch(IOException e)
                        {
                            runOnUiThread(()->com.BrariLin.assist.Module.ta(instance,"请检查网络连接"));
                        }
                        catch(JSONException e)
                        {
                            runOnUiThread(()->com.BrariLin.assist.Module.ta(instance,"请求数据加载失败"));
                        }
                        // Runs after success and failure alike, restoring the button text.
                        runOnUiThread(()->{
                            loading.setVisibility(View.GONE);
                            setText.setVisibility(View.VISIBLE);
                        });
                    }
                }.start();
            }
        }
        else com.BrariLin.assist.Module.ta(instance,"请输入完整");
    }
    /**
     * Deletes this entry after confirmation; on success the caller removes the row at its stored
     * position.
     */
    public void delete(View view)
    {
        com.BrariLin.assist.Module.dialog(this,"是否确定要删除该排名？",()->new Thread()
        {
            @Override
            public void run()
            {

                try
                {
                    RequestBody formBody=new HttpBody().add("user",My.user).add("command","ranking_delete").add("id",id).build();
                    String res=com.BrariLin.assist.Module.http(URL,formBody);
                    JSONObject json=new JSONObject(res);
                    final int code=json.getInt("code");
                    final String msg=json.getString("msg");
                    runOnUiThread(()->{
                        com.BrariLin.assist.Module.ta(instance,msg);
                        if(code==1)
                        {
                            Intent intent=new Intent();
                            intent.putExtra("delete",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    });
                }
                catch(IOException e)
                {
                    runOnUiThread(()->com.BrariLin.assist.Module.ta(instance,"请检查网络连接"));
                }
                catch(JSONException e)
                {
                    runOnUiThread(()->com.BrariLin.assist.Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start(),"删除");
    }
    public void end(View view)
    {
        finish();
    }
}
