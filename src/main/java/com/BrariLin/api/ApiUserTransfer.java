/*
 * Shows the transfer records of one API user, named by the "user" intent extra, as a paged list.
 * loadData posts the current page index num to AdminUser.php on a worker thread and parses the
 * returned rows with Gson into ApiUserTransferBean objects. It then hands the rows to the UI
 * thread, building the adapter on the first load and appending on later ones. Scrolling to the
 * bottom of the NestedScrollView requests the next page while the isLoadMore flag allows it. A
 * bottom operate panel offers deleteRecord, which asks the server to clear the records and then
 * resets the view and the page counter.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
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
import com.BrariLin.project.ApiUserTransferAdapter;
import com.BrariLin.project.ApiUserTransferBean;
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

public class ApiUserTransfer extends AppCompatActivity {

    private Activity instance;
    private RecyclerView list;
    private ApiUserTransferAdapter myListAdapter;
    /**
     * num is the page index sent as "num". It rises by one after every response with code 1, even
     * an empty one, so it counts successful loads rather than records.
     */
    private int num = 0;
    /**
     * A page counts as full, and another one is requested on scroll, only when exactly 10 rows
     * come back.
     */
    private final int PAGE_NUM = 10;
    /**
     * isLoadMore gates the scroll listener so only one next-page request runs at a time. It is
     * cleared before each scroll-triggered load and set again by a full page or by that page's
     * failure handling.
     */
    private boolean isLoadMore;
    private final String URL = My.url + "main/backend/user/AdminUser.php";
    /**
     * Holds the API user whose records are shown, sent as "api_user", while My.user is sent as
     * "user" in every request.
     */
    private String user;
    /**
     * Records whether the operate panel is open, so the back key can close the panel before
     * leaving the screen.
     */
    private boolean isOperate;
    private LinearLayout emptySpace;

    /**
     * Reads the "user" extra, loads the operate image with Glide, wires the scroll listener and
     * starts the first load. The listener counts the view as at the bottom when scrollY equals the
     * child's measured height minus the scroll view's; for example, content of 2400 px in an 1800
     * px view triggers at scrollY 600.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_user_transfer);
        instance = this;
        // 获取上下文
        Context context = getApplicationContext();
        // 获取用户
        user = getIntent().getStringExtra("user");
        // 设置加载进度图片
        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);
        // 获取列表界面
        list = findViewById(R.id.list);
        // 获取空白界面
        emptySpace = findViewById(R.id.emptySpace);
        // 获取operate图
        ImageView operate = findViewById(R.id.operate);
        // 设置operate图
        Glide.with(context).load(My.url + "file/public/operate.png").apply(My.requestOptions).
                transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operate);
        // 获取嵌套滑动界面
        NestedScrollView scroll = findViewById(R.id.scroll);
        // 设置嵌套滑动监听
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 嵌套滑动到底部时执行
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                // 为true表示可以上拉加载
                if (isLoadMore) {
                    // 更新状态为false
                    isLoadMore = false;
                    // 加载数据
                    loadData(true);
                }
            }
        });
        // 加载数据
        loadData(false);
    }

    // 从服务器获取数据
    private void loadData(final boolean isNewList) {
        // The request runs on a plain thread, and every view change below is posted back through
        // runOnUiThread. isNewList is true for scroll-triggered next pages, and false for the
        // first load or an error-view retry.
        new Thread() {
            @Override
            public void run() {
                try {
                    // 请求服务器
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "transfer_record")
                            .add("num", String.valueOf(num))
                            .add("api_user", user)
                            .build();
                    // An IOException here and a JSONException from parsing go to the catch blocks
                    // below, while any code other than 1 is reported through msg.
                    String result = Module.http(URL, body);
                    // 解析json
                    JSONObject jsonObject = new JSONObject(result);
                    // 拿到返回的状态
                    int code = jsonObject.getInt("code");
                    // 如果请求成功
                    if (code == 1) {
                        // 创建列表
                        List<ApiUserTransferBean> list = new ArrayList<>();
                        // 拿到数据
                        String data = jsonObject.getString("data");
                        // 解析数据
                        List<Map<String, String>> listTemp = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>(){}.getType());
                        // For example, a page of 10 rows keeps isLoadMore true, whereas a page of
                        // 7 leaves it false, so further scrolling requests nothing.
                        int listTempSize = listTemp.size();
                        // 等于每页数量表示可以上拉加载更多
                        isLoadMore = listTempSize == PAGE_NUM;
                        // 增加页码
                        num++;
                        // 没有数据则显示空白图
                        if (listTempSize == 0 && !isNewList) {
                            // Only the first load decides the empty view: 0 rows shows it, and any
                            // rows hide it; later pages leave it unchanged.
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            // 数量大于0为隐藏空白图
                        } else if (listTempSize > 0 && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // 数量小于每页数量为显示底部（首次加载时数量需大于0）
                        if ((listTempSize > 0 || isNewList) && listTempSize < PAGE_NUM) {
                            // bottomSpace appears when a page comes back short, such as 4 rows on
                            // the first load or 0 rows on a later page. An empty first load skips
                            // this branch because emptySpace is shown instead.
                            runOnUiThread(() -> {
                                // 获取底部空白
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else if (!isNewList){
                            // Reached on a first load of 0 or 10 rows. A full later page skips
                            // both branches and leaves bottomSpace as it was.
                            runOnUiThread(() -> {
                                // 获取底部空白
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }
                        // 遍历数据组成列表集合
                        for (Map<String, String> map : listTemp) {
                            // Module.filter is applied to head only; the other fields are copied
                            // as returned, and a missing key gives null.
                            ApiUserTransferBean bean = new ApiUserTransferBean();
                            bean.head = Module.filter(map.get("head"));
                            bean.name = map.get("name");
                            bean.user = map.get("user");
                            bean.money = map.get("money");
                            bean.time = map.get("time");
                            list.add(bean);
                        }
                        // 更新ui的控件需要在主线程中
                        runOnUiThread(() -> {
                            // The list captured here is the local bean list, which shadows the
                            // RecyclerView field; the field is reached as
                            // ApiUserTransfer.this.list.
                            if (isNewList) {
                                // Appending relies on the adapter that the else branch creates
                                // when the first load succeeds.
                                myListAdapter.addData(list);
                            } else {
                                // 必须设置一个集合管理器
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                // 配置好列表view
                                ApiUserTransfer.this.list.setLayoutManager(manager);
                                // 初始化adapter
                                myListAdapter = new ApiUserTransferAdapter(list, instance);
                                // 设置数据显示
                                ApiUserTransfer.this.list.setAdapter(myListAdapter);
                            }
                        });
                    } else {
                        // A non-1 code on a later page sets isLoadMore again, so scrolling back to
                        // the bottom retries it.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // On a first load, a network failure swaps in the error view, whose retry
                    // calls loadData(false) again. On a later page, it shows a message and
                    // re-enables loading so scrolling retries the same num.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            // 错误提示界面
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure on the first load shows the error view with the json_error
                    // text and an empty callback, and num stays unchanged.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // 错误提示界面
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after success and after either caught exception, so each request ends by
                // passing loadSpace to Module.cardEnd.
                runOnUiThread(() ->
                        // 加载结束
                        Module.cardEnd(findViewById(R.id.loadSpace))
                );
            }
        }.start();
    }

    /**
     * Passes operateSpace and operateLayout to Module.bottomStart; operateEnd mirrors this with
     * Module.bottomEnd.
     */
    public void operateStart(View view) {
        isOperate = true;
        Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isOperate = false;
        Module.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    // 清空记录
    public void deleteRecord(View view) {
        // The panel is closed before the confirmation dialog appears.
        operateEnd(null);
        Module.dialog(this, "确定要删除所有记录？", () -> {
            // num is 0 only before any successful load or after a successful delete, and in those
            // cases no request is sent.
            if (num == 0) {
                Module.ta(instance, "暂无可删除的记录");
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        // 请求服务器
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "transfer_delete")
                                .add("api_user", user)
                                .build();
                        String result = Module.http(URL, body);
                        // 解析json
                        JSONObject jsonObject = new JSONObject(result);
                        // 拿到返回的状态
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // On code 1, the RecyclerView is hidden and emptySpace shown rather
                            // than clearing the adapter, and num returns to 0 so a second delete
                            // is refused locally. Any other code only shows msg.
                            if (code == 1) {
                                // 隐藏列表
                                list.setVisibility(View.GONE);
                                // 展示空白图
                                emptySpace.setVisibility(View.VISIBLE);
                                num = 0;
                            }
                        });
                    } catch (IOException e) {
                        // Network and parse failures here only show a message and change no state.
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }, "删除");
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open operate panel, and finishes the activity only when the panel
        // is closed.
        if (isOperate) {
            operateEnd(null);
        } else {
            finish();
        }
    }

    /**
     * Finishes the activity directly, without closing the operate panel.
     */
    public void end(View view) {
        finish();
    }

}
