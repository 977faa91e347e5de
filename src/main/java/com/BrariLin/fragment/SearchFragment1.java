/*
 * Fetches and shows paged search results whose rows carry name, user, head, gender and privacy
 * fields, using the command search. The hosting Search activity supplies the query text and URL
 * and owns shared views; this fragment writes activity.isData1 and isLoadSuccess1 and reads the
 * sibling tab's isData2 and isLoadSuccess2. loadData(false) must run first to build the adapter,
 * after which reaching the bottom of the scroll view calls loadData(true) to append, gated by
 * isLoadMore. Network and parsing run on a new thread and every view change is posted through
 * runOnUiThread.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Search;
import com.BrariLin.project.SearchAdapter;
import com.BrariLin.project.SearchBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment1 extends Fragment {
    /**
     * Page index sent as num; starts at 0 and is raised by one after each response with code 1, so
     * a failed request leaves it unchanged and is retried with the same page.
     */
    public int num=0;
    public View view;
    private Context context;
    private Search activity;
    private RecyclerView list;
    private SearchAdapter myListAdapter;
    private LinearLayout emptySpace;
    private boolean isLoadMore;
    public RelativeLayout bottomSpace;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.seach_view_1,container,false);
        context=view.getContext();
        // The cast requires a Search host; any other activity throws ClassCastException here.
        activity=(Search)view.getContext();
        list=view.findViewById(R.id.list);
        emptySpace=view.findViewById(R.id.emptySpace);
        bottomSpace=view.findViewById(R.id.bottomSpace);
        NestedScrollView scroll=view.findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View contentView = v.getChildAt(0);
            // True only when scrolled to the exact bottom, e.g. content 3000 px in a 1800 px
            // viewport fires at scrollY 1200; clearing isLoadMore first stops further bottom
            // events from starting a second request.
            if (scrollY == (contentView.getMeasuredHeight() - v.getMeasuredHeight()) && isLoadMore){
                isLoadMore=false;
                loadData(true);
            }
        });
        return view;
    }

    /**
     * 加载搜索结果列表
     * @param isAdd 是否拼接列表项
     */
    public void loadData(final boolean isAdd){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody=new HttpBody()
                            .add("user",My.user)
                            .add("command", "search")
                            .add("num",String.valueOf(num))
                            .add("content",activity.content)
                            .build();
                    String responseData= Module.http(activity.URL,requestBody);
                    JSONObject responseMsg=new JSONObject(responseData);
                    if (responseMsg.getInt("code")==1){
                        final List<SearchBean> pageData=new ArrayList<>();
                        String dataJson= responseMsg.getString("data");
                        // Every row becomes a string-to-string map, so gender and privacy arrive
                        // as text and are converted with Integer.parseInt below.
                        List<Map<String,String>> jsonList=new Gson().fromJson(dataJson,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int listSize=jsonList.size();
                        // Only a full page of 15 rows allows another append; e.g. 15 rows sets it
                        // true and num goes 0 to 1, while 9 rows ends paging.
                        isLoadMore=listSize==15;
                        num++;
                        // On an empty first page the activity-wide empty view appears only if the
                        // other tab reports no data through isData2, so it shows only when both
                        // searches found nothing.
                        if (listSize==0&&!isAdd){
                            activity.runOnUiThread(() -> {
                                emptySpace.setVisibility(View.VISIBLE);
                                if (!activity.isData2){
                                    activity.emptySpace.setVisibility(View.VISIBLE);
                                }
                            });
                            activity.isData1=false;
                        }else if (listSize>0&&!isAdd){
                            activity.runOnUiThread(()->{
                                emptySpace.setVisibility(View.GONE);
                                activity.tableSpace.setVisibility(View.VISIBLE);
                                activity.emptySpace.setVisibility(View.GONE);
                            });
                            activity.isData1=true;
                        }
                        // Shows the end marker when no further page is expected: a first page of 1
                        // to 14 rows, or an appended page of any size but 15, including zero.
                        if ((listSize>0&&listSize<15)||(isAdd&&listSize!=15)){
                            activity.runOnUiThread(()-> bottomSpace.setVisibility(View.VISIBLE));
                        }
                        for (Map<String,String> jsonList_c:jsonList){
                            String head=Module.filter(jsonList_c.get("head"));
                            SearchBean bean=new SearchBean();
                            bean.name=jsonList_c.get("name");
                            bean.user=jsonList_c.get("user");
                            bean.head=head;
                            bean.gender=Integer.parseInt(jsonList_c.get("gender"));
                            bean.idPrivate=Integer.parseInt(jsonList_c.get("privacy"));
                            pageData.add(bean);
                        }
                        // A first load installs a new layout manager and adapter and scrolls to
                        // the top; an append relies on myListAdapter already existing from an
                        // earlier first load.
                        activity.runOnUiThread(()->{
                            if (isAdd){
                                myListAdapter.addData(pageData);
                            }else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new SearchAdapter(pageData,context);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll=view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    } else {
                        // For a failed append, isLoadMore is re-armed so the next bottom scroll
                        // retries.
                        String error_msg= responseMsg.getString("msg");
                        activity.runOnUiThread(()->{
                            Module.ta(context,error_msg);
                            if (isAdd){
                                isLoadMore=true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // A failed first load covers contentSpace with Module.requestErrorView, whose
                    // callback reruns loadData(false).
                    activity.runOnUiThread(()->{
                        if (isAdd){
                            Module.ta(activity,"加载失败，请重试");
                            isLoadMore=true;
                        }else {
                            RelativeLayout contentSpace=view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace,()-> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(()->{
                        if (isAdd){
                            Module.ta(activity,"数据解析失败，请重试");
                            isLoadMore=true;
                        }else {
                            RelativeLayout contentSpace=view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace,()->{},false,context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after success or a caught IOException or JSONException: each tab clears its
                // own flag and hides the shared loadSpace only if the other tab's flag is already
                // false, so the indicator stays until both searches end.
                activity.isLoadSuccess1=false;
                if (!activity.isLoadSuccess2){
                    activity.runOnUiThread(()->activity.loadSpace.setVisibility(View.GONE));
                }
            }
        }.start();
    }
}
