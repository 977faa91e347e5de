/*
 * Shows the current user's message list, fetched page by page from one server endpoint, and lets
 * the user clear all messages through a slide-up menu. onCreate starts the first page request, and
 * scrolling the NestedScrollView to its bottom requests the next page when isLoadMore allows. Each
 * request runs on a plain background Thread, sends form fields with a "command" value, and passes
 * every view change back through runOnUiThread. The first page creates the MessAdapter and chooses
 * between the list and the empty placeholder, later pages append to that adapter, and isDelete
 * records whether the delete request has anything to clear.
 */
package com.BrariLin.home;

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
import com.BrariLin.assist.My;
import com.BrariLin.project.MessAdapter;
import com.BrariLin.project.MessBean;
import com.bumptech.glide.Glide;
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

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.filter;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.strToTime;
import static com.BrariLin.assist.Module.ta;

public class MyMess extends AppCompatActivity {
    /**
     * Zero-based page index sent as "num"; it advances only after a successful page, so a failed
     * request asks for the same page again.
     */
    private int num = 0;
    /**
     * Page size: a page of exactly 20 items means more may follow, and anything shorter marks the
     * end.
     */
    private final int PAGE_NUM = 20;
    private RecyclerView list;
    private RelativeLayout loadSpace;
    private MessAdapter myListAdapter;
    private List<MessBean> data;
    public LinearLayout deleteLayout;
    public RelativeLayout deleteSpace;
    /**
     * True while the delete menu is open, so the back key closes the menu instead of finishing the
     * activity.
     */
    public boolean bottomState = false;
    private LinearLayout emptySpace;
    /**
     * Set true only when the first page had messages, and cleared after a successful delete or an
     * empty first page; deleteMess skips the network call while it is false.
     */
    private boolean isDelete;
    /**
     * Guards pagination: it is cleared before each append request so repeated bottom scroll events
     * cannot start a second one, then restored from the response.
     */
    private boolean isLoadMore;
    private Activity instance;
    private NestedScrollView nestedScrollView;
    private Gson gson;
    /**
     * Both the list and delete requests go to this endpoint, told apart by the command field.
     */
    private final String URL = My.url+"main/user/Mess.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mess);
        instance = this;
        Context context = getApplicationContext();
        list = findViewById(R.id.list);
        emptySpace = findViewById(R.id.emptySpace);
        loadSpace = findViewById(R.id.loadSpace);
        deleteSpace = findViewById(R.id.deleteSpace);
        deleteLayout = findViewById(R.id.deleteLayout);
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .into(operate);
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        // The loading overlay stays up until the first request's thread finishes, whatever the
        // outcome.
        loadSpace.setVisibility(View.VISIBLE);
        nestedScrollView = findViewById(R.id.ggg);
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Child height minus viewport height is the largest possible scrollY; for example,
            // 3000 px of content in a 1200 px view gives 1800, so equality means the bottom edge
            // is reached.
            int measuredHeight = v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight();
            if (scrollY == measuredHeight) {
                if (isLoadMore) {
                    isLoadMore = false;
                    // Passing true appends the next page to the existing adapter rather than
                    // rebuilding it.
                    loadMess(true);
                }
            }
        });
        // Passing false builds the adapter and chooses between the list and the empty placeholder.
        loadMess(false);
    }

    /**
     * 删除请求
     *
     * @param view 组件
     */
    public void deleteMess(View view) {
        // When the first load found nothing, the request is skipped and the user is told there is
        // nothing to clear.
        if (isDelete) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "mess_delete")
                                .build();
                        String mess = http(URL, body);
                        JSONObject messJson = new JSONObject(mess);
                        int code = messJson.getInt("code");
                        String msg = messJson.getString("msg");
                        runOnUiThread(() -> {
                            ta(instance, msg);
                            // Only a success code empties the screen; the adapter keeps its data
                            // while the list view is hidden.
                            if (code == 1) {
                                isDelete = false;
                                list.setVisibility(View.GONE);
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (IOException exception) {
                        runOnUiThread(() -> ta(instance, "请检查网络连接"));
                    } catch (JSONException exception) {
                        runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                    }
                    // Runs after the try block, so the menu closes whether the request succeeded,
                    // returned an error code, or threw one of the caught exceptions.
                    runOnUiThread(() -> deleteEnd(null));
                }
            }.start();
        } else {
            ta(instance, "暂无可清除的消息");
            deleteEnd(null);
        }
    }

    /**
     * 加载消息
     */
    private void loadMess(boolean isNewList) {
        // With isNewList false this loads the first page; with true it appends the next page to
        // the adapter built earlier.
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "mess_list")
                            .add("num", String.valueOf(num))
                            .build();
                    String mess = http(URL, body);
                    JSONObject messJson = new JSONObject(mess);
                    int code = messJson.getInt("code");
                    if (code == 1) {
                        // A fresh list is made for each page, so on appends addData receives only
                        // the new items.
                        data = new ArrayList<>();
                        String listStr = messJson.getString("data");
                        gson = new Gson();
                        // The "data" field is read as a string and then parsed by Gson as an array
                        // of string-to-string maps.
                        List<Map<String, String>> list = gson.fromJson(listStr, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int len = list.size();
                        // For example, 20 items leave paging open and 7 close it; num then points
                        // at the following page.
                        isLoadMore = len == PAGE_NUM;
                        num++;
                        // Only the first page chooses between the empty placeholder and the scroll
                        // view; an empty appended page leaves the view as it is.
                        if (len == 0 && !isNewList) {
                            runOnUiThread(() -> {
                                isDelete = false;
                                emptySpace.setVisibility(View.VISIBLE);
                                nestedScrollView.setVisibility(View.GONE);
                            });
                        } else if (len > 0 && !isNewList) {
                            runOnUiThread(() -> {
                                isDelete = true;
                                emptySpace.setVisibility(View.GONE);
                                nestedScrollView.setVisibility(View.VISIBLE);
                            });
                        }
                        // The end-of-list footer appears when a page is shorter than PAGE_NUM,
                        // and on the first load only if it is not empty. On the first load it is
                        // hidden otherwise.
                        if (len < PAGE_NUM && (len > 0 || isNewList)) {
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else if (!isNewList) {
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }
                        for (Map<String, String> messItem : list) {
                            // Head and image values pass through filter before use, while content
                            // and name are stored unchanged.
                            String head = filter(messItem.get("head"));
                            String image = filter(messItem.get("image"));
                            String content = messItem.get("content");
                            // The time field must hold a number; strToTime turns it into display
                            // text.
                            String time = strToTime(Long.parseLong(messItem.get("time")));
                            MessBean messData = new MessBean();
                            messData.user = messItem.get("user");
                            messData.head = head;
                            messData.name = messItem.get("name");
                            messData.content = content;
                            messData.time = time;
                            messData.image = image;
                            messData.id = messItem.get("forum_id");
                            // A state of "1" marks the message read and a type of "answer" marks a
                            // reply; any other or missing value gives false.
                            messData.isRead = Objects.equals(messItem.get("state"), "1");
                            messData.isAnswer = Objects.equals(messItem.get("type"), "answer");
                            // objectId keeps its MessBean default when the item has no object_id
                            // key.
                            if (messItem.containsKey("object_id")) {
                                messData.objectId = messItem.get("object_id");
                            }
                            data.add(messData);
                        }
                        runOnUiThread(() -> {
                            if (!isNewList) {
                                // The first page installs the layout manager and a new adapter,
                                // replacing whatever was there.
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                MyMess.this.list.setLayoutManager(manager);
                                myListAdapter = new MessAdapter(data, instance);
                                MyMess.this.list.setAdapter(myListAdapter);
                            } else {
                                myListAdapter.addData(data);
                            }
                        });
                    } else {
                        String msg = messJson.getString("msg");
                        runOnUiThread(() -> {
                            ta(instance, msg);
                            // A rejected append reopens paging so the user can scroll again to
                            // retry; a rejected first page only shows the message.
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException exception) {
                    runOnUiThread(() -> {
                        if (!isNewList) {
                            // A network failure on the first page replaces the content area with
                            // an error view whose retry action repeats the first load.
                            requestErrorView(findViewById(R.id.contentSpace), () -> loadMess(false));
                        } else {
                            ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        }
                    });
                } catch (JSONException exception) {
                    runOnUiThread(() -> {
                        if (!isNewList) {
                            // A parse failure on the first page shows the error view with an empty
                            // callback and the json_error string.
                            requestErrorView(findViewById(R.id.contentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                        } else {
                            ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        }
                    });
                }
                // Reached after success and after both caught errors, hiding the loading overlay.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * 打开论坛详情
     *
     * @param id       论坛id
     * @param objectId 评论id
     * @param isAnswer 回复类型
     */
    public void forumQuery(String id, String objectId, boolean isAnswer) {
        // The intent is built from the static Home.instance context rather than this activity, and
        // carries the forum id, comment id and reply flag as extras.
        Intent intent = new Intent(Home.instance, ForumQuery.class);
        intent.putExtra("id", id);
        intent.putExtra("objectId", objectId);
        intent.putExtra("isAnswer", isAnswer);
        startActivity(intent);
    }

    /**
     * 选择菜单弹出
     *
     * @param v 组件
     */
    public void deleteStart(View v) {
        bottomState = true;
        // bottomStart and bottomEnd receive the overlay and the menu layout, and bottomState
        // records which of them ran last.
        bottomStart(deleteSpace, deleteLayout);
    }

    /**
     * 选择菜单关闭
     *
     * @param v 组件
     */
    public void deleteEnd(View v) {
        bottomState = false;
        bottomEnd(deleteSpace, deleteLayout);
    }

    /**
     * 监听返回按钮
     */
    @Override
    public void onBackPressed() {
        // An open delete menu takes the first back press.
        if (bottomState) {
            deleteEnd(null);
        } else {
            finish();
        }
    }

    /**
     * 页面结束
     */
    public void end(View view) {
        finish();
    }
}
