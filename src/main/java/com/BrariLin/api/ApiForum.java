/*
 * Shows the posts of one forum plate in two paged lists: the plate's own posts and the results of
 * a text search. Both lists load ten posts at a time on a background thread, and scrolling to the
 * bottom fetches the next page. Post actions open ApiForumQuery or ApiForumSet, and their results
 * are merged back into the lists in onActivityResult. The screen can also edit or delete the plate
 * and report those changes to the screen that opened it. The num, searchNum and isSearch fields
 * are shared by the loaders, the search box and the result handling, and they decide which list is
 * shown and which offset is sent.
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
import com.BrariLin.assist.Amin;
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

public class ApiForum extends AppCompatActivity {

    /**
     * The activity itself, kept so that code inside the worker threads and lambdas can pass it to
     * adapters, dialogs and toasts.
     */
    private Activity instance;

    /**
     * Application context, used only for Glide and for resolving colors.
     */
    private Context context;

    /**
     * Main-list index of the post opened for query or settings; in search mode onActivityResult
     * recomputes it from the search item's id.
     */
    public int position;  // api_forum_query返回后,更新说说列表

    /**
     * Only one of list and searchList is visible at a time; the loaders and the search box swap
     * them by visibility.
     */
    private RecyclerView list;

    private RecyclerView searchList;

    /**
     * Count of main-list posts loaded so far; it is sent as the offset of the next page and is
     * also tested to see whether any posts exist at all.
     */
    private int num = 0;

    /**
     * Same as num, but for the current search query, and it is reset to 0 by each new search.
     */
    private int searchNum = 0;

    /**
     * A page with exactly this many rows means more may follow; a shorter page means the end was
     * reached.
     */
    private final int PAGE_NUM = 10;  // 单次加载数

    /**
     * Set when the last main-list page was full. The scroll listener clears it before requesting,
     * so repeated scroll events cannot send duplicate requests, and failed appends set it again so
     * the user can retry.
     */
    private boolean isLoadMore = false;

    private boolean isSearchLoadMore = false;

    private ApiForumAdapter myListAdapter;

    private ApiForumAdapter mySearchListAdapter;

    public boolean isSearch = false;  // true搜索列表,false说说列表

    /**
     * Marker shown when a first load or search returns nothing, or when deletions empty a list.
     */
    private LinearLayout emptySpace;

    /**
     * Loading overlay, hidden after every request completes, whether it succeeded or not.
     */
    private RelativeLayout loadSpace;

    private EditText editText;

    private TextView search;

    private final int UPDATE_FORUM_CODE = 1;  // apiForumQuery返回码
    private final int UPDATE_PLATE_CODE = 2;  // apiPlateSet返回码

    /**
     * Endpoint for both forum_list and forum_search; plate deletion posts to AdminPlate.php
     * instead.
     */
    private final String URL = My.url + "main/backend/forum/AdminForum.php";

    /**
     * Plate id taken from the launching intent's "id" extra and sent with every request.
     */
    private String plateId;

    /**
     * Query captured by search(); load-more pages reuse it, so edits made in the box after
     * submitting do not change the paging query.
     */
    private String content;

    /**
     * True while the operate panel is open, so that back closes the panel instead of the screen.
     */
    private boolean isOperate;

    /**
     * Search-list index of the post opened from the search results.
     */
    public int searchPosition;

    /**
     * Passed to Module.loadImage along with the image list.
     */
    private RecyclerView rv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_forum);

        instance = this;
        context = getApplicationContext();

        // The caller must supply "id" (the plate id) and "name"; the name is shown only as the
        // title.
        Intent api = getIntent();
        plateId = api.getStringExtra("id");
        String name = api.getStringExtra("name");
        TextView plateName = findViewById(R.id.plateName);
        plateName.setText(name);

        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        GifImageView loadImage = findViewById(R.id.load);
        loadImage.setImageResource(R.drawable.load);

        loadSpace = findViewById(R.id.loadSpace);

        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);

        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);

        rv = findViewById(R.id.rv);

        NestedScrollView scroll = findViewById(R.id.scroll);
        // Bottom detection uses exact equality: with a content height of 3000 and a viewport of
        // 1800, it fires only when scrollY reaches 1200.
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 滑动到底部加载更多
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    if (isSearch) {
                        if (isSearchLoadMore) {
                            // Clearing the flag before loading blocks further triggers until the
                            // request finishes and sets it again.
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

        // The listeners are attached before the first load; num starts at 0, so the first page is
        // requested from offset 0.
        updateText();

        editOperate();

        loadData(false);
    }

    /**
     * Fetches one page of plate posts. With addData false it builds a new adapter and scrolls to
     * the top; with true it appends to the existing one. The caller must reset num to get the
     * first page again.
     */
    private void loadData(boolean addData) {
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // The network call runs off the UI thread, and every view change is posted back with
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // check is always sent as "0" here; num is the offset of the page to fetch.
                    RequestBody build = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_list")
                            .add("num", String.valueOf(num))
                            .add("plate_id", plateId)
                            .add("check", "0")
                            .build();

                    String s = Module.http(URL, build);

                    JSONObject data = new JSONObject(s);
                    // Any code other than 1 counts as a server refusal and its msg is shown as a
                    // toast.
                    int code = data.getInt("code");
                    // 数据下载成功
                    if (code == 1) {
                        List<ApiForumBean> myList = new ArrayList<>();

                        // The data field is a JSON string holding an array of flat string maps,
                        // one per post.
                        String results = data.getString("data");
                        Gson gson = new Gson();
                        List<Map<String, String>> results_data = gson.fromJson(results, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        int size = results_data.size();
                        // Example: a page of 10 keeps paging armed and moves num from 10 to 20; a
                        // page of 4 disarms it and moves num to 14.
                        isLoadMore = size == PAGE_NUM;
                        num += size;

                        // Only a first load changes the empty marker; an empty appended page
                        // leaves the rows already shown in place.
                        if (size == 0 && !addData) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (size > 0 && !addData) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // 是否加载完全部数据
                        if (size < PAGE_NUM && (size > 0 || addData)) {
                            // A short, non-empty page or an empty appended page marks the end of
                            // the list. A first load with a full or empty page hides the marker;
                            // an append with a full page leaves it as it was.
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!addData) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }

                        // The beans are built here on the worker thread, so the UI thread only has
                        // to attach them.
                        for (Map<String, String> map : results_data) {
                            ApiForumBean data_i = getData(map);

                            myList.add(data_i);
                        }

                        runOnUiThread(() -> {
                            if (addData) {
                                // Appending relies on myListAdapter having been created by an
                                // earlier successful first load.
                                myListAdapter.addData(myList);
                            } else {
                                // 创建适配器
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                list.setLayoutManager(manager);

                                // The adapter is created with the activity as its host, which lets
                                // it call back into public methods such as forumQuery and
                                // loadImage.
                                myListAdapter = new ApiForumAdapter(myList, instance, false);

                                list.setAdapter(myListAdapter);

                                // 滚动到顶部
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        // On a refused append the flag is set again so that the next scroll to the
                        // bottom retries the same offset, since num was not advanced.
                        String msg = data.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);

                            if (addData) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network failure on an append only shows a toast, while on a first load it
                    // replaces the content with an error view whose retry calls loadData(false).
                    runOnUiThread(() -> {
                        if (addData) {
                            Module.ta(instance, "加载失败，请重试");

                            isLoadMore = true;
                        } else {
                            Module.requestErrorView(
                                    findViewById(R.id.contentSpace),
                                    () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (addData) {
                            Module.ta(instance, "数据解析失败，请重试");

                            isLoadMore = true;
                        } else {
                            // A parse failure on a first load gets an error view with an empty
                            // action and a fixed message, so it offers no retry.
                            Module.requestErrorView(
                                    findViewById(R.id.contentSpace),
                                    () -> {
                                    },
                                    false,
                                    getResources().getString(R.string.json_error));
                        }
                    });
                }

                // Runs after both the success path and the caught failures, so the overlay never
                // stays up after a handled error.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Same paging scheme as loadData, but for forum_search. It uses searchNum and
     * isSearchLoadMore, shows searchList, and shows only toasts on failure, with no error view.
     */
    private void loadSearchData(boolean addData) {
        // With no plate posts loaded there is nothing to search, so no request is sent.
        if (num == 0) {
            Module.ta(instance, "暂无可搜索的帖子");
            return;
        }

        list.setVisibility(View.GONE);
        // Unlike loadData, this shows the overlay itself, because a search starts from a user
        // action rather than from screen creation.
        loadSpace.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The query comes from the content field, not the text box, so every page of
                    // one search uses the same text.
                    RequestBody build = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_search")
                            .add("num", String.valueOf(searchNum))
                            .add("content", content)
                            .add("plate_id", plateId)
                            .build();

                    String s = Module.http(URL, build);

                    JSONObject data = new JSONObject(s);
                    int code = data.getInt("code");
                    // 数据下载成功
                    if (code == 1) {
                        List<ApiForumBean> myList = new ArrayList<>();

                        String results = data.getString("data");
                        Gson gson = new Gson();
                        List<Map<String, String>> results_data = gson.fromJson(results, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        int size = results_data.size();
                        // searchNum advances by the page size, just as num does for the main list.
                        isSearchLoadMore = size == PAGE_NUM;
                        searchNum += size;

                        if (size == 0 && !addData) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (size > 0 && !addData) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // 是否加载完全部数据
                        if (size < PAGE_NUM && (size > 0 || addData)) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!addData) {
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }

                        for (Map<String, String> map : results_data) {
                            ApiForumBean data_i = getData(map);

                            myList.add(data_i);
                        }

                        runOnUiThread(() -> {
                            if (addData) {
                                // Appending relies on mySearchListAdapter having been created by
                                // an earlier successful first search page.
                                mySearchListAdapter.addData(myList);
                            } else {
                                // 创建适配器
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                searchList.setLayoutManager(manager);

                                mySearchListAdapter = new ApiForumAdapter(myList, instance, false);

                                searchList.setAdapter(mySearchListAdapter);

                                // 滚动到顶部
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });

                    } else {
                        String msg = data.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);

                            if (addData) {
                                isSearchLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // Both failure kinds set paging again on appends, so a later scroll retries
                    // the same offset.
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");

                        if (addData) {
                            isSearchLoadMore = true;
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请求数据加载失败");

                        if (addData) {
                            isSearchLoadMore = true;
                        }
                    });
                }

                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    // 返回动态实体对象
    private ApiForumBean getData(Map<String, String> map) {
        // Copies one server row into a bean. head and the three image fields go through
        // Module.filter; a missing key leaves the field null.
        ApiForumBean apiForumBean = new ApiForumBean();
        apiForumBean.id = map.get("id");
        apiForumBean.head = Module.filter(map.get("head"));
        apiForumBean.name = map.get("name");
        apiForumBean.title = map.get("title");
        apiForumBean.content = map.get("content");
        apiForumBean.image_1 = Module.filter(map.get("image_1"));
        apiForumBean.image_2 = Module.filter(map.get("image_2"));
        apiForumBean.image_3 = Module.filter(map.get("image_3"));
        apiForumBean.watch = map.get("watch");
        apiForumBean.praise = map.get("praise");
        apiForumBean.comment = map.get("comment");
        apiForumBean.time = map.get("time");
        // The flags are true only when the value is the string "1"; a missing key or any other
        // value, including null, gives false.
        apiForumBean.isTop = Objects.equals(map.get("top"), "1");
        apiForumBean.isVip = Objects.equals(map.get("is_vip"), "1");
        apiForumBean.money = map.get("money");

        return apiForumBean;
    }

    /**
     * Switches back to the main list as soon as the search box is emptied, and tints the search
     * button to show whether there is text to search.
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box ends search mode at once, without a new request; the search
                // list and its adapter stay as they are, only hidden.
                if (String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;

                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));

                    searchList.setVisibility(View.GONE);

                    // With posts loaded, the main list is shown and the empty marker hidden. With
                    // none, the list stays hidden and the empty marker is left untouched.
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

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void editOperate() {
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key runs the same path as the search button, and returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(null);

                    return true;
                }

                return false;
            }
        });
    }

    // 搜索帖子
    public void search(View view) {
        // Fixes the query for this search and for all its later pages.
        content = editText.getText().toString();

        // An empty box does nothing; leaving search mode is handled by the text watcher.
        if (!content.equals("")) {
            isSearch = true;
            // Resetting the offset makes each new query start from its first page.
            searchNum = 0;

            loadSearchData(false);

            Module.endInput(editText);
        }
    }

    /**
     * The View parameter is not used; callers in this class pass null.
     */
    public void operateStart(View view) {
        isOperate = true;
        Amin.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isOperate = false;
        Amin.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * Delegates to Module.loadImage with rv; position is the index of the image to start from
     * within images.
     */
    public void loadImage(int position, ArrayList<String> images) {
        Module.loadImage(instance, images, position, rv);
    }

    /**
     * The result comes back as UPDATE_FORUM_CODE. Before calling, the caller must set position, or
     * searchPosition in search mode, because onActivityResult uses them to find the item.
     */
    public void forumQuery(String id) {
        Intent forum = new Intent(instance, ApiForumQuery.class);
        forum.putExtra("id", id);
        startActivityForResult(forum, UPDATE_FORUM_CODE);
    }

    // 付费与会员帖子设置，结果同样回到UPDATE_FORUM_CODE
    public void forumSet(String id, String money, boolean isVip) {
        // Carries the post's current price and VIP flag so the settings screen can start from
        // them.
        Intent set = new Intent(instance, ApiForumSet.class);
        set.putExtra("id", id);
        set.putExtra("money", money);
        set.putExtra("isVip", isVip);
        startActivityForResult(set, UPDATE_FORUM_CODE);
    }

    /**
     * Plate edits come back as UPDATE_PLATE_CODE and are passed up to this screen's own caller.
     */
    public void setPlate(View view) {
        Intent set = new Intent(instance, ApiPlateSet.class);
        set.putExtra("id", plateId);
        startActivityForResult(set, UPDATE_PLATE_CODE);

        // Closes the operate panel right after launching, so it is already closed when the user
        // comes back.
        operateEnd(null);
    }

    /**
     * Opened without a result code, so nothing is refreshed when that screen closes.
     */
    public void plateAdmin(View view) {
        Intent admin = new Intent(instance, ApiPlateAdmin.class);
        admin.putExtra("id", plateId);
        startActivity(admin);

        operateEnd(null);
    }

    // 删除论坛板块
    public void delete(View view) {
        // The request runs only after the confirmation dialog is accepted; "删除" is passed as the
        // dialog's action label.
        Module.dialog(this, "确定要删除板块？", () -> new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody build = new HttpBody()
                            .add("user", My.user)
                            .add("command", "plate_delete")
                            .add("id", plateId)
                            .build();

                    String s = Module.http(My.url + "main/backend/forum/AdminPlate.php", build);

                    JSONObject data = new JSONObject(s);
                    int code = data.getInt("code");

                    // The server message is shown whether the deletion succeeded or not.
                    String msg = data.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);

                        // On success the result carries "delete" true and the screen closes, so
                        // the caller can drop the plate.
                        if (code == 1) {
                            Intent result = new Intent();
                            result.putExtra("delete", true);
                            setResult(RESULT_OK, result);

                            finish();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start(), "删除");
    }

    // 返回说说在主列表位置
    private int searchListPosition(String id, ApiForumAdapter apiForumAdapter) {
        // Linear scan by post id that returns the first match. It gives -1 when the post is not in
        // this adapter, for example a search hit whose page of the main list has not been loaded
        // yet.
        for (int i = 0; i < apiForumAdapter.data.size(); i++) {
            if (apiForumAdapter.data.get(i).id.equals(id))
                return i;
        }

        return -1;
    }

    // 更新列表数据
    private void updateListItem(ApiForumAdapter adapter, Intent data, int position) {
        // -1 means the post is not in this list, so there is nothing to update here.
        if (position == -1) {
            return;
        }

        // A "delete" result removes the row; any other result edits it in place.
        boolean del = data.getBooleanExtra("delete", false);
        if (del) {
            // num and searchNum are both row counts and paging offsets, so each drops by one along
            // with its row. Reaching 0 shows the empty marker.
            if (adapter == mySearchListAdapter) {
                searchNum--;

                if (searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                num--;

                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                }
            }

            // The counters are adjusted before removeItem, so the zero checks see the count after
            // the removal.
            adapter.removeItem(position);
        } else {
            boolean top = data.getBooleanExtra("setTop", false);
            // In search mode this method runs twice, first for the main list and then for the
            // search list. The condition lets the pin reload happen once, on the search-list call,
            // or on the single call in normal mode.
            if (top && (!isSearch || adapter == mySearchListAdapter)) {
                loadSpace.setVisibility(View.VISIBLE);

                // Pinning changes the order, so the main list is reloaded from offset 0 instead of
                // editing one row.
                num = 0;
                loadData(false);

                // loadData already shows the main list; clearing the flag makes later scrolls and
                // results target it.
                isSearch = false;
            }

            // The remaining flags are independent, and any combination is applied to the same row
            // before one change notification.
            boolean comment = data.getBooleanExtra("setComment", false);
            if (comment) {
                adapter.data.get(position).comment = data.getStringExtra("comment");
            }

            boolean vip = data.getBooleanExtra("setVip", false);
            if (vip) {
                adapter.data.get(position).isVip = data.getBooleanExtra("isVip", false);
            }

            boolean money = data.getBooleanExtra("setMoney", false);
            if (money) {
                adapter.data.get(position).money = data.getStringExtra("money");
            }

            // Also runs after a pin reload has started; that reload replaces the adapter once its
            // page arrives.
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled results are ignored, so the lists stay as they are.
        if (resultCode == RESULT_OK) {
            if (requestCode == UPDATE_FORUM_CODE) {  // 更新说说
                if (isSearch) {
                    // The matching main-list index is looked up by the search item's id, and the
                    // main list is updated first and the search list second.
                    position = searchListPosition(mySearchListAdapter.data.get(searchPosition).id, myListAdapter);

                    updateListItem(myListAdapter, data, position);
                    updateListItem(mySearchListAdapter, data, searchPosition);
                } else {
                    // Relies on position having been set before the post screen was opened.
                    updateListItem(myListAdapter, data, position);
                }
            } else if (requestCode == UPDATE_PLATE_CODE) {  // 更新板块
                // One shared intent collects every changed plate field. Each setResult passes that
                // same intent, so the final result holds all the flags that were set.
                Intent result = new Intent();

                // Only the name is also shown on this screen; the other fields are just forwarded.
                boolean name = data.getBooleanExtra("nameSet", false);
                if (name) {
                    String name_str = data.getStringExtra("name");
                    TextView plateName = findViewById(R.id.plateName);
                    plateName.setText(name_str);

                    result.putExtra("nameSet", true);
                    result.putExtra("name", name_str);
                    setResult(RESULT_OK, result);
                }

                boolean content = data.getBooleanExtra("contentSet", false);
                if (content) {
                    result.putExtra("contentSet", true);
                    result.putExtra("content", data.getStringExtra("content"));
                    setResult(RESULT_OK, result);
                }

                boolean user = data.getBooleanExtra("userSet", false);
                if (user) {
                    result.putExtra("userSet", true);
                    result.putExtra("user", data.getStringExtra("user"));
                    setResult(RESULT_OK, result);
                }

                boolean icon = data.getBooleanExtra("iconSet", false);
                if (icon) {
                    result.putExtra("iconSet", true);
                    result.putExtra("icon", data.getStringExtra("icon"));
                    setResult(RESULT_OK, result);
                }

                boolean type = data.getBooleanExtra("typeSet", false);
                if (type) {
                    result.putExtra("typeSet", true);
                    result.putExtra("type", data.getStringExtra("type"));
                    setResult(RESULT_OK, result);
                }
            }
        }
    }

    /**
     * Closes the screen directly, without the operate-panel check that onBackPressed does.
     */
    public void end(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the operate panel is open, back only closes the panel.
        if (isOperate) {
            operateEnd(null);
        } else {
            finish();
        }
    }
}
