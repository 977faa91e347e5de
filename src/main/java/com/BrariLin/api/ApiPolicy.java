/*
 * Runs an admin screen that lists, searches, adds, edits and deletes forbidden words, sending each
 * action as a POST to one endpoint with a different "command" value. Two RecyclerViews share one
 * NestedScrollView. The main list is paged by the offset num and the search list by searchNum, and
 * reaching the bottom requests the next page of whichever list isSearch selects. Each request runs
 * on a new Thread and posts its list and visibility updates back with runOnUiThread. Tapping an
 * item goes through operate, which stores the index and id that setPolicy, set and delete later
 * act on; onBackPressed closes the open panel, checking the edit panel first, then the add panel,
 * then the item sheet.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.BrariLin.R;
import com.BrariLin.adapter.ApiPolicyAdapter;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiPolicyBean;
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
 * 后台管理，论坛违禁词管理
 */
public class ApiPolicy extends AppCompatActivity {
    /**
     * Holds the activity itself so the anonymous Thread bodies can reach it, since inside new
     * Thread(){...} the keyword this refers to the Thread.
     */
    private Activity instance;
    private RelativeLayout loadSpace;
    private RecyclerView list, searchList;
    private LinearLayout emptySpace;

    /**
     * Both adapters are rebuilt on every first-page load and only appended to on later pages, so
     * myListAdapter is null until the first successful loadData.
     */
    private ApiPolicyAdapter myListAdapter, mySearchListAdapter; //适配器
    /**
     * num is both the number of items in the main list and the offset sent for its next page;
     * delete lowers it, and loadSearchData and updateText treat 0 as "no words loaded".
     */
    private int num = 0, searchNum = 0; //当前获取的违禁词量，搜索的违禁词量
    private final int PAGE_NUM = 20; //分页载入的违禁词量
    /**
     * Set true only after a full page arrives; the scroll listener clears it before each request,
     * so one bottom hit starts at most one request.
     */
    private boolean isLoadMore = false, isSearchLoadMore = false; //是否可继续分页加载
    /**
     * Selects which list the scroll listener, setPolicy, set and delete act on.
     */
    public boolean isSearch = false;
    /**
     * Open-panel flags that onBackPressed checks to decide what the back key closes.
     */
    private boolean isOperate = false, isAdd = false, isSet = false; //触发对应页面
    private EditText editText; //搜索输入框
    private TextView search;
    /**
     * position indexes myListAdapter.data and searchPosition indexes mySearchListAdapter.data;
     * operate sets one of them, depending on isSearch.
     */
    public int position, searchPosition; //用户所操作的违禁词位置
    private final String URL = My.url + "main/backend/forum/AdminPolicy.php"; //论坛基本操作
    /**
     * content is captured when search runs, so later pages of the same search keep sending that
     * text even if the box is edited. policyId comes from operate and is sent by set and delete.
     */
    private String content, policyId; //获取的违禁词内容，违禁词id

