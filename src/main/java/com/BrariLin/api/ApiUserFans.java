/*
 * Shows the fans of the user named in the "user" extra as a paged list fetched from AdminUser.php
 * with "fans_list". The request sends how many rows are already loaded as its offset. Reaching the
 * bottom of the scroll view loads the next page while isLoadMore allows. The first page builds the
 * RecyclerView adapter, and later pages append to it. delete posts "fans_delete" for one record,
 * removes its row and returns the running removal count through setResult. Worker threads and the
 * UI thread share num and isLoadMore.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.BrariLin.project.ApiUserFansAdapter;
import com.BrariLin.project.ApiUserFollowBean;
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

//用户粉丝
public class ApiUserFans extends AppCompatActivity {
    /**
     * Shown when the list has no rows: after an empty first page, or after deletes bring num to
     * zero.
     */
    private LinearLayout emptySpace;
    private ApiUserFansAdapter myListAdapter;
    private Activity instance;
    private RecyclerView list;

    private String user;
    /**
     * Rows currently loaded, sent as the offset of the next request. It grows by each page's size
     * and shrinks by one per successful delete.
     */
    private int num = 0;
    /**
     * A page of exactly this size means more rows may follow.
     */
    private final int PAGE_NUM = 15;
    /**
     * Becomes true only when a page returns exactly PAGE_NUM rows. It is cleared while a load-more
     * request runs, so repeated scroll events start no second request.
     */
    private boolean isLoadMore;
    /**
     * Total of successful deletes in this screen, returned to the caller as the "num" extra.
     */
    private int minusNum = 0;
    private final String URL = My.url + "main/backend/user/AdminUser.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_user_fans);
        instance = this;

        //参数接收
        {
            Intent intent = getIntent();
            // Whose fans are listed; sent as api_user, while My.user is sent as the requester.
            user = intent.getStringExtra("user");
        }

        //id查找
        {
            GifImageView load = findViewById(R.id.load);
            // The loading GIF in loadSpace, hidden by cardEnd after each load finishes.
            load.setImageResource(R.drawable.load);

            emptySpace = findViewById(R.id.emptySpace);
            list = findViewById(R.id.list);
        }

        //监听滚动条
        {
            NestedScrollView scroll = findViewById(R.id.scroll);
            scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // 检查是否到达底部
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    if (isLoadMore) {
                        // 到达底部，执行操作
                        isLoadMore = false;
                        loadData(true);
                    }
                }
            });
        }

        //加载信息
        {
            // The first load uses isLoadMore false, so it creates the adapter instead of
            // appending.
            loadData(false);
        }
    }

    //加载信息
    private void loadData(boolean isLoadMore) {
        //新建线程
        new Thread() {
            @Override
            public void run() {
                try {
                    // The isLoadMore parameter shadows the field, so the field is reached through
                    // ApiUserFans.this; the offset is the field num.
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("api_user", user)
                            .add("num", String.valueOf(ApiUserFans.this.num))
                            .add("command", "fans_list")
                            .build();
                    String response = Module.http(URL, body);

                    //解析json数组
                    JSONObject check = new JSONObject(response);
                    //获取code
                    int code = check.getInt("code");
                    //检测响应
                    if (code == 1) {
                        //获取集合
                        List<ApiUserFollowBean> items = new ArrayList<>();
                        //获取数据
                        String data = check.getString("data");
                        // "data" holds JSON text that Gson parses into a list of string maps, one
                        // per fan.
                        List<Map<String, String>> itemDatas = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        //检测是否可加载更多
                        int num = itemDatas.size();
                        // For example, 15 rows allow another load; 9 rows end paging.
                        ApiUserFans.this.isLoadMore = num == PAGE_NUM;

                        //更新已加载数量
                        ApiUserFans.this.num += num;

                        //检测列表是否为空
                        if (num == 0 && !isLoadMore) {
                            // Only a first load decides whether the empty view shows; an empty
                            // extra page leaves it alone.
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (num > 0 && !isLoadMore) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        //底部栏提示
                        if (num < PAGE_NUM && (num > 0 || isLoadMore)) {
                            // The end-of-list bar shows for a short page that has rows, or for any
                            // load-more that comes back short, including 0. A first load with 0
                            // rows or a full page hides it; a full load-more page leaves it
                            // unchanged.
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!isLoadMore) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }

                        //处理数据
                        for (Map<String, String> itemData : itemDatas) {
                            //创建新类
                            ApiUserFollowBean item = new ApiUserFollowBean();
                            //获取用户头像
                            item.head = Module.filter(itemData.get("head"));
                            //添加信息
                            item.user = itemData.get("user");
                            item.name = itemData.get("name");
                            item.id = itemData.get("id");

                            //添加信息
                            items.add(item);
                        }

                        //修改信息
                        runOnUiThread(() -> {
                            //是否是加载更多
                            if (isLoadMore) {
                                //追加数据
                                myListAdapter.addData(items);
                            } else {
                                //新建LinearLayout管理器
                                LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(instance);
                                //将管理器给绑定id
                                list.setLayoutManager(linearLayoutManager2);
                                //新建适配器，类型为ApiUserFansAdapter
                                myListAdapter = new ApiUserFansAdapter(items, instance);
                                //给id设置适配器
                                list.setAdapter(myListAdapter);
                            }
                        });
                    } else {
                        //获取msg
                        String msg = check.getString("msg");

                        //检测响应
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // After an error code, further loads are allowed again only for a
                            // load-more; a failed first load leaves paging off.
                            if (isLoadMore) {
                                ApiUserFans.this.isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // Sets the field back to the parameter: true after a failed load-more so
                    // scrolling can retry, false after a failed first load.
                    ApiUserFans.this.isLoadMore = isLoadMore;
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    ApiUserFans.this.isLoadMore = isLoadMore;
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                //关闭加载框
                RelativeLayout view = findViewById(R.id.loadSpace);
                // Hidden after every outcome, including errors, so the spinner never stays up.
                runOnUiThread(() -> Module.cardEnd(view));
            }
        }.start();
    }

    /**
     * Deletes one fan record: id goes to the server and num is the row position in the adapter. On
     * every outcome, the adapter's updateItem(num) is then posted for that row.
     */
    public void delete(String id, int num) {
        //新建线程
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("id", id)
                            .add("command", "fans_delete")
                            .build();
                    String response = Module.http(URL, body);

                    //解析json数组
                    JSONObject check = new JSONObject(response);
                    //获取code
                    int code = check.getInt("code");
                    //检测响应
                    if (code == 1) {
                        // Keeps the offset equal to the rows still loaded, so the next fans_list
                        // request starts after the last row shown.
                        ApiUserFans.this.num--;
                        minusNum++;

                        Intent intent = new Intent();
                        // Each success replaces the result with the new total; for example, two
                        // deletes return 2.
                        intent.putExtra("num", minusNum);
                        setResult(Activity.RESULT_OK, intent);

                        //移除记录
                        runOnUiThread(() -> {
                            // Removes the row at the position passed in; this runs on the UI
                            // thread because it changes the adapter.
                            myListAdapter.removeItem(num);
                            // Reaching zero loaded rows shows the empty view even though more
                            // pages may exist on the server.
                            if (ApiUserFans.this.num == 0) {
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        //获取msg
                        String msg = check.getString("msg");

                        //检测响应
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                //关闭按钮加载
                runOnUiThread(() -> myListAdapter.updateItem(num));
            }
        }.start();
    }


    public void end(@SuppressWarnings("unused") View view) {
        // Finishes with whatever result the last successful delete set, or none if nothing was
        // deleted.
        finish();
    }
}
