/*
 * Fetches and shows paged forum posts matching the activity's query, using the command
 * forum_search, and turns each row into a Bean with display-ready icon URLs and time text. It
 * mirrors the user-search tab: Search supplies content, URL and shared views, and the two tabs
 * coordinate through isData1/isData2 and isLoadSuccess1/isLoadSuccess2. A first call with isAdd
 * false builds the list; later calls with isAdd true, triggered when the scroll view reaches its
 * bottom, append the next page. Requests run on a new thread and views are updated only through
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
import com.BrariLin.project.Bean;
import com.BrariLin.project.SearchForumAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment2 extends Fragment {
    public int num=0;
    public View view;
    private Context context;
    private Search activity;
    private RecyclerView list;
    private SearchForumAdapter myListAdapter;
    private LinearLayout emptySpace;
    /**
     * Set from the last response (true only for a full page of 15) or re-armed after a failed
     * append; the scroll listener clears it before each append so one request runs at a time.
     */
    private boolean isLoadMore;
    public RelativeLayout bottomSpace;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.seach_view_2,container,false);
        context=view.getContext();
        activity=(Search)view.getContext();
        list=view.findViewById(R.id.list);
        emptySpace=view.findViewById(R.id.emptySpace);
        bottomSpace=view.findViewById(R.id.bottomSpace);
        NestedScrollView scroll=view.findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View contentView = v.getChildAt(0);
            // The bottom is reached when scrollY equals the child's measured height minus the
            // scroll view's own height.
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
        // Network and JSON work stay off the main thread; results come back through
        // activity.runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody=new HttpBody()
                            .add("user",My.user)
                            .add("command", "forum_search")
                            .add("num",String.valueOf(num))
                            .add("content",activity.content)
                            .build();
                    String responseData= Module.http(activity.URL,requestBody);
                    JSONObject responseMsg=new JSONObject(responseData);
                    if (responseMsg.getInt("code")==1){
                        final List<Bean> pageData=new ArrayList<>();
                        String dataJson= responseMsg.getString("data");
                        // Gson yields a list of string maps, so every numeric field below needs
                        // explicit parsing.
                        List<Map<String,String>> jsonList=new Gson().fromJson(dataJson,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int listSize=jsonList.size();
                        // e.g. 15 rows keeps paging open and moves num from 0 to 1; 4 rows closes
                        // it.
                        isLoadMore=listSize==15;
                        num++;
                        // The activity-level empty view is shown only if the user tab's isData1 is
                        // false, so it appears only when neither tab has results.
                        if (listSize==0&&!isAdd){
                            activity.runOnUiThread(() -> {
                                emptySpace.setVisibility(View.VISIBLE);
                                if (!activity.isData1){
                                    activity.emptySpace.setVisibility(View.VISIBLE);
                                }
                            });
                        }else if (listSize>0&&!isAdd){
                            activity.runOnUiThread(()->{
                                emptySpace.setVisibility(View.GONE);
                                activity.tableSpace.setVisibility(View.VISIBLE);
                                activity.emptySpace.setVisibility(View.GONE);
                            });
                            // Tells the user tab, through its own empty check, that this tab has
                            // rows.
                            activity.isData2=true;
                        }
                        // End marker for a first page of 1 to 14 rows or an appended page whose
                        // size is not 15.
                        if ((listSize>0&&listSize<15)||(isAdd&&listSize!=15)){
                            activity.runOnUiThread(()-> bottomSpace.setVisibility(View.VISIBLE));
                        }
                        for (Map<String,String> jsonList_c:jsonList){
                            String head=Module.filter(jsonList_c.get("head"));
                            String content=jsonList_c.get("content");
                            String gender;
                            // A gender value of 1 selects the girl icon; any other number selects
                            // the boy icon, both built from My.url.
                            if (Integer.parseInt(jsonList_c.get("gender"))==1){
                                gender= My.url+"file/public/girl.png";
                            }else {
                                gender=My.url+"file/public/boy.png";
                            }
                            // time_smtp is parsed as a long and handed to Module.strToTime for the
                            // displayed text.
                            String time=Module.strToTime(Long.parseLong(jsonList_c.get("time_smtp")));
                            String praiseImg;
                            // praise_state 1 picks praise_2.png, any other value praise_1.png.
                            if (Integer.parseInt(jsonList_c.get("praise_state"))==1){
                                praiseImg=My.url+"file/public/praise_2.png";
                            }else {
                                praiseImg=My.url+"file/public/praise_1.png";
                            }
                            // Each of the three image fields goes through Module.filter, as head
                            // does.
                            String image_1=Module.filter(jsonList_c.get("image_1"));
                            String image_2=Module.filter(jsonList_c.get("image_2"));
                            String image_3=Module.filter(jsonList_c.get("image_3"));
                            int vip=Integer.parseInt(jsonList_c.get("vip"));
                            Bean bean=new Bean();
                            bean.head=head;
                            bean.name=jsonList_c.get("name");
                            bean.vip=vip;
                            bean.gender=gender;
                            bean.address=jsonList_c.get("address");
                            bean.label=jsonList_c.get("label");
                            bean.content=content;
                            bean.image_1=image_1;
                            bean.image_2=image_2;
                            bean.image_3=image_3;
                            bean.praiseImg=praiseImg;
                            bean.praise=jsonList_c.get("praise");
                            bean.comment=jsonList_c.get("comment");
                            bean.time=time;
                            bean.id=jsonList_c.get("id");
                            pageData.add(bean);
                        }
                        // Appending hands rows to the existing adapter, so it needs a prior first
                        // load to have created myListAdapter; a first load replaces manager and
                        // adapter and scrolls to the top.
                        activity.runOnUiThread(()->{
                            if (isAdd){
                                myListAdapter.addData(pageData);
                            }else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new SearchForumAdapter(pageData,context);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll=view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    } else {
                        String error_msg= responseMsg.getString("msg");
                        // The server's msg is passed to Module.ta; num was not advanced, so a
                        // re-armed append asks for the same page.
                        activity.runOnUiThread(()->{
                            Module.ta(context,error_msg);
                            if (isAdd){
                                isLoadMore=true;
                            }
                        });
                    }
                } catch (IOException e) {
                    activity.runOnUiThread(()->{
                        if (isAdd){
                            Module.ta(activity,"加载失败，请重试");
                            isLoadMore=true;
                        }else {
                            RelativeLayout contentSpace=view.findViewById(R.id.contentSpace);
                            // The error view's callback reruns a full first load.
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
                            // For parse errors the callback is empty, so this view offers no
                            // reload.
                            Module.requestErrorView(contentSpace,()->{},false,context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // This tab marks itself finished; loadSpace is hidden here only when the user tab
                // has already cleared isLoadSuccess1.
                activity.isLoadSuccess2=false;
                if (!activity.isLoadSuccess1){
                    activity.runOnUiThread(()->activity.loadSpace.setVisibility(View.GONE));
                }
            }
        }.start();
    }
}
