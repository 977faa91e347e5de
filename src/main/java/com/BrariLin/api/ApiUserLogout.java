/*
 * Lists account cancellation requests page by page from the user backend, and opens a detail page
 * for each. loadData sends logout_list with num as the offset on a worker thread, and appends or
 * replaces the adapter depending on whether it is a load-more. Unlike the level page, num and
 * isLoadMore are updated on the worker thread and there is no generation check. query starts
 * ApiUserLogoutQuery for a result; a RESULT_OK reply removes the row at position and lowers num.
 * position is public and is read here but never assigned in this class.
 */
package com.BrariLin.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.ApiUserLogoutAdapter;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiUserLogoutBean;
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

//注销申请页面
public class ApiUserLogout extends AppCompatActivity {
    /**
     * Needed as Context inside anonymous Thread code, where this is the Thread.
     */
    private Activity instance; //本页面的this;
    private RecyclerView list;
    private ApiUserLogoutAdapter myListAdapter;

    private LinearLayout emptySpace; //列表为空空间

    //上拉加载
    private int num = 0;
    /**
     * A page of exactly 15 rows enables another load-more; fewer marks the end.
     */
    private final int PAGE_NUM = 15;
    /**
     * Cleared before a load-more so a held bottom scroll cannot start a second request; failure
     * paths restore it.
     */
    private boolean isLoadMore = false;

    //返回提示
    public int position; //点开界面的位置
    /**
     * Request code passed to startActivityForResult in query and matched in onActivityResult.
     */
    private final int DELETE_RECORD_CODE = 1;

    /**
     * Both the list request and the detail page's work go through this user admin endpoint.
     */
    private final String URL = My.url+"main/backend/user/AdminUser.php"; //请求连接

    //onCreate方法
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //页面设置
        setContentView(R.layout.api_user_logout);

        instance = this;

        //加载动画设置
        ((GifImageView)findViewById(R.id.load)).setImageResource(R.drawable.load);

        emptySpace = findViewById(R.id.emptySpace);

        //列表设置
        list = findViewById(R.id.list);

        //滚动事件设置
        ((NestedScrollView)findViewById(R.id.scroll)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, i, i1, i2, i3) -> {
            // Fires only at the exact bottom: scrollY equals content height minus viewport height.
            if(i1 == (view.getChildAt(0).getMeasuredHeight()-view.getMeasuredHeight())) {
                if(isLoadMore) {
                    //执行加载更多动作
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });

        //加载列表
        loadData(false);
    }

