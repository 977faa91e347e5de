/*
 * Searches and pages through the current user's follow list against one backend script, 15 rows
 * per page. search captures the query, resets the offset num and calls loadSearchData(false),
 * which replaces the list; scrolling to the bottom calls loadSearchData(true), which appends, but
 * only while isLoadMore allows it. The loader posts the user, a "friends_list" command, the offset
 * and the query, and decodes the data array into beans. All UI changes are posted to the main
 * thread. delete removes a row by id on the server and then from the adapter, keeping num in step.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiFriendsAdapter;
import com.BrariLin.project.ApiFriendsBean;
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

//关注管理类

public class ApiFriends extends AppCompatActivity {
    private Activity instance;
    private Context context;
    private RecyclerView list;
    private ApiFriendsAdapter myListAdapter;
    private RelativeLayout loadSpace;
    private LinearLayout emptySpace;
    private TextView search;
    private EditText editText;
    /**
     * Query captured at the last search; load-more requests reuse it, so edits made after
     * searching do not change later pages.
     */
    private String content;
    /**
     * Number of rows loaded so far, sent as the paging offset.
     */
    private int num = 0;
    private final int PAGE_NUM = 15;//每页容纳数量
    /**
     * True only when the last page was full and no load-more is running; it guards the scroll
     * trigger.
     */
    private boolean isLoadMore = false;

    private final String URL = My.url + "main/backend/friends/Admin.php";


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_friends);//加载视图
        instance = this;
        context = getApplicationContext();

        ((GifImageView)findViewById(R.id.load)).setImageResource(R.drawable.load);
        //获得视图控件
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);
        NestedScrollView scrollView = findViewById(R.id.scroll);

        //滑动到底部时加载更多
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Child height minus viewport height is the largest possible scrollY, so equality
            // means the view sits at the bottom.
            int scrollViewMeasuredHeight = v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight();
            if(scrollY == scrollViewMeasuredHeight){
                if(isLoadMore){
                    // The flag is cleared before the request so repeated scroll events at the
                    // bottom cannot start duplicate loads.
                    isLoadMore = false;
                    loadSearchData(true);
                }
            }
        });

        updateText();
        editOperate();
    }

    /**
     * The parameter shadows the field: it selects append or replace, while the guard flag is
     * reached through ApiFriends.this.
     */
    private void loadSearchData(final boolean isLoadMore){
        loadSpace.setVisibility(View.VISIBLE);//显示执行圈

        new Thread(){
            @Override
            public void run(){
                try{
                    HttpBody httpBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","friends_list")
                            .add("num",String.valueOf(num))
                            .add("to_user",content);

                    RequestBody requestBody = httpBody.build();

                    String data = Module.http(URL,requestBody);

                    JSONObject json = new JSONObject(data);
                    //获取数据
                    final int code = json.getInt("code");
                    if(code != 1){//失败后进行结果显示
                        String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            // Restoring the guard lets the user retry by scrolling to the bottom
                            // again.
                            if(isLoadMore) ApiFriends.this.isLoadMore = true;
                        });
                    }else{
                        final List<ApiFriendsBean> listTemp = new ArrayList<>();
                        final String dataJson = json.getString("data");

                        //实现json解码
                        Gson gson = new Gson();
                        List<Map<String,String>> dataArray = gson.fromJson(dataJson,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int nowListNum = dataArray.size();

                        // A full page of 15 means more rows may exist; a shorter page, for example
                        // 7, stops further load-more.
                        ApiFriends.this.isLoadMore = nowListNum == PAGE_NUM;//判断是否能够继续加载
                        //更新num
                        num += nowListNum;

                        // The empty view is touched only on fresh searches, so a load-more
                        // returning 0 rows keeps the existing list.
                        if(nowListNum == 0 && !isLoadMore)runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));//显示无数据视图
                        else if(nowListNum > 0 && !isLoadMore)runOnUiThread(() -> emptySpace.setVisibility(View.GONE));

                        // A partial page, e.g. 7 rows, or an empty load-more marks the end of the
                        // list. A fresh search with 0 or 15 rows hides the marker, and a full
                        // load-more leaves it as it is.
                        if(nowListNum < PAGE_NUM && (nowListNum > 0 || isLoadMore))runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));//到达末尾
                        else if(!isLoadMore)runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));

                        //开始遍历数据
                        for(Map<String,String> now : dataArray){
                            ApiFriendsBean temp = new ApiFriendsBean();
                            temp.head = Module.filter(now.get("head"));
                            temp.user = now.get("user");
                            temp.name = now.get("name");
                            temp.time = now.get("time");
                            temp.state = Integer.parseInt(now.get("state"));
                            temp.id = now.get("id");

                            listTemp.add(temp);
                        }

                        runOnUiThread(() -> {//设置列表数据
                            // Load-more is only possible after a fresh load has set the guard, so
                            // the adapter already exists here.
                            if(isLoadMore)myListAdapter.addData(listTemp);
                            else{
                                // A fresh search builds a new manager and adapter, replacing
                                // earlier results, then scrolls to the top.
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new ApiFriendsAdapter(listTemp,instance);
                                list.setAdapter(myListAdapter);
                                ((NestedScrollView)findViewById(R.id.scroll)).smoothScrollTo(0,0);
                            }
                        });
                    }
                }catch(IOException e){
                    runOnUiThread(() -> {
                        if(isLoadMore){
                            Module.ta(instance,"加载失败，请重试");
                            ApiFriends.this.isLoadMore = true;
                        }
                        else Module.requestErrorView(findViewById(R.id.contentSpace),() -> loadSearchData(false));//显示网络问题
                    });
                }catch(JSONException e){
                    runOnUiThread(() -> {
                        if(isLoadMore){
                            Module.ta(instance,"数据解析失败，请重试");
                            ApiFriends.this.isLoadMore = true;
                        }
                        else Module.requestErrorView(findViewById(R.id.contentSpace),() -> {},false, getResources().getString(R.string.json_error));//显示程序问题
                    });
                }

                // Queued after every result post, so the spinner hides once the outcome has been
                // shown.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * position is the row's index in the adapter; id identifies the follow record on the server.
     */
    public void delete(final String id,final int position){//进行删除操作
        new Thread(){
            @Override
            public void run(){
                try{
                    HttpBody httpBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","friends_delete")
                            .add("id",id);

                    RequestBody requestBody = httpBody.build();

                    String responseData = Module.http(URL,requestBody);

                    JSONObject json = new JSONObject(responseData);
                    final int code = json.getInt("code");
                    final String msg = json.getString("msg");

                    runOnUiThread(() -> {
                        Module.ta(instance,msg);
                        if(code == 1){//删除成功
                            // The server list is now one row shorter, so the offset drops with it;
                            // for example, with 15 loaded, deleting one makes the next page start
                            // at 14 and skip nothing.
                            num--;
                            myListAdapter.removeItem(position);//删除该条目
                            // num reaching 0 means every loaded row has been removed.
                            if(num == 0)emptySpace.setVisibility(View.VISIBLE);//显示无数据视图
                        }
                    });
                }catch(IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch(JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }

                // Runs whatever the outcome, refreshing the row now at that position; after a
                // removal this is the row that moved up into it.
                runOnUiThread(() -> myListAdapter.updateItem(position));//刷新当前条目
            }
        }.start();
    }

    private void updateText(){
        editText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}

            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count){//更改搜索按钮颜色
                // The search label is shown in the searchText colour while the box is empty and
                // black once it has text.
                if(String.valueOf(editText.getText()).equals("")){
                    search.setTextColor(ContextCompat.getColor(context,R.color.searchText));
                }else{
                    search.setTextColor(ContextCompat.getColor(context,R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s){}
        });
    }

    private void editOperate(){//设置键盘监听
        editText.setOnEditorActionListener((v,actionId,event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH){//点击了键盘的search键
                // search ignores its View argument, so null is passed.
                search(null);
                return true;
            }
            // Other keyboard actions return false and keep their default handling.
            return false;
        });
    }

    public void search(View v){//开始搜索
        content = editText.getText().toString();
        // An empty query does nothing and leaves the current list in place.
        if(!content.equals("")){
            num = 0;//重置页码索引
            loadSearchData(false);
            Module.endInput(editText);//结束键盘显示
        }
    }

    public void end(View v){
        finish();
    }
}