    /**
     * The views must be looked up before the listeners that use them are attached, and
     * loadData(false) runs last because it creates myListAdapter.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.api_policy);

        //实例化控件与变量
        instance = this;
        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);

        //监听滑动，滑到底部时分页加载
        NestedScrollView scrollView = findViewById(R.id.scroll);
        // The cast selects NestedScrollView's own listener type, because a bare lambda would also
        // match the listener type of View.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The bottom is reached when scrollY equals the child's height minus the viewport's
            // height, for example a 3000 px child in an 1800 px viewport is at the bottom at
            // scrollY 1200.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                if (isSearch) {
                    if (isSearchLoadMore) {
                        // Cleared before the request so repeated scroll events at the bottom
                        // cannot start duplicate loads; the response sets it again.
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

        updateText();
        editOperate();
        loadData(false); //加载违禁词数据
    }

    /**
     * 加载违禁词数据
     */
    private void loadData(boolean isNewList) {
        // Runs at once on the calling thread, before the request starts.
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        new Thread() { //另起线程，避免网络任务堵塞UI线程
            public void run() {
                try { //发送请求
                    // num is read when the thread runs and sent as the paging offset.
                    RequestBody body = new HttpBody().add("user", My.user).add("command", "policy_list").add("num", String.valueOf(num)).build();
                    String result = Module.http(URL, body); //发送网络返回的字符串
                    //解析json数据
                    JSONObject jObject = new JSONObject(result);
                    int code = jObject.getInt("code");

                    // A code of 1 carries the page under "data"; any other code carries a "msg"
                    // that is shown instead.
                    if (code == 1) {
                        List<ApiPolicyBean> data = new ArrayList<>(); //数据列表
                        String policys = jObject.getString("data"); //违禁词数据
                        // Gson turns the "data" string into a list of string maps; only the
                        // "content" and "id" keys are used below.
                        List<Map<String, String>> originData = new Gson().fromJson(policys, new TypeToken<List<Map<String, String>>>() {}.getType());

                        //分页数据
                        int dataSize = originData.size();

                        //无数据时的控件显隐
                        if (dataSize == 0 && !isNewList) { //首次加载无数据、非分页加载时
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (dataSize > 0 && !isNewList) {
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // A short page marks the end, an appended page with zero items too. A
                        // full or empty first page hides the bottom marker.
                        if ((dataSize > 0 || isNewList) && dataSize < PAGE_NUM) { //到底部
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!isNewList) { //非分页加载时
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }

                        //解析获得的数据
                        for (Map<String, String> item : originData) {
                            // A key missing from a map gives null in the bean, because Map.get
                            // returns null for an absent key.
                            ApiPolicyBean currentData = new ApiPolicyBean();
                            currentData.content = item.get("content");
                            currentData.id = item.get("id");
                            data.add(currentData);
                        }

                        //更新ui
                        runOnUiThread(() -> {
                            // Paging continues only after a full page: 20 items means more may
                            // follow, 7 means the end. PAGE_NUM must therefore equal the page size
                            // the server returns. Both are set here, on the UI thread, so a scroll
                            // can start the next page only with num already advanced.
                            isLoadMore = (dataSize == PAGE_NUM); //满页时可继续分页加载
                            // For example, num 20 plus a page of 20 gives 40, the offset of the
                            // next request.
                            num += dataSize; //当前载入的违禁词量
                            if (isNewList) {
                                // Later pages go to the existing adapter.
                                myListAdapter.addData(data);
                            } else {
                                // A first-page load replaces any previous adapter with a new
                                // two-column staggered grid and scrolls back to the top.
                                list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                                myListAdapter = new ApiPolicyAdapter(data, instance);
                                list.setAdapter(myListAdapter);

                                NestedScrollView scrollView = findViewById(R.id.scroll);
                                scrollView.smoothScrollTo(0, 0); //滑到顶部
                            }
                        });
                    } else {
                        // The message is read on the worker thread, before posting, so the lambda
                        // only captures the String.
                        String msg = jObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isNewList) {
                                // num has not moved, so setting the flag again makes the next
                                // bottom scroll retry the same offset.
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "加载失败，请重试"); //处理异常情况
                            isLoadMore = true;
                        } else {
                            // A first-load network failure hands the content area and a retry
                            // action that calls loadData(false) again to Module.requestErrorView.
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        // Only an appended page keeps the list on screen and re-arms paging; a
                        // first-load parse failure goes to the error view with an empty action
                        // instead of a reload.
                        if (isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                        }
                    });
                }

                // Reached after success and after either caught failure, so the loading overlay is
                // hidden in each of those cases.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE)); //去除加载页面
            }
        }.start();
    }

