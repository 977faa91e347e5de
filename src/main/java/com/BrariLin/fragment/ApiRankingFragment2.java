/*
 * Shows a paged, numbered list of user entries (avatar, name, experience and level) fetched from
 * the server with the "experience_list" command. onCreateView inflates the layout, wires a scroll
 * listener and starts the first load; later loads fire when the scroll view reaches its bottom.
 * loadData sends the current offset num, parses the JSON reply on a worker thread and posts every
 * view change back to the UI thread. The fields num, isLoadMore and rankingNum carry paging state
 * between calls, and onCreateView must run before any load because loadData reads view and
 * activity.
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
import com.BrariLin.adapter.ApiRankingExperienceAdapter;
import com.BrariLin.api.ApiRanking;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiRankingExperienceBean;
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

public class ApiRankingFragment2 extends Fragment {

    public View view;
    public RelativeLayout loadSpace,bottomSpace;
    public RecyclerView list;
    public LinearLayout emptySpace;
    public ApiRankingExperienceAdapter myListAdapter;
    /**
     * Number of rows received so far; sent as the "num" offset in each request and advanced by the
     * size of every successful page.
     */
    public int num=0;
    /**
     * A reply of exactly 20 rows means more may follow; anything shorter marks the end of the
     * list.
     */
    private final int PAGE_NUM = 20;
    /**
     * Gate for the next appended load: set true only after a full page, cleared by the scroll
     * listener before it starts a request, and set true again when an appended load fails so the
     * user can retry by scrolling.
     */
    private boolean isLoadMore;
    /**
     * Rank printed on the next row; reset to 1 on a fresh load and incremented per row, so after a
     * first page of 20 the next page starts at 21.
     */
    private int rankingNum=1;
    private ApiRanking activity;
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.api_ranking_wallet, container, false);
        context = view.getContext();
        // The cast means this fragment only works inside an ApiRanking activity, whose URL field
        // is the request endpoint; any other host throws ClassCastException here.
        activity = (ApiRanking)view.getContext();

        GifImageView load = view.findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadSpace = view.findViewById(R.id.loadSpace);
        list = view.findViewById(R.id.list);
        emptySpace = view.findViewById(R.id.emptySpace);
        bottomSpace = view.findViewById(R.id.bottomSpace);

        //滑动监听
        NestedScrollView scroll = view.findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View contentView = scrollView.getChildAt(0);
            // For content 3000 px tall in a 1800 px viewport this is 1200, and scrollY equals it
            // only at the very bottom.
            int maxScrollY = contentView.getMeasuredHeight() - scrollView.getMeasuredHeight();
            if (scrollY == maxScrollY) {
                if (isLoadMore) {
                    // Cleared before loading so further scroll events at the bottom do not start a
                    // second request for the same offset.
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });

        loadData(false);
        return view;
    }

    /**
     * isList true appends the next page to the existing adapter; false is a fresh load that shows
     * the loading overlay, decides the empty view, resets ranking numbers and replaces the
     * adapter.
     */
    private void loadData(boolean isList) {
        RelativeLayout loadSpace = view.findViewById(R.id.loadSpace);
        if (!isList){
            loadSpace.setVisibility(View.VISIBLE);
        }
        // Network and parsing run on a plain thread; views are only touched inside runOnUiThread
        // because Android allows view changes only on the main thread.
        new Thread(){
            @Override
            public void run(){
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("num", String.valueOf(num))
                            .add("command", "experience_list")
                            .build();
                    String result = Module.http(activity.URL,body);
                    JSONObject jsonObject = new JSONObject(result);
                    // Code 1 means success with a "data" array; any other code carries a "msg"
                    // shown to the user.
                    if (jsonObject.getInt("code")==1){
                        List<ApiRankingExperienceBean> data = new ArrayList<>();
                        String result2 = jsonObject.getString("data");
                        List<Map<String, String>> list;
                        // Every row becomes a map of string to string, so all fields are read as
                        // text.
                        list = new Gson().fromJson(result2, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int listSize = list.size();
                        // For example 20 rows sets it true and 7 rows sets it false.
                        isLoadMore = listSize == PAGE_NUM;
                        num+=listSize;

                        // The empty view is only decided on a fresh load; an empty appended page
                        // leaves the current rows in place.
                        if (listSize == 0 && !isList){
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        }else if (listSize > 0 && !isList){
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // A short, non-empty page, or an empty appended page, shows the end-of-list
                        // footer.
                        if (listSize<PAGE_NUM && (listSize > 0 || isList)){
                            activity.runOnUiThread(() -> {
                                RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }else if (!isList){
                            activity.runOnUiThread(() -> {
                                RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        if (!isList) {
                            rankingNum = 1;
                        }
                        for (Map<String, String> item : list) {
                            ApiRankingExperienceBean bean = new ApiRankingExperienceBean();
                            String head = Module.filter(item.get("head"));
                            bean.head = head;
                            bean.num = String.valueOf(rankingNum);
                            bean.user = item.get("user");
                            bean.name = item.get("name");
                            bean.experience = item.get("experience");

                            String levelTitle = item.get("level_title");
                            // A level of 5 with title "Gold" gives "LV.5(Gold)"; a null or empty
                            // title leaves "LV.5".
                            String level = "LV."+item.get("level");
                            if (!Objects.equals(levelTitle, "") && levelTitle != null){
                                level +="("+levelTitle+")";
                            }
                            bean.level = level;

                            data.add(bean);
                            rankingNum++;
                        }
                        // data is filled on the worker thread and handed over once complete, so
                        // the adapter never sees a half-built list.
                        activity.runOnUiThread(() -> {
                            if (isList){
                                myListAdapter.addData(data);
                            }else {
                                // A fresh load replaces the layout manager and adapter, dropping
                                // any earlier rows, then scrolls back to the top.
                                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                ApiRankingFragment2.this.list.setLayoutManager(layoutManager);//布局对齐方式

                                myListAdapter = new ApiRankingExperienceAdapter(data, context);
                                ApiRankingFragment2.this.list.setAdapter(myListAdapter);

                                NestedScrollView scroll = view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    }else {
                        // A server-side failure shows its message; on an append it re-arms
                        // isLoadMore so scrolling to the bottom tries the same offset again.
                        String msg = jsonObject.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(context, msg);
                            if (isList){
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException exception) {
                    // Network failure: an append shows a toast and re-arms paging; a fresh load
                    // swaps the content area for an error view whose retry runs loadData(false).
                    activity.runOnUiThread(() -> {
                        if (isList){
                            Module.ta(activity, "加载失败，请重试");
                            isLoadMore = true;
                        }else {
                            RelativeLayout loadSpace = view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(loadSpace, () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // Unreadable reply: an append behaves as with a network failure, while a fresh
                    // load shows the JSON error text with a retry action that does nothing.
                    activity.runOnUiThread(() -> {
                        if (isList){
                            Module.ta(activity, "数据解析失败，请重试");
                            isLoadMore = true;
                        }else {
                            RelativeLayout loadSpace = view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(loadSpace, () -> {}, false, context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Placed after the try so the overlay looked up at the start of this call is
                // hidden after a fresh load whether it succeeded or hit a handled failure.
                if (!isList) {
                    activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }
        }.start();
    }
}
