/*
 * Shows the options of one vote and lets an administrator add, rename or delete options, reset all
 * counts, open the settings screen or delete the vote. Each server action posts a form with the
 * user, a command and an id to one backend script on a new thread. It reads a JSON reply with code
 * and msg, then applies UI changes through runOnUiThread. The vote comes from the launching
 * intent, and the chosen option row is held in position and operateId. Four flags let the back key
 * close the topmost sheet or dialog first, and settings changes are gathered in resultIntent for
 * the caller.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiSelectAdapter;
import com.BrariLin.project.ApiSelectBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiVoteQuery extends AppCompatActivity{
    /**
     * Activity reference used as the context for toasts, the layout manager and the adapter inside
     * background-thread callbacks.
     */
    private Activity instance;
    /**
     * Vote name and server id from the launching intent; name is replaced when the settings screen
     * reports a rename.
     */
    private String name;
    private String voteId;
    /**
     * isOperate and isOperate1 are true while the vote-level and option-level bottom sheets are
     * shown, isDialog and isDialog1 while the add and rename dialogs are shown; onBackPressed
     * reads them to decide what to close.
     */
    private boolean isOperate;
    private boolean isOperate1;
    private boolean isStart;
    private boolean isDialog;
    private boolean isDialog1;
    /**
     * Collects setName and setState extras over every return from ApiVoteSet, so the caller gets
     * all changes made during this screen's life, not only the last one.
     */
    private final Intent resultIntent=new Intent();
    private RecyclerView list;
    private ApiSelectAdapter myListAdapter;
    private RelativeLayout loadSpace;
    private LinearLayout emptySpace;
    /**
     * Adapter index and server id of the option that set and deleteSelect act on; they must refer
     * to the chosen row before operateStart1 opens the option sheet.
     */
    public int position;
    public String operateId;
    /**
     * Request code that onActivityResult matches to recognise the return from the settings screen.
     */
    private final int UPDATE_VOTE_CODE=1;
    /**
     * Every request from this class posts to this script; the command field selects the action.
     */
    private final String URL=My.url+"main/backend/vote/Admin.php";
    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.api_vote_query);
        this.instance=ApiVoteQuery.this;
        Context context=getApplicationContext();
        Intent intent=this.getIntent();
        // These extras use the same keys that setVote writes when it starts ApiVoteSet, so the
        // vote is passed along unchanged.
        voteId=intent.getStringExtra("id");
        name=intent.getStringExtra("name");
        isStart=intent.getBooleanExtra("isStart",false);
        ImageView operate=findViewById(R.id.operate);
        Glide.with(context)
            .load(My.url+"file/public/operate.png")
            .apply(My.requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
            .into(operate);
        // The animated loading indicator stays until loadData hides loadSpace.
        GifImageView load=findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadSpace=findViewById(R.id.loadSpace);
        list=findViewById(R.id.list);
        emptySpace=findViewById(R.id.emptySpace);
        loadData();
    }

    /**
     * Fetches the option list with select_list and rebuilds it from scratch. Parsing runs on the
     * worker thread, while view changes and adapter creation are posted to the UI thread. Each
     * call replaces myListAdapter with a new instance, so indexes into the previous adapter no
     * longer apply.
     */
    private void loadData(){
        new Thread(){
            public void run(){
                try{
                    RequestBody formBody=new HttpBody()
                            .add("user",My.user)
                            .add("command","select_list")
                            .add("id",voteId)
                            .build();
                    String response=Module.http(URL,formBody);
                    JSONObject jsonObject=new JSONObject(response);
                    int code=jsonObject.getInt("code");
                    if(code==1){
                        List<ApiSelectBean> data=new ArrayList<>();
                        String dataText=jsonObject.getString("data");
                        Gson gson=new Gson();
                        // data is read as an array of objects whose values are strings; for
                        // example, three objects become three ApiSelectBean rows with name, num
                        // and id copied from each object.
                        List<Map<String,String>> dataList=gson.fromJson(dataText,new TypeToken<List<Map<String,String>>>(){}.getType());
                        // An empty array shows the empty placeholder; any rows reveal the bottom
                        // bar instead.
                        if(dataList.size()==0){
                            runOnUiThread(()->{
                                emptySpace.setVisibility(View.VISIBLE);
                            });
                        }
                        else{
                            runOnUiThread(()->{
                                emptySpace.setVisibility(View.GONE);
                                RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }
                        for(Map<String,String> item:dataList){
                            ApiSelectBean dataBean=new ApiSelectBean();
                            dataBean.name=item.get("name");
                            dataBean.num=item.get("num");
                            dataBean.id=item.get("id");
                            data.add(dataBean);
                        }
                        // The adapter and layout manager are built on the UI thread because
                        // RecyclerView may only be touched there; scrolling to the top shows the
                        // refreshed list from its first row.
                        runOnUiThread(()->{
                            LinearLayoutManager layoutManager=new LinearLayoutManager(instance);
                            list.setLayoutManager(layoutManager);
                            myListAdapter=new ApiSelectAdapter(data,instance);
                            list.setAdapter(myListAdapter);
                            NestedScrollView scrollView=findViewById(R.id.scroll);
                            scrollView.smoothScrollTo(0,0);
                        });
                    }
                    else{
                        // A code other than 1 leaves the current list untouched and only shows the
                        // server message.
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                        });
                    }
                }
                catch (IOException e){
                    // A network failure replaces the content with an error view whose retry
                    // callback runs loadData again.
                    runOnUiThread(()->{
                        Module.requestErrorView(findViewById(R.id.contentSpace),()->{loadData();});
                    });
                }
                catch (JSONException e){
                    // A reply that is not the expected JSON shows the JSON error text with a
                    // callback that does nothing, so this path has no retry.
                    runOnUiThread(()->{
                        Module.requestErrorView(findViewById(R.id.contentSpace),()->{}
                            ,false,getResources().getString(R.string.json_error));
                    });
                }
                // Reached after success, a server error or either caught exception, so the loading
                // overlay is removed once the request finishes.
                runOnUiThread(()->{
                    loadSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }
    /**
     * operateStart and operateEnd show and hide the vote-level sheet through Module.bottomStart
     * and bottomEnd, keeping isOperate in step for the back key.
     */
    public void operateStart(View view){
        isOperate=true;
        RelativeLayout operateBack=findViewById(R.id.operateSpace);
        LinearLayout operate=findViewById(R.id.operateLayout);
        Module.bottomStart(operateBack,operate);
    }

    public void operateEnd(View view){
        isOperate=false;
        RelativeLayout operateBack=findViewById(R.id.operateSpace);
        LinearLayout operate=findViewById(R.id.operateLayout);
        Module.bottomEnd(operateBack,operate);
    }
    /**
     * Opens the option-level sheet; it takes no View argument, so it cannot be bound as a layout
     * onClick handler.
     */
    public void operateStart1(){
        isOperate1=true;
        RelativeLayout operateBack=findViewById(R.id.operateSpace1);
        LinearLayout operate=findViewById(R.id.operateLayout1);
        Module.bottomStart(operateBack,operate);
    }
    public void operateEnd1(View view){
        isOperate1=false;
        RelativeLayout operateBack=findViewById(R.id.operateSpace1);
        LinearLayout operate=findViewById(R.id.operateLayout1);
        Module.bottomEnd(operateBack,operate);
    }

    /**
     * Closes the vote sheet before showing the add dialog, so only the dialog flag is set when the
     * back key is pressed next.
     */
    public void addSelect(View view){
        isDialog=true;
        RelativeLayout dialogBack=findViewById(R.id.dialogSpace);
        Module.cardStart(dialogBack);
        operateEnd(null);
    }
    /**
     * Also hides the keyboard for the name field through Module.endInput.
     */
    public void dialogEnd(View view){
        isDialog=false;
        RelativeLayout dialogBack=findViewById(R.id.dialogSpace);
        Module.cardEnd(dialogBack);
        Module.endInput(findViewById(R.id.nameEdit));
    }
    /**
     * Same pattern as addSelect for the rename dialog, closing the option sheet first.
     */
    public void setSelect(View view){
        isDialog1=true;
        RelativeLayout dialogBack=findViewById(R.id.dialogSpace1);
        Module.cardStart(dialogBack);
        operateEnd1(null);
    }
    public void dialogEnd1(View view){
        isDialog1=false;
        RelativeLayout dialogBack=findViewById(R.id.dialogSpace1);
        Module.cardEnd(dialogBack);
        Module.endInput(findViewById(R.id.name1Edit));
    }

    /**
     * Sends select_add with the typed name and the vote id; an empty name sends nothing. On code 1
     * the field is cleared and loadData reloads the whole list, so the new option appears with its
     * server id. The dialog then closes. The server message is shown on success and on failure.
     */
    public void add(View view){
        EditText nameEdit=findViewById(R.id.nameEdit);
        // This local name shadows the vote-name field; the request sends the typed text.
        String name=nameEdit.getText().toString();
        if(!name.equals("")){
            new Thread(){
                public void run(){
                    try{
                        RequestBody formBody=new HttpBody()
                                .add("user",My.user)
                                .add("command","select_add")
                                .add("name",name)
                                .add("id",voteId)
                                .build();
                        String response=Module.http(URL,formBody);
                        JSONObject jsonObject=new JSONObject(response);
                        int code=jsonObject.getInt("code");
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if(code==1){
                                nameEdit.setText("");
                                loadData();
                                dialogEnd(null);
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
    }

    /**
     * Renames the option at operateId with select_set. On success only the row at position is
     * updated in place, with no reload, so position must still match operateId when the reply
     * arrives.
     */
    public void set(View view){
        EditText nameEdit=findViewById(R.id.name1Edit);
        String name=nameEdit.getText().toString();
        if(!name.equals("")){
            new Thread(){
                public void run(){
                    try{
                        RequestBody formBody=new HttpBody()
                                .add("user",My.user)
                                .add("command","select_set")
                                .add("name",name)
                                .add("id",operateId)
                                .build();
                        String response=Module.http(URL,formBody);
                        JSONObject jsonObject=new JSONObject(response);
                        int code=jsonObject.getInt("code");
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if(code==1){
                                nameEdit.setText("");
                                myListAdapter.data.get(position).name=name;
                                myListAdapter.notifyItemChanged(position);
                                dialogEnd1(null);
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
    }

    /**
     * Deletes the option at operateId with select_delete; the name sent is the vote-name field. On
     * success the row is removed locally and the option sheet closes.
     */
    public void deleteSelect(View view){
        new Thread(){
            public void run(){
                try{
                    RequestBody formBody=new HttpBody()
                            .add("user",My.user)
                            .add("command","select_delete")
                            .add("name",name)
                            .add("id",operateId)
                            .build();
                    String response=Module.http(URL,formBody);
                    JSONObject jsonObject=new JSONObject(response);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if(code==1){
                            myListAdapter.removeItem(position);
                            myListAdapter.notifyItemChanged(position);
                            // For example, removing the only remaining option leaves size 0 and
                            // brings back the empty placeholder.
                            if(myListAdapter.data.size()==0)emptySpace.setVisibility(View.VISIBLE);
                            operateEnd1(null);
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

    /**
     * Opens the settings screen with the current name, start state and id; its reply is handled in
     * onActivityResult under UPDATE_VOTE_CODE.
     */
    public void setVote(View view){
        Intent intent=new Intent(instance, ApiVoteSet.class);
        intent.putExtra("name",name);
        intent.putExtra("isStart",isStart);
        intent.putExtra("id",voteId);
        startActivityForResult(intent,UPDATE_VOTE_CODE);
        operateEnd(null);
    }

    /**
     * Asks for confirmation through Module.dialog, then sends vote_reset. On code 1 each loaded
     * row's count is set locally to the string "0" with no refetch. The sheet is closed right
     * after the dialog is shown and again when the request ends.
     */
    public void reset(View view){
        Module.dialog(this,"是否确定要重置所有票数？",()->{
            new Thread(){
                public void run(){
                    try{
                        RequestBody formBody=new HttpBody()
                                .add("user",My.user)
                                .add("command","vote_reset")
                                .add("id",voteId)
                                .build();
                        String response=Module.http(URL,formBody);
                        JSONObject jsonObject=new JSONObject(response);
                        int code=jsonObject.getInt("code");
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if(code==1){
                                for(int i=0;i<myListAdapter.data.size();i++){
                                    myListAdapter.data.get(i).num="0";
                                }
                                myListAdapter.notifyDataSetChanged();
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
                    runOnUiThread(()->{
                        operateEnd(null);
                    });
                }
            }.start();
        },"重置");
        operateEnd(null);
    }

    /**
     * Asks for confirmation, then sends vote_delete. On success the activity finishes with a new
     * result intent carrying delete=true, so setName or setState extras collected in resultIntent
     * are not part of that result.
     */
    public void deleteVote(View view){
        Module.dialog(this,"是否确定要删除该项目？",()->{
            new Thread(){
                public void run(){
                    try{
                        RequestBody formBody=new HttpBody()
                                .add("user",My.user)
                                .add("command","vote_delete")
                                .add("id",voteId)
                                .build();
                        String response=Module.http(URL,formBody);
                        JSONObject jsonObject=new JSONObject(response);
                        int code=jsonObject.getInt("code");
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if(code==1){
                                Intent intent=new Intent();
                                intent.putExtra("delete",true);
                                setResult(RESULT_OK,intent);
                                finish();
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
                    runOnUiThread(()->{
                        operateEnd(null);
                    });
                }
            }.start();
        },"删除");
        operateEnd(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK&&requestCode==UPDATE_VOTE_CODE){
            Intent intent=resultIntent;
            if(data.getBooleanExtra("setName",false)){
                name=data.getStringExtra("name");
                intent.putExtra("setName",true);
                intent.putExtra("name",name);
            }
            if(data.getBooleanExtra("setState",false)){
                isStart=data.getBooleanExtra("state",false);
                intent.putExtra("setState",true);
                intent.putExtra("state",isStart);
            }
            setResult(RESULT_OK,intent);
        }
    }

    @Override
    public void onBackPressed(){
        if(isOperate){
            operateEnd(null);
        }
        else if(isDialog){
            dialogEnd(null);
        }
        else if(isOperate1){
            operateEnd1(null);
        }
        else if(isDialog1){
            dialogEnd1(null);
        }
        else{
            finish();
        }
    }

    public void end(View view){
        finish();
    }
}
