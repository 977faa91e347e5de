/*
 * Shows the signed-in user's notifications as a paged list fetched from the server. onCreate wires
 * a bottom-of-scroll listener and starts the first load. Each load runs on a worker thread: it
 * posts the user, the command and the page counter num, turns the returned JSON into
 * NotificationBean items, then switches to the UI thread. There it either creates the adapter
 * (first load) or appends to it (load-more). The isLoadMore flag is shared by the scroll listener
 * and the loader, and gates paging so only one load-more runs at a time.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.NotificationAdapter;
import com.BrariLin.project.NotificationBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class Notification
        extends AppCompatActivity {
    private Activity instance;

    private RecyclerView list;//列表组件
    private NotificationAdapter myListAdapter;//列表项适配器
    private List<NotificationBean> data;//列表项数据

    private NestedScrollView nestedScrollView;//滚动条
    /**
     * Starts false, so no load-more can run until a first page comes back with exactly 10 items.
     */
    private boolean isLoadMore;//是否加载更多
    /**
     * Page index sent as "num"; it only advances after a code 1 response, so a failed request
     * retries the same page.
     */
    private int num = 0;//列表页码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);
        instance = this;

        //动图加载
        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);

        //控制组件初始化
        list = findViewById(R.id.list);
        nestedScrollView = findViewById(R.id.scroll);

        //滚动条事件处理
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nestedScrollView, i, i1, i2, i3) -> {
            //如果滑到底部开始加载
            if (i1 == (nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight())) {
                //判断是否可以加载更多
                if (isLoadMore) {
                    // Cleared before loading so repeated scroll callbacks at the bottom cannot
                    // start a second request while one is running.
                    isLoadMore = false;

                    //加载函数
                    loadNotification(true);
                }
            }
        });

        //加载数据
        loadNotification(false);
    }

    //加载数据
    private void loadNotification(boolean isNewList) {
        //处理网络请求
        new Thread() {
            // The loading indicator is hidden at the end of every attempt, after success or after
            // a handled IOException or JSONException.
            public void run() {
                try {
                    //提交网络请求
                    final String response = Module.http(My.url + "main/user/UserOperate.php", new HttpBody()
                            .add("user", My.user)
                            .add("command", "notification")
                            .add("num", String.valueOf(num))
                            .build());

                    //解析返回json
                    JSONObject data = new JSONObject(response);

                    //处理返回的数据
                    if (data.getInt("code") == 1) {
                        //构建列表数据项
                        Notification.this.data = new ArrayList<>();

                        //提取后台处理完的数据
                        String listJson = data.getString("data");

                        //解析列表数据
                        List<Map<String, String>> thisData = new Gson().fromJson(listJson, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        // A full page of 10 means more may follow: 10 items set isLoadMore true
                        // and move num from 0 to 1, while 7 items end paging.
                        int size = thisData.size();

                        //判断是否可以继续加载
                        isLoadMore = size == 10;

                        //页码累加
                        num++;

                        //判断通知是否存在
                        runOnUiThread(() -> {
                            //通知是否存在
                            if (size == 0 && !isNewList) {
                                // On the first load, an empty result hides the whole scroll area;
                                // load-more results never change its visibility.
                                nestedScrollView.setVisibility(View.GONE);
                            } else if (size > 0 && !isNewList) {
                                nestedScrollView.setVisibility(View.VISIBLE);
                            }

                            //添加底部空间
                            if (size > 0 && size < 10) {
                                // A partly filled page (1 to 9 items) shows the bottom spacer; the
                                // branch below also shows it when a load-more returns 0 items.
                                findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE);
                            } else if (isNewList && size != 10) {
                                findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE);
                            }
                        });

                        //循环读取列表数据
                        for (Map<String, String> i : thisData) {
                            //过滤图片地址
                            String image = Module.filter(i.get("image"));

                            //构建数据项类并赋值
                            NotificationBean notificationBean = new NotificationBean();
                            // Each field is read from the map by key; a key absent from the JSON
                            // leaves that field null.
                            notificationBean.image = image;
                            notificationBean.title = i.get("title");
                            notificationBean.content = i.get("content");
                            notificationBean.url = i.get("url");
                            notificationBean.id = i.get("id");

                            //把完成的数据项加入列表
                            Notification.this.data.add(notificationBean);
                        }

                        //渲染列表
                        runOnUiThread(() -> {
                            //判断是否为追加列表
                            if (isNewList) {
                                // The data field was replaced by a fresh list at the start of this
                                // request, so only the new page is appended.
                                myListAdapter.addData(Notification.this.data);
                            } else {
                                //构建指示器
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);

                                //列表初始化
                                list.setLayoutManager(layoutManager);
                                // The adapter exists only after a first successful load; load-more
                                // can only reach addData after one, since isLoadMore starts false.
                                myListAdapter = new NotificationAdapter(Notification.this.data, instance);
                                list.setAdapter(myListAdapter);
                            }
                        });
                    } else {
                        //消息提示
                        String msg = data.getString("msg");
                        // A refused load-more re-enables paging, so scrolling to the bottom again
                        // retries.
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // After a network failure during load-more, paging is re-enabled. On the first
                    // load, an error view is shown whose retry calls the first load again with the
                    // unchanged num.
                    runOnUiThread(() -> {
                        //是否为加载更多时加载失败
                        if (isNewList) {
                            //Toast提示
                            Module.ta(instance, "加载失败，请重试");

                            //恢复加载更多
                            isLoadMore = true;
                        } else {
                            //显示加载失败
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadNotification(false));
                        }
                    });
                } catch (JSONException e) {
                    // On a parse failure during the first load, the error view gets an empty retry
                    // action, so there is nothing to re-run.
                    runOnUiThread(() -> {
                        //是否为加载更多时加载失败
                        if (isNewList) {
                            //Toast提示
                            Module.ta(instance, "数据解析失败，请重试");

                            //恢复加载更多
                            isLoadMore = true;
                        } else {
                            //显示加载失败
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }

                    });
                }

                //结束加载
                runOnUiThread(() -> findViewById(R.id.loadSpace).setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Closes the screen; the View parameter gives it the signature a layout click handler needs.
     */
    public void end(View view) {
        finish();
    }
}
