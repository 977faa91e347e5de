/*
 * Shows a paged admin list of API users fetched from one backend script, plus a separate list for
 * search results, and keeps both in step with what child screens report back. loadData and
 * loadSearchData post a command and an offset on a background thread, turn the JSON "data" array
 * into ApiUserBean rows through getData, and then, on the UI thread, either build a fresh adapter
 * or append to the existing one. The scroll listener asks for the next page only while the
 * matching load-more flag is set; it clears that flag before each request, and a failure sets it
 * again. Child activities are started for result, and onActivityResult edits, removes or clears
 * rows and the user counter, using the stored positions index and searchIndex.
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
import com.BrariLin.project.ApiUserAdapter;
import com.BrariLin.project.ApiUserBean;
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

public class ApiUser extends AppCompatActivity {
    private Activity instance;
    private Context context;
    private RecyclerView list, searchList;
    private ApiUserAdapter myListAdapter, mySearchListAdapter;
    private LinearLayout emptySpace;
    private RelativeLayout loadSpace;
    /**
     * num counts the rows loaded into the main list and is sent as the offset of the next page.
     * userNum is the total reported in the first page's "num" field and shown in the counter.
     * searchNum is the offset for the search list.
     */
    private int num = 0, userNum = 0, searchNum = 0;
    /**
     * isLoadMore and isSearchLoadMore are true only while the last page came back full. isSearch
     * selects which list the scroll listener and onActivityResult act on, and isOperate and
     * isDialog tell onBackPressed what is open.
     */
    private boolean isLoadMore = false, isDialog, isOperate, isSearchLoadMore = false;
    public boolean isSearch = false;
    private EditText editText;
    private TextView search;
    private String content;
    /**
     * Row positions of the user being acted on, in the main list and the search list. They are
     * public, so code outside this class can assign them; onActivityResult reads them and also
     * reassigns them.
     */
    public int index, searchIndex;
    //加载条数
    private final int PAGE_NUM = 15;
    //操作onActivityResult请求码
    private final int OPERATE_USER_CODE = 1, OPERATE_REPORT_CODE = 2, DELETE_EVERY_CODE = 3, USER_MINUS_CODE = 1, USER_DELETE_CODE = 3, UPDATE_HEAD_CODE = 4;
    /**
     * Head path applied by the last UPDATE_HEAD_CODE result. updateItemHead treats rows carrying
     * this head as default ones, so a later change replaces them too.
     */
    private String defaultHead = "";

    /**
     * One endpoint serves every request here; the "command" field selects the action.
     */
    private final String api = My.url+"main/backend/user/AdminUser.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_user);

        instance = this;
        context = getApplicationContext();

        ImageView operate = findViewById(R.id.operate);
        Glide.with(context).load(My.url+"file/public/operate.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operate);
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);

        NestedScrollView scroll = findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Fires only at the exact bottom, where scrollY equals content height minus viewport
            // height, e.g. 2400 - 1600 = 800.
            if(scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())){
                if(isSearch){
                    if(isSearchLoadMore){
                        // The flag is cleared before loading, so further bottom events are ignored
                        // until the response or a failure sets it again.
                        isSearchLoadMore = false;
                        loadSearchData(true);
                    }
                }else{
                    if(isLoadMore){
                        isLoadMore = false;
                        loadData(true);
                    }
                }
            }
        });

        // The listeners are attached before the first request. loadData(false) builds
        // myListAdapter, which every later append needs.
        updateText();
        editOperate();
        loadData(false);
    }

    /**
     * With type false this loads the first page and replaces the adapter. With type true it
     * appends the next page to myListAdapter, so a first load must have succeeded before it.
     */
    private void loadData(boolean type){
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        new Thread(){
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "user_list")
                            .add("num", String.valueOf(num))
                            .build();
                    String result = Module.http(api, body);
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if(code == 1){
                        List<ApiUserBean> dataList = new ArrayList<>();
                        String data = json.getString("data");
                        List<Map<String,String>> array = new Gson().fromJson(data, new TypeToken<List<Map<String,String>>>(){}.getType());
                        int length = array.size();
                        // A full page of 15 means more rows may exist. For example, 15 rows make
                        // num 15 and allow a next request at offset 15, while a later page of 7
                        // makes num 22 and stops paging.
                        isLoadMore = length == PAGE_NUM;
                        num += length;
                        // The empty view and the total count are set only on the first page;
                        // appended pages leave them as they are.
                        if(length == 0 && !type){
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        }else if(length > 0 && !type){
                            userNum = json.getInt("num");
                            runOnUiThread(() -> {
                                emptySpace.setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.userNum)).setText(String.valueOf(userNum));
                            });
                        }
                        // bottomSpace marks the end of the list. It is shown for a short non-empty
                        // page, or for a short appended page even with zero rows. It is hidden on
                        // a full first page or an empty first page, and a full appended page
                        // leaves it unchanged.
                        if(length < PAGE_NUM && (length > 0 || type)){
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        }else if(!type){
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }
                        for(Map<String,String> item:array){
                            ApiUserBean itemBean = getData(item);
                            dataList.add(itemBean);
                        }
                        // Adapter and view changes are posted to the UI thread because this code
                        // runs on the worker thread.
                        runOnUiThread(() -> {
                            if(type){
                                myListAdapter.addData(dataList);
                            }else{
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(linearLayoutManager);
                                myListAdapter = new ApiUserAdapter(dataList, instance);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    }else{
                        // On a server error the message is shown, and for an append the flag is
                        // restored so scrolling can retry.
                        String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if(type){
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network failure during an append keeps the rows and re-arms paging. On a
                    // first load the content area goes to Module.requestErrorView, with a retry
                    // that calls loadData(false) again.
                    runOnUiThread(() -> {
                        if(type){
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        }else{
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure on a first load passes a no-op retry and the json_error text
                    // instead of a reload.
                    runOnUiThread(() -> {
                        if(type){
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        }else{
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // This runs after success and after both caught failures, so the loading overlay
                // is hidden on each of those paths.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Uses the same paging scheme as loadData, but with searchNum, content and
     * mySearchListAdapter. It refuses to run while the main list holds no rows (num is 0).
     */
    private void loadSearchData(boolean type){
        if(num == 0){
            Module.ta(instance, "暂无可搜索的用户");
        }else{
            list.setVisibility(View.GONE);
            // Unlike loadData, this shows the loading overlay itself, because a search starts from
            // a screen that has already loaded.
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);

            new Thread(){
                public void run(){
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "user_search")
                                .add("num", String.valueOf(searchNum))
                                .add("content", content)
                                .build();
                        String result = Module.http(api, body);
                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        if(code == 1){
                            List<ApiUserBean> dataList = new ArrayList<>();
                            String data = json.getString("data");
                            List<Map<String,String>> array = new Gson().fromJson(data, new TypeToken<List<Map<String,String>>>(){}.getType());
                            int length = array.size();
                            // For example, a query matching 20 users returns 15 rows and then 5,
                            // so searchNum goes from 15 to 20 and paging stops.
                            isSearchLoadMore = length == PAGE_NUM;
                            searchNum += length;
                            if(length == 0 && !type){
                                runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            }else if(length > 0 && !type){
                                runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }
                            if(length < PAGE_NUM && (length > 0 || type)){
                                runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                            }else if(!type){
                                runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                            }
                            for(Map<String,String> item:array){
                                ApiUserBean bean = getData(item);
                                dataList.add(bean);
                            }
                            runOnUiThread(() -> {
                                if(type){
                                    mySearchListAdapter.addData(dataList);
                                }else{
                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);
                                    searchList.setLayoutManager(linearLayoutManager);
                                    mySearchListAdapter = new ApiUserAdapter(dataList, instance);
                                    searchList.setAdapter(mySearchListAdapter);
                                    NestedScrollView scroll = findViewById(R.id.scroll);
                                    scroll.smoothScrollTo(0,0);
                                }
                            });
                        }else{
                            String msg = json.getString("msg");
                            runOnUiThread(() -> {
                                Module.ta(instance, msg);
                                if(type){
                                    isSearchLoadMore = true;
                                }
                            });
                        }
                    } catch (IOException e) {
                        runOnUiThread(() -> {
                            if(type){
                                Module.ta(instance, "加载失败，请重试");
                                isSearchLoadMore = true;
                            }else{
                                Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadSearchData(false));
                            }
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            if(type){
                                Module.ta(instance, "数据解析失败，请重试");
                                isSearchLoadMore = true;
                            }else{
                                Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                            }
                        });
                    }
                    runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    /**
     * Maps one JSON row to a bean. head passes through Module.filter, name and user are copied as
     * they are, and ban is parsed as an int.
     */
    private ApiUserBean getData(Map<String,String> item){
        ApiUserBean bean = new ApiUserBean();
        bean.head = Module.filter(item.get("head"));
        bean.name = item.get("name");
        bean.user = item.get("user");
        bean.ban = Integer.parseInt(item.get("ban"));
        return bean;
    }

    private void updateText(){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box leaves search mode and returns to the main list if it has rows.
                // If more pages are pending, the end marker is hidden because the main list is not
                // at its end.
                if(String.valueOf(editText.getText()).equals("")){
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if(num != 0){
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                        if(isLoadMore){
                            findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                        }
                    }else{
                        // With nothing loaded, the main list stays hidden and emptySpace is left
                        // unchanged.
                        list.setVisibility(View.GONE);
                    }
                }else{
                    // Any non-empty text only recolours the search button; the search itself waits
                    // for the button or the keyboard action.
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void editOperate(){
        // The keyboard's search key runs the same path as the search button, and returning true
        // consumes the action.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                search(null);
                return true;
            }
            return false;
        });
    }

    //用户搜索
    public void search(View v){
        // The query is kept in a field so that append requests reuse it, and resetting searchNum
        // restarts results at offset 0. An empty box does nothing.
        content = editText.getText().toString();
        if(!content.equals("")){
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    //选项开始
    public void operateStart(View v){
        // Setting isOperate lets onBackPressed close this panel before anything else.
        isOperate = true;
        RelativeLayout operateSpace = findViewById(R.id.operateSpace);
        LinearLayout operateLayout = findViewById(R.id.operateLayout);
        Module.bottomStart(operateSpace, operateLayout);
    }

    //选项结束
    public void operateEnd(View v){
        isOperate = false;
        RelativeLayout operateSpace = findViewById(R.id.operateSpace);
        LinearLayout operateLayout = findViewById(R.id.operateLayout);
        Module.bottomEnd(operateSpace, operateLayout);
    }

    //用户操作视图
    public void apiUserQuery(String user){
        // The result comes back under OPERATE_USER_CODE, where index or searchIndex must already
        // point at this user's row.
        Intent intent = new Intent(instance, ApiUserQuery.class);
        intent.putExtra("user", user);
        startActivityForResult(intent, OPERATE_USER_CODE);
    }

    //其他设置
    public void apiUserConfig(View v){
        Intent intent = new Intent(instance, ApiUserConfig.class);
        // The result comes back under UPDATE_HEAD_CODE carrying the new default head.
        startActivityForResult(intent, UPDATE_HEAD_CODE);
        operateEnd(null);
    }

    //对话框开始
    public void dialogStart(View v){
        // Opening the add-user dialog also closes the options panel.
        isDialog = true;
        RelativeLayout dialogSpace = findViewById(R.id.dialogSpace);
        Module.cardStart(dialogSpace);
        operateEnd(null);
    }

    //对话框结束
    public void dialogEnd(View v){
        isDialog = false;
        RelativeLayout dialogSpace = findViewById(R.id.dialogSpace);
        Module.cardEnd(dialogSpace);
        Module.endInput(editText);
    }

    //添加用户
    public void addUser(View v){
        final EditText userEdit = findViewById(R.id.userEdit);
        final EditText passwordEdit = findViewById(R.id.passwordEdit);
        final EditText nameEdit = findViewById(R.id.nameEdit);
        String user = userEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String name = nameEdit.getText().toString();
        // All three fields are required. On success the form is cleared, the dialog is closed, and
        // the main list is reloaded from offset 0, leaving search mode.
        if(user.equals("") || password.equals("") || name.equals("")){
            Module.ta(instance, "请输入完整");
        }else{
            new Thread(){
                public void run(){
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "user_add")
                                .add("api_user", user)
                                .add("password", password)
                                .add("name", name)
                                .build();
                        String result = Module.http(api, body);
                        JSONObject json = new JSONObject(result);
                        final int code = json.getInt("code");
                        final String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if(code == 1){
                                userEdit.setText("");
                                passwordEdit.setText("");
                                nameEdit.setText("");
                                dialogEnd(null);
                                // num must be zeroed before loadData(false) because it is sent as
                                // the offset. The first-page branch then replaces the adapter, and
                                // loadData also hides the search list.
                                num = 0;
                                loadData(false);
                                isSearch = false;
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    //API接口使用记录
    public void apiReport(View v){
        Intent intent = new Intent(instance, ApiReport.class);
        startActivityForResult(intent, OPERATE_REPORT_CODE);
        operateEnd(null);
    }

    //清除用户
    public void apiUserDelete(View v){
        // userNum comes from the first page's total, so it stays 0 until a non-empty list loads,
        // and it returns to 0 after everything is cleared.
        if(userNum == 0){
            Module.ta(instance, "暂无可清除的用户");
        }else{
            Intent intent = new Intent(instance, ApiUserDelete.class);
            startActivityForResult(intent, DELETE_EVERY_CODE);
        }
        operateEnd(null);
    }

    //用户数量设定
    private void setUserNum(int type){
        // USER_MINUS_CODE subtracts one after a single delete, and USER_DELETE_CODE zeroes the
        // count after a clear. Any other value just redraws the current count.
        TextView num = findViewById(R.id.userNum);
        if(type == USER_MINUS_CODE){
            userNum--;
        }else if(type == USER_DELETE_CODE){
            userNum = 0;
        }
        num.setText(String.valueOf(userNum));
    }

    //注销用户
    public void logout(View v){
        operateEnd(null);
        Intent intent = new Intent(instance, ApiUserLogout.class);
        startActivity(intent);
    }

    //等级配置
    public void levelConfig(View v){
        operateEnd(null);
        Intent intent = new Intent(instance, ApiUserLevel.class);
        startActivity(intent);
    }

    //搜索列表用户数据定位
    private int searchListPosition(String user, ApiUserAdapter adapter){
        // Scans for the user id and returns the first match or -1. It returns -1, for example,
        // when a user found by search lies beyond the pages loaded into the main list.
        int position = -1;
        for(int a=0;a<adapter.data.size();a++){
            if(adapter.data.get(a).user.equals(user)){
                position = a;
                break;
            }
        }
        return position;
    }

    //更新列表项目
    private void updateListItem(ApiUserAdapter adapter, Intent intent, int listIndex){
        // A user that is not in this list (-1) is neither removed nor changed.
        if(listIndex == -1){
            return;
        }
        // A delete lowers the offset of the list the row came from, so the offset matches the rows
        // still shown. Comparing the adapter reference decides which counter changes.
        if(intent.getBooleanExtra("delete", false)){
            boolean type = adapter == mySearchListAdapter;
            if(type){
                searchNum--;
                // Removing the last search row swaps the search list for the empty view.
                if(searchNum == 0){
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            }else{
                num--;
                if(num == 0){
                    emptySpace.setVisibility(View.VISIBLE);
                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                }
            }
            adapter.removeItem(listIndex);
        } else {
            // Only fields flagged true in the result are copied, and banNew falls back to 0 when
            // absent. The row is then redrawn in place.
            ApiUserBean bean = adapter.data.get(listIndex);
            if(intent.getBooleanExtra("name", false)){
                bean.name = intent.getStringExtra("nameNew");
            }
            if(intent.getBooleanExtra("head", false)){
                bean.head = intent.getStringExtra("headNew");
            }
            if(intent.getBooleanExtra("ban", false)){
                bean.ban = intent.getIntExtra("banNew", 0);
            }
            adapter.notifyItemChanged(listIndex);
        }
    }

    //修改列表项目头像
    private void updateItemHead(ApiUserAdapter adapter, String newHead){
        // Rows still on a default head get newHead: the fixed user.png, anything under
        // file/api/default_head/, or the previous defaultHead. Custom heads are kept, and every
        // row is redrawn afterwards.
        int length = adapter.data.size();
        for(int a=0;a<length;a++){
            String head = adapter.data.get(a).head;
            if(head.equals("file/api/head/user.png") || head.contains("file/api/default_head/") || head.equals(defaultHead)){
                adapter.data.get(a).head = newHead;
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.data.size());
    }

    @Override
    public void onBackPressed() {
        // Back closes the options panel first, then the dialog, and only then finishes the
        // activity.
        if(isOperate){
            operateEnd(null);
        }else if(isDialog){
            dialogEnd(null);
        }else{
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so the extras are read only when a child
        // reported success.
        if(resultCode == RESULT_OK){
            if(requestCode == OPERATE_USER_CODE){
                if(data.getBooleanExtra("delete", false)){
                    setUserNum(USER_MINUS_CODE);
                }
                if(isSearch){
                    // The user id is read from the search row before updateListItem can remove
                    // that row, then used to find the same user in the main list. For this reason
                    // the main list is updated first.
                    index = searchListPosition(mySearchListAdapter.data.get(searchIndex).user, myListAdapter);
                    updateListItem(myListAdapter, data, index);
                    updateListItem(mySearchListAdapter, data, searchIndex);
                }else{
                    // Outside search mode, index must already hold the row's position in the main
                    // list.
                    updateListItem(myListAdapter, data, index);
                }
            }else if(requestCode == OPERATE_REPORT_CODE){
                // A report result marks the returned user as banned (ban 1) in each loaded list
                // that holds it, and leaves lists without that user untouched.
                String user = data.getStringExtra("user");
                index = searchListPosition(user, myListAdapter);
                if(index != -1){
                    myListAdapter.data.get(index).ban = 1;
                    myListAdapter.notifyItemChanged(index);
                }
                if(isSearch){
                    searchIndex = searchListPosition(user, mySearchListAdapter);
                    if(searchIndex != -1){
                        mySearchListAdapter.data.get(searchIndex).ban = 1;
                        mySearchListAdapter.notifyItemChanged(searchIndex);
                    }
                }
            }else if(requestCode == DELETE_EVERY_CODE){
                if(isSearch){
                    isSearch = false;
                    searchList.setVisibility(View.GONE);
                }
                // The size is taken before clear, so notifyItemRangeRemoved covers every removed
                // row.
                int removedCount = myListAdapter.data.size();
                myListAdapter.data.clear();
                myListAdapter.notifyItemRangeRemoved(0, removedCount);
                emptySpace.setVisibility(View.VISIBLE);
                findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                // With num at 0, loadSearchData refuses to search, and a later reload starts at
                // offset 0.
                num = 0;
                setUserNum(USER_DELETE_CODE);
            }else if(requestCode == UPDATE_HEAD_CODE){
                String newHead = data.getStringExtra("head");
                if(isSearch){
                    updateItemHead(mySearchListAdapter, newHead);
                }
                updateItemHead(myListAdapter, newHead);
                // Stored after both lists are updated, so the next head change also replaces rows
                // that now carry this head.
                defaultHead = newHead;
            }
        }
    }

    public void end(View v){
        finish();
    }
}