    //加载数据方法
    @SuppressLint("NotifyDataSetChanged")
    private void loadData(boolean isListLoadMore) {
        //判断是否是上拉加载更多
        if(!isListLoadMore) {
            // The overlay is shown only for full reloads; a load-more keeps the list visible.
            findViewById(R.id.loadSpace).setVisibility(View.VISIBLE); //显示提前设置好的visible载入布局
        }

        //启用异步线程
        new Thread() {
            @Override
            public void run() {
                try {
                    //发起网络请求
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("num",String.valueOf(num))
                            .add("command","logout_list")
                            .build();
                    // Blocking call on the worker thread; an IOException goes to the
                    // network-failure branch.
                    String http = Module.http(URL, requestBody);

                    //解析请求响应
                    JSONObject jsonObject = new JSONObject(http);
                    //请求成功
                    if (jsonObject.getInt("code") == 1) {
                        List<ApiUserLogoutBean> userList = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        Gson gson = new Gson();
                        List<Map<String,String>> dataList = gson.fromJson(data, new TypeToken<List<Map<String,String>>>() {}.getType());
                        int size = dataList.size();
                        // Written here on the worker thread before the UI post. For example, a
                        // page of 15 sets isLoadMore true and num 15, so the next scroll sends
                        // num=15.
                        isLoadMore = size == PAGE_NUM; //设置上拉加载更多
                        num += size; //累加列表已加载数量
                        //显示或隐藏空白布局
                        if(size==0&&!isListLoadMore) runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        else if(size>0&&!isListLoadMore) runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        //显示或隐藏底部横线
                        if(size<PAGE_NUM&&(size>0||isListLoadMore)) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        else if(!isListLoadMore)    runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));

                        //数据添加
                        for(Map<String,String> e:dataList) {
                            ApiUserLogoutBean apiUserLogoutBean = new ApiUserLogoutBean();

                            apiUserLogoutBean.head = e.get("head");
                            apiUserLogoutBean.user = e.get("user");
                            apiUserLogoutBean.name = e.get("name");
                            apiUserLogoutBean.content = e.get("content");
                            // The server sends time as a number, which is parsed to long and
                            // formatted by Module.strToTime for display.
                            apiUserLogoutBean.time = Module.strToTime(Long.parseLong(e.get("time")));
                            apiUserLogoutBean.id = e.get("id");

                            userList.add(apiUserLogoutBean);
                        }
                        // A load-more appends to the existing adapter, while a full reload builds
                        // a new layout manager and adapter.
                        runOnUiThread(() -> {
                            //判断是否是加载更多模式
                            if(isListLoadMore) {
                                //加载更多
                                myListAdapter.addData(userList);
                            } else {
                                //创建列表设置
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);

                                //适配器设置
                                myListAdapter = new ApiUserLogoutAdapter(userList,instance);
                                list.setAdapter(myListAdapter);
                            }
                        });
                    }
                    //请求失败
                    else {
                        //获取错误信息并显示
                        String msg = jsonObject.getString("msg");
                        // Shows the server's message; on load-more the flag is restored so
                        // scrolling can retry.
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            if(isListLoadMore) isLoadMore = true;
                        });
                    }
                } catch (IOException e) {      //网络请求失败
                    // A failed full reload shows an error view whose retry reloads from the start;
                    // a failed load-more only shows a toast.
                    runOnUiThread(() -> {
                        //更多请求反馈提示
                        if(isListLoadMore) {
                            Module.ta(instance,"加载失败，请重试");
                            //一旦请求失败运行重新上拉加载
                            isLoadMore = true;
                        } else {
                            //默认请求方式
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                                //重新刷新列表
                                loadData(false);
                            });
                        }
                    });
                } catch (JSONException e) {       //解析失败
                    runOnUiThread(() -> {
                        //更多请求反馈提示
                        if(isListLoadMore) {
                            Module.ta(instance,"数据解析失败，请重试");
                            //一旦请求失败运行重新上拉加载
                            isLoadMore = true;
                        } else {
                            //默认请求方式
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                        }
                    });
                }

                //以动画形式隐藏提前设置好的visible载入布局
                RelativeLayout view = findViewById(R.id.loadSpace);
                // Runs after every outcome, including a load-more where the overlay was never
                // shown, and hides it through Module.cardEnd.
                runOnUiThread(() -> Module.cardEnd(view));
            }
        }.start(); //启动多线程请求数据
    }

    //查找功能
    public void query(ApiUserLogoutBean apiUserLogoutBean) {
        // Every field the detail page shows is passed as an extra, so it needs no second list
        // request.
        Intent intent = new Intent(this,ApiUserLogoutQuery.class);
        intent.putExtra("user", apiUserLogoutBean.user);
        intent.putExtra("name", apiUserLogoutBean.name);
        intent.putExtra("head", apiUserLogoutBean.head);
        intent.putExtra("content", apiUserLogoutBean.content);
        intent.putExtra("time", apiUserLogoutBean.time);
        intent.putExtra("id", apiUserLogoutBean.id);
        // The request code lets onActivityResult recognise a reply from this detail page.
        startActivityForResult(intent,DELETE_RECORD_CODE);
    }

    //处理onActivityResult回传消息
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Acts only when the detail page finished with RESULT_OK under DELETE_RECORD_CODE, which
        // is read as that request having been removed.
        super.onActivityResult(requestCode, resultCode, data);

        //获取结果
        if(resultCode==RESULT_OK) {
            //判断消息类型
            if(requestCode == DELETE_RECORD_CODE) {
                //删除列表数据并重新刷新列表
                //刷新列表总数
                num--;
                //移除项目
                myListAdapter.removeItem(position);
                //判断是否为空
                if(num==0) {
                    // When num reaches 0 the list is hidden and the empty-state view shown. For
                    // example, with one row loaded, removing it makes num 0.
                    list.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //返回事件
    public void end(View v) {
        // Closes the page; v is unused, so this can be bound as a click handler.
        finish();
    }
}
