/*
 * Shows a paged forum list. onCreateView sets up three things: a pull-to-refresh that resets the
 * offset and reloads, a bottom-of-list scroll trigger that appends the next page, and a publish
 * button that hands off to the host Home activity. loadForum fetches each page on a background
 * thread with the server's forum_list command, turns the JSON rows into Bean objects and posts
 * every view change back through Home.instance.runOnUiThread. The num field (rows to skip) and the
 * isLoadMore field (whether another page may be requested) are shared by the UI thread and the
 * loader threads. delete keeps num in step when a row is removed locally.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.BrariLin.project.Bean;
import com.BrariLin.project.MyListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment2 extends Fragment {

    public View view; // 存储当前视图
    public RecyclerView view_2_list;
    private Context context; // 存储上下文
    private MyListAdapter myListAdapter;
    /**
     * Offset sent to the server as num, the count of rows to skip. It grows by PAGE_NUM after each
     * successful page, drops by one for each local delete and goes back to 0 on refresh.
     */
    public int num = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loadSpace;
    /**
     * Gate for the bottom scroll trigger. It is set true only when a full page arrives.
     */
    private boolean isLoadMore;
    private final int PAGE_NUM = 10; // 指定每页多少条数据

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_2, container, false); // 加载视图
        context = view.getContext(); // 获取上下文

        top(Module.getStatusBarHeight(Home.instance));

        view_2_list = view.findViewById(R.id.view_2_list); // 获取列表

        loadSpace = view.findViewById(R.id.view_2_loadSpace);

        // 添加到底刷新
        RecyclerView.OnScrollListener onScrollLoad = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When canScrollVertically(1) is false the list cannot move further down, so the
                // user is at the last row. The scroll must also be idle and isLoadMore set before
                // an append request starts.
                if (newState==RecyclerView.SCROLL_STATE_IDLE && !view_2_list.canScrollVertically(1) && isLoadMore){
                    // Cleared before the request starts, so more idle events during the request
                    // cannot send the same offset twice.
                    isLoadMore = false;
                    loadForum(true);
                }
            }
        };
        view_2_list.addOnScrollListener(onScrollLoad);

        swipeRefreshLayout = view.findViewById(R.id.newListSpace);
        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Refresh restarts from the first row and passes false, which replaces the adapter
            // instead of appending to it.
            synchronized (MyFragment2.this) { num = 0; }
            loadForum(false);
        });

        ImageView issueView = view.findViewById(R.id.issue);

        // 获取所在的Home活动
        Home activity = (Home) getActivity();

        // 话题发布
        issueView.setOnClickListener(view -> {
            if (activity != null)
                activity.issue();
        });

        // 返回视图
        return view;
    }

    // 头部背景适配导航栏
    private void top(int h) {
        RelativeLayout topSpace = view.findViewById(R.id.view_2_top);
        // The cast requires the top area's parent to be a LinearLayout. Its height is set to the
        // status bar height passed in from onCreateView.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topSpace.getLayoutParams();
        layoutParams.height = h;
        topSpace.setLayoutParams(layoutParams);
    }

    // 获取数据
    public void loadForum(boolean isNewList) {
        // 多线程
        new Thread(){
            // isNewList true appends the page to the existing adapter. False builds a new layout
            // manager and adapter and replaces what the list showed.
            @Override
            public void run() {
                try {
                    // 请求数据
                    String response = Module.http(My.url + "main/forum/Forum.php", new HttpBody()
                            .add("user", My.user) // 用户凭证
                            .add("command", "forum_list") // 请求命令
                            .add("num", Integer.toString(num)) // 跳过数量
                            .build());
                    // 解析数据
                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("code"); // 拿状态码

                    // Any other code is a server-side failure, and its msg is shown in the content
                    // area.
                    if (code == 1) { // 成功

                        // 初始化集合
                        List<Bean> list = new ArrayList<>();

                        // 移除加载动画
                        if (!isNewList) {
                            LinearLayout loadSpace = view.findViewById(R.id.view_2_loadSpace);
                            Home.instance.runOnUiThread(() -> {
                                loadSpace.setVisibility(View.GONE);
                            });
                        }

                        // 获取Data数组
                        String data = object.getString("data");
                        // GSON解析数组
                        List<Map<String, String>> dataList = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>(){}.getType());

                        // 数据数量等于每页数量时才可加载更多
                        isLoadMore = dataList.size() == PAGE_NUM;

                        // Advances by PAGE_NUM even when the page is short. For example, the first
                        // load moves num from 0 to 10, so the second request skips 10 rows. A
                        // short page leaves isLoadMore false, so no further append is triggered
                        // until a refresh.
                        synchronized (MyFragment2.this) { num += PAGE_NUM; } // 递增加载

                        // 遍历每一组数据
                        for (Map<String, String> map : dataList) {

                            String head = Module.filter(map.get("head")); // 获取用户头像
                            String content = map.get("content"); // 获取用户发布的内容
                            // A gender of 1 selects girl.png and any other number selects boy.png.
                            // The praise_state line below uses the same rule to choose between the
                            // two praise icons.
                            String gender = Integer.parseInt(map.get("gender")) == 1 ? My.url+"file/public/girl.png" : My.url+"file/public/boy.png"; // 获取性别并转换为URL路径
                            // time_smtp is parsed as a long and formatted by Module.strToTime.
                            String time = Module.strToTime(Long.parseLong(map.get("time_smtp"))); // 获取发布时间
                            String praiseImg = Integer.parseInt(map.get("praise_state")) == 1 ? My.url + "file/public/praise_2.png" : My.url + "file/public/praise_1.png"; // 获取点赞状态 (点赞图标的网络地址)
                            String image_1 = Module.filter(map.get("image_1")); // 内容配图1
                            String image_2 = Module.filter(map.get("image_2")); // 内容配图2
                            String image_3 = Module.filter(map.get("image_3")); // 内容配图3

                            int vip = Integer.parseInt(map.get("vip"));

                            // 添加到List中
                            Bean obj = new Bean(); // 创建Bean对象
                            obj.head = head; // 头像
                            obj.name = map.get("name"); // 名称
                            obj.vip = vip;
                            obj.gender = gender; // 对应性别
                            obj.address = map.get("address"); // 发布地址
                            obj.label = map.get("label"); // 标签
                            obj.content = content; // 发布内容
                            obj.image_1 = image_1; // 第一张配图
                            obj.image_2 = image_2; // 第二张配图
                            obj.image_3 = image_3; // 第三张配图
                            obj.praiseImg = praiseImg; // 点赞状态
                            obj.praise = map.get("praise"); // 点赞数量
                            obj.comment = map.get("comment"); // 评论数量
                            obj.time = time; // 发布时间
                            obj.id = map.get("id");

                            // Rows go into this request's own list, which the UI posts below use.
                            list.add(obj); // 加入到集合

                        }

                        // Replace mode builds the layout manager and adapter on this worker thread
                        // but attaches them only on the UI thread. Append mode hands the list to
                        // myListAdapter, which must already exist from an earlier replace load.
                        if (!isNewList) {

                            // 创建垂直布局管理器
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);


                            // 设置垂直列表
                            Home.instance.runOnUiThread(()->{
                                view_2_list.setLayoutManager(linearLayoutManager);
                            });

                            // 发布到列表适配器
                            myListAdapter = new MyListAdapter(list, context);

                            // 设置adapter到列表
                            Home.instance.runOnUiThread(()->{
                                view_2_list.setAdapter(myListAdapter);
                            });

                        }else {
                            // 将数据添加到适配器中
                            Home.instance.runOnUiThread(()-> myListAdapter.addData(list));
                        }

                    } else { // 失败

                        String msg = object.getString("msg"); // 获取服务器返回的"失败缘由"
                        Home.instance.runOnUiThread(() -> {
                            Module.requestErrorView(view.findViewById(R.id.contentSpace), () -> {
                            }, false, msg);

                            // 移除加载动画
                            loadSpace.setVisibility(View.GONE);
                        });

                    }

                } catch (IOException e) {
                    // For a network failure in append mode, a toast is shown and isLoadMore is
                    // restored so that scrolling to the bottom retries the same offset. In replace
                    // mode, an error view offers a retry callback that shows the loading area,
                    // resets num to 0 and reloads from scratch.
                    Home.instance.runOnUiThread(()->{
                        if (isNewList) {
                            Module.ta(Home.instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            Module.requestErrorView(view.findViewById(R.id.contentSpace), ()->{
                                loadSpace.setVisibility(View.VISIBLE);
                                num = 0;
                                loadForum(false);
                            });
                            loadSpace.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    // Parse failures split the same way. The replace-mode error view gets an empty
                    // retry callback and the json_error string.
                    Home.instance.runOnUiThread(()->{
                        if (isNewList) {
                            Module.ta(Home.instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            Module.requestErrorView(view.findViewById(R.id.contentSpace), ()->{}, false, context.getResources().getString(R.string.json_error));
                            loadSpace.setVisibility(View.GONE);
                        }
                    });
                }
                // 关闭下拉刷新
                Home.instance.runOnUiThread(() -> {
                    // Runs after the success path and after both catches, so in each of those
                    // cases the pull-to-refresh spinner is turned off.
                    swipeRefreshLayout.setRefreshing(false);
                });
            }
        }.start();
    }

    // 删除指定位置的数据
    public void delete(int position) {
        // A position of -1 is ignored, and num and the adapter stay unchanged.
        if (position != -1){
            // Decrementing num stops the next page from skipping a row. With 10 rows loaded and
            // one deleted, the server's old 11th row now sits at index 9, so the next request
            // skips 9.
            synchronized (this) { num--; }
            myListAdapter.removeItem(position);
        }
    }
}