    /**
     * 加载搜索的违禁词数据
     */
    private void loadSearchData(boolean isNewList) {
        if (num == 0) {
            Module.ta(instance, "暂无可搜索的违禁词");
        } else {
            list.setVisibility(View.GONE);
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);

            new Thread() { //另起线程，避免网络任务堵塞UI线程
                public void run() {
                    try { //发送请求
                        // Sends searchNum as the offset and the text captured by search.
                        RequestBody body = new HttpBody().add("user", My.user).add("command", "policy_search").add("num", String.valueOf(searchNum)).add("content", content).build();
                        String result = Module.http(URL, body); //发送网络返回的字符串
                        //解析json数据
                        JSONObject jObject = new JSONObject(result);
                        int code = jObject.getInt("code");

                        if (code == 1) {
                            List<ApiPolicyBean> data = new ArrayList<>(); //数据列表
                            String policys = jObject.getString("data"); //违禁词数据
                            List<Map<String, String>> originData = new Gson().fromJson(policys, new TypeToken<List<Map<String, String>>>() {}.getType());

                            //分页数据
                            int dataSize = originData.size();
                            // Unlike loadData, these two fields are set here on the worker thread,
                            // before the UI posts.
                            isSearchLoadMore = (dataSize == PAGE_NUM); //满页时可继续分页加载
                            // For example, a first search returning 20 words sets searchNum to 20,
                            // and the next page asks for offset 20.
                            searchNum += dataSize; //当前载入的搜索违禁词量

                            //无数据时的控件显隐
                            if (dataSize == 0 && !isNewList) { //首次加载无数据、非分页加载时
                                runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            } else if (dataSize > 0 && !isNewList) {
                                runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }
                            if ((dataSize > 0 || isNewList) && dataSize < PAGE_NUM) { //到底部
                                runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                            } else if (!isNewList) { //非分页加载时
                                runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                            }

                            //解析获得的数据
                            for (Map<String, String> item : originData) {
                                ApiPolicyBean currentData = new ApiPolicyBean();
                                currentData.content = item.get("content");
                                currentData.id = item.get("id");
                                data.add(currentData);
                            }

                            //更新ui
                            runOnUiThread(() -> {
                                if (isNewList) {
                                    // Later search pages are appended to the current search
                                    // adapter.
                                    mySearchListAdapter.addData(data);
                                } else {
                                    // A new search replaces the previous result adapter and
                                    // scrolls to the top.
                                    searchList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                                    mySearchListAdapter = new ApiPolicyAdapter(data, instance);
                                    searchList.setAdapter(mySearchListAdapter);

                                    NestedScrollView scrollView = findViewById(R.id.scroll);
                                    scrollView.smoothScrollTo(0, 0); //滑到顶部
                                }
                            });
                        } else {
                            String msg = jObject.getString("msg");
                            runOnUiThread(() -> {
                                Module.ta(instance, msg);
                                if (isNewList) {
                                    isSearchLoadMore = true;
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Search failures show a message. A failed later page sets isSearchLoadMore
                        // again, so scrolling back to the bottom retries it.
                        runOnUiThread(() -> {
                            Module.ta(instance, "请检查网络连接"); //处理异常情况
                            if (isNewList) {
                                isSearchLoadMore = true;
                            }
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            Module.ta(instance, "请求数据加载失败");
                            if (isNewList) {
                                isSearchLoadMore = true;
                            }
                        });
                    }

                    // Hides the overlay that was shown before the request started.
                    runOnUiThread(() -> loadSpace.setVisibility(View.GONE)); //去除加载页面
                }
            }.start();
        }
    }

    /**
     * 监听文本输入框变化
     */
    private void updateText() {
        // Clearing the box leaves search mode and shows the main list again; any other text only
        // changes the colour of the search button.
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so deleting the last character is enough to leave search
                // mode, without pressing search.
                if (String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(instance, R.color.searchText));

                    searchList.setVisibility(View.GONE);
                    // The main list is shown again only if it holds words; otherwise it stays
                    // hidden.
                    if (num != 0) {
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    search.setTextColor(ContextCompat.getColor(instance, R.color.black));
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 输入框的操作（回车键搜索）
     */
    private void editOperate() {
        // The keyboard's search action takes the same path as tapping the search button; returning
        // true consumes it, and other actions go on to default handling.
        editText.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);

                return true;
            }
            return false;
        });
    }

    /**
     * 点击搜索事件
     */
    public void search(View v) {
        content = editText.getText().toString();
        // An empty box does nothing, so an empty search is never sent.
        if (!content.equals("")) {
            isSearch = true;
            // The offset is reset so a new search starts from its first page, and
            // loadSearchData(false) builds a new result adapter.
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    /**
     * 添加违禁词的点击事件
     */
    public void addPolicy(View v) {
        // isAdd lets the back key close this panel instead of the screen.
        isAdd = true;
        Amin.fade(findViewById(R.id.addSpace));
    }

    /**
     * 关闭添加违禁词的页面
     */
    public void addEnd(View v) {
        isAdd = false;
        Amin.fadeOut(findViewById(R.id.addSpace));
        Module.endInput(findViewById(R.id.policyEdit));
    }

    /**
     * 添加新违禁词
     */
    public void add(View v) {
        // This local editText hides the search-box field and reads the add panel's input.
        EditText editText = findViewById(R.id.policyEdit);
        final String policy = editText.getText().toString();
        if (policy.equals("")) {
            Module.ta(this, "内容不能为空");
        } else { //向服务器发送请求
            Module.loadDialog(this); //加载对话框
            Module.endInput(editText); //隐藏输入法

            new Thread() { //另起线程，避免网络任务堵塞UI线程
                public void run() {
                    try { //发送请求
                        RequestBody body = new HttpBody().add("user", My.user).add("command", "policy_add").add("content", policy).build();
                        String result = Module.http(URL, body); //发送网络返回的字符串
                        //解析json数据
                        JSONObject jObject = new JSONObject(result);
                        int code = jObject.getInt("code");
                        String msg = jObject.getString("msg");

                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // On success the panel closes, the input is cleared, search mode ends
                            // and the main list is rebuilt from offset 0, so the new word appears.
                            if (code == 1) {
                                addEnd(null);
                                editText.setText("");
                                num = 0;
                                isSearch = false;
                                loadData(false); //重置列表
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }

                    // Runs on the worker thread after success and after either caught failure, so
                    // the dialog is ended in each of those cases.
                    Module.endDialog();
                }
            }.start();
        }
    }

    /**
     * 修改违禁词的点击事件
     */
    public void setPolicy(View v) {
        // Closes the item sheet, then fills the edit box with the current text of the tapped word
        // from whichever list is active.
        operateEnd(null); //关闭对话框
        EditText edit = findViewById(R.id.setPolicyEdit);
        if (isSearch) { //搜索判断
            edit.setText(mySearchListAdapter.data.get(searchPosition).content);
        } else {
            edit.setText(myListAdapter.data.get(position).content);
        }
        isSet = true;
        Amin.fade(findViewById(R.id.setSpace));
    }

    /**
     * 关闭修改违禁词的页面
     */
    public void setEnd(View v) {
        isSet = false;
        Amin.fadeOut(findViewById(R.id.setSpace));
        Module.endInput(findViewById(R.id.setPolicyEdit));
    }

    /**
     * 修改违禁词
     */
    public void set(View v) {
        EditText editText = findViewById(R.id.setPolicyEdit);
        final String policy = editText.getText().toString();
        if (policy.equals("")) {
            Module.ta(this, "内容不能为空");
        } else { //向服务器发送请求
            Module.loadDialog(this); //加载对话框
            Module.endInput(editText); //隐藏输入法

            new Thread() { //另起线程，避免网络任务堵塞UI线程
                public void run() {
                    try { //发送请求
                        // Sends the id that operate stored for the tapped word.
                        RequestBody body = new HttpBody().add("user", My.user).add("command", "policy_set").add("content", policy)
                                .add("id", policyId).build();
                        String result = Module.http(URL, body); //发送网络返回的字符串
                        //解析json数据
                        JSONObject jObject = new JSONObject(result);
                        int code = jObject.getInt("code");
                        String msg = jObject.getString("msg");

                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                setEnd(null); //关闭对话框
                                editText.setText("");

                                //两个列表的数据
                                if (isSearch) {
                                    // The same word can be loaded in both lists, so after updating
                                    // the search copy the main list is searched by id and updated
                                    // as well; -1 means the main list has not loaded it.
                                    mySearchListAdapter.data.get(searchPosition).content = policy;
                                    mySearchListAdapter.notifyItemChanged(searchPosition); //通知更新
                                    int listPosition = searchPosition(policyId); //id相同的对应非搜索列表位置
                                    if (listPosition != -1) {
                                        myListAdapter.data.get(listPosition).content = policy;
                                        myListAdapter.notifyItemChanged(listPosition);
                                    }
                                } else {
                                    // Only the main list needs updating; the search list is hidden
                                    // when not in search mode.
                                    myListAdapter.data.get(position).content = policy;
                                    myListAdapter.notifyItemChanged(position);
                                }
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }

                    Module.endDialog();
                }
            }.start();
        }
    }

    /**
     * 在非搜索列表查找相同id的位置
     */
    private int searchPosition(String id) {
        // Scans the main list for the first bean whose id matches; for example, id "42" at index 3
        // returns 3, and no match returns -1.
        for (int i = 0; i < myListAdapter.data.size(); i++) {
            if (myListAdapter.data.get(i).id.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 点击查看违禁词的点击事件
     */
    public void operate(String id, int p) {
        // Stores the index in the field of the list now showing, so later actions index the same
        // adapter.
        if (isSearch) { //搜索判断
            searchPosition = p; //用户点击的违禁词位置
        } else {
            position = p; //用户点击的违禁词位置
        }
        this.policyId = id; //违禁词id

        isOperate = true;
        // isOperate lets the back key close the sheet.
        Amin.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * 关闭查看违禁词内容的页面
     */
    public void operateEnd(View v) {
        isOperate = false;
        Amin.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * 删除违禁词
     */
    public void delete(View v) {
        // Acts on the policyId and index that operate stored.
        Module.loadDialog(this);

        new Thread() { //另起线程，避免网络任务堵塞UI线程
            public void run() {
                try { //发送请求
                    RequestBody body = new HttpBody().add("user", My.user).add("command", "policy_delete").add("id", policyId).build();
                    String result = Module.http(URL, body); //发送网络返回的字符串
                    //解析json数据
                    JSONObject jObject = new JSONObject(result);
                    int code = jObject.getInt("code");
                    String msg = jObject.getString("msg");

                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            if (isSearch) {
                                // searchNum drops with each removed result, so it stays equal to
                                // the number of search items shown; at 0 the empty placeholder
                                // replaces the list.
                                searchNum--;
                                mySearchListAdapter.removeItem(searchPosition);

                                int listPosition = searchPosition(policyId); //id相同的对应非搜索列表位置
                                if (listPosition != -1) {
                                    // num drops only when the word was in the main list, keeping
                                    // it equal to that list's size; for example, 20 loaded and one
                                    // deleted leaves 19, and the next page then asks for offset
                                    // 19.
                                    num--;
                                    myListAdapter.removeItem(listPosition);
                                }

                                if (searchNum == 0) {
                                    searchList.setVisibility(View.GONE);
                                    emptySpace.setVisibility(View.VISIBLE);
                                }
                            } else {
                                num--;
                                myListAdapter.removeItem(position);

                                // Deleting the last loaded word hides the list and shows the empty
                                // placeholder.
                                if (num == 0) {
                                    list.setVisibility(View.GONE);
                                    emptySpace.setVisibility(View.VISIBLE);
                                }
                            }
                            // The sheet closes only on success; on a failure it stays open.
                            operateEnd(null); //关闭对话框
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                Module.endDialog();
            }
        }.start();
    }

    /**
     * 重载反键事件
     */
    public void onBackPressed() {
        // Closes only one layer per press, in this order, and finishes the activity only when no
        // panel is open.
        if (isSet) {
            setEnd(null);
        } else if (isAdd) {
            addEnd(null);
        } else if (isOperate) {
            operateEnd(null);
        } else {
            finish();
        }
    }

    /**
     * 关闭页面的点击事件
     */
    public void end(View v) {
        // Finishes straight away, without checking for open panels.
        finish();
    }
}
