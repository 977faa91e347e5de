/*
 * Shows a private chat history between two users passed in the Intent as user1 and user2, and lets
 * the viewer delete single messages. loadChat fetches pages on a background thread, with num as
 * the count already held, then builds or extends the adapter on the UI thread. Scrolling to the
 * top fetches the next page while isLoading allows it. deleteStart records the target, and delete
 * sends the request, then reports to the calling screen through setResult.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiChatMainAdapter;
import com.BrariLin.project.ApiChatMainBean;
import com.bumptech.glide.Glide;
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

/**
 * position and operateId are written by deleteStart and read later by delete, so delete must
 * follow deleteStart.
 */
public class ApiChatPrivateMain extends AppCompatActivity {
    private Activity instance;
    private Context context;
    /**
     * Sent as "num" with each page request and grown by each page's size, so the server is told
     * how many messages the client already holds; delete lowers it by one.
     */
    public int num = 0;  // 已加载消息数量
    /**
     * Despite the name, true means another page may exist: it is true only after a full page
     * arrives and is cleared while a top-of-list fetch is running.
     */
    private boolean isLoading = false;
    private int firstVisibleItemPosition;  // 当前用户页面上编号最小的消息
    /**
     * A reply smaller than this marks the last page, for example 20 rows keeps paging on and 7
     * rows stops it.
     */
    private final int PAGE_NUM = 20;

    // 列表
    private RecyclerView list;
    private ApiChatMainAdapter myListAdapter;

    // 相关页面参数
    private String user1;
    private String user2;

    // 长按删除
    private boolean isDelete; // 是否已经处于删除状态
    private int position;  // 选择删除对象的位置
    private String operateId;  // 选择删除对象id

    // 请求URL
    private final String URL = My.url + "main/backend/chat/AdminChat.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_chat_private_main);
        instance = this;
        context = this;
        Intent intent = getIntent();
        user1 = intent.getStringExtra("user1");
        user2 = intent.getStringExtra("user2");

