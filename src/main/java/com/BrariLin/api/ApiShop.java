/*
 * Runs an admin screen that lists goods from the server in pages of twenty, searches them, opens
 * their detail screen and applies what that screen returns, and adds documents or goods. Every
 * request goes to the one URL endpoint on a background thread, and the "command" field picks the
 * action. The first page loads from onCreate. Later pages load when the scroll view reaches its
 * bottom, from the main list or the search list depending on isSearch. The offsets num and
 * searchNum and the load-more flags are shared by the loaders, the scroll listener and the result
 * handling.
 */
package com.BrariLin.api;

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
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiShopAdapter;
import com.BrariLin.project.ApiShopBean;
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

/**
 * Keeps two RecyclerViews in one NestedScrollView and shows one at a time, so a single scroll
 * listener drives paging for both.
 */
public class ApiShop extends AppCompatActivity {
    /**
     * list holds the full goods list and searchList holds the search results; loadData shows the
     * first and loadSearchData shows the second.
     */
    private RecyclerView list, searchList;
    private RelativeLayout loadSpace;
    private LinearLayout emptySpace;
    private Activity instance;
    private Context context;
    private ApiShopAdapter myListAdapter;
    private ApiShopAdapter mySearchListAdapter;

    public int position;
    /**
     * Count of rows already fetched for each list, sent as the "num" offset of the next request;
     * deleting a row lowers the count by one.
     */
    private int num = 0, searchNum = 0;
    /**
     * Page size the server is assumed to return; a page shorter than this is taken as the last
     * one.
     */
    private final int PAGE_NUM = 20;
    /**
     * Set only when the last page came back full, and cleared before a further page is requested.
     */
    private boolean isLoadMore = false, isSearchLoadMore = false;
    public boolean isSearch = false; // 是否在搜索
    private String content; // 提取文本框内容
    private TextView search;
    private EditText editText;
    public int searchPosition; // 获取到用户选择的项目位置
    private final int UPDATE_SHOP_CODE = 1, ADD_SHOP_CODE = 2; // 修改商品信息、添加商品的请求码
    private boolean isOperate; // 是否被操作了
    private boolean isDialog; // 是否被显现了
    /**
     * Single endpoint for listing, searching and adding documents; the "command" form field
     * selects the action.
     */
    private final String URL = My.url + "main/backend/shop/Admin.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_shop);
        instance = this;
        context = getApplicationContext();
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

