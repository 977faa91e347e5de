/*
 * Shows a paged list of chat messages fetched from a backend, loading another page when the user
 * scrolls to the bottom of a nested scroll view. onCreateView finds the views, attaches the scroll
 * listener and starts the first load. loadData sends the request on a background thread, parses
 * the JSON reply into beans, and updates visibility and the adapter on the UI thread through the
 * host activity. The offset num and the flag isLoadMore are shared by the scroll listener and the
 * worker thread: num grows by each page's size, and isLoadMore is cleared before a load-more
 * request, then set again when a full page arrives or a load-more fails.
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
import com.BrariLin.api.ApiChat;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiChatMessAdapter;
import com.BrariLin.project.ApiChatMessBean;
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

//个人聊天记录——聊天记录
public class ApiChatFragment2 extends Fragment {
    private ApiChat activity;
    private Context context;
    public View view;
    public LinearLayout emptySpace;
    public RecyclerView list;
    private boolean isLoadMore;
    public int position;
    /**
     * Offset sent as "num": the count of rows received so far, so after two full pages of 15 the
     * next request sends 30.
     */
    public int num = 0;
    /**
     * A page of exactly this many rows is taken to mean more may follow; any smaller page ends
     * paging.
     */
    private final int PAGE_NUM = 15;
    public ApiChatMessAdapter myListAdapter;
    private final String URL = My.url + "main/backend/chat/AdminChat.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.api_chat_private, container, false);
        context = view.getContext();
        // The host must be an ApiChat or this cast throws ClassCastException.
        activity = (ApiChat) view.getContext();

        GifImageView loadImage = view.findViewById(R.id.load);
        loadImage.setImageResource(R.drawable.load);

        emptySpace = view.findViewById(R.id.emptySpace);
        list = view.findViewById(R.id.list);

        NestedScrollView bottomNestedScrollView = view.findViewById(R.id.scroll);

        bottomNestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

            // Fires only when scrollY reaches the maximum scroll range, e.g. child height 2000
            // minus viewport 800 gives 1200. Clearing isLoadMore first keeps repeated scroll
            // events at the bottom from starting parallel requests.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) && isLoadMore) {
                isLoadMore = false;
                loadData(true);
            }
        });

        // The first load runs with isLoad false, so it builds a new adapter instead of appending.
        loadData(false);

        return view;
    }

    /**
     * isLoad true appends to the existing adapter and reports errors with a toast; false replaces
     * the adapter and shows an error view in contentSpace.
     */
    private void loadData(boolean isLoad) {
        new Thread() {
            @Override
            public void run() {

                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("num", String.valueOf(num))
                            .add("command", "chat_mess")
                            .build();

                    //联网操作
                    String s = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        List<ApiChatMessBean> dataList = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        List<Map<String, String>> mapList = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = mapList.size();

                        // For example, 15 rows sets isLoadMore true and 7 rows sets it false.
                        if (size == PAGE_NUM) {
                            isLoadMore = true;
                        } else isLoadMore = false;

                        // Updated on the worker thread before the UI is touched, so the next
                        // request asks for the rows after this page.
                        num += size;

                        // The empty placeholder is only changed on a first load; a load-more page
                        // leaves it as it is.
                        if (size == 0 && !isLoad) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (size > 0 && !isLoad) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // A partial page, or an empty load-more page, means the list has ended,
                        // so the bottom marker is shown. A first load that is full or empty hides it.
                        if (size < PAGE_NUM && (size > 0 || isLoad)) {
                            activity.runOnUiThread(() -> {
                                RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else if (!isLoad) {
                            activity.runOnUiThread(() -> {
                                RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        // Each row is copied into a bean, with the avatar fields passed through
                        // Module.filter first; a key absent from the row gives null.
                        for (Map<String, String> m : mapList) {

                            ApiChatMessBean bean = new ApiChatMessBean();

                            String head1 = m.get("head_1");
                            String head2 = m.get("head_2");
                            String img_1, img_2;
                            img_1 = Module.filter(head1);
                            img_2 = Module.filter(head2);
                            bean.head1 = img_1;
                            bean.head2 = img_2;
                            bean.user1 = m.get("user_1");
                            bean.user2 = m.get("user_2");
                            bean.name1 = m.get("name_1");
                            bean.name2 = m.get("name_2");
                            bean.content = m.get("content");
                            bean.time = m.get("time");

                            dataList.add(bean);
                        }

                        // A load-more appends through addData on the adapter built by the earlier
                        // first load; a first load makes a new layout manager and adapter.
                        activity.runOnUiThread(() -> {
                            if (isLoad) {
                                myListAdapter.addData(dataList);
                            } else {
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                                list.setLayoutManager(linearLayoutManager);
                                myListAdapter = new ApiChatMessAdapter(dataList, context);
                                list.setAdapter(myListAdapter);
                            }
                        });

                    } else {
                        // Any code other than 1 shows the server's msg. A failed load-more sets
                        // isLoadMore again.
                        String msg = jsonObject.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(activity, msg);
                            if (isLoad) isLoadMore = true;
                        });
                    }
                } catch (IOException e) {
                    // A network failure on a first load shows an error view whose retry calls
                    // loadData(false); on a load-more it shows a toast and sets isLoadMore again
                    // so scrolling can retry.
                    activity.runOnUiThread(() -> {
                        if (isLoad) {
                            Module.ta(activity, "加载失败，请重试");
                            isLoadMore = true;
                        } else Module.requestErrorView(view.findViewById(R.id.contentSpace), () -> loadData(false));
                    });
                } catch (JSONException e) {
                    // A parse failure on a first load shows an error view with an empty callback
                    // and the json_error string, so that view starts no new request.
                    activity.runOnUiThread(() -> {
                        if (isLoad) {
                            Module.ta(activity, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else
                            Module.requestErrorView(view.findViewById(R.id.contentSpace), () -> {
                            }, false, context.getResources().getString(R.string.json_error));
                    });
                }

                // Reached after success and after either caught exception, so the loading
                // indicator in loadSpace is ended in each of those cases.
                RelativeLayout loadSpace = view.findViewById(R.id.loadSpace);
                activity.runOnUiThread(() -> Module.cardEnd(loadSpace));
            }
        }.start();
    }
}
