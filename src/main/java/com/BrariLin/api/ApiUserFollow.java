/*
 * Shows, page by page, the follow list of the user named in the "user" intent extra, fetched from
 * a backend script, and lets entries be removed. onCreate loads the first page; reaching the
 * bottom of the scroll view fetches the next page while isLoadMore is set. Each request runs on
 * its own thread and posts view changes through runOnUiThread. The num offset is shared by
 * loading, which raises it, and deletion, which lowers it, while minusNum counts deletions for the
 * activity result.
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
import com.BrariLin.project.ApiUserFollowAdapter;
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

public class ApiUserFollow extends AppCompatActivity {
    private Activity instance;
    private RecyclerView list;
    private LinearLayout emptySpace;
    /**
     * Offset sent as "num" in each page request: it grows by each page's row count and drops by
     * one per deletion, so the next page starts after the rows still shown.
     */
    private int num = 0;
    /**
     * A page holding exactly this many rows is taken to mean more may follow.
     */
    private final int PAGE_NUM = 15;
    private final String URL;
    private boolean isLoadMore;
    private ApiUserFollowAdapter myListAdapter;
    /**
     * Running count of successful deletions, returned to the caller as the "num" result extra.
     */
    private int minusNum = 0;
    private String user;

    public ApiUserFollow() {
        URL = My.url + "main/backend/user/AdminUser.php";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_user_follow);
        instance = this;

        user = getIntent().getStringExtra("user");

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        emptySpace = findViewById(R.id.emptySpace);
        list = findViewById(R.id.list);

        NestedScrollView scroll = findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Fires only at the exact bottom: with content 2000 px tall and a viewport of 800 px,
            // scrollY must be 1200. Clearing isLoadMore before the request stops a second request
            // from starting while one is in flight.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() && isLoadMore) {
                isLoadMore = false;
                loadData(true);
            }
        });
        // The first load passes false, which builds a new adapter. isLoadMore starts false, so no
        // append can start before this load returns.
        loadData(false);
    }

    private void loadData(final boolean isNewList) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The server receives the caller's account, the user whose list is shown, and
                    // the current offset.
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("api_user", user)
                            .add("num", String.valueOf(num))
                            .add("command", "follow_list")
                            .build();
                    String json = Module.http(URL, requestBody);

                    JSONObject root = new JSONObject(json);
                    int code = root.getInt("code");
                    if (code == 1) { //成功
                        List<ApiUserFollowBean> exampleList = new ArrayList<>();

                        String data = root.getString("data");
                        Gson gson = new Gson();
                        List<Map<String, String>> temp = gson.fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        int length = temp.size();
                        // A full page of 15 rows sets isLoadMore and a page of 7 clears it; either
                        // way num advances, e.g. from 0 to 15, so the next request starts at row
                        // 15.
                        isLoadMore = !(length != PAGE_NUM);
                        num += length;

                        // The empty view is changed only on the first load; appended pages leave
                        // it as it is.
                        if (length == 0 && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (length > 0 && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // A partly filled page, or an empty appended page, means the list has
                        // ended, so the bottom marker shows. On the first load, any other page
                        // hides it.
                        if (length < PAGE_NUM && (length > 0 || isNewList)) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!isNewList) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }

                        for (Map<String, String> map : temp) {
                            ApiUserFollowBean exampleItem = new ApiUserFollowBean();
                            // Only the head value goes through Module.filter; user, name and id
                            // are copied as received.
                            exampleItem.head = Module.filter(map.get("head"));
                            exampleItem.user = map.get("user");
                            exampleItem.name = map.get("name");
                            exampleItem.id = map.get("id");
                            exampleList.add(exampleItem);
                        }

                        // When isNewList is true, rows are added to the adapter built by the first
                        // load; when false, a new layout manager and adapter replace whatever was
                        // set.
                        runOnUiThread(() -> {
                            if (isNewList) {
                                myListAdapter.addData(exampleList);
                            } else {
                                LinearLayoutManager mLayoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(mLayoutManager);
                                myListAdapter = new ApiUserFollowAdapter(exampleList, instance);
                                list.setAdapter((myListAdapter));
                            }
                        });
                    } else { //失败
                        String msg = root.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // A failed append sets isLoadMore again, so scrolling to the bottom
                            // retries it; a failed first load leaves it false.
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A network failure on the first load swaps in an error view whose
                            // retry runs the first load again.
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A parse failure on the first load shows an error view with an empty
                            // retry action.
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Reached after success and after either caught failure, so the loading card is
                // always ended.
                RelativeLayout loadSpace = findViewById(R.id.loadSpace);
                runOnUiThread(() -> Module.cardEnd(loadSpace));
            }
        }.start();
    }

    /**
     * Removes the follow entry with the server id given and, on success, the adapter row at
     * position, keeping num and minusNum in step with what is shown.
     */
    public void delete(final String id, final int position) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("id", id)
                            .add("command", "follow_delete")
                            .build();
                    String json = Module.http(URL, requestBody);

                    JSONObject root = new JSONObject(json);
                    int code = root.getInt("code");
                    if (code == 1) { //成功
                        // Lowering num keeps the next page from skipping a row, since the server
                        // list is now one shorter.
                        num--;
                        minusNum++;

                        Intent intent = new Intent();
                        intent.putExtra("num", minusNum);
                        // The result is set again after each deletion with the running total, so
                        // after two deletions the caller gets 2.
                        setResult(RESULT_OK, intent);

                        runOnUiThread(() -> {
                            myListAdapter.removeItem(position);

                            // num counts rows fetched minus rows deleted, so 0 means no rows
                            // remain on screen.
                            if (num == 0) {
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        });
                    } else { //失败
                        String msg = root.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                // Runs whatever the outcome, so the row at position is redrawn after every
                // attempt.
                runOnUiThread(() -> myListAdapter.updateItem(position));
            }
        }.start();
    }

    /**
     * Closes the screen; any result set by delete goes back to the caller.
     */
    public void end(View view) {
        finish();
    }
}
