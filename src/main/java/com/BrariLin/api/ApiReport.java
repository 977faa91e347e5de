/*
 * Lists user reports for an administrator in pages of ten. Each page is fetched from the report
 * endpoint on a background thread and appended to a RecyclerView as the user scrolls to the bottom
 * of the NestedScrollView. The field num is the running offset sent with each request, and
 * isLoadMore gates the next page so only one request starts per bottom scroll. Tapping an item
 * goes through apiReportQuery to the detail screen. onActivityResult then patches the single row
 * at position according to the extras that screen returns, and forwards a ban result to this
 * screen's own caller.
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
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiReportAdapter;
import com.BrariLin.project.ApiReportBean;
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

public class ApiReport extends AppCompatActivity {
    private Activity instance;
    private RecyclerView list;
    private LinearLayout emptySpace;

    /**
     * Offset of the next page: the number of reports already received. It is sent as the num
     * request field and lowered by one when a row is deleted.
     */
    private int num = 0;
    /**
     * Row index that onActivityResult reads and changes, so it must name the item whose detail
     * screen was opened.
     */
    public int position;
    /**
     * True only after a page came back full, or after a page request failed. The scroll listener
     * consumes it, so a bottom scroll starts at most one load.
     */
    private boolean isLoadMore;
    private ApiReportAdapter myListAdapter;

    private final int PAGE_NUM = 10;//每次加载报告数量
    private final int UPDATE_LIST_CODE = 1;
    private final String URL = My.url + "main/backend/user/AdminReport.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_report);
        instance = this;

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        emptySpace = findViewById(R.id.emptySpace);
        list = findViewById(R.id.list);

        NestedScrollView scrollView = findViewById(R.id.scroll);
        scrollView.setOnScrollChangeListener((NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) -> {
            // Fires only when the scroll position equals the child height minus the viewport
            // height, that is, when the content is scrolled exactly to its end.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                if (isLoadMore) {
                    // Cleared before the request so that further scroll events at the bottom
                    // cannot start a second load; loadData sets it again from the result.
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });
        // The first load passes false, which builds the adapter; later pages pass true and append
        // to it.
        loadData(false);
    }

    /**
     * isNewList is true for an appended page and false for the first or a retried load. It chooses
     * between creating and extending the adapter, and between an error view and a toast on
     * failure.
     */
    private void loadData(boolean isNewList) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("num", String.valueOf(num))
                            .add("command", "report_list")
                            .build();
                    String data = com.BrariLin.assist.Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        List<ApiReportBean> list = new ArrayList<>();
                        String data2 = jsonObject.getString("data");
                        List<Map<String, String>> listData = new Gson().fromJson(data2, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        // This local count hides the offset field, which is reached as
                        // ApiReport.this.num.
                        int num = listData.size();
                        // Example: a reply of 10 rows arms the next load, while a reply of 7 means
                        // the end was reached, so scrolling further does nothing.
                        isLoadMore = (num == PAGE_NUM);
                        //List数量增加
                        ApiReport.this.num += num;

                        //设置到（无资源）卡片视图
                        if ((num == 0) && !isNewList) {
                            // The empty placeholder is decided only on the first load; an appended
                            // page that is empty leaves it as it was.
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if ((num > 0) && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        //设置到（加载完成）卡片视图
                        if ((num < PAGE_NUM) && ((num > 0) || isNewList)) {
                            // The end-of-list card shows when a page is short but not empty, or
                            // when an appended page is empty; a first load with 0 rows shows the
                            // empty placeholder instead. Example: a first load of 7 rows shows the
                            // card, a first load of 10 hides it, and an appended page of 10 leaves
                            // it unchanged.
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

                        //添加到List集合
                        for (Map<String, String> reportInfo : listData) {
                            // Avatar fields pass through Module.filter, and state must be a
                            // numeric string because it is parsed with Integer.parseInt.
                            ApiReportBean bean = new ApiReportBean();
                            bean.head = com.BrariLin.assist.Module.filter(reportInfo.get("head"));
                            bean.user = reportInfo.get("user");
                            bean.name = reportInfo.get("name");
                            bean.toHead = com.BrariLin.assist.Module.filter(reportInfo.get("to_head"));
                            bean.toUser = reportInfo.get("to_user");
                            bean.toName = reportInfo.get("to_name");
                            bean.content = reportInfo.get("content");
                            bean.time = reportInfo.get("time");
                            bean.state = Integer.parseInt(reportInfo.get("state"));
                            bean.result = reportInfo.get("result");
                            bean.id = reportInfo.get("id");
                            list.add(bean);
                        }

                        // The adapter and layout manager are created only on the first load;
                        // appended pages rely on that adapter already existing.
                        runOnUiThread(() -> {
                            if (isNewList) {
                                myListAdapter.addData(list);
                            } else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                ApiReport.this.list.setLayoutManager(layoutManager);
                                myListAdapter = new ApiReportAdapter(list, instance);
                                ApiReport.this.list.setAdapter(myListAdapter);
                            }
                        });
                    } else {
                        // A code other than 1 shows the server message. For an appended page,
                        // isLoadMore is re-armed so the next bottom scroll retries the same
                        // offset.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            com.BrariLin.assist.Module.ta(instance, msg);
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // On a network failure, an appended page shows a toast and re-arms paging,
                    // while a first load shows a retry view whose action repeats the first load.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            com.BrariLin.assist.Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            com.BrariLin.assist.Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure is split the same way, but the error view for a first load
                    // gets an empty retry action and the json_error text.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            com.BrariLin.assist.Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            com.BrariLin.assist.Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after every outcome, success or caught failure, to close the loading card.
                runOnUiThread(() -> {
                    RelativeLayout loadSpace = findViewById(R.id.loadSpace);
                    com.BrariLin.assist.Module.cardEnd(loadSpace);
                });
            }
        }.start();
    }


    /**
     * Opens the detail screen for one report id with UPDATE_LIST_CODE, so its result comes back to
     * onActivityResult.
     */
    public void apiReportQuery(String id) {
        Intent intent = new Intent(instance, ApiReportQuery.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, UPDATE_LIST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results from the detail screen that ended with RESULT_OK are applied.
        if ((resultCode == RESULT_OK) && (requestCode == UPDATE_LIST_CODE)) {
            if (intent.getBooleanExtra("delete", false)) {
                // The offset drops by one so the next page starts one row earlier, matching a list
                // that has lost an entry. Example: with 10 loaded and one deleted, the next
                // request sends 9. Reaching 0 shows the empty placeholder.
                num--;
                myListAdapter.removeItem(position);
                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else if (intent.getBooleanExtra("stateNew", false)) {
                // A handled report is given state 1 and the handling text the detail screen
                // returned, then only that row is redrawn.
                ApiReportBean bean = myListAdapter.data.get(position);
                bean.state = 1;
                bean.result = intent.getStringExtra("content");
                myListAdapter.notifyItemChanged(position);
            }

            // Checked separately from delete and stateNew, so a ban is forwarded even when the
            // report was also handled; the banned user is passed to this screen's caller.
            if (intent.getBooleanExtra("ban", false)) {
                String user = intent.getStringExtra("user");
                Intent intent2 = new Intent();
                intent2.putExtra("user", user);
                setResult(RESULT_OK, intent2);
            }
        }
    }

    public void end(View view) {
        finish();
    }
}
