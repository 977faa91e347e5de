/*
 * Shows the user's version log as a paged list. onCreate shows a loading overlay, installs a
 * scroll listener and requests the first page. loadData posts the user and a page counter to the
 * server on a worker thread and turns each returned map into a VerLogBean. On the first page it
 * builds the adapter, and on later pages it appends to it. The counter num and the flag isLoadMore
 * are shared by the scroll listener and the loader: a page of exactly PAGE_NUM items allows one
 * more load, and a shorter page ends paging.
 */
package com.BrariLin.home;

import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.VerLogAdapter;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.bean.VerLogBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class VerLog extends AppCompatActivity {

    //每查询一次获取多少条数据
    private final int PAGE_NUM = 20;

    //current data page number
    private int num = 0;

    //是否还可以加载更多
    private boolean isLoadMore;

    /**
     * Lets the worker thread's lambdas reach the Activity.
     */
    private Activity instance;

    //加载页面容器
    private RelativeLayout loadSpace;

    //列表容器
    private RecyclerView list;

    /**
     * Created by the first successful load, after which later pages are appended to it.
     */
    private VerLogAdapter myListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver_log);
        instance = this;

        loadSpace = findViewById(R.id.loadSpace);
        GifImageView loadIcon = findViewById(R.id.load);
        loadIcon.setImageResource(R.drawable.load);
        loadSpace.setVisibility(View.VISIBLE);

        list = findViewById(R.id.list);

        NestedScrollView scroll = findViewById(R.id.scroll);
        // The cast picks NestedScrollView's own listener type as the target for the lambda.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only when the offset equals the largest possible scroll, the child's height
            // minus the viewport's height, so it fires at the very bottom.
            if (scrollY == ((v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))) {
                if (isLoadMore) {
                    // Cleared before loading so that more scroll events at the bottom start no
                    // duplicate requests. A full page or a failed append sets it again.
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });

        // false takes the first-page path, which creates the adapter.
        loadData(false);
    }

    private void loadData(boolean isNewList) {
        new Thread() {
            public void run() {
                try {
                    // num starts at 0 and counts the pages loaded so far.
                    String body = http(
                            My.url + "main/user/VerLog.php",
                            new HttpBody()
                                    .add("user", My.user)
                                    .add("num", String.valueOf(num))
                                    .build()
                    );
                    System.out.println(body);
                    JSONObject json = new JSONObject(body);
                    if (json.getInt("code") == 1) {
                        List<VerLogBean> data = new ArrayList<>();
                        String dataString = json.getString("data");
                        Gson gson = new Gson();
                        List<Map<String, String>> result = gson.fromJson(dataString,new TypeToken<List<Map<String,String>>>(){}.getType());

                        int size = result.size();
                        // For example, 20 items set the flag to true so the next scroll to the
                        // bottom asks for the next page, while 12 items set it to false and
                        // scrolling loads nothing more.
                        isLoadMore = size == PAGE_NUM;

                        // Advanced only after a reply with code 1, so a failed page is requested
                        // again with the same num.
                        num++;
                        // A page of 1 to 19 items, or an empty appended page, shows the end marker.
                        // A full or empty first page hides it, and a full appended page leaves it as
                        // it was.
                        if (size < PAGE_NUM && (size > 0 || isNewList)) {
                            //到底了
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!isNewList) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }
                        for (Map<String, String> map : result) {
                            String ver = map.get("ver");
                            // is_patch "1" adds the patch suffix. Any other value, or none at all,
                            // adds the update suffix.
                            if (Objects.equals(map.get("is_patch"), "1")) {
                                ver += "版本补丁内容";
                            } else {
                                ver += "版本更新内容";
                            }
                            VerLogBean bean = new VerLogBean();
                            bean.ver = ver;
                            bean.content = map.get("content");
                            bean.link = map.get("link");
                            bean.time = map.get("time");
                            data.add(bean);
                        }
                        runOnUiThread(() -> {
                            if (isNewList) {
                                // true means the list already exists, so the new rows are appended
                                // to the current adapter.
                                myListAdapter.addData(data);
                            } else {
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                list.setLayoutManager(manager);
                                myListAdapter = new VerLogAdapter(data, instance);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                // After the first page is shown, the view scrolls back to the top.
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            ta(instance, msg);
                            if (isNewList) {
                                // Re-enabled so the next scroll to the bottom retries the same
                                // page.
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        if (isNewList) {
                            ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A failed first load hands the content area to requestErrorView with
                            // a callback that runs the first-page load again.
                            requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (isNewList) {
                            ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A parse failure on the first load passes an empty callback, false
                            // and the json_error text.
                            requestErrorView(findViewById(R.id.contentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after every outcome and hides the overlay shown in onCreate, which is
                // already hidden during appends.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    public void verQuery(String url) {
        // Opens NotificationQuery with the given link as the "url" extra.
        Intent intent = new Intent(this, NotificationQuery.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    //关闭页面
    public void end(View view) {
        finish();
    }

}
