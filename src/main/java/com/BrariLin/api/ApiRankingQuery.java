/*
 * Shows one ranking board's entries as a paged list fetched from the backend, and lets the user
 * rename or delete the board and add or edit entries. loadData posts a ranking_list request on a
 * worker thread with the offset num. It then returns to the UI thread to either rebuild the
 * adapter (first-page load) or append to it. The scroll listener asks for the next page only while
 * isLoadMore is set. Editing an entry goes through ApiRankingSet, whose answer is applied in
 * onActivityResult to the row at position. The isOperate, isDialog and isDialog2 flags record
 * which overlay is open, so onBackPressed can close it first.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiRankingAdapter;
import com.BrariLin.project.ApiRankingBean;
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

public class ApiRankingQuery extends AppCompatActivity
{
    /**
     * The activity itself, used as the Context for adapters, intents and Module calls made from
     * inner threads and lambdas.
     */
    private Activity instance;
    private RecyclerView list;
    private String id;
    private String name;
    /**
     * Index of the row whose editor was opened through rankingQuery; onActivityResult removes or
     * updates exactly that row, so it must hold the right index before rankingQuery runs.
     */
    public int position;
    private ApiRankingAdapter myListAdapter;
    private LinearLayout emptySpace;
    /**
     * Count of rows currently loaded, sent as the offset of the next page; callers reset it to 0
     * before a first-page reload, and a deleted row lowers it by one.
     */
    private int num=0;
    /**
     * These three flags track the open overlay (add dialog, rename dialog, operate panel) so
     * onBackPressed closes it instead of finishing.
     */
    private boolean isDialog;
    private boolean isDialog2;
    private boolean isOperate;
    /**
     * Armed only when the last accepted page held exactly PAGE_NUM rows; the scroll listener
     * clears it before requesting the next page.
     */
    private boolean isLoadMore;
    /**
     * Raised by every first-page load, so pages requested before it are dropped on arrival.
     */
    private int loadGeneration;
    /**
     * Page size expected from the server; a page with fewer rows means the end of the ranking was
     * reached.
     */
    private final int PAGE_NUM=20;
    private final int UPDATE_RANKING_CODE=1;
    private final String URL=My.url+"main/backend/ranking/Admin.php";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_ranking_query);
        instance=this;
        final Context context=getApplicationContext();
        final Intent intent=getIntent();
        id=intent.getStringExtra("id");
        name=intent.getStringExtra("name");
        ((TextView)findViewById(R.id.plateName)).setText(name);
        ImageView operateView=findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url+"file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operateView);
        GifImageView loading=findViewById(R.id.load);
        loading.setImageResource(R.drawable.load);
        emptySpace=findViewById(R.id.emptySpace);
        list=findViewById(R.id.list);
        ((NestedScrollView)findViewById(R.id.scroll)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)(v,scrollX,scrollY,oldScrollX,oldScrollY)->{
            // The bottom is reached when scrollY equals the child's height minus the viewport
            // height, e.g. 2400 − 1800 = 600.
            if(scrollY==v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight())
            {
                if(isLoadMore)
                {
                    // Clearing the flag first stops repeated scroll events at the bottom from
                    // sending duplicate page requests while one is still in flight.
                    isLoadMore=false;
                    loadData(true);
                }
            }
        });
        // Initial load while num is still 0, so it fetches the first page.
        loadData(false);
    }
    /**
     * isNewList true appends the next page after the rows already shown; false reloads from offset
     * num (callers set it to 0) and replaces the adapter. Network and parsing run on a new thread,
     * and every view or state change is posted back with runOnUiThread.
     */
    private void loadData(final boolean isNewList)
    {
        // Only first-page loads bump the generation, so any append started earlier is discarded
        // when its answer returns.
        if(!isNewList)loadGeneration++;
        final int generation=loadGeneration;
        // The offset is captured now because num may change on the UI thread before the request is
        // built.
        final int offset=num;
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody formBody=new HttpBody().add("user",My.user).add("num",String.valueOf(offset)).add("command","ranking_list").add("id",id).build();
                    String res=com.BrariLin.assist.Module.http(URL,formBody);
                    JSONObject json=new JSONObject(res);
                    int code=json.getInt("code");
                    if(code==1)
                    {
                        List<ApiRankingBean>data=new ArrayList<>();
                        String msg=json.getString("data");
                        // The data field is itself a JSON string, decoded by Gson into a list of
                        // string maps; a missing key later yields null for that bean field.
                        List<Map<String,String>>items=new Gson().fromJson(msg,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int size=items.size();
                        // Only first-page loads toggle the empty placeholder: 0 rows shows it, any
                        // rows hide it; appended pages leave it alone.
                        if(size==0&&!isNewList)
                        {
                            runOnUiThread(()->emptySpace.setVisibility(View.VISIBLE));
                        }
                        else if(size>0&&!isNewList)
                        {
                            runOnUiThread(()->emptySpace.setVisibility(View.GONE));
                        }
                        // The footer appears once a partial page of 1 to 19 rows, or an appended
                        // page of 0 rows, arrives. On a first-page load with 0 or 20 rows it is
                        // hidden again. An appended page of 20 rows leaves it as it was.
                        if((size>0||isNewList)&&size<PAGE_NUM)
                        {
                            runOnUiThread(()->findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        }
                        else if(!isNewList)runOnUiThread(()->findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        for(Map<String,String>map:items)
                        {
                            ApiRankingBean bean=new ApiRankingBean();
                            // head is passed through Module.filter; the other fields are copied as
                            // returned.
                            bean.head=com.BrariLin.assist.Module.filter(map.get("head"));
                            bean.user=map.get("user");
                            bean.name=map.get("name");
                            bean.num=map.get("num");
                            bean.id=map.get("id");
                            data.add(bean);
                        }
                        runOnUiThread(()->{
                            // A result from before the latest first-page load is dropped here,
                            // leaving num, isLoadMore and the list untouched.
                            if(generation!=loadGeneration)return;
                            // Example: a first page of 20 rows sets num to 20 and arms paging; a
                            // following page of 7 rows sets num to 27 and leaves paging off.
                            isLoadMore=size==PAGE_NUM;
                            num+=size;
                            if(isNewList)
                            {
                                // Appending relies on the myListAdapter built by an earlier
                                // first-page load, since only such a load can arm isLoadMore.
                                myListAdapter.addData(data);
                            }
                            else
                            {
                                // A first-page load builds a fresh layout manager and adapter
                                // instead of clearing the old ones, then scrolls back to the top.
                                LinearLayoutManager layoutManager=new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);
                                myListAdapter=new ApiRankingAdapter(data, instance);
                                list.setAdapter(myListAdapter);
                                ((NestedScrollView)findViewById(R.id.scroll)).smoothScrollTo(0,0);
                            }
                        });
                    }
                    else
                    {
                        String msg=json.getString("msg");
                        runOnUiThread(()->{
                            com.BrariLin.assist.Module.ta(instance,msg);
                            // A refused appended page re-arms paging so the next scroll to the
                            // bottom retries, unless a newer first-page load has started.
                            if(isNewList&&generation==loadGeneration)isLoadMore=true;
                        });
                    }
                }
                catch(IOException e)
                {
                    runOnUiThread(()->{
                        // Appended-page failures show a message and re-arm paging; a first-page
                        // failure replaces the content with an error view whose retry calls
                        // loadData(false) again.
                        if(isNewList)
                        {
                            com.BrariLin.assist.Module.ta(instance,"加载失败，请重试");
                            if(generation==loadGeneration)isLoadMore=true;
                        }
                        else com.BrariLin.assist.Module.requestErrorView((RelativeLayout)findViewById(R.id.contentSpace),()->loadData(false));
                    });
                }
                catch(JSONException e)
                {
                    // On unreadable JSON the first-page error view gets an empty retry action and
                    // the json_error text.
                    runOnUiThread(()->{
                        if(isNewList)
                        {
                            com.BrariLin.assist.Module.ta(instance,"数据解析失败，请重试");
                            if(generation==loadGeneration)isLoadMore=true;
                        }
                        else com.BrariLin.assist.Module.requestErrorView((RelativeLayout)findViewById(R.id.contentSpace),()->{},false,getResources().getString(R.string.json_error));
                    });
                }
                // Only first-page loads close loadSpace, and they do so after success and failure
                // alike.
                if(!isNewList)
                {
                    final RelativeLayout layout=findViewById(R.id.loadSpace);
                    runOnUiThread(()->com.BrariLin.assist.Module.cardEnd(layout));
                }
            }
        }.start();
    }
    /**
     * Opens the entry editor with the entry's id, user and num; its answer arrives in
     * onActivityResult under UPDATE_RANKING_CODE.
     */
    public void rankingQuery(String user,String num,String id)
    {
        Intent intent=new Intent(instance,ApiRankingSet.class);
        intent.putExtra("id",id);
        intent.putExtra("user",user);
        intent.putExtra("num",num);
        startActivityForResult(intent,UPDATE_RANKING_CODE);
    }
    /**
     * Shows the bottom operate panel and marks it open for onBackPressed.
     */
    public void operateStart(View view)
    {
        isOperate=true;
        com.BrariLin.assist.Module.bottomStart((RelativeLayout)findViewById(R.id.operateSpace),(LinearLayout)findViewById(R.id.operateLayout));
    }
    public void operateEnd(View view)
    {
        isOperate=false;
        com.BrariLin.assist.Module.bottomEnd((RelativeLayout)findViewById(R.id.operateSpace),(LinearLayout)findViewById(R.id.operateLayout));
    }
    /**
     * Opening the add dialog also closes the operate panel.
     */
    public void addRanking(View view)
    {
        isDialog=true;
        com.BrariLin.assist.Module.cardStart((RelativeLayout)findViewById(R.id.dialogSpace));
        operateEnd(null);
    }
    /**
     * Closing the add dialog also ends input on userEdit through Module.endInput.
     */
    public void dialogEnd(View view)
    {
        isDialog=false;
        com.BrariLin.assist.Module.cardEnd((RelativeLayout)findViewById(R.id.dialogSpace));
        com.BrariLin.assist.Module.endInput((EditText)findViewById(R.id.userEdit));
    }
    /**
     * Opening the rename dialog also closes the operate panel.
     */
    public void setPlate(View view)
    {
        isDialog2=true;
        com.BrariLin.assist.Module.cardStart((RelativeLayout)findViewById(R.id.dialogSpace2));
        operateEnd(null);
    }
    public void dialogEnd2(View view)
    {
        isDialog2=false;
        com.BrariLin.assist.Module.cardEnd((RelativeLayout)findViewById(R.id.dialogSpace2));
        com.BrariLin.assist.Module.endInput((EditText)findViewById(R.id.nameEdit));
    }
    /**
     * Renames the board; nothing is sent when the field is empty or equals the current name. On
     * success the new name is stored, shown and handed to the caller as setName/name via
     * setResult, and then the dialog closes.
     */
    public void set(View view)
    {
        final EditText editText=findViewById(R.id.nameEdit);
        final String name=editText.getText().toString();
        if(!name.equals("")&&!name.equals(this.name))
        {
            new Thread()
            {
                @Override
                public void run() {
                    try
                    {
                        RequestBody formBody=new HttpBody().add("user",My.user).add("command","plate_set").add("name",name).add("id",id).build();
                        String res=com.BrariLin.assist.Module.http(URL,formBody);
                        JSONObject json=new JSONObject(res);
                        final int code=json.getInt("code");
                        final String msg=json.getString("msg");
                        runOnUiThread(()->{
                            com.BrariLin.assist.Module.ta(instance,msg);
                            if(code==1)
                            {
                                // Updating this.name keeps the unchanged-name check above accurate
                                // for later attempts.
                                ApiRankingQuery.this.name=name;
                                ((TextView)findViewById(R.id.plateName)).setText(name);
                                editText.setText("");
                                Intent intent=new Intent();
                                intent.putExtra("setName",true);
                                intent.putExtra("name",name);
                                setResult(RESULT_OK,intent);
                                dialogEnd2(null);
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
            }.start();
        }
    }
    /**
     * Both user and num must be non-empty; on success the list reloads from the first page rather
     * than inserting the row locally.
     */
    public void add(View view)
    {
        final EditText userEdit=findViewById(R.id.userEdit);
        final String user=userEdit.getText().toString();
        final EditText numEdit=findViewById(R.id.numEdit);
        final String num=numEdit.getText().toString();
        if(!user.equals("")&&!num.equals(""))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        RequestBody formBody=new HttpBody().add("user",My.user).add("command","ranking_add").add("to_user",user).add("num",num).add("id",id).build();
                        String res=com.BrariLin.assist.Module.http(URL,formBody);
                        JSONObject json=new JSONObject(res);
                        final int code=json.getInt("code");
                        final String msg=json.getString("msg");
                        runOnUiThread(()->{
                            com.BrariLin.assist.Module.ta(instance,msg);
                            if(code==1)
                            {
                                // num is reset before loadData(false) because the request offset
                                // is read from num.
                                ApiRankingQuery.this.num=0;
                                loadData(false);
                                dialogEnd(null);
                                userEdit.setText("");
                                numEdit.setText("");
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
            }.start();
        }
        else com.BrariLin.assist.Module.ta(instance,"请输入完整");
    }
    /**
     * Deletes the whole board after confirmation; on success it returns delete=true to the caller
     * and finishes. The operate panel closes right away, without waiting for the confirmation
     * answer.
     */
    public void delete(View view)
    {
        com.BrariLin.assist.Module.dialog(this,"是否确定要删除该板块？",()->new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody formBody=new HttpBody().add("user",My.user).add("command","plate_delete").add("id",id).build();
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
        operateEnd(null);
    }
    /**
     * Handles only OK results from the entry editor; the extras are checked in the order delete,
     * setUser, setNum, and only the first one found is applied.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent intent)
    {
        super.onActivityResult(requestCode,resultCode,intent);
        if(resultCode==RESULT_OK&&requestCode==UPDATE_RANKING_CODE)
        {
            boolean b=intent.getBooleanExtra("delete",false);
            if(b)
            {
                // The row is removed locally, and num drops by one so the next page offset stays
                // aligned; the placeholder appears once no rows remain.
                num--;
                myListAdapter.removeItem(position);
                if(num==0)emptySpace.setVisibility(View.VISIBLE);
            }
            else
            {
                b=intent.getBooleanExtra("setUser",false);
                if(b)
                {
                    // A changed user is patched into the existing bean at position, and only that
                    // row is redrawn.
                    ApiRankingBean bean=myListAdapter.data.get(position);
                    bean.user=intent.getStringExtra("user");
                    bean.name=intent.getStringExtra("name");
                    bean.head=intent.getStringExtra("head");
                    myListAdapter.notifyItemChanged(position);
                }
                else
                {
                    b=intent.getBooleanExtra("setNum",false);
                    if(b)
                    {
                        // A changed num triggers a full reload from offset 0 instead of a local
                        // patch.
                        num=0;
                        loadData(false);
                    }
                }
            }
        }
    }
    /**
     * Closes the operate panel first, then the add dialog, then the rename dialog; only with none
     * of them open does it finish.
     */
    @Override
    public void onBackPressed()
    {
        if(isOperate)operateEnd(null);
        else if(isDialog)dialogEnd(null);
        else if(isDialog2)dialogEnd2(null);
        else finish();
    }
    public void end(View view)
    {
        finish();
    }
}
