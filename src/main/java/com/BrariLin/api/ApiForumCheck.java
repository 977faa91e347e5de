/*
 * Shows the posts waiting for manual review, fetched ten at a time from the admin forum endpoint
 * on background threads, with every view change posted back to the UI thread. The first load
 * builds the list adapter, and each scroll to the bottom appends the next page. num counts the
 * posts loaded and is sent with each request, while isLoadMore decides whether another append may
 * start. Opening a post starts ApiForumCheckQuery, and a RESULT_OK from it removes the row at
 * position and lowers num. Clearing or passing all resets num to zero and swaps the list for the
 * empty layout, and isOperate lets the back key close the bottom operate panel before leaving.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.BrariLin.project.ApiForumAdapter;
import com.BrariLin.project.ApiForumBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiForumCheck extends AppCompatActivity {
    /**
     * True while the bottom operate panel is open; operateStart and operateEnd keep it in step,
     * and onBackPressed reads it to close the panel instead of finishing.
     */
    private boolean isOperate;
    // 获取弹出窗口位置的索引值
    public int position;
    // 当前实例对象
    private Activity instance;
    // 加载窗口
    private RelativeLayout loadSpace;
    // 主布局列表
    private RecyclerView list;
    // 空提示布局
    private LinearLayout emptySpace;
    // 已加载的帖子数
    private int num = 0;
    // 分页个数
    private final int PAGE_NUM = 10;
    // 滚动布尔
    private boolean isLoadMore;
    // 我的列表适配器
    private ApiForumAdapter myListAdapter;
    // 图片显示布局
    private RecyclerView rv;
    /**
     * Request code passed to startActivityForResult in forumQuery; onActivityResult only removes a
     * row when the result carries this code.
     */
    private final int UPDATE_FORUM_CODE = 1;

    /**
     * One endpoint serves the page loads and both bulk actions; each request is told apart by its
     * command field.
     */
    private final String URL = My.url + "main/backend/forum/AdminForum.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_forum_check);

        // Kept so the thread and dialog lambdas can toast, build the adapter and start activities
        // against this activity.
        instance = this;

        Context context = getApplicationContext();

        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        // 加载条播放
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        emptySpace = findViewById(R.id.emptySpace);
        rv = findViewById(R.id.rv);

        // scroll滚动到底部加载数据
        NestedScrollView scroll = findViewById(R.id.scroll);
        // The bottom is reached when scrollY equals the content child's height minus the
        // viewport's height; for example a 2400 px child in a 1600 px view hits it at scrollY 800.
        // The test is an exact equality, so only a scroll that lands on the very bottom triggers
        // an append.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View childView = v.getChildAt(0);
            if (scrollY == childView.getMeasuredHeight() - v.getMeasuredHeight()) {
                // The flag is cleared before the request starts, so more scroll events cannot
                // start a second load for the same page. A full page in the response, or a failed
                // appended page, sets it again.
                if (isLoadMore) {
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });

        // First load with isNewList false, the only path that creates myListAdapter, which every
        // later append uses.
        loadData(false);
    }

    // 获取数据
    private void loadData(boolean isNewList) {
        // Network and JSON work run on a new thread per call; num is read here, when the request
        // is built, so it must already count every row shown before the next page is asked for.
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_list")
                            .add("num", String.valueOf(num))
                            .add("check", "1")
                            .build();
                    String back = Module.http(URL, body);
                    JSONObject object = new JSONObject(back);
                    // Only code 1 is handled as data; any other code shows the server's msg.
                    int code = object.getInt("code");
                    if (code == 1) {
                        List<ApiForumBean> data = new ArrayList<>();
                        String data_json = object.getString("data");
                        // Gson turns the data array into one string map per post; a key absent
                        // from a map reads back as null below.
                        List<Map<String, String>> data_list = new Gson().fromJson(data_json, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int data_list_len = data_list.size();
                        // Only a full page of 10 allows another scroll load, and a shorter page
                        // ends paging. isLoadMore is set true only here or after a failed append, so
                        // an append can only follow a first load that returned code 1 and created
                        // the adapter.
                        isLoadMore = data_list_len == PAGE_NUM;
                        // Example: pages of 10 and then 4 give num 10 after the first load, so the
                        // second request sends 10; num then becomes 14 with isLoadMore false, and
                        // no further appends start.
                        num += data_list_len;

                        // 处理空布局
                        if (data_list_len == 0 && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (data_list_len > 0 && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // 视图结尾
                        if (data_list_len < PAGE_NUM && (data_list_len > 0 || isNewList)) {
                            runOnUiThread(() -> {
                                RelativeLayout bottom_space = findViewById(R.id.bottomSpace);
                                bottom_space.setVisibility(View.VISIBLE);
                            });
                        } else if (!isNewList) {
                            runOnUiThread(() -> {
                                RelativeLayout bottom_space = findViewById(R.id.bottomSpace);
                                bottom_space.setVisibility(View.GONE);
                            });
                        }

                        // Each map becomes one bean; head and the three image paths go through
                        // Module.filter, and isTop is true only when top is exactly "1", so a
                        // missing or different value gives false.
                        for (Map<String, String> map : data_list) {
                            ApiForumBean bean = new ApiForumBean();
                            bean.id = map.get("id");
                            bean.head = Module.filter(map.get("head"));
                            bean.name = map.get("name");
                            bean.title = map.get("title");
                            bean.content = map.get("content");
                            bean.image_1 = Module.filter(map.get("image_1"));
                            bean.image_2 = Module.filter(map.get("image_2"));
                            bean.image_3 = Module.filter(map.get("image_3"));
                            bean.watch = map.get("watch");
                            bean.praise = map.get("praise");
                            bean.comment = map.get("comment");
                            bean.time = map.get("time");
                            bean.isTop = Objects.equals(map.get("top"), "1");
                            data.add(bean);
                        }

                        // The beans were built on the worker thread and are only handed to views
                        // here; an append gives them to the adapter made by the first load.
                        runOnUiThread(() -> {
                            // 滚动执行
                            if (isNewList) {
                                myListAdapter.addData(data);
                            } else {
                                // 第一次执行
                                final LinearLayoutManager manager = new LinearLayoutManager(instance);
                                list.setLayoutManager(manager);
                                myListAdapter = new ApiForumAdapter(data, instance, true);
                                list.setAdapter(myListAdapter);
                                // 滚动置顶
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                // Brings the view back to the top once the new list is in place.
                                scroll.smoothScrollTo(0, 0);
                            }
                        });

                    } else {
                        // On a failed append, isLoadMore is set again so the next scroll to the
                        // bottom retries; num was not changed, so the same offset is sent.
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // Network failure; as with a server error, only an append sets isLoadMore
                    // again, while a failed first load leaves paging off.
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");
                        if (isNewList) {
                            isLoadMore = true;
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请求数据加载失败");
                        if (isNewList) {
                            isLoadMore = true;
                        }
                    });
                }

                // Runs after every attempt, success or failure; it is queued behind the UI tasks
                // posted above, so the spinner goes away after the list updates.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    // 加载图片
    public void loadImage(int index, ArrayList<String> list) {
        // Passes the tapped index and image list to Module.loadImage together with rv.
        Module.loadImage(instance, list, index, rv);
    }

    public void operateStart(View v) {
        // Set before the panel opens so onBackPressed closes the panel rather than the screen.
        isOperate = true;
        Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View v) {
        isOperate = false;
        Module.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    // 跳转开始人工审核
    public void forumQuery(String id) {
        // The chosen post's id travels as the "id" extra; position must already hold that row's
        // adapter index, because this class never sets it and onActivityResult removes the row
        // found there.
        Intent intent = new Intent(instance, ApiForumCheckQuery.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, UPDATE_FORUM_CODE);
    }

    // 清空人工审核
    public void delete(View v) {
        // With nothing loaded, num is 0 and only a toast is shown, no dialog.
        if (num == 0) {
            Module.ta(instance, "暂无可清空的帖子");
        } else {
            // The dialog's confirm action starts the request thread, which sends the
            // notification_delete command with no post id. On code 1, num goes to 0 and the list,
            // footer and empty layout are switched by visibility alone; the adapter keeps its
            // rows.
            Module.dialog(this, "确定要清空审核？", () -> new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "notification_delete")
                                .build();
                        String back = Module.http(URL, body);
                        JSONObject object = new JSONObject(back);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                // With num at 0, later clear or pass-all taps just show a toast.
                                num = 0;
                                list.setVisibility(View.GONE);
                                RelativeLayout bottom_space = findViewById(R.id.bottomSpace);
                                bottom_space.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start(), "清空");

            // The panel closes as soon as the dialog is requested, whether or not the action is
            // then confirmed.
            operateEnd(null);
        }
    }

    // 审核通过
    public void checkAll(View v) {
        // Same guard and flow as delete, but the confirmed request sends check_all, and no extra
        // argument follows the action.
        if (num == 0) {
            Module.ta(instance, "暂无可审核的帖子");
        } else {
            Module.dialog(this, "确定要通过所有审核?", () -> new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "check_all")
                                .build();
                        String back = Module.http(URL, body);
                        JSONObject object = new JSONObject(back);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                num = 0;
                                list.setVisibility(View.GONE);
                                RelativeLayout bottom_space = findViewById(R.id.bottomSpace);
                                bottom_space.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start());
            operateEnd(null);
        }
    }

    // 回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The query screen returns RESULT_OK after either a delete or a pass,
        // and both remove the row the same way.
        if (resultCode == RESULT_OK && requestCode == UPDATE_FORUM_CODE) {
            // 删除对应条目
            num--;
            myListAdapter.removeItem(position);

            // num falls by one with each handled row; for example 3 loaded and one handled leaves
            // 2, and handling the last one reaches 0 here, hiding the footer and showing the empty
            // layout.
            if (num == 0) {
                RelativeLayout bottom_space = findViewById(R.id.bottomSpace);
                bottom_space.setVisibility(View.GONE);
                emptySpace.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open operate panel; only a second press leaves the screen.
        if (isOperate) {
            operateEnd(null);
        } else {
            finish();
        }
    }

    // 退出此界面
    public void end(View v) {
        finish();
    }
}
