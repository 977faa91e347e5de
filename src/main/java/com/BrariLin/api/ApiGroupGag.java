/*
 * Lists a group's gagged members, fetched in pages of 15 from the Admin.php endpoint, and lets the
 * user search them and remove one. onCreate wires the views and the bottom-of-scroll paging, then
 * loads the first page. A search swaps the main list out for a second RecyclerView with its own
 * offset and adapter. delete posts "gag_delete" for the member held in the public user field, then
 * removes that row from the main adapter and, in search mode, from the search adapter. Network
 * calls run on background threads, and every view change is posted back with runOnUiThread.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.endInput;
import static com.BrariLin.assist.Module.filter;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import com.BrariLin.project.ApiGroupMemberAdapter;
import com.BrariLin.project.ApiGroupMemberBean;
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

public class ApiGroupGag extends AppCompatActivity {
    private Activity instance;
    /**
     * Count of main-list rows loaded so far. It is sent as the page offset, lowered by one on each
     * deletion, and while it is zero search is refused.
     */
    private int num = 0;
    private LinearLayout emptySpace;
    private EditText editText;
    private TextView search;
//    禁言
    private RecyclerView list;
    private RelativeLayout loadSpace;
    /**
     * Set true only when the last main-list page came back full. The scroll listener clears it
     * before requesting more, so repeated bottom events cannot start duplicate requests, and
     * failures set it back to true so a later scroll can retry.
     */
    private boolean isLoadMore = false;
    private String id_2;
    private Context context;
    private String content;
    private RecyclerView searchList;
    /**
     * Offset and row count for the current search, reset to 0 by search() and lowered on deletions
     * from the search list.
     */
    private int searchNum = 0;
    private boolean isSearchLoadMore = false;
    /**
     * Chooses which list the scroll paging feeds and which adapters delete updates. Only search()
     * sets it true, and clearing the search box sets it false.
     */
    public boolean isSearch = false;
    /**
     * A page shorter than this is read as the end of the data, so the value has to match the page
     * size the server returns.
     */
    private final int PAGE_NUM = 15;
    private final String type = "gag";
    private ApiGroupMemberAdapter myListAdapter, mySearchListAdapter;
    private final String URL = My.url+"main/backend/group/Admin.php";

    // 与一般情况不同，主adapter操作会同步到子adapter操作
    public int position;
    /**
     * Index of the selected row in the search adapter. It is not assigned in this file and must be
     * set before delete runs.
     */
    public int searchPosition;
    /**
     * Account of the member the operate panel acts on. delete copies it before starting its
     * thread.
     */
    public String user;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_group_gag);

        instance = this;
        context = getApplicationContext();
        id_2 = getIntent().getStringExtra("id");

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);

        NestedScrollView scroll = findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // This matches only at the exact bottom: scrollY equals the content height minus
                // the viewport height. With content of 2000 px and a viewport of 800 px, it fires
                // at scrollY 1200.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    if (isSearch){
                        if (isSearchLoadMore){
                            // The flag is cleared before the load starts, so further scroll events
                            // at the same position are ignored until the response decides whether
                            // more pages exist.
                            isSearchLoadMore = false;
                            loadSearchData(true);
                        }
                    }else {
                        if (isLoadMore){
                            isLoadMore = false;
                            loadData(true);
                        }
                    }
                }
            }
        });

        updateText();
        editOperate();

        // A first load (isNewList false) shows the loading overlay and builds a fresh adapter.
        loadData(false);
    }

    /**
     * When isNewList is true, the next page is appended to the existing adapter. When false, this
     * is a first load that shows the main list and overlay and replaces the adapter.
     */
    private void loadData(final boolean isNewList){
        if (!isNewList){
            searchList.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            loadSpace.setVisibility(View.VISIBLE);
        }
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","group_gag")
                            .add("num",String.valueOf(num))
                            .add("id",id_2)
                            .build();
                    String jsonData = http(URL,requestBody);
                    JSONObject object = new JSONObject(jsonData);
                    int code = object.getInt("code");
                    if (code==1){
                        List<ApiGroupMemberBean> dataList = new ArrayList<>();

                        String data = object.getString("data");
                        List<Map<String,String>> oldList = new Gson().fromJson(data,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int listSize = oldList.size();
                        // For example, 15 rows returned means another page may exist, while 7 rows
                        // means this was the last one.
                        isLoadMore = listSize == PAGE_NUM;
                        // The offset grows by the rows received, so after two full pages the next
                        // request sends num 30.
                        num += listSize;

//                        判断是否为空空间展示
                        if (listSize == 0 && !isNewList){
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        }else if (listSize > 0 && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
//                        底部空白
                        if (listSize < PAGE_NUM && (listSize > 0 || isNewList)){
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }else if (!isNewList){
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        for (Map<String,String> oldInfo : oldList){
                            ApiGroupMemberBean info = new ApiGroupMemberBean();

                            info.head = filter(oldInfo.get("head"));
                            info.name = oldInfo.get("name");
                            info.user = oldInfo.get("user");
                            info.title = oldInfo.get("identity");

                            dataList.add(info);
                        }

                        // The load-more branch appends to the adapter created by an earlier first
                        // load. The first-load branch replaces the adapter and scrolls back to the
                        // top.
                        runOnUiThread(() -> {
                            if (isNewList){
//                                加载更多
                                myListAdapter.addData(dataList);
                            }else {
//                                初始加载
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new ApiGroupMemberAdapter(dataList, instance, type);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            ta(instance,msg);
                            // A server error on a later page restores the flag so scrolling to the
                            // bottom again retries the same offset, since num was not advanced.
                            if (isNewList){
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        if (isNewList){
                            ta(instance,"加载失败，请重试");
                            isLoadMore = true;
                        }else {
                            // A network failure on a first load replaces the content with an error
                            // view whose retry calls loadData(false) again. A failed later page
                            // only shows a toast.
                            requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (isNewList){
                            isLoadMore = true;
                            ta(instance,"数据解析失败，请重试");
                        }else {
                            // A parse failure on a first load shows an error view with an empty
                            // retry action and the json_error text.
                            requestErrorView(findViewById(R.id.contentSpace),()->{}, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // The overlay is hidden on every path, including after a handled exception.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }
    
    private void loadSearchData(final boolean isNewList){
        // A zero main-list count (nothing loaded, or everything deleted) stops any search request
        // and shows a toast instead.
        if (num == 0){
            ta(instance,"暂无可搜索的用户");
        }else{
            // A first search page hides the main list and shows the search list with the overlay,
            // while a search load-more leaves visibility alone.
            if (!isNewList){
                list.setVisibility(View.GONE);

                loadSpace.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.VISIBLE);
            }
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command","gag_search")
                                .add("num",String.valueOf(searchNum))
                                .add("content",content)
                                .add("id",id_2)
                                .build();
                        String jsonData = http(URL,requestBody);
                        JSONObject object = new JSONObject(jsonData);
                        int code = object.getInt("code");
                        if (code == 1){
                            List<ApiGroupMemberBean> dataList = new ArrayList<>();
                            String data = object.getString("data");
                            List<Map<String,String>> oldList = new Gson().fromJson(data,new TypeToken<List<Map<String,String>>>(){}.getType());

                            int listSize = oldList.size();
                            // The search list pages the same way as the main list, with its own
                            // flag and offset.
                            isSearchLoadMore = listSize == PAGE_NUM;
                            searchNum += listSize;
//                        判断是否为空空间展示
                            if (listSize == 0 && !isNewList){
                                runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            }else if (listSize > 0 && !isNewList) {
                                runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }
//                        底部空白
                            if (listSize < PAGE_NUM && (listSize > 0 || isNewList)){
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.VISIBLE);
                                });
                            }else if (!isNewList){
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.GONE);
                                });
                            }

                            for (Map<String,String> oldInfo : oldList){
                                ApiGroupMemberBean info = new ApiGroupMemberBean();

                                info.head = filter(oldInfo.get("head"));
                                info.name = oldInfo.get("name");
                                info.user = oldInfo.get("user");
                                info.title = oldInfo.get("identity");

                                dataList.add(info);
                            }

                            runOnUiThread(() -> {
                                if (isNewList){
//                                加载更多
                                    mySearchListAdapter.addData(dataList);
                                }else {
//                                初始加载
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                    searchList.setLayoutManager(layoutManager);
                                    mySearchListAdapter = new ApiGroupMemberAdapter(dataList, instance, type);
                                    searchList.setAdapter(mySearchListAdapter);
                                    NestedScrollView scroll = findViewById(R.id.scroll);
                                    scroll.smoothScrollTo(0,0);
                                }
                            });
                        }else {
                            String msg = object.getString("msg");
                            runOnUiThread(() -> {
                                ta(instance,msg);
                                if (isNewList){
                                    isSearchLoadMore = true;
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Unlike the main list, search failures never show an error view: each one
                        // shows a toast, and a failed later page restores the flag so it can be
                        // retried.
                        runOnUiThread(() -> {
                            ta(instance,"请检查网络连接");
                            if (isNewList){
                                isSearchLoadMore = true;
                            }
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            ta(instance,"请求数据加载失败");
                            if (isNewList){
                                isSearchLoadMore = true;
                            }
                        });
                    }
                    runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box leaves search mode and shows the main list again. If the main list
                // has no rows it stays hidden, and emptySpace keeps its current state.
                if (String.valueOf(editText.getText()).equals("")){
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context,R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if (num != 0){
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    }else {
                        list.setVisibility(View.GONE);
                    }
                }
                else {
                    // Any text switches the search label to black.
                    search.setTextColor(ContextCompat.getColor(context,R.color.black));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void editOperate(){
//        处理输入法按键
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same path as search() and consumes the
                // event, while other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    search(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * An empty query does nothing. Otherwise searchNum is reset to 0 so a new query starts at the
     * first page, and the keyboard is closed.
     */
    public void search(View view) {
        content = editText.getText().toString();
        if (!content.equals("")){
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            endInput(editText);
        }
    }

    private boolean isOperate;
    /**
     * Sets isOperate so the back key closes the panel before it closes the screen. It is not
     * called from this file.
     */
    public void operateStart(){
        isOperate = true;
        bottomStart(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }
    public void operateEnd(View view) {
        isOperate = false;
        bottomEnd(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }

    /**
     * Uses the user field and the stored positions, so those must be set first. On success in
     * search mode, the member's row is located in the main adapter by account and removed if
     * present, then searchPosition is removed from the search adapter. Otherwise, position is
     * removed from the main adapter. Failures only show a toast and leave both lists unchanged.
     */
    public void delete(View view) {
        // The account is captured before the thread starts, so later changes to user do not alter
        // the request or the row lookup.
        final String user_2 = user;
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","gag_delete")
                            .add("to_user",user_2)
                            .add("id",id_2)
                            .build();
                    String jsonData = http(URL,requestBody);
                    JSONObject object = new JSONObject(jsonData);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");
                    runOnUiThread(() -> {
                        ta(instance,msg);
                        if (code == 1){
                            if (isSearch){
                                // The main-list row may not be loaded yet, in which case the scan
                                // returns -1 and only the search list changes.
                                position = searchListPosition(user_2,myListAdapter);
                                if (position != -1){
                                    updateListItem(myListAdapter,position);
                                }
                                updateListItem(mySearchListAdapter,searchPosition);
                            }else {
                                updateListItem(myListAdapter,position);
                            }

                            operateEnd(null);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> ta(instance,"请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> ta(instance,"请求数据加载失败"));
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // An open operate panel is closed first, and a second back press finishes the activity.
        if (isOperate){
            operateEnd(null);
        }else {
            finish();
        }
    }

    /**
     * Linear scan returning the first row whose account equals user, or -1 when no row matches,
     * including when the adapter is empty.
     */
    private int searchListPosition(String user,ApiGroupMemberAdapter adapter){
        for (int i = 0; i < adapter.data.size(); i++) {
            if (adapter.data.get(i).user.equals(user)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Adapters are told apart by identity: the search adapter lowers searchNum and any other
     * adapter lowers num. This keeps the next page offset one smaller after each removal, and
     * reaching zero shows the empty view.
     */
    private void updateListItem(ApiGroupMemberAdapter adapter,int position){
        if (adapter == mySearchListAdapter){
            searchNum--;
            if (searchNum == 0){
                searchList.setVisibility(View.GONE);
                emptySpace.setVisibility(View.VISIBLE);
            }
        }else {
            num--;
            if (num == 0){
                emptySpace.setVisibility(View.VISIBLE);
                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                bottomSpace.setVisibility(View.GONE);
            }
        }
        adapter.removeItem(position);
    }

    /**
     * Closes the activity directly, even if the operate panel is open.
     */
    public void end(View view) {
        finish();
    }
}
