/*
 * Shows a paged list of records fetched from the backend for the type named in the launching
 * intent. onCreate attaches a scroll listener and calls loadData once for the first page. Each
 * later page is requested only when the view reaches its very bottom while isLoadMore is set.
 * loadData runs the request on a plain background thread, sends num as the offset of rows already
 * received, and posts results to the UI thread: a first load builds a new adapter, a later load
 * appends to it. isLoadMore acts as a one-shot gate, cleared before each extra request and set
 * again by a full page or a failed extra page.
 */
package com.BrariLin.api;

import android.app.Activity;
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
import com.BrariLin.project.ApiKamiRecordAdapter;
import com.BrariLin.project.ApiKamiRecordBean;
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

public class ApiKamiRecord extends AppCompatActivity {

    private Activity instance;
    /**
     * Comes from the intent extra "type". It is sent with every request and handed to the adapter,
     * and when it equals "api_kami_direct" the rows keep no user value.
     */
    private String type;
    /**
     * Offset sent to the server, equal to the total rows received so far and advanced only by a
     * successful page; it starts at 0 for the single first load from onCreate.
     */
    private int num = 0;
    /**
     * Rows in a full page; a reply of exactly this size is taken to mean more may follow, e.g. 20
     * rows keeps paging on while 13 rows stops it.
     */
    private final int PAGE_NUM = 20;
    /**
     * Starts false, so scrolling triggers nothing until a first page of PAGE_NUM rows has arrived.
     */
    private boolean isLoadMore;
    private final String URL = My.url + "main/backend/kami/Admin.php";
    /**
     * Created by the first successful load; extra loads append to this instance instead of
     * replacing it.
     */
    private ApiKamiRecordAdapter myListAdapter;
    private RecyclerView list;
    private LinearLayout emptySpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_kami_record);

        instance = this;

        type = getIntent().getStringExtra("type");

        //加载动画
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        emptySpace = findViewById(R.id.emptySpace);
        list = findViewById(R.id.list);

        NestedScrollView scroll = findViewById(R.id.scroll);
        // The cast picks the NestedScrollView listener overload, since a bare lambda would also
        // match View's own setOnScrollChangeListener.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 判断是否滚动到了底部
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() && isLoadMore) {
                // Clearing the flag before the request keeps further scroll events at the bottom
                // from firing a second request for the same offset.
                isLoadMore = false;
                //加载更多数据
                loadData(true);
            }
        });

        // First page: isMore is false, so the loading overlay shows and the list is built fresh.
        loadData(false);

    }

    /**
     * isMore picks between a first load, which shows the overlay, sets the empty view and replaces
     * the list, and an extra page, which only appends rows.
     */
    private void loadData(boolean isMore) {
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        if (!isMore) {
            // Only a first load shows the overlay; cardEnd hides it at the end of both kinds.
            loadSpace.setVisibility(View.VISIBLE);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody submit = new HttpBody()
                            .add("user", My.user)
                            .add("num", String.valueOf(num))
                            .add("command", "kami_record")
                            .add("type", type)
                            .build();

                    // Blocking network call on this thread; a network failure surfaces as the
                    // IOException handled below.
                    String result = Module.http(URL, submit);

                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or non-numeric "code" throws JSONException, which is handled below
                    // like any malformed reply.
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        List<ApiKamiRecordBean> mDataList = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // Rows are parsed as string maps, and only their "code" and "user" entries
                        // are read.
                        List<Map<String, String>> obj = gson.fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        //当前加载的数量
                        int loadSum = obj.size();

                        // A failed or non-1 response to a later page sets isLoadMore again, so
                        // scrolling back to the bottom retries that page.
                        if (loadSum == PAGE_NUM) {
                            isLoadMore = true;
                        } else {
                            isLoadMore = false;
                        }

                        //加载好内容，将存放变量num值加上
                        num += loadSum;

                        // The empty view is only touched on a first load; an extra page never
                        // changes it.
                        if (loadSum == 0 && !isMore) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (loadSum > 0 && !isMore) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // The bottom marker shows on a short page that is non-empty or extra. An
                        // extra page never hides it.
                        if (loadSum < PAGE_NUM && (loadSum > 0 || isMore)) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!isMore) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }

                        for (Map<String, String> item : obj) {
                            ApiKamiRecordBean itemData = new ApiKamiRecordBean();
                            itemData.code = item.get("code");
                            // Direct-type rows leave user unset; every other type copies the row's
                            // user entry.
                            if (!type.equals("api_kami_direct")) {
                                itemData.user = item.get("user");
                            }
                            mDataList.add(itemData);
                        }

                        // Posted after the visibility updates above, so those runnables apply
                        // before the list changes.
                        runOnUiThread(() -> {
                            if (isMore) {
                                myListAdapter.addData(mDataList);
                            } else {
                                // A first load installs a new layout manager and adapter, dropping
                                // whatever the list showed before.
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new ApiKamiRecordAdapter(mDataList, instance, type);
                                list.setAdapter(myListAdapter);

                                NestedScrollView scroll = findViewById(R.id.scroll);
                                // Returns to the top so the freshly built list is seen from its
                                // first row.
                                scroll.smoothScrollTo(0, 0);
                            }
                        });


                    } else {
                        // Reading "msg" can itself throw JSONException, which leads to the generic
                        // failure toast below.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isMore) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");
                        if (isMore) {
                            isLoadMore = true;
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请求数据加载失败");
                        if (isMore) {
                            isLoadMore = true;
                        }
                    });
                }
                // Runs after success and after both caught failures, so the overlay is hidden on
                // each of those paths.
                runOnUiThread(() -> Module.cardEnd(loadSpace));
            }
        }.start();
    }

    /*结束页面*/
    public void end(View v) {
        finish();
    }

}