        // 监听scroll是否滑到底部
        NestedScrollView scroll = findViewById(R.id.scroll);
        // NestedScrollView does not page its RecyclerViews, so reaching the bottom here is the
        // only trigger for loading more rows.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The bottom is reached when scrollY equals content height minus viewport height, e.g.
            // 3000 - 1800 = 1200. The flag is cleared before the request starts, so scroll events
            // that arrive while it runs cannot start a second request for the same offset.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                if (isSearch) {
                    if (isSearchLoadMore) {
                        // 调用加载数据
                        isSearchLoadMore = false;
                        loadSearchData(true);
                    }
                } else {
                    if (isLoadMore) {
                        // 调用加载数据
                        isLoadMore = false;
                        loadData(true);
                    }
                }
            }
        });

        // Listeners are attached before the first request; loadData(false) with num still 0 builds
        // the list from the first page.
        updateText();
        editOperate();
        loadData(false);
    }

    /**
     * 获取商品列表数据
     * @param isNewList 是否为新列表
     */
    private void loadData(boolean isNewList) {
        // Switches back to the main list at once; loadSpace is not shown here, only hidden when
        // the request ends.
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // Module.http runs on this worker thread, and every view change is posted back with
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "shop_list")
                            .add("num", String.valueOf(num))
                            .build();
                    String data = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(data);
                    int code;
                    String msg;

                    code = jsonObject.getInt("code");
                    // Only code 1 counts as success; any other code shows the server's "msg" as a
                    // toast.
                    if(code == 1) {
                        List<ApiShopBean> beans = new ArrayList<>();
                        String userData = jsonObject.getString("data");
                        List<Map<String, String>> dataList = new Gson().fromJson(userData, new TypeToken<List<Map<String, String>>>() {}.getType());

                        // Example with 45 goods: the first call returns 20, so isLoadMore is true
                        // and num is 20. The next append returns 20 and num becomes 40. The third
                        // returns 5, so isLoadMore stays false, num is 45, and bottomSpace marks
                        // the end.
                        int length = dataList.size();

                        // 判断长度是否为一页长度，来确认是否为还要加载
                        isLoadMore = length == PAGE_NUM;

                        // num is raised on the worker thread before the rows reach the adapter, so
                        // the next request asks for the rows after these.
                        num += length;

                        // emptySpace changes only on a rebuild, where isNewList is false; an
                        // appended empty page leaves it as it was.
                        if(length == 0 && !isNewList) {
                            // 长度为空，且不是新列表
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if(length > 0 && !isNewList) {
                            // 长度不为空，且不是新列表
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // A short page that is non-empty or appended marks the end of the list with
                        // bottomSpace. On a rebuild that is empty or full, bottomSpace is hidden; on
                        // a full append it is left as it was.
                        if(length < PAGE_NUM && (length > 0 || isNewList)) {
                            // 没达每页长度，且长度大于0或是加载更多
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else if(!isNewList) {
                            // 否则
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        for (Map<String, String> dataMap : dataList) {
                            // 设置商品数据
                            ApiShopBean myListData = getData(dataMap);
                            beans.add(myListData);
                        }

                        // isNewList true appends to the existing adapter; false builds a new
                        // adapter, which drops rows shown before, and scrolls back to the top.
                        runOnUiThread(() -> {
                            if(isNewList) {
                                // 是新列表
                                myListAdapter.addData(beans);
                            } else {
                                // 不是新列表
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new ApiShopAdapter(beans, instance);
                                list.setAdapter(myListAdapter);

                                // 移动到顶部
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        // A rejected later page sets isLoadMore again, so the next scroll to the
                        // bottom retries the same offset.
                        msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if(isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException exception) {
                    // A failed later page only shows a toast and sets the flag again; a failed
                    // rebuild replaces contentSpace with an error view.
                    runOnUiThread(() -> {
                        if(isNewList) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            // The retry rebuilds with loadData(false), but num is not reset, so
                            // the request uses the offset reached so far.
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException exception) {
                    // 数据解析错误
                    runOnUiThread(() -> {
                        if(isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // On a parse error in a rebuild the error view gets an empty action,
                            // so it offers no reload.
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> { }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }

                // 隐藏加载
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * 获取搜索商品列表（获取的是searchNum和content）
     * @param isNewList 是否为新列表
     */
    private void loadSearchData(boolean isNewList) {
        // Search is refused while the main list holds no rows, judged by num and not by the search
        // text.
        if(num == 0) {
            // 0条数据则不进行加载
            Module.ta(instance, "暂无可搜索的商品");
            return;
        }

        list.setVisibility(View.GONE);
        // Unlike loadData, the spinner is shown here and stays until the worker thread hides it.
        loadSpace.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Sends searchNum as the offset and the text that search() last stored in
                    // content, so a later page repeats the same query even if the box was edited.
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "shop_search")
                            .add("num", String.valueOf(searchNum))
                            .add("content", content)
                            .build();
                    String data = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(data);

                    int code = jsonObject.getInt("code");
                    if(code == 1) {
                        List<ApiShopBean> beans = new ArrayList<>();
                        String userData = jsonObject.getString("data");
                        List<Map<String, String>> dataList = new Gson().fromJson(userData, new TypeToken<List<Map<String, String>>>() {}.getType());

                        // Same paging rule as loadData: a full page of 20 sets isSearchLoadMore,
                        // and searchNum counts the rows fetched so far.
                        int length = dataList.size();

                        // 判断长度是否为一页长度，来确认是否为还要加载
                        isSearchLoadMore = length == PAGE_NUM;

                        searchNum += length;

                        if(length == 0 && !isNewList) {
                            // 长度为空，且不是新列表
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if(length > 0 && !isNewList) {
                            // 长度不为空，且不是新列表
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        if(length < PAGE_NUM && (length > 0 || isNewList)) {
                            // 没达每页长度，且长度大于0或是加载更多
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else if(!isNewList) {
                            // 否则
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        for (Map<String, String> dataMap : dataList) {
                            // 设置商品数据
                            ApiShopBean myListData = getData(dataMap);
                            beans.add(myListData);
                        }

                        // A new search replaces the search adapter; later pages are appended to
                        // it.
                        runOnUiThread(() -> {
                            if(isNewList) {
                                // 是新列表
                                mySearchListAdapter.addData(beans);
                            } else {
                                // 不是新列表
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                searchList.setLayoutManager(layoutManager);
                                mySearchListAdapter = new ApiShopAdapter(beans, instance);
                                searchList.setAdapter(mySearchListAdapter);

                                // 移动到顶部
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if(isNewList) {
                                isSearchLoadMore = true;
                            }
                        });
                    }
                } catch (IOException exception) {
                    // As in loadData, a failed later page re-arms isSearchLoadMore, so scrolling
                    // back to the bottom retries it.
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");
                        if(isNewList) {
                            isSearchLoadMore = true;
                        }
                    });
                } catch (JSONException exception) {
                    // 数据解析错误
                    runOnUiThread(() -> {
                        // Parse errors follow the same pattern: a toast, and a failed later page
                        // can be retried by scrolling.
                        Module.ta(instance, "请求数据加载失败");
                        if(isNewList) {
                            isSearchLoadMore = true;
                        }
                    });
                }

                // 隐藏加载
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }
    
    /** 根据map获取数据 */
    private ApiShopBean getData(Map<String, String> dataMap) {
        // Maps server keys to bean fields: "discount" goes to vipMoney, "goods_num" to num and
        // "class" to shopClass. A key missing from the map leaves that field null.
        ApiShopBean myListData = new ApiShopBean();
        myListData.name = dataMap.get("name");
        myListData.content = dataMap.get("content");
        myListData.money = dataMap.get("money");
        myListData.vipMoney = dataMap.get("discount");
        myListData.type = dataMap.get("type");
        myListData.num = dataMap.get("goods_num");
        myListData.shopClass = dataMap.get("class");
        myListData.id = dataMap.get("id");
        return myListData;
    }

    /** 监听输入框并更改搜索字体颜色 */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box leaves search mode, so scroll paging goes back to the main
                // list. The main list reappears only if it holds rows.
                if(String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if(num != 0) {
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    // Any non-empty text marks the search button as active; the search itself
                    // starts only from search().
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /** 监听软键盘上的搜索按钮 */
    private void editOperate() {
        // The keyboard's search action runs the same path as the search button; returning true
        // consumes it, and other actions fall through.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    /** 传递搜索的内容加载数据 */
    public void search(View view) {
        // content is stored in a field because loadSearchData reads it from the worker thread for
        // every later page.
        content = editText.getText().toString();
        if(!content.equals("")) {
            isSearch = true;
            // A new query restarts from offset 0, and loadSearchData(false) replaces the search
            // adapter.
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    /** 操作  */
    public void operateStart(View view) {
        // isOperate records that the bottom menu is open, so onBackPressed closes it first.
        isOperate = true;
        Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /** 操作结束 */
    public void operateEnd(View view) {
        isOperate = false;
        Module.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /** 打开详情界面 */
    public void shopQuery(String id) {
        // The detail screen returns its changes through onActivityResult under UPDATE_SHOP_CODE.
        // The row to update is taken from position or searchPosition, not from this id.
        Intent intent = new Intent(instance, ApiShopQuery.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, UPDATE_SHOP_CODE);
    }

    /** 显现新增文档弹窗 */
    public void addDocument(View view) {
        // The dialog opens from the bottom menu, so that menu is closed as the dialog appears.
        isDialog = true;
        Module.cardStart(findViewById(R.id.dialogSpace));
        operateEnd(null);
    }

    /** 退出弹窗 */
    public void dialogEnd(View view) {
        // Also hides the keyboard, which may still be up from typing in the dialog fields.
        isDialog = false;
        Module.cardEnd(findViewById(R.id.dialogSpace));
        Module.endInput(editText);
    }

    /** 添加新文档 */
    public void add(View view) {
        // Fields are read on the UI thread before the worker thread starts. An empty name sends
        // nothing and shows no message, while an empty content is allowed.
        EditText nameEdit = findViewById(R.id.nameEdit);
        EditText contentEdit = findViewById(R.id.contentEdit);

        String name = nameEdit.getText().toString();
        String content = contentEdit.getText().toString();

        if(!name.equals("")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "document_add")
                                .add("name", name)
                                .add("content", content)
                                .build();
                        String data = Module.http(URL, requestBody);

                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        // The server's msg is shown whether or not the add worked; only code 1
                        // clears the fields, closes the dialog and reloads.
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if(code == 1) {
                                nameEdit.setText("");
                                contentEdit.setText("");
                                isSearch = false;
                                // num is set to 0 before loadData(false), so the rebuilt list
                                // starts from the first page again.
                                num = 0;
                                loadData(false);
                                dialogEnd(null);
                            }
                        });
                    } catch (IOException exception) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException exception) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }
    
    /** 打开配置文档 */
    public void documentConfig(View view) {
        // No result is expected from the config screen, so plain startActivity is used.
        startActivity(new Intent(instance, ApiDocumentConfig.class));
        operateEnd(null);
    }

    /** 通过id，查询在列表中对应的position */
    private int searchListPosition(String id, ApiShopAdapter adapter) {
        // Linear scan by id. For ids [7, 9, 12] and id "12" it returns 2, and for an absent id it
        // returns -1.
        for (int i = 0; i < adapter.data.size(); i++) {
            if(adapter.data.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 更新列表项
     * @param adapter 适配器
     * @param data 从哪个页面获取到的更新数据
     * @param position 需设置的列表位置
     */
    private void updateListItem(ApiShopAdapter adapter, Intent data, int position) {
        // A row missing from this list (-1) is neither removed nor edited.
        if(position == -1) {
            return;
        }
        // The row counter is lowered before the row is removed, so the next page offset stays in
        // step with rows held; at 0 the empty view is shown.
        if(data.getBooleanExtra("delete", false)) { // 删除商品
            // The two lists are told apart by adapter identity, so the right counter and views
            // change.
            if(adapter == mySearchListAdapter) {
                searchNum--;
                if(searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                num--;
                if(num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                    bottomSpace.setVisibility(View.GONE);
                }
            }

            // Rows after the removed one shift up by one.
            adapter.removeItem(position);
        } else { // 不删除商品
            // Each field is overwritten only when its matching "set" flag was returned.
            ApiShopBean bean = adapter.data.get(position);

            if(data.getBooleanExtra("setName", false)) {
                bean.name = data.getStringExtra("name");
            }

            if(data.getBooleanExtra("setContent", false)) {
                bean.content = data.getStringExtra("content");
            }

            if(data.getBooleanExtra("setMoney", false)) {
                bean.money = data.getStringExtra("money");
            }

            if(data.getBooleanExtra("setVipMoney", false)) {
                bean.vipMoney = data.getStringExtra("vipMoney");
            }

            if(data.getBooleanExtra("setNum", false)) {
                bean.num = data.getStringExtra("num");
            }

            if(data.getBooleanExtra("setType", false)) {
                bean.type = data.getStringExtra("type");
            }

            if(data.getBooleanExtra("setClass", false)) {
                bean.shopClass = data.getStringExtra("class");
            }

            // Only this row is redrawn, and the bean is changed in place.
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a back press on the child screen, changes
        // nothing.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == UPDATE_SHOP_CODE) {
                // The id is read from the search row before either list changes. The main list is
                // updated first, so removing the search row cannot shift the index that was read.
                if(isSearch) {
                    // 获取到商品id
                    String id = mySearchListAdapter.data.get(searchPosition).id;
                    // 根据商品id，查询主列表对应的位置
                    int oldPosition = searchListPosition(id, myListAdapter);
                    // position is set to the main-list row found by id, or to -1 when that item is
                    // not loaded there.
                    position = oldPosition;

                    // 更新主列表对应位置项数据
                    updateListItem(myListAdapter, data, oldPosition);

                    // 更新搜索列表对应位置项数据
                    updateListItem(mySearchListAdapter, data, searchPosition);
                } else {
                    // Outside search mode the opened row's index is taken from the public field
                    // position as it stands.
                    updateListItem(myListAdapter, data, position);
                }
            } else if(requestCode == ADD_SHOP_CODE) {
                // A new item may land anywhere in server order, so the main list is rebuilt from
                // offset 0 and search mode is left.
                num = 0;
                loadData(false);
                isSearch = false;
            }
        }
    }

    /** 添加商品 */
    public void addGoods(View view) {
        startActivityForResult(new Intent(instance, ApiShopAdd.class), ADD_SHOP_CODE);
        operateEnd(null);
    }

    @Override
    public void onBackPressed() {
        // Back closes the bottom menu first, then the dialog, and leaves the screen only when
        // neither is open.
        if(isOperate) {
            operateEnd(null);
        } else if(isDialog) {
            dialogEnd(null);
        } else {
            finish();
        }
    }

    /**
     * Leaves without a result, so no caller's onActivityResult sees RESULT_OK from here.
     */
    public void end(View view) { finish(); }
}
