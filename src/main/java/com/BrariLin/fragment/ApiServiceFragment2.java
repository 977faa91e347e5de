/*
 * Shows a paged list of question-and-answer entries fetched from a backend endpoint, plus a second
 * list of search results in the same scroll view. onCreateView binds the views, wires the scroll,
 * search-button and keyboard listeners, then requests the first page. loadData and loadSearchData
 * each post a form request on a new thread, parse the JSON reply, and push every view change back
 * through runOnUiThread. The offsets num and searchNum and the flags isLoadMore and
 * isSearchLoadMore are shared between the scroll listener and the loaders. isSearch decides which
 * loader a scroll to the bottom calls.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.BrariLin.R;
import com.BrariLin.api.ApiService;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiServiceRobotAdapter;
import com.BrariLin.project.ApiServiceRobotBean;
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

public class ApiServiceFragment2 extends Fragment {
    /**
     * The hosting activity, cast from the view's context; it is only used as the context for
     * toasts when a main-list load-more fails.
     */
    private ApiService activity;
    public View view;
    private Context context;
    /**
     * num counts the main-list rows received so far and is sent as the request offset, so it grows
     * 0, 20, 40 over full pages; searchNum does the same for the current search and is reset by
     * search().
     */
    public int num=0,searchNum=0;
    /**
     * Page size the server is expected to return; only a page of exactly this many rows lets
     * another page be requested.
     */
    private final int PAGE_NUM=20;
    /**
     * isLoadMore and isSearchLoadMore both start false and become true only after a full page, so
     * the scroll listener fetches nothing until a first page has arrived.
     */
    private boolean isLoadMore = false,isSearchLoadMore;
    private final String URL=My.url+"main/backend/service/AdminRobot.php";
    public RelativeLayout loadSpace,bottomSpace;
    public RecyclerView list,searchList;
    public LinearLayout emptySpace;
    public ApiServiceRobotAdapter myListAdapter,mySearchListAdapter;
    public int position,searchPosition;
    private EditText editText;
    private TextView search;
    /**
     * Set by a non-empty search and cleared when the search box is emptied, so the scroll listener
     * pages whichever list is showing.
     */
    public boolean isSearch;
    /**
     * Query captured when the search runs and reused for every later search page, so typing more
     * text doesn't change paging until the next search.
     */
    private String content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //View组件空间导入
        view = inflater.inflate(R.layout.api_service_robot, container, false);
        context = view.getContext();
        // The cast assumes the fragment is hosted by ApiService; any other host throws
        // ClassCastException here.
        activity = (ApiService) view.getContext();
        GifImageView load = view.findViewById(R.id.load);
        load.setImageResource(R.drawable.load);//设置GIF
        loadSpace = view.findViewById(R.id.loadSpace);//载入容器
        list = view.findViewById(R.id.list);//列表容器
        emptySpace = view.findViewById(R.id.emptySpace);//空白容器
        editText = view.findViewById(R.id.searchEdit);//搜索框
        search = view.findViewById(R.id.search);//搜索按钮
        searchList = view.findViewById(R.id.searchList);//搜索结果列表容器
        bottomSpace = view.findViewById(R.id.bottomSpace);//底部空间

        //滑动检测事件
        NestedScrollView scrollView = view.findViewById(R.id.scroll);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            //获取到底部的坐标
            View child = v.getChildAt(0);
            // Largest scroll offset the view can reach; for example a 3000 px child in a 1200 px
            // viewport gives 1800.
            int lastBottom = child.getMeasuredHeight() - v.getMeasuredHeight();
            // Only an exact match counts as the bottom, so a scroll that stops short of 1800 in
            // that example loads nothing.
            if (scrollY == lastBottom){
                if(isSearch){
                    if(isSearchLoadMore) {
                        // The flag is cleared before the request so that repeated scroll events at
                        // the bottom don't fetch the same page twice. The loader turns it back on
                        // when a full page arrives or an appended page fails.
                        isSearchLoadMore=false;
                        loadSearchData(true);
                    }
                }
                else {
                    // Main-list paging follows the same clear-then-load rule as the search branch
                    // above.
                    if(isLoadMore) {
                        isLoadMore = false;
                        loadData(true);
                    }
                }
            }
        });

        //监听点击搜索
        search.setOnClickListener(this::search);

        //监听搜索文本
        updateText();

        //设置搜索框的键盘enter
        editOperate();

        //加载问答列表
        loadData(false);
        // The first page is requested with num still at 0, so the list starts from offset 0.
        return view;
    }

    //查询
    public void loadData(boolean more){
        //隐藏搜索结果列表
        searchList.setVisibility(View.GONE);
        // Any main-list load switches the display back from search results to the main list.
        list.setVisibility(View.VISIBLE);

        // The network call must not run on the main thread; every widget change below is posted
        // back to it.
        Thread thread = new Thread(){
            public void run(){
                try {
                    //添加请求参数
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","robot_list")
                            .add("num",String.valueOf(num))
                            .build();
                    //请求地址
                    //添加url请求
                    String result = Module.http(URL,requestBody);
                    // A reply with code 1 carries the rows in "data"; any other code carries a
                    // message in "msg".
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if(code == 1){
                        //新线程提交消息到主线程更新软件ui
                        List<ApiServiceRobotBean> list = new ArrayList<>();
                        //获取请求操作返回内容
                        String id = jsonObject.getString("data");
                        // Each row is read as a string-to-string map, so a row missing a key gives
                        // a null field in the bean below.
                        List<Map<String, String>> listData = new Gson().fromJson(id, new TypeToken<List<Map<String, String>>>() {
                                }.getType());
                        int len = listData.size();
                        // For example 20 rows set isLoadMore true and move num from 20 to 40,
                        // while 13 rows clear it, which ends paging for this list.
                        isLoadMore = len == PAGE_NUM;
                        num += len;
                        // The empty placeholder is changed only on a first-page load, never by
                        // load-more.
                        if(len == 0 && !more) ((ApiService) context).runOnUiThread( () -> {
                            emptySpace.setVisibility(View.VISIBLE);
                        });
                        else if(len > 0 && !more) ((ApiService) context).runOnUiThread( () ->
                                emptySpace.setVisibility(View.GONE));

                        // The bottom marker shows on a short final page, or on a load-more that
                        // returns 0 rows. A load-more that returns a full page leaves it as it was.
                        if(len < PAGE_NUM && (len > 0 || more)) ((ApiService) context).runOnUiThread( () -> {
                            RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                            bottomSpace.setVisibility(View.VISIBLE);
                        });
                        else if(!more) ((ApiService) context).runOnUiThread( () -> {
                            RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                            bottomSpace.setVisibility(View.GONE);
                        });

                        for (Map<String, String> stringMap : listData) {
                            ApiServiceRobotBean myListBean = new ApiServiceRobotBean();
                            myListBean.id = (stringMap.get("id"));
                            myListBean.name = (stringMap.get("name"));
                            myListBean.ask = (stringMap.get("ask"));
                            myListBean.answer = (stringMap.get("answer"));
                            list.add(myListBean);
                        }

                        ((ApiService) context).runOnUiThread( () -> {
                            // Load-more appends to the adapter made by the first-page load; a
                            // first page builds a new two-column staggered grid and adapter, then
                            // scrolls to the top.
                            if(more) myListAdapter.addData(list);
                            else {
                                //新建个性化网格布局
                                StaggeredGridLayoutManager gridLayoutManager = new
                                        StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                ApiServiceFragment2.this.list.setLayoutManager(gridLayoutManager);
                                //创建自定义设配器
                                myListAdapter = new ApiServiceRobotAdapter(list, context);
                                ApiServiceFragment2.this.list.setAdapter(myListAdapter);
                                NestedScrollView nsl = view.findViewById(R.id.scroll);
                                nsl.smoothScrollTo(0, 0);
                            }
                        });
                    }
                    else {
                        // The server's message is toasted, and a failed load-more turns paging
                        // back on so the next scroll to the bottom retries.
                        String msg = jsonObject.getString("msg");
                        ((ApiService) context).runOnUiThread(() -> {
                            Module.ta(context,msg);
                            if(more) isLoadMore = true;
                        });
                    }
                } catch (IOException e) {
                    ((ApiService) context).runOnUiThread(() -> {
                        //IO错误提醒
                        if(more){
                            // A failed load-more only toasts and re-enables paging; a failed first
                            // page puts an error view over contentSpace whose retry calls
                            // loadData(false).
                            Module.ta(activity,"加载失败，请重试");
                            isLoadMore = true;
                        }
                        else Module.requestErrorView(view.findViewById(R.id.contentSpace),() -> loadData(false));
                    });
                } catch (JSONException e) {
                    ((ApiService) context).runOnUiThread(() -> {
                        //JSON错误提醒
                        if(more){
                            // A parse failure on the first page shows the error view with the
                            // json_error text and a retry action that does nothing.
                            Module.ta(activity,"数据解析失败，请重试");
                            isLoadMore = true;
                        }
                        else Module.requestErrorView(view.findViewById(R.id.contentSpace),() -> {}, false,
                                context.getResources().getString(R.string.json_error));
                    });
                }
                //内容加载完毕，隐藏加载控件
                ((ApiService) context).runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        };
        thread.start();
    }

    private void loadSearchData(boolean more){
        // Searching is refused while the main list has received no rows; the check is on num, not
        // searchNum.
        if(num == 0) Module.ta(context,"暂无可搜索的问答");
        else {
            // The main list is hidden and the loader shown before the thread starts, so the search
            // list appears while its page loads.
            list.setVisibility(View.GONE);
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);
            Thread thread = new Thread() {
                public void run() {
                    try {
                        //添加请求参数
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "robot_search")
                                .add("num",String.valueOf(searchNum))
                                .add("content",content)
                                .build();
                        //请求地址
                        //添加url请求
                        String result = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            //新线程提交消息到主线程更新软件ui
                            List<ApiServiceRobotBean> list = new ArrayList<>();
                            //获取请求操作返回内容
                            String id = jsonObject.getString("data");
                            List<Map<String, String>> listData = new Gson().fromJson(id, new TypeToken<List<Map<String, String>>>() {
                            }.getType());
                            int len = listData.size();
                            // Same paging rule as the main list, counted in searchNum with the
                            // current content as the query.
                            isSearchLoadMore = len == PAGE_NUM;
                            searchNum += len;
                            // Only a first search page with no hits shows the empty placeholder.
                            if (len == 0 && !more)
                                ((ApiService) context).runOnUiThread(() -> {
                                    emptySpace.setVisibility(View.VISIBLE);
                                });
                            else if (len > 0 && !more)
                                ((ApiService) context).runOnUiThread(() ->
                                        emptySpace.setVisibility(View.GONE));

                            // The bottom marker follows the same rule as in loadData: shown on a
                            // short page or an empty load-more, hidden on a full or empty first
                            // page.
                            if (len < PAGE_NUM && (len > 0 || more))
                                ((ApiService) context).runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.VISIBLE);
                                });
                            else if (!more)
                                ((ApiService) context).runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.GONE);
                                });

                            for (Map<String, String> stringMap : listData) {
                                ApiServiceRobotBean myListBean = new ApiServiceRobotBean();
                                myListBean.id = (stringMap.get("id"));
                                myListBean.name = (stringMap.get("name"));
                                myListBean.ask = (stringMap.get("ask"));
                                myListBean.answer = (stringMap.get("answer"));
                                list.add(myListBean);
                            }

                            ((ApiService) context).runOnUiThread(() -> {
                                // A new search (more false) replaces the result adapter and
                                // scrolls to the top; later pages append to that adapter.
                                if (more) mySearchListAdapter.addData(list);
                                else {
                                    //新建个性化网格布局
                                    StaggeredGridLayoutManager gridLayoutManager = new
                                            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                    ApiServiceFragment2.this.searchList.setLayoutManager(gridLayoutManager);
                                    //创建自定义设配器
                                    mySearchListAdapter = new ApiServiceRobotAdapter(list, context);
                                    ApiServiceFragment2.this.searchList.setAdapter(mySearchListAdapter);
                                    NestedScrollView nsl = view.findViewById(R.id.scroll);
                                    nsl.smoothScrollTo(0, 0);
                                }
                            });
                        } else {
                            String msg = jsonObject.getString("msg");
                            ((ApiService) context).runOnUiThread(() -> {
                                Module.ta(context, msg);
                                // As in loadData, a failed load-more sets the flag again so the
                                // next scroll retries.
                                if (more) isSearchLoadMore = true;
                            });
                        }
                    } catch (IOException e) {
                        // Here the flag is set on the worker thread and a failed first search page
                        // only toasts, with no error view.
                        if (more) isSearchLoadMore = true;
                        ((ApiService) context).runOnUiThread(() -> Module.ta(context, "请检查网络连接"));
                    } catch (JSONException e) {
                        if (more) isSearchLoadMore = true;
                        ((ApiService) context).runOnUiThread(() -> Module.ta(context, "请求数据加载失败"));
                    }

                    //内容加载完毕，隐藏加载控件
                    ((ApiService) context).runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            };
            thread.start();
        }
    }

    /**
     * Watches the search box so that emptying it leaves search mode; only onTextChanged does
     * anything.
     */
    private void updateText(){
        //用addTextChangedListener来监听EditText输入的内容变化，并当文本变化时 在相应的位置显示
        editText.addTextChangedListener(new TextWatcher() {
            /**
             * text中从start位置开始，删除了count个字符
             * 替换成了长度为after的新字符
             */
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                //在文本改变之前调用

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {
                //在文本改变时调用
                if(String.valueOf(editText.getText()).equals("")){
                    // Clearing the box hides the results and brings the main list back when it has
                    // rows (num not 0), otherwise hides it too.
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if(num != 0){
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    }
                    else list.setVisibility(View.GONE);
                }
                else search.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
            @Override
            public void afterTextChanged(Editable editable){
                //在文本改变之后调用
            }
        });
    }

    private void editOperate(){
        //设置搜索框可以搜索
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search key runs the same search as the button; returning true
            // consumes the action, and any other action is left to the default handling.
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                search(null);
                return true;
            }
            return false;
        });
    }

    /**
     * The view argument is not read, which lets the keyboard handler pass null.
     */
    public void search(View view){
        content = editText.getText().toString();
        // An empty box is ignored; otherwise searchNum goes back to 0 so the new query starts at
        // its first page, and loadSearchData(false) builds a fresh result adapter.
        if(!content.equals("")) {
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }
}