        // 加载动画
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        // 滑动监听-----start
        list = findViewById(R.id.list);
        // Paging and image loading are both driven only by the scroll state, not by each scroll
        // offset.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    // Index 0 is the top of the list, where the older messages are wanted.
                    if (firstVisibleItemPosition == 0 && isLoading) {
                        // Cleared before fetching so further idle events at the top cannot start a
                        // second request for the same offset.
                        isLoading = false;
                        // 滑动到最顶端，加载更多
                        loadChat(true);
                    }
                }

                // 滑动时暂停Glide请求，减少资源占用
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { // 停止状态
                    // Images load only while the list is still; during a drag or fling Glide
                    // requests are paused.
                    Glide.with(context).resumeRequests();
                } else {  // 非停止状态
                    Glide.with(context).pauseRequests();
                }
            }
        });
        // The first load replaces the whole list and shows the full-screen spinner.
        loadChat(false);
    }

    // 加载聊天记录
    private void loadChat(boolean isNewList) {
        // The spinner is shown only for the first load; a top-of-list page loads with no spinner.
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        if (!isNewList) loadSpace.setVisibility(View.VISIBLE);
        // Network and JSON parsing run off the UI thread, and every view change is posted back
        // with runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "chat_private")
                            .add("num", String.valueOf(num))
                            .add("user_1", user1)
                            .add("user_2", user2)
                            .build();
                    String result = Module.http(URL, body);

                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    if (code == 1) {
                        List<ApiChatMainBean> list = new ArrayList<>();
                        String data = object.getString("data");
                        // Each row is read as a flat string map, so every field reaches the bean
                        // as a string or null.
                        List<Map<String, String>> dataList = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = dataList.size();
                        // For example a reply of 20 rows sets this true and num goes from 40 to
                        // 60; a reply of 5 rows sets it false and num becomes 45.
                        isLoading = (size == PAGE_NUM);
                        num += size;

                        // 去除空提示页面
                        if (!isNewList && num > 0) {
                            // Hidden only on the first load and only when at least one message
                            // exists, so an empty chat keeps its empty hint.
                            LinearLayout empty = findViewById(R.id.emptySpace);
                            runOnUiThread(() -> empty.setVisibility(View.GONE));
                        }

                        // 加载数据
                        for (Map<String, String> map : dataList) {
                            ApiChatMainBean bean = new ApiChatMainBean();
                            bean.head = Module.filter(map.get("head"));
                            bean.name = map.get("name");
                            bean.user = map.get("user");
                            bean.content = map.get("content");
                            bean.time = map.get("time");
                            bean.id = map.get("id");
                            list.add(bean);
                        }

                        // 加载数据
                        runOnUiThread(() -> {
                            if (isNewList) {
                                // 添加新数据
                                myListAdapter.addData(list);
                                // Jumps to index size, the number of rows just received, so that
                                // the view does not stay pinned at the top.
                                ApiChatPrivateMain.this.list.getLayoutManager().scrollToPosition(size);
                            } else {
                                // 从头加载数据
                                LinearLayoutManager LayoutManager = new LinearLayoutManager(instance);
                                // A new layout manager and adapter are set for each full reload,
                                // so any earlier adapter is dropped.
                                ApiChatPrivateMain.this.list.setLayoutManager(LayoutManager);

                                myListAdapter = new ApiChatMainAdapter(list, instance, "chat_private");
                                ApiChatPrivateMain.this.list.setAdapter(myListAdapter);

                                // 移动到最后一项
                                int smoothPosition = myListAdapter.getItemCount();
                                // With no messages nothing is scrolled; otherwise the list moves
                                // to its last item, for example item 19 of 20.
                                if (smoothPosition > 0) {
                                    ApiChatPrivateMain.this.list.smoothScrollToPosition(smoothPosition - 1);
                                    myListAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A failed top-of-list page only shows a toast and sets isLoading back to true
                    // so the next scroll to the top retries; a failed first load shows an error
                    // view whose retry reloads from the start.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoading = true;
                        } else {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace, () -> loadChat(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoading = true;
                        } else {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            // A parse error on the first load shows an error view with an empty
                            // callback and the JSON error text, so it offers no reload.
                            Module.requestErrorView(contentSpace, () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }

                // Runs after success and after both caught failures, so the spinner is always
                // hidden in those cases and images resume.
                runOnUiThread(() -> {
                    loadSpace.setVisibility(View.GONE);
                    if (myListAdapter != null) {
                        Glide.with(context).resumeRequests();
                        myListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    // 开始删除
    public void deleteStart(String id, int position) {
        // Held until delete runs; no request is sent until the user confirms in the bottom panel.
        operateId = id;
        this.position = position;
        isDelete = true;

        RelativeLayout deleteSpace = findViewById(R.id.deleteSpace);
        LinearLayout deleteLayout = findViewById(R.id.deleteLayout);
        Module.bottomStart(deleteSpace, deleteLayout);
    }

    // 取消删除
    public void deleteEnd(View v) {
        // Also called with a null View from code, so it must not use its argument.
        isDelete = false;
        RelativeLayout deleteSpace = findViewById(R.id.deleteSpace);
        LinearLayout deleteLayout = findViewById(R.id.deleteLayout);
        Module.bottomEnd(deleteSpace, deleteLayout);
    }

    // 删除
    public void delete(View v) {
        // Deletes the message chosen in deleteStart by its id.
        new Thread() {
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "chat_private_delete")
                            .add("id", operateId)
                            .build();
                    String result = Module.http(URL, body);

                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    if (code == 1) {
                        runOnUiThread(() -> {
                            // 从列表删除
                            deleteEnd(null);
                            // num is lowered before it is compared, so position == num means the
                            // removed row was the last one; for example with 10 rows and position
                            // 9, num becomes 9.
                            num--;
                            if ((position == num) && (num != 0)) {
                                // The new last message, at position - 1, is returned to the caller
                                // as its preview content.
                                String content = myListAdapter.data.get(position - 1).content;
                                Intent intent = new Intent();
                                intent.putExtra("setContent", true);
                                intent.putExtra("content", content);
                                setResult(RESULT_OK, intent);
                            } else if (num == 0) {
                                // The last message is gone, so the empty hint shows again and the
                                // caller is told through the "delete" flag.
                                LinearLayout empty = findViewById(R.id.emptySpace);
                                empty.setVisibility(View.VISIBLE);
                                Intent intent = new Intent();
                                intent.putExtra("delete", true);
                                setResult(RESULT_OK, intent);
                            }
                            // The row is removed from the adapter only after the server reports
                            // success.
                            myListAdapter.removeItem(position);
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    // 物理按键返回
    @Override
    public void onBackPressed() {
        // Back first closes an open delete panel, and only leaves the screen when no panel is
        // showing.
        if (isDelete) {
            deleteEnd(null);
        } else {
            finish();
        }
    }

    // 点击返回
    public void end(View v) {
        finish();
    }

}
