/*
 * Searches chat contacts by text and lists the matches page by page. search resets the page index
 * and calls loadData(false). loadData posts search_mess with the page index and text on a worker
 * thread, turns the returned rows into ChatMessBean items, and builds a new adapter. A scroll
 * listener calls loadData(true) for the next page, which appends to the existing adapter instead.
 * isLoadMore gates paging: it is set only when a full page of PAGE_NUM rows came back, and it is
 * cleared before each page request so one scroll stop fires at most one request. chat opens a Chat
 * screen for a given user.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ChatMessBean;
import com.BrariLin.project.ChatSearchAdapter;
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

public class ChatSearch extends AppCompatActivity{
    private Activity instance;
    private final String URL = My.url + "main/chat/Chat.php";
    /**
     * A reply with exactly this many rows is the only sign that another page may exist.
     */
    private final int PAGE_NUM = 20;
    private Context context;
    private RecyclerView list;
    private ChatSearchAdapter myListAdapter;
    private EditText editText;
    private TextView search;

    /**
     * Search text captured when search runs; later pages reuse it even if the edit box has changed
     * since.
     */
    private String content;
    private List<ChatMessBean> data;
    /**
     * Zero-based page index sent as "num". search resets it, and the scroll listener raises it
     * before each next-page load.
     */
    private int num=0;
    private boolean isLoadMore=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_search);

        instance=this;
        context=getApplicationContext();

        GifImageView load=findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        list=findViewById(R.id.list);//列表
        editText=findViewById(R.id.searchEdit);//搜索栏
        search = findViewById(R.id.search);//搜索按钮

        RecyclerView.OnScrollListener scroll=new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view,int state) {
                super.onScrollStateChanged(view,state);
                // Fires only once scrolling has stopped, the list cannot move further down, and
                // the last reply was a full page. Clearing isLoadMore first stops a second idle
                // event from requesting another page before the reply arrives.
                if(state==RecyclerView.SCROLL_STATE_IDLE && !list.canScrollVertically(1) && isLoadMore){
                    isLoadMore=false;
                    num++;
                    loadData(true);
                }
            }
        };
        list.addOnScrollListener(scroll);
        updateText();
        editOperate();
    }

    private void updateText(){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence,int i,int i1,int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence,int i,int i1,int i2) {
                String editStr=String.valueOf(editText.getText());

                // The button colour only tracks whether the box is empty; search rechecks the text
                // itself.
                if(editStr.equals("")){
                    search.setTextColor(ContextCompat.getColor(context,R.color.lightBlue));
                }else{
                    search.setTextColor(ContextCompat.getColor(context,R.color.light_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    private void editOperate(){
        editText.setOnEditorActionListener((v,i,event)->{
            // The keyboard search key acts like the search button; returning false leaves other
            // editor actions to default handling.
            if (i==EditorInfo.IME_ACTION_SEARCH){
                search(null);
                return true;
            }
            return false;
        });
    }

    public void search(View view){
        num=0;
        content=editText.getText().toString();
        // Empty text sends nothing and keeps the current results.
        if(!content.equals("")){
            loadData(false);
        }
    }

    private void loadData(boolean isNewList){
        RelativeLayout loadSpace=findViewById(R.id.loadSpace);
        // The loading overlay is shown only for a fresh search, not while appending a page; the
        // end of every run hides it.
        if(!isNewList){
            loadSpace.setVisibility(View.VISIBLE);
        }

        LinearLayout emptySpace=findViewById(R.id.emptySpace);
        new Thread(){//加载数据
            public void run(){
                try{
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","search_mess")
                            .add("num",String.valueOf(num))
                            .add("content",content)
                            .build();

                    String result=Module.http(URL,body);
                    JSONObject json=new JSONObject(result);
                    int code=json.getInt("code");
                    String msg=json.getString("msg");
                    // data is replaced on every run, so when code is not 1 the UI step below gets
                    // an empty list. A fresh search then shows an empty adapter, and a page load
                    // appends nothing.
                    data=new ArrayList<>();

                    if(code==1){

                        String dataList=json.getString("data");
                        Gson gson=new Gson();
                        List<Map<String,String>> listMap=gson.fromJson(dataList,new TypeToken<List<Map<String, String>>>(){}.getType());

                        // This local num is the row count and shadows the page index field, which
                        // this code leaves untouched. Example: 20 rows sets isLoadMore, while 7
                        // rows clears it.
                        int num=listMap.size();
                        if(num==PAGE_NUM){
                            isLoadMore=true;
                        }else{
                            isLoadMore=false;
                        }

                        // The empty-state view is switched only for a fresh search; an empty later
                        // page leaves the current list as it is.
                        if(num==0 && !isNewList){
                            runOnUiThread(()-> emptySpace.setVisibility(View.VISIBLE));
                        }else if(num>0 && !isNewList){
                            runOnUiThread(()->emptySpace.setVisibility(View.GONE));
                        }

                        for(Map<String,String> cols:listMap){
                            ChatMessBean bean=new ChatMessBean();
                            bean.id=cols.get("id");
                            bean.head=Module.filter(cols.get("head"));
                            bean.name=cols.get("name");
                            bean.user=cols.get("user");
                            data.add(bean);
                        }
                    }else{
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if(isNewList){
                                // A failed page load re-arms paging, so the next scroll stop
                                // raises num and loads again.
                                isLoadMore=true;
                            }
                        });
                    }

                    // Posts through Home.instance rather than this activity. With isNewList true
                    // the rows go to the existing adapter; otherwise a new layout manager and
                    // adapter replace any earlier results.
                    Home.instance.runOnUiThread(()->{
                        if(isNewList){
                            myListAdapter.addData(data);
                        }else{
                            LinearLayoutManager layoutManager=new LinearLayoutManager(context);//线性
                            list.setLayoutManager(layoutManager);
                            myListAdapter =new ChatSearchAdapter(data,instance);//给数据
                            list.setAdapter(myListAdapter);//适配器
                        }
                    });
                }catch(IOException e){
                    runOnUiThread(()->{
                        if(isNewList){
                            Module.ta(instance,"加载失败，请重试");
                            isLoadMore=true;
                        }else{
                            // A failed fresh search puts Module.requestErrorView into the content
                            // area with a retry that runs loadData(false) again, using the stored
                            // content and num.
                            RelativeLayout rl=findViewById(R.id.contentSpace);
                            Module.requestErrorView(rl,
                                    ()-> loadData(false));
                        }
                    });
                }catch(JSONException e){
                    runOnUiThread(()->{
                        if(isNewList){
                            Module.ta(instance,"数据解析失败，请重试");
                            isLoadMore=true;
                        }else{
                            // Parse failures get the json_error text and a no-op action instead of
                            // a retry.
                            RelativeLayout rl=findViewById(R.id.contentSpace);
                            Module.requestErrorView(rl,
                                    ()->{},
                                    false,
                                    getResources().getString(R.string.json_error));
                        }
                    });
                }
                // This sits outside the try, so the overlay is hidden after success and after both
                // caught failures.
                runOnUiThread(()->loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Opens Chat for the given user and name, with the mess extra set to true.
     */
    public void chat(String user,String name){
        Intent intent=new Intent(this, Chat.class);
        intent.putExtra("user",user);
        intent.putExtra("name",name);
        intent.putExtra("mess",true);
        startActivity(intent);
    }

    public void end(View view){
        finish();
    }
}
