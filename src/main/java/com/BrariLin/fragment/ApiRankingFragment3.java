/*
 * Shows a paged list of named entries fetched with the "plate_list" command, plus a card that
 * hands taps to the host activity's dialogStart. onCreateView starts the first load, and reaching
 * the bottom of the scroll view starts an append while isLoadMore allows it. loadData builds
 * id-and-name beans on a worker thread and posts all view changes to the UI thread. delete removes
 * the row at position and lowers the shared offset num, which loadData raises; both change num
 * under the fragment's lock.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiRanking;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiRankingCustomizeAdapter;
import com.BrariLin.project.ApiRankingCustomizeBean;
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

public class ApiRankingFragment3 extends Fragment {

    public View view;
    public RelativeLayout loadSpace,bottomSpace;
    public RecyclerView list;
    public LinearLayout emptySpace;
    public ApiRankingCustomizeAdapter myListAdapter;
    /**
     * num counts rows currently held and is the offset sent with each request; position is the
     * adapter index delete removes and must be set before delete is called.
     */
    public int num=0,position;
    /**
     * A reply of exactly 20 rows means another page may exist; a shorter one ends paging.
     */
    private final int PAGE_NUM = 20;
    /**
     * Set true only after a full page, cleared by the scroll listener before each append, and
     * re-armed when an append fails.
     */
    private boolean isLoadMore;
    private ApiRanking activity;
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.api_ranking_customize, container, false);
        context = view.getContext();
        // The cast ties this fragment to an ApiRanking host, whose URL is the request endpoint and
        // whose dialogStart handles the card tap; any other host throws ClassCastException.
        activity = (ApiRanking)view.getContext();

        GifImageView load = view.findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        ImageView addIcon = view.findViewById(R.id.addIcon);
        // The add icon is loaded from the server base URL with the shared request options and a
        // cross-fade.
        Glide.with(context).load(My.url+"file/public/add2.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(addIcon);

        loadSpace = view.findViewById(R.id.loadSpace);
        list = view.findViewById(R.id.list);
        emptySpace = view.findViewById(R.id.emptySpace);
        bottomSpace = view.findViewById(R.id.bottomSpace);
        CardView dialog = view.findViewById(R.id.dialog);
        dialog.setOnClickListener(activity::dialogStart);

        //滑动监听
        NestedScrollView scroll = view.findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View contentView = scrollView.getChildAt(0);
            // Content 2500 px tall in a 1500 px viewport gives 1000; scrollY reaches that only at
            // the bottom.
            int maxScrollY = contentView.getMeasuredHeight() - scrollView.getMeasuredHeight();
            if (scrollY == maxScrollY) {
                if (isLoadMore) {
                    // Cleared first so repeated scroll callbacks at the bottom cannot start
                    // overlapping requests.
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });

        loadData(false);
        return view;
    }

    //加载数据
    public void loadData(boolean isList){
        // Network and parsing run off the main thread; every view change is posted through
        // runOnUiThread.
        new Thread(){
            @Override
            public void run(){
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("num", String.valueOf(num))
                            .add("command", "plate_list")
                            .build();
                    String result = Module.http(activity.URL, body);
                    JSONObject jsonObject = new JSONObject(result);
                    // Code 1 means success with a "data" array; other codes carry a "msg".
                    if (jsonObject.getInt("code")==1){
                        List<ApiRankingCustomizeBean> data = new ArrayList<>();
                        String result2 = jsonObject.getString("data");
                        List<Map<String, String>> list;
                        list = new Gson().fromJson(result2, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int listSize = list.size();
                        isLoadMore = listSize == PAGE_NUM;
                        // Locked on the fragment, the same monitor delete uses, so a page arriving
                        // while a row is deleted cannot lose either update to num.
                        synchronized (ApiRankingFragment3.this) { num+=listSize; }

                        // The empty view is only decided on a fresh load, so an empty appended
                        // page keeps existing rows visible.
                        if (listSize == 0 && !isList){
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        }else if (listSize > 0 && !isList){
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // A short, non-empty page or an empty appended page shows the end-of-list
                        // footer.
                        if ((listSize > 0 || isList) && listSize<PAGE_NUM){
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

                        // Only id and name are kept from each row.
                        for (Map<String, String> item : list) {
                            ApiRankingCustomizeBean bean = new ApiRankingCustomizeBean();
                            bean.id = item.get("id");
                            bean.name = item.get("name");

                            data.add(bean);
                        }
                        // The finished list is handed over at once; a fresh load also resets the
                        // layout manager and scrolls to the top.
                        activity.runOnUiThread(() -> {
                            if (isList){
                                myListAdapter.addData(data);
                            }else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                ApiRankingFragment3.this.list.setLayoutManager(layoutManager);//布局对齐方式

                                myListAdapter = new ApiRankingCustomizeAdapter(data, context);
                                ApiRankingFragment3.this.list.setAdapter(myListAdapter);

                                NestedScrollView scroll = view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    }else {
                        // Server-side failure: the message is shown, and an append re-arms paging
                        // so the same offset can be retried.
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
                    // shows an error view whose retry runs loadData(false).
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
                    // Unreadable reply: a fresh load shows the JSON error text with a no-op retry
                    // action.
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
                // After any fresh load, successful or ending in a handled failure, the loading
                // overlay is passed to Module.cardEnd on the UI thread.
                if (!isList) {
                    RelativeLayout loadSpace = view.findViewById(R.id.loadSpace);
                    activity.runOnUiThread(() -> Module.cardEnd(loadSpace));
                }
            }
        }.start();
    }

    //删除
    public void delete(){
        int left;
        // left keeps the value from this decrement: with one row held, num goes from 1 to 0 and
        // the empty view is shown; with 20 loaded and one deleted, the next page request starts
        // from 19.
        synchronized (this) { left = --num; }
        myListAdapter.removeItem(position);
        if (left == 0) {
            emptySpace.setVisibility(View.VISIBLE);
        }
    }

}
