/*
 * Shows a server-side list of votes page by page, searches them, creates new ones and applies
 * edits returned from a detail screen. loadData and loadSearchData post a command to one endpoint
 * on a worker thread, parse the JSON reply with Gson and push every view change back through
 * runOnUiThread. The counters num and searchNum are both the offset sent to the server and the row
 * count used for empty checks, and the isLoadMore flags gate paging when the scroll view hits
 * bottom. isSearch picks which list scroll paging feeds and how onActivityResult updates rows, and
 * the back key closes the panel, then the dialog, before leaving.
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
import com.BrariLin.project.ApiVoteAdapter;
import com.BrariLin.project.ApiVoteBean;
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

public class ApiVote extends AppCompatActivity{
    private Activity instance;
    private Context context;
    private ApiVoteAdapter myListAdapter;
    private ApiVoteAdapter mySearchListAdapter;
    private EditText editText;
    /**
     * Rows loaded into the main list, sent as the "num" offset of the next page; search and the
     * text watcher read it as "main list has rows", and a delete lowers it.
     */
    private int num=0;
    /**
     * Offset and row count for the search list, reset to 0 by each new search.
     */
    private int searchNum=0;
    /**
     * A reply of exactly this many rows means another page may follow; fewer means the list is
     * complete.
     */
    private final int PAGE_NUM =20;
    /**
     * Set true only after a full page; the scroll listener clears it before asking for more, so
     * repeated scroll events at the bottom start one request, and failures set it back for a
     * retry.
     */
    private boolean isLoadMore=false;
    private boolean isSearchLoadMore=false;
    /**
     * Chooses which list scroll paging loads into and whether onActivityResult must update both
     * lists.
     */
    public boolean isSearch=false;
    /**
     * Query captured when a search starts; follow-up pages reuse it, so typing without searching
     * again does not change what later pages match.
     */
    private String content;
    /**
     * Request code given to the detail screen and matched in onActivityResult.
     */
    private final int UPDATE_VOTE_CODE=1;
    /**
     * Row indexes read when the detail screen returns; within this class position is only assigned
     * from the id match in onActivityResult.
     */
    public int position;
    public int searchPosition;
    /**
     * isOperate and isDialog record what is open so the back key closes it first.
     */
    private boolean isOperate;
    private boolean isDialog;

    /**
     * Every command in this class (list, search, add) is posted to this single endpoint.
     */
    private final String URL=My.url+"main/backend/vote/Admin.php";
    private RelativeLayout loadSpace;
    private RecyclerView list;
    private RecyclerView searchList;
    private LinearLayout emptySpace;
    private TextView search;
    /**
     * Binds the views, installs the scroll, text and keyboard listeners, and requests the first
     * page of votes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_vote);
        instance=this;
        context=getApplicationContext();

        ImageView operate=findViewById(R.id.operate);
        // The panel icon is fetched from the server with the shared Glide options and a
        // cross-fade.
        Glide.with(context).load(My.url+"file/public/operate.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operate);

        GifImageView load=findViewById(R.id.load);
        // Animated spinner shown inside loadSpace while a request is running.
        load.setImageResource(R.drawable.load);
        loadSpace=findViewById(R.id.loadSpace);

        list=findViewById(R.id.list);
        searchList=findViewById(R.id.searchList);
        emptySpace=findViewById(R.id.emptySpace);
        editText=findViewById(R.id.searchEdit);
        search=findViewById(R.id.search);

        NestedScrollView scroll=findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Bottom is reached when scrollY equals content height minus viewport height, e.g.
                // 3000 - 1200 = 1800; only exact equality triggers paging.
                if(scrollY==view.getChildAt(0).getMeasuredHeight()-view.getMeasuredHeight()){
                    if(isSearch){
                        if(isSearchLoadMore){
                            // Cleared before the request so further scroll events at the bottom
                            // cannot queue a second page.
                            isSearchLoadMore=false;
                            loadSearchData(true);
                        }
                    }else{
                        if(isLoadMore){
                            isLoadMore=false;
                            loadData(true);
                        }
                    }
                }
            }
        });

        // The first page is requested only after the listeners exist, so its result lands in views
        // that already react to input.
        updateText();
        editOperate();
        loadData(false);
    }

    /*
    * 获取投票列表
    * @param load 是否为加载更多时引发
    * */
    private void loadData(boolean load){
        // Loading the main list always brings it back to the front, even when called for a
        // follow-up page.
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try{
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command","vote_list")
                            .add("num",String.valueOf(num))
                            .build();
                    // Module.http is a blocking network call, which is why this runs on a separate
                    // thread.
                    String result = Module.http(URL, body);
                    JSONObject data=new JSONObject(result);
                    if(data.getInt("code")==1){
                        List<ApiVoteBean> myListData=new ArrayList<>();
                        String resData=data.getString("data");
                        // The "data" field is itself a JSON string holding an array of objects
                        // with string values.
                        List<Map<String, String>> oData=new Gson().fromJson(resData, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int nowNum=oData.size();
                        // Example: with num at 0, a 20-row reply sets isLoadMore true and num 20;
                        // a following 7-row reply sets it false and num 27.
                        isLoadMore=nowNum==PAGE_NUM;
                        num+=nowNum;
                        // The empty placeholder is only changed on a first load, so an empty
                        // follow-up page keeps the existing rows visible.
                        if(nowNum==0 && !load){
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        }else if(nowNum>0 && !load){
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // The bottom footer shows once a short page, non-empty or follow-up, marks
                        // the end of the list. A first load that returns a full page, or no rows,
                        // hides it. A full follow-up page leaves it as it is.
                        if(nowNum<PAGE_NUM && (nowNum>0 || load)){
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }else if(!load){
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }
                        // Only name, open and id are kept; open equal to "1" marks a vote as
                        // running, any other or missing value as closed.
                        for(Map<String, String> x:oData){
                            ApiVoteBean item=new ApiVoteBean();
                            item.name=x.get("name");
                            item.isStart=Objects.equals(x.get("open"), "1");
                            item.id=x.get("id");
                            myListData.add(item);
                        }
                        runOnUiThread(() -> {
                            // Follow-up pages append to the existing adapter; a first load builds
                            // a new adapter, replacing the list, and scrolls back to the top.
                            if(load){
                                myListAdapter.addData(myListData);
                            }else{
                                LinearLayoutManager manager=new LinearLayoutManager(instance);
                                list.setLayoutManager(manager);
                                myListAdapter=new ApiVoteAdapter(myListData,instance);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll=findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    }else{
                        // A non-1 code shows the server message; a failed follow-up page re-arms
                        // paging so scrolling to the bottom tries it again.
                        String msg=data.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            if(load){
                                isLoadMore=true;
                            }
                        });
                    }
                }catch (IOException e){
                    // Network failure: a follow-up page only toasts and re-arms paging, a first
                    // load replaces the content area with an error view whose retry calls
                    // loadData(false).
                    runOnUiThread(() -> {
                        if(load){
                            Module.ta(instance,"加载失败，请重试");
                            isLoadMore=true;
                        }else{
                            Module.requestErrorView((RelativeLayout)findViewById(R.id.contentSpace),() -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // Parse failure on a first load shows the error view with the JSON error text
                    // and an empty retry action.
                    runOnUiThread(() -> {
                        if(load){
                            Module.ta(instance,"数据解析失败，请重试");
                            isLoadMore=true;
                        }else{
                            Module.requestErrorView((RelativeLayout)findViewById(R.id.contentSpace),() -> {}, false,getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after every outcome, success or caught failure, so the spinner is always
                // hidden.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /*
    * 加载搜索的文档列表
    * @param load 是否为加载更多时引发
    * */
    private void loadSearchData(boolean load){
        // num is the main list count; with no loaded votes the search is refused with a toast and
        // no request is sent.
        if(num==0){
            Module.ta(instance,"暂无可搜索的文档");
        }else{
            // Only the first page of a search swaps the main list out and shows the spinner;
            // follow-up pages load silently.
            if(!load){
                list.setVisibility(View.GONE);
                loadSpace.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.VISIBLE);
            }
            new Thread(){
                @Override
                public void run() {
                    try{
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command","vote_search")
                                .add("num",String.valueOf(searchNum))
                                .add("content",content)
                                .build();
                        String result = Module.http(URL, body);
                        JSONObject data=new JSONObject(result);
                        if(data.getInt("code")==1){
                            List<ApiVoteBean> myListData=new ArrayList<>();
                            String resData=data.getString("data");
                            List<Map<String, String>> oData=new Gson().fromJson(resData, new TypeToken<List<Map<String, String>>>(){}.getType());
                            int nowNum=oData.size();
                            // Same paging rule as the main list: a full page of 20 re-arms
                            // scrolling, a shorter one ends it.
                            isSearchLoadMore=nowNum==PAGE_NUM;
                            searchNum+=oData.size();
                            // As in loadData, the empty placeholder reflects only the first page
                            // of a search.
                            if(nowNum==0 && !load){
                                runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            }else if(nowNum>0 && !load){
                                runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }
                            if(nowNum<PAGE_NUM && (nowNum>0 || load)){
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.VISIBLE);
                                });
                            }else if(!load){
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.GONE);
                                });
                            }
                            for(Map<String, String> x:oData){
                                ApiVoteBean item=new ApiVoteBean();
                                item.name=x.get("name");
                                item.isStart=Objects.equals(x.get("open"), "1");
                                item.id=x.get("id");
                                myListData.add(item);
                            }
                            runOnUiThread(() -> {
                                // A new search builds a fresh adapter, so results of an earlier
                                // query are discarded.
                                if(load){
                                    mySearchListAdapter.addData(myListData);
                                }else{
                                    LinearLayoutManager manager=new LinearLayoutManager(instance);
                                    searchList.setLayoutManager(manager);
                                    mySearchListAdapter=new ApiVoteAdapter(myListData,instance);
                                    searchList.setAdapter(mySearchListAdapter);
                                    NestedScrollView scroll=findViewById(R.id.scroll);
                                    scroll.smoothScrollTo(0,0);
                                }
                            });
                        }else{
                            String msg=data.getString("msg");
                            runOnUiThread(() -> {
                                Module.ta(instance,msg);
                                if(load){
                                    isSearchLoadMore=true;
                                }
                            });
                        }
                    }catch (IOException e){
                        // As in loadData, a failed follow-up page sets isSearchLoadMore again, so
                        // scrolling back to the bottom retries it.
                        runOnUiThread(() -> {
                            Module.ta(instance,"请检查网络连接");
                            if(load){
                                isSearchLoadMore=true;
                            }
                        });
                    } catch (JSONException e) {
                        // Unlike loadData, search failures only toast and never replace the
                        // content area with an error view.
                        runOnUiThread(() -> {
                            Module.ta(instance,"请求数据加载失败");
                            if(load){
                                isSearchLoadMore=true;
                            }
                        });
                    }
                    // Hides the spinner whatever the request ended with.
                    runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    /*
    * 输入框数据改变操作
    * */
    private void updateText(){
        // Reacts in onTextChanged only; the other two callbacks are required by TextWatcher and
        // left empty.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box leaves search mode immediately, without a request, and hides
                // the search results.
                if(String.valueOf(editText.getText()).equals("")){
                    isSearch=false;
                    search.setTextColor(ContextCompat.getColor(context,R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    // The main list is shown again only if it holds rows; otherwise it stays
                    // hidden and the empty placeholder is left as it is.
                    if(num!=0){
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    }else{
                        list.setVisibility(View.GONE);
                    }
                }else{
                    // Non-empty text only darkens the search label; searching still needs the
                    // button or the keyboard action.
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

    /*
    * 当搜索输入框获得焦点时，根据建盘动作，进行操作
    * */
    private void editOperate(){
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard search key runs the same path as the search button; returning true
            // consumes the action.
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                search(null);
                return true;
            }
            return false;
        });
    }

    /*
    * 查询文档，加载搜索结果界面
    * */
    public void search(View view){
        // An empty query is ignored, leaving the current view and mode untouched.
        content=editText.getText().toString();
        if(!content.equals("")){
            isSearch=true;
            // Resetting the offset makes the first request ask for the first page of results for
            // the new query.
            searchNum=0;
            loadSearchData(false);
            // Hides the soft keyboard once the search is under way.
            Module.endInput(editText);
        }
    }

    /*
    * 打开底部操作面板
    * */
    public void operateStart(View view){
        // Recorded so onBackPressed closes the panel before anything else.
        isOperate=true;
        Module.bottomStart((RelativeLayout)findViewById(R.id.operateSpace),(LinearLayout)findViewById(R.id.operateLayout));
    }

    /*
    * 关闭底部操作面板
    * */
    public void operateEnd(View view){
        isOperate=false;
        Module.bottomEnd((RelativeLayout)findViewById(R.id.operateSpace),(LinearLayout)findViewById(R.id.operateLayout));
    }

    /*
    * 开启文档查看
    * @param id 文档投票ID
    * @param name 文档名称
    * @param isStart 是否为进行中的文档
    * */
    public void voteQuery(String id,String name,boolean isStart){
        // The detail screen gets the vote id, name and running state, and its result arrives in
        // onActivityResult under UPDATE_VOTE_CODE.
        Intent intent=new Intent(instance,ApiVoteQuery.class);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        intent.putExtra("isStart",isStart);
        startActivityForResult(intent,UPDATE_VOTE_CODE);
    }

    public void addVote(View view){
        // Opens the create dialog and closes the bottom panel it was opened from.
        isDialog=true;
        Module.cardStart((RelativeLayout)findViewById(R.id.dialogSpace));
        operateEnd(null);
    }

    public void dialogEnd(View view){
        isDialog=false;
        Module.cardEnd((RelativeLayout)findViewById(R.id.dialogSpace));
        // Closing the dialog also drops the keyboard, using the search box as the focus target.
        Module.endInput(editText);
    }

    public void add(View view){
        // An empty name sends no request and gives no feedback.
        EditText nameEdit=findViewById(R.id.nameEdit);
        String name=nameEdit.getText().toString();
        if(!name.equals("")){
            new Thread(){
                @Override
                public void run() {
                    try{
                        RequestBody body = new HttpBody()
                                .add("user",My.user)
                                .add("command","vote_add")
                                .add("name",name)
                                .build();
                        String result = Module.http(URL, body);
                        JSONObject data=new JSONObject(result);
                        int code=data.getInt("code");
                        String msg=data.getString("msg");
                        runOnUiThread(() -> {
                            // The server message is shown for success and failure alike.
                            Module.ta(instance,msg);
                            if(code==1){
                                nameEdit.setText("");
                                // num must go back to 0 because loadData sends it as the offset;
                                // the reload then starts from the first page and leaves search
                                // mode.
                                num=0;
                                isSearch=false;
                                loadData(false);
                                dialogEnd(null);
                            }
                        });
                    }catch (IOException e){
                        runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    /*
    * 获取指定id在列表中的位置
    * @param id 位置id
    * @param s 列表
    * */
    private int searchListPosition(String id,ApiVoteAdapter s){
        // Linear scan by id returning the first match, or -1 when the vote is not in that list.
        int code=-1;
        for(int i=0;i<s.data.size();i++){
            if(s.data.get(i).id.equals(id)){
                code=i;
                break;
            }
        }
        return code;
    }

    /*
    * 更新列表条目
    * @param adapter 适配器
    * @param data 更新数据
    * @param item 条目位置
    * */
    private void updateListItem(ApiVoteAdapter adapter,Intent data,int item){
        // A row that is not in this list (-1) is neither removed nor changed.
        if(item==-1){
            return;
        }
        // A "delete" result removes the row; otherwise only the fields flagged by setName or
        // setState are changed.
        if(data.getBooleanExtra("delete",false)){
            // Adapter identity decides which counter to lower, keeping the paging offset in step
            // with the rows shown.
            if(adapter==mySearchListAdapter){
                searchNum--;
                // When the last search result is deleted the search list is hidden and the empty
                // placeholder shown.
                if(searchNum==0){
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            }else{
                num--;
                // When the main list becomes empty the footer is hidden along with showing the
                // placeholder.
                if(num==0){
                    emptySpace.setVisibility(View.VISIBLE);
                    RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                    bottomSpace.setVisibility(View.GONE);
                }
            }
            adapter.removeItem(item);
        }else{
            // The bean is changed in place and the row redrawn with notifyItemChanged.
            ApiVoteBean newData=adapter.data.get(item);
            if(data.getBooleanExtra("setName",false)){
                newData.name=data.getStringExtra("name");
            }
            if(data.getBooleanExtra("setState",false)){
                newData.isStart=data.getBooleanExtra("state",false);
            }
            adapter.notifyItemChanged(item);
        }
    }

    /*
    * 上个界面返回的参数
    * @param requestCode 返回请求值
    * @param resultCode 返回状态值
    * @param data 返回参数
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other non-OK results leave both lists untouched.
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case UPDATE_VOTE_CODE:
                    if (isSearch){
                        // The bean is read before either list is updated, because a delete removes
                        // it from the search adapter.
                        ApiVoteBean item=mySearchListAdapter.data.get(searchPosition);
                        // The same vote may also sit in the main list; its row is found by id, and
                        // -1 makes updateListItem skip that list.
                        position=searchListPosition(item.id,myListAdapter);
                        updateListItem(myListAdapter,data,position);
                        updateListItem(mySearchListAdapter,data,searchPosition);
                    }else{
                        // Outside search mode only the main list row at position is updated.
                        updateListItem(myListAdapter,data,position);
                    }
                    break;
            }
        }
    }

    /*
    * 返回键监听
    * */
    @Override
    public void onBackPressed() {
        // Back closes the bottom panel first, then the dialog, and finishes the activity only when
        // neither is open.
        if(isOperate){
            operateEnd(null);
        }else if(isDialog){
            dialogEnd(null);
        }else{
            finish();
        }
    }

    /**
     * Button handler that closes the screen without the back-key checks.
     */
    public void end(View view){
        finish();
    }
}
