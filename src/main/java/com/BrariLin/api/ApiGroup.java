/*
 * Pages through the current user's group chats from one backend endpoint, searches them, deletes
 * them all on request, and opens a single chat for editing. loadData and loadSearchData each post
 * a command on a worker thread, read a JSON reply whose code is 1 on success, turn each row into
 * an ApiGroupBean through getData, and apply view changes through runOnUiThread. A first call with
 * newData false builds a new adapter, while later calls append a page that the scroll listener
 * triggers at the bottom of the list. num and searchNum count the rows loaded and act as the
 * offset sent to the server. When the opened chat screen returns, onActivityResult applies its
 * edits or its deletion to the adapters through the public fields position and searchPosition,
 * which must point at the row that was opened.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiGroupAdapter;
import com.BrariLin.project.ApiGroupBean;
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

public class ApiGroup extends AppCompatActivity {

    /**
     * Holds the activity so that code inside the anonymous Runnable and Thread classes can pass it
     * to toasts, dialogs and adapters, where this would name the inner object.
     */
    private Activity instance;
    /**
     * The application context, used only for Glide loads and for resolving colours.
     */
    private Context context;
    private TextView search;
    private EditText editText;
    /**
     * The query captured when search runs; every later search page sends this value even if the
     * box text has changed since.
     */
    private String content;
    private LinearLayout emptySpace;
    private RecyclerView list, searchList;
    private RelativeLayout loadSpace;
    private ApiGroupAdapter myListAdapter, mySearchListAdapter;
    /**
     * Number of rows in the main list, also sent as the paging offset; after pages of 20 and 7
     * rows it is 27. Search and delete refuse to run while it is 0.
     */
    private int num = 0;
    /**
     * Paging offset for the current search, reset to 0 each time search starts.
     */
    private int searchNum = 0;
    /**
     * Page size the paging rule relies on: a page of exactly 20 rows means another page may
     * follow.
     */
    private final int PAGE_NUM = 20;
    /**
     * Allows the next main page to load; cleared before each request so repeated scroll events at
     * the bottom cannot fetch the same offset twice.
     */
    private boolean isLoadMore = false;
    private boolean isSearchLoadMore = false;
    /**
     * Chooses which list the bottom scroll pages and which adapters an activity result updates.
     */
    public boolean isSearch = false;
    /**
     * Tells onBackPressed to close the operate panel rather than finish the activity.
     */
    private boolean isOperate = false;
    private final int UPDATE_GROUP_CODE = 1;//更新群聊
    public int position, searchPosition;// 在适配器中操作点击的位置
    /**
     * Every request in this activity posts to this endpoint, and the command field selects the
     * action.
     */
    private final String api = My.url + "main/backend/group/Admin.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_group);
        instance = this;
        context = getApplicationContext();

        // The operate button icon is fetched remotely through Glide with the shared request
        // options and a cross-fade.
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);

        final NestedScrollView scroll = findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Bottom check: it fires when scrollY equals the content height minus the viewport
                // height, for example 2400 − 1600 = 800.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {//滑动到底
                    if (isSearch) {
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
            }
        });

        // Listeners are attached before the first page loads, and loadData(false) shows the
        // spinner and creates myListAdapter, which every later append needs.
        updateText();
        editOperate();
        loadData(false);
    }

    /*
     * 加载群聊列表
     * */
    private void loadData(final boolean newData) {
        // A fresh load shows the spinner and switches from the search list to the main list. num
        // is not reset here, so the offset sent is whatever num already holds.
        if (!newData) {
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
        // The request runs off the main thread, and every view change or flag update goes back
        // through runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    final RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "group_list")
                            .add("num", String.valueOf(num))
                            .build();
                    String response = Module.http(api, requestBody);
                    final JSONObject json = new JSONObject(response);
                    final int code = json.getInt("code");
                    if (code == 1) {
                        final List<ApiGroupBean> data = new ArrayList<>();
                        String jd = json.getString("data");
                        Gson gson = new Gson();
                        // The data field is parsed as a list of string maps, one map per group
                        // row.
                        List<Map<String, String>> dataList = gson.fromJson(jd, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = dataList.size();
                        // The page size and counter are updated on the UI thread. With size 20 and
                        // num 0, isLoadMore becomes true and num becomes 20; with size 7, paging
                        // stops.
                        runOnUiThread(() -> {
                            isLoadMore = size == PAGE_NUM;
                            num += size;
                        });
                        // The empty-state view changes only on a fresh load; an empty later page
                        // leaves the visible list as it was.
                        if (size == 0 && !newData) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    emptySpace.setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (size > 0 && !newData) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    emptySpace.setVisibility(View.GONE);
                                }
                            });
                        }
                        // A page shorter than a full page, non-empty or appended, is the last one,
                        // so the end-of-list footer appears. A fresh load that returns a full page or
                        // nothing hides the footer. A later full page leaves it as it is.
                        if (size < PAGE_NUM && (size > 0 || newData)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (!newData) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                                }
                            });
                        }
                        // Rows are converted on the worker thread, so only the adapter change runs
                        // on the UI thread.
                        for (Map<String, String> res : dataList) {
                            data.add(getData(res));
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Appending adds to the existing adapter. A fresh load replaces
                                // the layout manager and adapter and scrolls back to the top.
                                if (newData) {
                                    myListAdapter.addData(data);
                                } else {
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                    list.setLayoutManager(layoutManager);
                                    myListAdapter = new ApiGroupAdapter(data, instance);
                                    list.setAdapter(myListAdapter);
                                    ((NestedScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
                                }
                            }
                        });
                    } else {
                        // A non-success code shows the server's msg. If a later page failed,
                        // isLoadMore is set again so that scrolling to the bottom retries it.
                        final String msg = json.getString("msg");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Module.ta(instance, msg);
                                if (newData) {
                                    isLoadMore = true;
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network failure on a later page shows a toast and re-enables paging. On a
                    // fresh load the content area becomes an error view whose retry action calls
                    // loadData(false) again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (newData) {
                                Module.ta(instance, "加载失败，请重试");
                                isLoadMore = true;
                            } else {
                                Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> loadData(false));
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure on a fresh load shows the error view with an empty action
                    // and the json_error text instead of a retry.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (newData) {
                                Module.ta(instance, "数据解析失败，请重试");
                                isLoadMore = true;
                            } else {
                                Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {
                                }, false, getResources().getString(R.string.json_error));
                            }
                        }
                    });
                }
                // This runs after the try and catch blocks, so a fresh load hides the spinner
                // whether it succeeded or failed.
                if (!newData) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loadSpace.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }.start();
    }

    /*
     * 查询群聊
     * */
    private void loadSearchData(final boolean newData) {
        // Search is refused while num is 0, that is, while the main list holds no rows.
        if (num == 0)
            Module.ta(instance, "暂无可搜索的群聊");
        else {
            // A fresh search swaps the main list for the search list and shows the spinner.
            if (!newData) {
                list.setVisibility(View.GONE);
                searchList.setVisibility(View.VISIBLE);
                loadSpace.setVisibility(View.VISIBLE);
            }
            new Thread() {
                public void run() {
                    try {
                        // This is the same request shape as group_list, plus the captured query
                        // and with searchNum as the offset.
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "group_search")
                                .add("num", String.valueOf(searchNum))
                                .add("content", content)
                                .build();
                        String response = Module.http(api, requestBody);
                        final JSONObject json = new JSONObject(response);
                        final int code = json.getInt("code");
                        if (code == 1) {
                            final List<ApiGroupBean> data = new ArrayList<>();
                            String jd = json.getString("data");
                            Gson gson = new Gson();
                            List<Map<String, String>> dataList = gson.fromJson(jd, new TypeToken<List<Map<String, String>>>() {
                            }.getType());
                            int size = dataList.size();
                            // The paging rule is the same as for the main list: a page of 20
                            // allows one more, and a shorter page ends the search results.
                            isSearchLoadMore = size == PAGE_NUM;
                            searchNum += size;
                            // As with the main list, the empty-state view only changes on the
                            // first page of a search.
                            if (size == 0 && !newData) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        emptySpace.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if (size > 0 && !newData) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        emptySpace.setVisibility(View.GONE);
                                    }
                                });
                            }
                            if (size < PAGE_NUM && (size > 0 || newData)) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if (!newData) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                                    }
                                });
                            }
                            for (Map<String, String> res : dataList) {
                                data.add(getData(res));
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Each new search builds a new adapter, so results from an
                                    // earlier query are dropped rather than appended.
                                    if (newData) {
                                        mySearchListAdapter.addData(data);
                                    } else {
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                        searchList.setLayoutManager(layoutManager);
                                        mySearchListAdapter = new ApiGroupAdapter(data, instance);
                                        searchList.setAdapter(mySearchListAdapter);
                                        ((NestedScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
                                    }
                                }
                            });
                        } else {
                            // A non-success code shows the server's msg, and a failed later page
                            // re-enables paging for a retry.
                            final String msg = json.getString("msg");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Module.ta(instance, msg);
                                    if (newData) {
                                        isSearchLoadMore = true;
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Search failures show a message. A failed next search page sets
                        // isSearchLoadMore again, so scrolling back to the bottom retries it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Module.ta(instance, "请检查网络连接");
                                if (newData) {
                                    isSearchLoadMore = true;
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // A parse failure shows a toast and re-enables paging only when the
                        // failure happened on a later page.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Module.ta(instance, "请求数据加载失败");
                                if (newData) {
                                    isSearchLoadMore = true;
                                }
                            }
                        });
                    }
                    // The spinner shown by a fresh search is hidden after every outcome.
                    if (!newData) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadSpace.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /*
     * 得到数据
     * */
    private ApiGroupBean getData(Map<String, String> map) {
        // Builds one bean from a row map. Each row must carry a numeric gag value, because
        // Integer.parseInt throws NumberFormatException on null or non-digit text.
        ApiGroupBean item = new ApiGroupBean();
        item.user = map.get("user");
        item.content = map.get("content");
        item.name = map.get("name");
        item.user = map.get("user");
        item.state = Integer.parseInt(map.get("gag"));
        item.id = map.get("id");
        return item;
    }

    /*
     * 搜索框监听
     * */
    private void updateText() {
        // Only onTextChanged acts. Clearing the box leaves search mode and greys the search
        // button, and any other text makes the button black.
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    // The main list comes back only if it has rows; otherwise both lists stay
                    // hidden.
                    if (num != 0) {
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /*
     * 编辑输入框的操作
     * */
    private void editOperate() {
        // The keyboard's search key runs the same path as the search button and consumes the
        // event. Any other action returns false so that the default handling still runs.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 点击的是搜索键
                    search(null);
                    return true;
                }
                return false;
            }
        });
    }

    /*
     * 搜索
     * */
    public void search(View v) {
        // An empty query does nothing. Otherwise search mode starts with the offset back at 0 and
        // a fresh first page.
        content = editText.getText().toString();
        if (!content.equals("")) {
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    public void operateStart(View v) {
        // isOperate is set first so that a back press closes this panel instead of the screen.
        isOperate = true;
        Module.bottomStart((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
    }

    public void operateEnd(View v) {
        isOperate = false;
        Module.bottomEnd((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
    }

    public void delete(View v) {
        // The delete-all request is only offered when the main list has rows.
        if (num == 0) {
            Module.ta(instance, "暂无可删除的群聊");
        } else {
            // The lambda runs the delete_every_group request on a new thread, and the UI changes
            // follow on the main thread.
            Module.dialog(this, "是否确定要删除所有群聊？", () -> new Thread() {
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "delete_every_group")
                                .build();
                        String response = Module.http(api, requestBody);
                        final JSONObject json = new JSONObject(response);
                        final int code = json.getInt("code");
                        final String msg = json.getString("msg");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Module.ta(instance, msg);
                                // On success num drops to 0, which makes later search and delete
                                // calls show their nothing-available toast.
                                if (code == 1) {
                                    num = 0;
                                    list.setVisibility(View.GONE);
                                    searchList.setVisibility(View.GONE);
                                    emptySpace.setVisibility(View.VISIBLE);
                                    isSearch = false;
                                }
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Module.ta(instance, "请检查网络连接");
                            }
                        });
                    } catch (JSONException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Module.ta(instance, "请求数据加载失败");
                            }
                        });
                    }
                    // The operate panel is closed after the request whatever the outcome.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            operateEnd(null);
                        }
                    });
                }
            }.start(), "删除");
            // The panel is also closed as soon as the confirmation dialog has been shown.
            operateEnd(null);
        }
    }

    /*
     * 调用群聊
     * */
    public void groupQuery(String id, String name) {
        // Opens the chat screen with the group's id and name. Its result returns to
        // onActivityResult under UPDATE_GROUP_CODE.
        Intent intent = new Intent(instance, ApiGroupChat.class);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        startActivityForResult(intent, UPDATE_GROUP_CODE);
    }

    /*
     * 在适配器中查找 id 对应的位置，找不到返回 -1
     * */
    private int searchListPosition(String id, ApiGroupAdapter adapter) {
        // Linear scan by id that returns the first match, or −1 if the id is absent; for ids [a,
        // b, c], looking up c gives 2.
        int position = -1;
        for (int a = 0; a < adapter.data.size(); a++) {
            ApiGroupBean item = adapter.data.get(a);
            if (item.id.equals(id)) {
                position = a;
                break;
            }
        }
        return position;
    }

    /*
     * 更新列表项
     * */
    private void updateListItem(ApiGroupAdapter adapter, Intent data, int position) {
        // −1 means the row is not in this adapter, so nothing changes.
        if (position == -1) return;
        // A deletion lowers the matching counter. When searchNum drops from 1 to 0 the search list
        // is hidden; when num reaches 0 the footer is hidden too.
        if (data.getBooleanExtra("delete", false)) {
            if (adapter == mySearchListAdapter) {
                --searchNum;
                if (searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                --num;
                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                }
            }
            adapter.removeItem(position);
        } else {
            // Without a deletion, only the fields whose set flags are present are copied. A set
            // state with no state extra becomes 0. The row is then redrawn in place.
            ApiGroupBean item = adapter.data.get(position);
            if (data.getBooleanExtra("setName", false))
                item.name = data.getStringExtra("name");
            if (data.getBooleanExtra("setContent", false)) {
                item.content = data.getStringExtra("content");
            }
            if (data.getBooleanExtra("setState", false))
                item.state = data.getIntExtra("state", 0);
            if (data.getBooleanExtra("setUser", false)) {
                item.user = data.getStringExtra("user");
            }
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, or results without RESULT_OK, are ignored.
        if (resultCode == RESULT_OK && requestCode == UPDATE_GROUP_CODE) {
            // 先更新主列表的动作
            if (isSearch) {
                // In search mode the opened row belongs to the search list. Its id is read before
                // either update, so the main list's copy is found and updated before the search
                // row is changed or removed.
                position = searchListPosition(mySearchListAdapter.data.get(searchPosition).id, myListAdapter);
                updateListItem(myListAdapter, data, position);
                updateListItem(mySearchListAdapter, data, searchPosition);
            } else {
                // Outside search mode, position must index the main list's adapter.
                updateListItem(myListAdapter, data, position);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open operate panel first and only finishes the activity when no panel is
        // open.
        if (isOperate) {
            operateEnd(null);
        } else {
            finish();
        }
    }

    /*
     * 关闭
     * */
    public void end(View v) {
        // Closes the screen without returning a result.
        finish();
    }
}
