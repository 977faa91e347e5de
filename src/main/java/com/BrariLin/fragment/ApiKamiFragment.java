/*
 * A fragment that shows a paged list of records fetched from a backend endpoint, plus a separate
 * list of search results. After onCreateView, loadData() must be called to bind views, wire the
 * listeners and request the first page. Each request runs on a new thread and posts its results to
 * the UI thread through the host activity. Reaching the bottom of the scroll view pulls the next
 * page, using isLoadMore or isSearchLoadMore as one-shot gates. num, searchNum and kamiNum are
 * offsets and counts shared by loading, search, delete and clear, and type must be set before any
 * request because every call sends it.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiKami;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiKamiAdapter;
import com.BrariLin.project.ApiKamiBean;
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

public class ApiKamiFragment extends Fragment {
    public View view;
    private Context context;
    private ApiKami activity;
    public RecyclerView list,searchList;
    public ApiKamiAdapter myListAdapter,mySearchListAdapter;
    public String type;
    private EditText editText;
    public LinearLayout emptySpace;
    private RelativeLayout loadSpace;
    private TextView search,numText;
    private String content;
    /**
     * Rows received so far in the main and search lists; each is sent as the offset of the next
     * page and is decremented on delete so the offset stays in step with the server after a
     * removal.
     */
    public int num=0,searchNum=0;
    /**
     * A page with exactly this many rows means more may follow; any smaller page marks the end of
     * the list.
     */
    private final int PAGE_NUM=20;
    /**
     * Bottom-scroll gates, true only after a full page arrives; the scroll listener clears a gate
     * before it requests, so repeated scroll events at the bottom start one request, not several.
     */
    private boolean isLoadMore=false,isSearchLoadMore=false;
    /**
     * Chooses which list the scroll listener pages and which adapter delete updates first.
     */
    public boolean isSearch=false;
    /**
     * Total from the server's "nums" field, shown in numText; unlike num it also counts rows not
     * yet loaded.
     */
    private int kamiNum=0;
    private final String URL=My.url+"main/backend/kami/Admin.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.api_kami_fragment,container,false);
        context=view.getContext();
        // The host must be an ApiKami or this cast throws; activity is then used for every
        // runOnUiThread call.
        activity=(ApiKami) view.getContext();
        return view;
    }

    /**
     * Looks up the views that every other method uses without null checks, so it must run before
     * them; calling it twice would add a second text watcher.
     */
    public void loadData(){
        ((GifImageView)view.findViewById(R.id.load)).setImageResource(R.drawable.load);
        loadSpace=view.findViewById(R.id.loadSpace);
        list=view.findViewById(R.id.list);
        searchList=view.findViewById(R.id.searchList);
        emptySpace=view.findViewById(R.id.emptySpace);
        editText=view.findViewById(R.id.searchEdit);
        search=view.findViewById(R.id.search);
        numText=view.findViewById(R.id.kamiNum);

        search.setOnClickListener(this::search);
        ((NestedScrollView)view.findViewById(R.id.scroll)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v,scrollX,scrollY,oldScrollX,oldScrollY)->{
            // True only at the exact bottom: with content 2400 px tall in a 1600 px viewport it
            // fires at scrollY 800.
            if(scrollY==(v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight())){
                if(isSearch){
                    if(isSearchLoadMore){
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
        });
        updateText();
        editOperate();
        loadData(false);
    }

    /**
     * true appends to the current adapter, false builds a new one; inside run the bare name
     * isLoadMore is this parameter, while the paging field is written through
     * ApiKamiFragment.this. num is not reset here, so a fresh first page needs clear() first.
     */
    public void loadData(boolean isLoadMore){
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        isSearch=false;
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody().add("user",My.user).add("command","kami_list").add("num",String.valueOf(num)).add("type",type).build();
                    String result= Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(result);
                    int code=jsonObject.getInt("code");
                    if(code==1){
                        List<ApiKamiBean> data=new ArrayList<>();
                        String temp=jsonObject.getString("data");
                        List<Map<String,String>> info=new Gson().fromJson(temp, new TypeToken<List<Map<String, String>>>() {}.getType());
                        int realNum=info.size();
                        // A 20-row page re-arms paging; a 7-row page leaves it off, so later
                        // scrolls request nothing.
                        ApiKamiFragment.this.isLoadMore=realNum == PAGE_NUM;
                        num+=realNum;
                        if(realNum==0&&!isLoadMore){
                            activity.runOnUiThread(()->{
                                emptySpace.setVisibility(View.VISIBLE);
                                numText.setText("0");
                            });
                        }else if(realNum>0&&!isLoadMore){
                            kamiNum=jsonObject.getInt("nums");
                            activity.runOnUiThread(()->{
                                emptySpace.setVisibility(View.GONE);
                                numText.setText(String.valueOf(kamiNum));
                            });
                        }
                        // A short, non-empty page or an empty appended page marks the end and
                        // shows the bottom marker. A first page that is full or empty hides it.
                        if((realNum>0||isLoadMore)&&realNum<PAGE_NUM){
                            activity.runOnUiThread(()->view.findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        }else if(!isLoadMore){
                            activity.runOnUiThread(()->view.findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }
                        for(Map<String,String> i:info){
                            ApiKamiBean temp2=new ApiKamiBean();
                            String state="";
                            // Only state "1" gets the suffix; any other value, or a missing key,
                            // gives an empty string.
                            if(Objects.equals(i.get("state"), "1")) state="(已使用)";
                            temp2.id= i.get("id");
                            temp2.code= i.get("code");
                            temp2.state= state;
                            temp2.addTime= i.get("up_time");
                            temp2.endTime= i.get("end_time");
                            temp2.num= i.get("num");

                            data.add(temp2);
                        }
                        // Adapter changes happen on the UI thread; a first load installs a fresh
                        // layout manager and adapter, which drops any earlier rows, and scrolls
                        // back to the top.
                        activity.runOnUiThread(()->{
                            if(isLoadMore){
                                myListAdapter.addData(data);
                            }else{
                                LinearLayoutManager linearLayoutManager=new LinearLayoutManager(context);
                                list.setLayoutManager(linearLayoutManager);
                                myListAdapter=new ApiKamiAdapter(data,context,type);
                                list.setAdapter(myListAdapter);

                                ((NestedScrollView)view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                            }
                        });
                    }else{
                        String msg=jsonObject.getString("msg");
                        activity.runOnUiThread(()->{
                            Module.ta(context,msg);
                            // A failed append re-arms the gate so the next bottom scroll retries;
                            // num was not advanced, so the same offset is requested again.
                            if(isLoadMore) ApiKamiFragment.this.isLoadMore=true;
                        });
                    }
                } catch (IOException e) {
                    activity.runOnUiThread(()->{
                        if(isLoadMore){
                            Module.ta(activity,"加载失败，请重试");
                            ApiKamiFragment.this.isLoadMore=true;
                        }else{
                            // A failed first page swaps in an error view whose retry reloads from
                            // the current offset.
                            Module.requestErrorView(view.findViewById(R.id.contentSpace),()->loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(()->{
                        if(isLoadMore){
                            Module.ta(activity,"数据解析失败，请重试");
                            ApiKamiFragment.this.isLoadMore=true;
                        }else{
                            // A parse failure on the first page shows the error view with an empty
                            // retry action.
                            Module.requestErrorView(view.findViewById(R.id.contentSpace),()->{},false,context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Hides the loading overlay after success, a server message or a caught error
                // alike.
                activity.runOnUiThread(()->loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    private void loadSearchData(boolean isLoadMore){
        // Search is refused while the main list holds no rows, so the overlay and list swaps below
        // are skipped.
        if(num==0){
            Module.ta(context,"暂无可搜索的卡密");
        }else{
            list.setVisibility(View.GONE);
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);
            new Thread(){
                @Override
                public void run() {
                    try {
                        // searchNum is the offset within the search results; content is the text
                        // captured by search().
                        RequestBody body=new HttpBody().add("user",My.user).add("num",String.valueOf(searchNum)).add("command","kami_search").add("content",content).add("type",type).build();
                        String result= Module.http(URL,body);
                        JSONObject jsonObject=new JSONObject(result);
                        int code=jsonObject.getInt("code");
                        if(code==1){
                            List<ApiKamiBean> data=new ArrayList<>();
                            String temp=jsonObject.getString("data");
                            List<Map<String,String>> info=new Gson().fromJson(temp, new TypeToken<List<Map<String, String>>>() {}.getType());
                            int realNum=info.size();
                            // The field is set directly here, because the parameter named
                            // isLoadMore shadows the main-list field only.
                            isSearchLoadMore=realNum == PAGE_NUM;
                            searchNum+=realNum;
                            // Unlike the main list, search results leave numText untouched.
                            if(realNum==0&&!isLoadMore){
                                activity.runOnUiThread(()->emptySpace.setVisibility(View.VISIBLE));
                            }else if(realNum>0&&!isLoadMore){
                                activity.runOnUiThread(()->emptySpace.setVisibility(View.GONE));
                            }
                            if((realNum>0||isLoadMore)&&realNum<PAGE_NUM){
                                activity.runOnUiThread(()->view.findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                            }else if(!isLoadMore){
                                activity.runOnUiThread(()->view.findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                            }
                            for(Map<String,String> i:info){
                                ApiKamiBean temp2=new ApiKamiBean();
                                String state="";
                                if(Objects.equals(i.get("state"), "1")) state="(已使用)";
                                temp2.id= i.get("id");
                                temp2.code= i.get("code");
                                temp2.state= state;
                                temp2.addTime= i.get("up_time");
                                temp2.endTime= i.get("end_time");
                                temp2.num= i.get("num");

                                data.add(temp2);
                            }
                            activity.runOnUiThread(()->{
                                if(isLoadMore){
                                    mySearchListAdapter.addData(data);
                                }else{
                                    LinearLayoutManager linearLayoutManager=new LinearLayoutManager(context);
                                    searchList.setLayoutManager(linearLayoutManager);
                                    mySearchListAdapter=new ApiKamiAdapter(data,context,type);
                                    searchList.setAdapter(mySearchListAdapter);

                                    ((NestedScrollView)view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                                }
                            });
                        }else{
                            String msg=jsonObject.getString("msg");
                            activity.runOnUiThread(()->{
                                Module.ta(context,msg);
                                if(isLoadMore) isSearchLoadMore=true;
                            });
                        }
                    } catch (IOException e) {
                        activity.runOnUiThread(()-> Module.ta(context,"请检查网络连接"));
                        if(isLoadMore) isSearchLoadMore=true;
                    } catch (JSONException e) {
                        activity.runOnUiThread(()-> Module.ta(context,"请求数据加载失败"));
                        if(isLoadMore) isSearchLoadMore=true;
                    }
                    activity.runOnUiThread(()->loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    /**
     * Installs a watcher whose only work is in onTextChanged; typing changes the search button's
     * color, and clearing the field leaves search mode.
     */
    private void updateText(){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(String.valueOf(editText.getText()).equals("")){
                    isSearch=false;
                    search.setTextColor(ContextCompat.getColor(context,R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    // Back in the main list, rows are shown only when some are loaded; otherwise
                    // the empty placeholder is left as it is.
                    if(num!=0){
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    }else{
                        list.setVisibility(View.GONE);
                    }
                }else{
                    search.setTextColor(ContextCompat.getColor(context,R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void editOperate(){
        // The keyboard's search action behaves like tapping search and returns true to consume the
        // event; other actions fall through.
        editText.setOnEditorActionListener((textView,i,keyEvent)->{
            if(i==EditorInfo.IME_ACTION_SEARCH){
                search(null);
                return true;
            }
            return false;
        });
    }

    /**
     * The view argument is unused, so the editor action passes null; blank text is ignored, and
     * searchNum resets so each new search starts at offset 0.
     */
    public void search(View view){
        content=editText.getText().toString();
        if(!content.equals("")){
            isSearch=true;
            searchNum=0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    /**
     * Linear scan by id, returning -1 when the row is absent, as when it lies beyond the pages
     * loaded so far.
     */
    private int searchListPosition(String id,ApiKamiAdapter adapter){
        for(int i=0;i<adapter.data.size();i++){
            if(adapter.data.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * Picks the counters by comparing the adapter's identity with mySearchListAdapter; the
     * counters change before removeItem so the next page offset matches the shortened server list.
     */
    private void updateListItem(ApiKamiAdapter adapter,int position){
        if(adapter==mySearchListAdapter){
            searchNum--;
            if(searchNum==0){
                searchList.setVisibility(View.GONE);
                emptySpace.setVisibility(View.VISIBLE);
            }
        }else{
            num--;
            // Pre-decrement shows the new total, so 35 becomes 34.
            numText.setText(String.valueOf(--kamiNum));
            if(num==0){
                emptySpace.setVisibility(View.VISIBLE);
                ((RelativeLayout)(view.findViewById(R.id.bottomSpace))).setVisibility(View.GONE);
            }
        }
        adapter.removeItem(position);
    }

    /**
     * position indexes the list shown at the time of the tap, which is the search list while
     * isSearch is true.
     */
    public void delete(String id,int position){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody().add("user",My.user).add("command","kami_delete").add("id",id).add("type",type).build();
                    String result=Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(result);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    activity.runOnUiThread(()->{
                        Module.ta(context,msg);
                        if(code==1){
                            if(isSearch){
                                // The id is read before anything is removed, because removal from
                                // the main list uses this id to find the same record, which may
                                // sit at another position there.
                                String currentItemId=mySearchListAdapter.data.get(position).id;
                                int itemPositionNow=searchListPosition(currentItemId,myListAdapter);
                                if(itemPositionNow!=-1) updateListItem(myListAdapter,itemPositionNow);
                                else numText.setText(String.valueOf(--kamiNum));
                                // The search row is removed last, still at the position passed in.
                                updateListItem(mySearchListAdapter,position);
                            }else{
                                updateListItem(myListAdapter,position);
                            }
                        }
                    });
                } catch (IOException e) {
                    activity.runOnUiThread(()-> Module.ta(context,"请检查网络链接"));
                } catch (JSONException e) {
                    activity.runOnUiThread(()-> Module.ta(context,"请求数据加载失败"));
                }
                // Runs after every outcome, and refreshes the row in the shown list if it is still there.
                activity.runOnUiThread(()->{
                    ApiKamiAdapter shown=isSearch?mySearchListAdapter:myListAdapter;
                    // Removal may have shifted rows or shortened the list, so the row is refreshed
                    // only if the same id still sits at this position.
                    if(position<shown.data.size()&&shown.data.get(position).id.equals(id)) shown.updateItem(position);
                });
            }
        }.start();
    }

    /**
     * Resets the main-list offset and total and shows the empty state; the adapters, searchNum and
     * the search list are left as they are, so the next loadData(false) asks for offset 0.
     */
    public void clear(){
        num=0;
        kamiNum=0;
        isSearch=false;
        list.setVisibility(View.GONE);
        emptySpace.setVisibility(View.VISIBLE);
        numText.setText("0");
    }
}
