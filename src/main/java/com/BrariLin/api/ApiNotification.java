/*
 * Shows a paged list of notifications from one backend endpoint, with a separate search list, and
 * sends additions and edits through two child activities. Both loaders post a command and an
 * offset on a background thread. They parse the returned JSON array of string maps into beans,
 * then post visibility changes and adapter updates back to the UI thread. num and searchNum count
 * the rows each list has loaded and are sent as the next offset. isLoadMore and isSearchLoadMore
 * gate the scroll-to-bottom trigger, so each list has at most one page request in flight. Results
 * from the child activities either patch rows in place or reload the whole list from offset zero.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.endInput;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiNotificationAdapter;
import com.BrariLin.project.ApiNotificationBean;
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

public class ApiNotification extends AppCompatActivity {
    private Context context;
    private Activity instance;
    private TextView search;
    private EditText editText;

    // 已加载数量
    private int num = 0;
    /**
     * Offset for search pages. search() resets it to 0 before each new query, and each successful
     * search page adds its row count.
     */
    private int searchNum = 0;

    // 每页数据量
    private final int PAGE_NUM = 15;

    // 是否可继续加载
    private boolean isLoadMore = false;
    /**
     * Counterpart of isLoadMore for the search list, read by the scroll listener only while
     * isSearch is true.
     */
    private boolean isSearchLoadMore = false;

    private RelativeLayout loadSpace;

    /**
     * The main list and the search list share one scroll view, and the loaders and the text
     * watcher keep just one of them visible at a time.
     */
    private RecyclerView list, searchList;

    private LinearLayout emptySpace;

    /**
     * The query captured in search(). Every later search page sends this value, so paging stays on
     * the same query even if the edit box changes in between.
     */
    private String content;

    private final String api = My.url + "main/backend/notification/Admin.php";

    // 是否处于搜索状态
    public boolean isSearch = false;

    private ApiNotificationAdapter myListAdapter, mySearchListAdapter;

    /**
     * Read in onActivityResult to find the edited row after an update result. This class itself
     * writes position only in the search branch there.
     */
    public int position, searchPosition;

    /**
     * True while the bottom operate panel is open, so onBackPressed closes the panel instead of
     * leaving the screen.
     */
    private boolean isOperate;

    /**
     * Request codes that onActivityResult uses to tell an add result from an edit result.
     */
    private final int ADD_NOTIFICATION_CODE = 1, UPDATE_NOTIFICATION_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_notification);

        instance = this;
        context = getApplicationContext();

        // 加载网络图片
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context).load(My.url + "file/public/operate.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operate);
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);
        NestedScrollView scroll = findViewById(R.id.scroll);

        // 上滑加载
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The bottom is reached when scrollY equals the child height minus the viewport
            // height. For example, with 2000 px of content and an 800 px viewport, this fires only
            // at scrollY 1200.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                if (isSearch) {
                    // The flag is cleared before the request starts, so further scroll events at
                    // the bottom cannot start a duplicate page. The loader sets it again from the
                    // page size, or after a failure.
                    if (isSearchLoadMore) {
                        isSearchLoadMore = false;
                        loadSearchData(true);
                    }
                } else {
                    if (isLoadMore) {
                        isLoadMore = false;
                        loadData(true);
                    }
                }
            }
        });

        // 监听
        updateText();
        editOperate();
        loadData(false);
    }

    /**
     * 加载页面数据
     *
     * @param isLoad true:加载更多并追加到列表
     *               false:重新创建列表
     */
    private void loadData(boolean isLoad) {
        // A fresh load brings the main list back in front of any search results. An appended page
        // leaves the visibility as it is.
        if (!isLoad) {
            searchList.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    // 参数
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "notification_list")
                            .add("num", String.valueOf(num))
                            .build();

                    // 连接
                    String result = http(api, body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        // 循环提取数据
                        List<ApiNotificationBean> beans = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        List<Map<String, String>> list = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = list.size();
                        // Only a full page of PAGE_NUM rows allows another page. For example, 15
                        // rows gives true and num 15; 7 rows gives false, so scrolling stops
                        // triggering.
                        isLoadMore = (size == PAGE_NUM);
                        // num is never reset here. A caller that wants a fresh list must set num
                        // to 0 before calling loadData(false).
                        num += size;

                        // 显示
                        if ((size == 0) && !isLoad) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (!(size <= 0) && !isLoad) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // The end-of-list hint appears when a partial, non-empty page or an
                        // empty load-more page arrives.
                        if ((size > 0 || isLoad) && (size < PAGE_NUM)) {
                            // 底部提示
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else if (!isLoad) {
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        // A key missing from a row's map leaves the matching bean field null.
                        for (Map<String, String> value : list) {
                            ApiNotificationBean bean = new ApiNotificationBean();
                            bean.title = value.get("title");
                            bean.content = value.get("content");
                            bean.time = value.get("time");
                            bean.id = value.get("id");
                            beans.add(bean);
                        }

                        // 数据
                        runOnUiThread(() -> {
                            // An appended page goes into the existing adapter. A fresh load builds
                            // a new layout manager and adapter and scrolls back to the top.
                            if (isLoad) {
                                myListAdapter.addData(beans);
                            } else {
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);
                                ApiNotification.this.list.setLayoutManager(linearLayoutManager);
                                myListAdapter = new ApiNotificationAdapter(beans, instance);
                                ApiNotification.this.list.setAdapter(myListAdapter);
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        // When the server code is not 1, its msg is shown. On an appended page the
                        // flag is re-armed so the next bottom scroll retries; a fresh load keeps
                        // the list as it was.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            ta(instance, msg);
                            if (isLoad) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // A failed fresh load replaces the content area with an error view whose
                    // action calls loadData(false) again. A failed appended page only shows a
                    // toast and re-arms paging.
                    runOnUiThread(() -> {
                        if (isLoad) {
                            ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            requestErrorView(contentSpace, () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (isLoad) {
                            ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // Unparsable data on a fresh load shows the json_error text with an
                            // action that does nothing, so no retry is offered from this view.
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            requestErrorView(contentSpace, () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Placed after the try/catch, so the loading indicator is hidden whether the
                // request succeeded or failed.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * 加载搜索数据
     *
     * @param isLoad true:加载更多并追加到列表
     *               false:重新创建列表
     */
    private void loadSearchData(boolean isLoad) {
        // num 0 means the main list has no rows. The search is refused with a toast and no request
        // is made.
        if (num == 0) {
            ta(instance, "暂无可搜索的文档");
        } else {
            // A new search hides the main list and shows the loading indicator and the search list
            // before the request runs.
            if (!isLoad) {
                list.setVisibility(View.GONE);
                loadSpace.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.VISIBLE);
            }

            new Thread() {
                @Override
                public void run() {
                    try {
                        // 参数
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "notification_search")
                                .add("num", String.valueOf(searchNum))
                                .add("content", content)
                                .build();

                        // 连接
                        String result = http(api, body);
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            List<ApiNotificationBean> beans = new ArrayList<>();
                            String data = jsonObject.getString("data");
                            List<Map<String, String>> list = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                            }.getType());
                            int size = list.size();
                            // Uses the same paging rule as loadData: only a full page of PAGE_NUM
                            // rows allows another search page.
                            isSearchLoadMore = (size == PAGE_NUM);
                            searchNum += size;

                            // 显示
                            if ((size == 0) && !isLoad) {
                                runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            } else if (!(size <= 0) && !isLoad) {
                                runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }
                            // Same end-of-list rule as in loadData, applied to the search results.
                            if ((size > 0 || isLoad) && (size < PAGE_NUM)) {
                                // 底部提示
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.VISIBLE);
                                });
                            } else if (!isLoad) {
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.GONE);
                                });
                            }

                            for (Map<String, String> value : list) {
                                ApiNotificationBean bean = new ApiNotificationBean();
                                bean.title = value.get("title");
                                bean.content = value.get("content");
                                bean.time = value.get("time");
                                bean.id = value.get("id");
                                beans.add(bean);
                            }

                            // 数据
                            runOnUiThread(() -> {
                                // Appended search pages go into mySearchListAdapter. A new query
                                // replaces that adapter and scrolls back to the top.
                                if (isLoad) {
                                    mySearchListAdapter.addData(beans);
                                } else {
                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);
                                    searchList.setLayoutManager(linearLayoutManager);
                                    mySearchListAdapter = new ApiNotificationAdapter(beans, instance);
                                    searchList.setAdapter(mySearchListAdapter);
                                    NestedScrollView scroll = findViewById(R.id.scroll);
                                    scroll.smoothScrollTo(0, 0);
                                }
                            });
                        } else {
                            String msg = jsonObject.getString("msg");
                            runOnUiThread(() -> {
                                ta(instance, msg);
                                if (isLoad) {
                                    isSearchLoadMore = true;
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Search failures show a toast. A failed later page sets isSearchLoadMore
                        // again, so scrolling back to the bottom retries it.
                        runOnUiThread(() -> {
                            ta(instance, "请检查网络连接");
                            if (isLoad) {
                                isSearchLoadMore = true;
                            }
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            ta(instance, "请求数据加载失败");
                            if (isLoad) {
                                isSearchLoadMore = true;
                            }
                        });
                    }
                    // Hides the loading indicator after every outcome of the search request.
                    runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    /**
     * 更新文本改变
     */
    private void updateText() {
        // 监听文本改变
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box leaves search mode. The main list comes back only if it holds
                // rows; otherwise the empty placeholder stays as it is.
                if (String.valueOf(editText.getText()).equals("")) {
                    // 退出搜索
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);

                    if (num != 0) {
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    // Any non-empty text switches the search button to the black text color.
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 编辑框键盘操作监听
     */
    private void editOperate() {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search action runs the same path as the search button. Returning true
            // consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    /**
     * 搜索
     *
     * @param view 组件
     */
    public void search(View view) {
        content = editText.getText().toString();
        // An empty query is ignored. Otherwise search mode starts with the offset back at 0, so
        // the first search page begins at row zero.
        if (!content.equals("")) {
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            endInput(editText);
        }
    }

    /**
     * 显示操作框
     *
     * @param view 组件
     */
    public void operateStart(View view) {
        isOperate = true;
        // Opens the bottom operate panel and records it as open for onBackPressed.
        bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * 退出操作框
     *
     * @param view 组件
     */
    public void operateEnd(View view) {
        isOperate = false;
        bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * 添加公告
     *
     * @param view 组件
     */
    public void addNotification(View view) {
        Intent intent = new Intent(instance, ApiNotificationAdd.class);
        // Starts the add screen for a result, then closes the operate panel right away.
        startActivityForResult(intent, ADD_NOTIFICATION_CODE);
        operateEnd(null);
    }

    /**
     * 通知编辑
     *
     * @param id id
     */
    public void notificationQuery(String id, String title, String content) {
        Intent int2 = new Intent(instance, ApiNotificationQuery.class);
        int2.putExtra("id", id);
        int2.putExtra("title", title);
        int2.putExtra("content", content);
        // Passes the row's id, title and content. The edit screen's result comes back to
        // onActivityResult under UPDATE_NOTIFICATION_CODE.
        startActivityForResult(int2, UPDATE_NOTIFICATION_CODE);
    }

    /**
     * 查找搜索列表项在全部列表的位置
     *
     * @param id      id
     * @param adapter 适配器
     * @return 位置
     */
    private int searchListPosition(String id, ApiNotificationAdapter adapter) {
        // Linear scan that returns the index of the first row whose id matches. For example, with
        // ids "4", "9" and "12", id "9" gives 1, and an unknown id gives -1.
        for (int i = 0; i < adapter.data.size(); i++) {
            if (adapter.data.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 更新列表项
     *
     * @param adapter  适配器
     * @param data     数据
     * @param position 项
     */
    private void updateListItem(ApiNotificationAdapter adapter, Intent data, int position) {
        // A position of -1 means the item is not in this list, so it is neither deleted nor edited.
        if (position == -1) {
            return;
        }
        // A delete lowers the count of the list it came from. That count is also the next-page
        // offset, so 15 loaded rows minus one deletion means the next page requests from 14.
        if (data.getBooleanExtra("delete", false)) {
            // 删除
            if (adapter == mySearchListAdapter) {
                searchNum--;
                // With the last search row gone, the search list is hidden and the empty
                // placeholder is shown instead.
                if (searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                num--;
                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);

                    // 底部提示
                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                    bottomSpace.setVisibility(View.GONE);
                }
            }
            adapter.removeItem(position);
        } else {
            // An edit changes the bean in place, replacing only the fields whose set flag is true,
            // then redraws just that row.
            ApiNotificationBean bean = adapter.data.get(position);
            if (data.getBooleanExtra("setTitle", false)) {
                bean.title = data.getStringExtra("title");
            }

            if (data.getBooleanExtra("setContent", false)) {
                bean.content = data.getStringExtra("content");
            }
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, including the edit and add screens being
        // closed without saving.
        if (resultCode == RESULT_OK) {
            if (requestCode == UPDATE_NOTIFICATION_CODE) {
                if (isSearch) {
                    // The edited row's id is read from the search list before either list is
                    // updated, because updateListItem may remove that row. The id locates the same
                    // notification in the main list, and that index is also stored in position.
                    int p = position = searchListPosition(mySearchListAdapter.data.get(searchPosition).id, myListAdapter);
                    updateListItem(myListAdapter, data, p);
                    updateListItem(mySearchListAdapter, data, searchPosition);
                } else {
                    updateListItem(myListAdapter, data, position);
                }
            } else if (requestCode == ADD_NOTIFICATION_CODE) {
                // After an add, the offset goes back to 0 and the main list reloads from the first
                // page. loadData(false) also hides the search list, which matches leaving search
                // mode here.
                num = 0;
                loadData(false);
                isSearch = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open operate panel, and only leaves the screen when no panel is
        // open.
        if (isOperate) {
            operateEnd(null);
        } else {
            finish();
        }
    }

    public void end(View view) {
        finish();
    }
}
