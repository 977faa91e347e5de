package com.BrariLin.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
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
import com.BrariLin.home.ChatSearch;
import com.BrariLin.home.Home;
import com.BrariLin.project.ChatMessAdapter;
import com.BrariLin.project.ChatMessBean;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Conversation list. Pages hold up to PAGE_NUM rows, and chatMess, userStateUpdate and
 * notificationUpdateMess edit the adapter's data in place as live events arrive.
 */
public class MyFragment3 extends Fragment { // 消息

    public View view;
    private Context context;
    private final String URL = My.url + "main/chat/Chat.php";
    private RecyclerView list;
    private List<ChatMessBean> data;
    public ChatMessAdapter myListAdapter;
    private LinearLayout loadSpace;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only after a successful first load or refresh, never by an append.
     */
    public boolean isLoadSuccess = false;
    /**
     * Unlike the forum list, this advances by the number of rows actually received.
     */
    public int num = 0; // 初始查询位置
    private boolean isLoadMore;
    /**
     * A page of 20 or 21 rows enables load-more; 19 or fewer stops it.
     */
    private final int PAGE_NUM = 20; // 单次查询消息最大数量

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* 获取上下文 */
        context = getContext();

        /* 获取视图 */
        view = inflater.inflate(R.layout.view_3, container, false);

        /* 设置顶部填充项 */
        top(Module.getStatusBarHeight(Home.instance));

        // 获取列表
        list = view.findViewById(R.id.list);

        // 获取"加载动画"
        GifImageView loadImg = view.findViewById(R.id.view_3_loadImg);

        // 获取"搜索按钮"
        ImageView searchButton = view.findViewById(R.id.search);

        // 加载动画
        loadImg.setImageResource(R.drawable.load);

        // 获取"加载空间"
        loadSpace = view.findViewById(R.id.view_3_loadSpace);

        // 设置搜索按钮监听
        searchButton.setOnClickListener(this::search);

        // 添加到底刷新
        RecyclerView.OnScrollListener onScrollLoad = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState==RecyclerView.SCROLL_STATE_IDLE && !list.canScrollVertically(1) && isLoadMore){
                    // Cleared before the request so that repeated idle events at the bottom start
                    // only one append.
                    isLoadMore = false;
                    loadData(true, false);
                }
            }
        };
        list.addOnScrollListener(onScrollLoad);

        // 下拉刷新
        swipeRefreshLayout = view.findViewById(R.id.listNew);
        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(() -> {
            num = 0;
            loadData(false, false);
        });

        // Glide.with(view) ties the icon request to this view's lifecycle.
        Glide.with(view).load(My.url + "file/public/search2.png").into(searchButton);

        /* 返回视图 */
        return view;
    }

    // 集成状态栏 - 头部填充项
    public void top(int h) {
        RelativeLayout topBack = view.findViewById(R.id.view_3_top);
        // The cast holds only while view_3_top sits inside a LinearLayout.
        LinearLayout.LayoutParams px = (LinearLayout.LayoutParams) topBack.getLayoutParams();
        px.height = h;
        topBack.setLayoutParams(px);
    }

    // 加载数据
    public void loadData(boolean todo, boolean isMess) {

        Thread loadThread = new Thread() {
            @Override
            public void run() {
                // "msg" is read before "code" is checked. A response without "msg" therefore goes
                // to the JSONException path even when code is 1.
                try {
                    // 请求数据
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user) // 用户ID
                            .add("command", "chat_mess") // 客户端请求指令
                            .add("num", String.valueOf(num)) // 初始查询位置
                            .add("mess", String.valueOf(isMess)) // 是否参与未读消息查询
                            .build();

                    // HTTP请求
                    String response = Module.http(URL, requestBody);

                    // 解析数据
                    JSONObject json = new JSONObject(response);

                    // 获取code
                    int code = json.getInt("code");

                    // 获取服务器返回的提示信息
                    String msg = json.getString("msg");

                    // 初始化数据集
                    List<ChatMessBean> pageData = new ArrayList<>();

                    // 判断是否请求成功
                    if (code == 1) { // 成功

                        // The spinner, the load flag and the unread total are handled only on a
                        // first load or refresh, never on an append.
                        if (!todo) {

                            // 移除加载动画
                            Home.instance.runOnUiThread(()->{
                                loadSpace.setVisibility(View.GONE);
                            });

                            // 获取当前页面
                            Home ac = ((Home) view.getContext());

                            // 设置为加载成功
                            isLoadSuccess = true;

                            if (isMess) {

                                // 获取到的未读消息总数
                                int mess = json.getInt("mess");

                                // 设置未读消息
                                ac.runOnUiThread(()->{
                                    // Only a positive total updates the badge or plays the sound;
                                    // zero leaves both untouched.
                                    if (mess > 0) {
                                        ac.setMess(mess);

                                        // 播放提示音
                                        if (My.isMusic) {
                                            MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.music);
                                            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                            mediaPlayer.start();
                                        }
                                    }
                                });

                            }
                        }

                        // 获取数组
                        String data = json.getString("data");
                        // gson解析数据
                        List<Map<String, String>> dataList = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        // 数据长度
                        int dataLength = dataList.size();

                        // 判断数据数量是否等于单次请求数量，等于时开启到底加载更多
                        isLoadMore = dataLength == PAGE_NUM || dataLength == (PAGE_NUM + 1);

                        // 叠加查询位置
                        num += dataLength;

                        // 遍历data
                        for (Map<String, String> map : dataList) {

                            // 创建实例化对象
                            ChatMessBean obj = new ChatMessBean();

                            // 获取ID
                            String id = map.get("id");

                            // 设置ID
                            obj.id = id;

                            // 获取头像
                            String head = Module.filter(map.get("head"));

                            // 设置头像
                            obj.head = head;

                            // 获取名称
                            obj.name = map.get("name");

                            // 设置用户ID
                            obj.user = map.get("user");

                            // 获取用户在线状态
                            boolean isOnline = !Objects.equals(map.get("online"), "0");

                            // Any value other than the string "0", including a missing field,
                            // counts as online.
                            obj.isOnline = isOnline;

                            // 内容
                            String content = map.get("content");

                            obj.content = content;

                            // 未读消息的数量
                            obj.mess = map.get("mess_num");

                            // 消息时间
                            if (Objects.equals(map.get("id"), "0")) { // ID为0的数据
                                // ID "0" marks the official default conversation, which carries no
                                // server time and always shows 00:00.
                                obj.time = "00:00";
                            } else { // 非ID为0的数据

                                String time = map.get("time");

                                // formatDateTime returns an empty string and shows a toast when
                                // the time is missing or malformed.
                                time = formatDateTime(time);

                                obj.time = time;

                            }

                            pageData.add(obj);
                        }
                    } else { // 失败

                        // 弹窗
                        Home.instance.runOnUiThread(() -> {
                            // On failure the list is not left empty; it still receives the single
                            // default official conversation built below.
                            Module.ta(Home.instance, msg);
                        });

                        // 构建ID为0的官方默认会话
                        ChatMessBean chatMessBean = new ChatMessBean();
                        // ID "0" matches the fixed-time branch used for server rows.
                        chatMessBean.id = "0";
                        chatMessBean.head = My.url + "file/public/icon.png";
                        chatMessBean.name = "星河官方";
                        chatMessBean.user = "123456";
                        chatMessBean.isOnline = false;
                        chatMessBean.content = "你好，有什么问题可以在这里留言，官方会在48小时内答复你的问题。";
                        chatMessBean.mess = "0";
                        chatMessBean.time = "00:00";

                        // 填充数据
                        pageData.add(chatMessBean);

                    }

                    // 设置列表布局管理器
                    Home.instance.runOnUiThread(() -> {

                        // 更新数据 || 初始化数据
                        if (todo) {
                            // Append path. Otherwise a fresh layout manager and adapter replace
                            // the current list.
                            myListAdapter.addData(pageData);
                        } else {

                            // 设置垂直布局
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                            list.setLayoutManager(linearLayoutManager);

                            // 创建适配器
                            myListAdapter = new ChatMessAdapter(pageData, context);

                            // 绑定数据
                            list.setAdapter(myListAdapter);

                        }
                    });

                } catch (IOException e) {
                    // A failed append shows a toast and re-enables load-more. A failed first load
                    // shows an error view whose retry restarts from offset 0.
                    Home.instance.runOnUiThread(()->{
                        if (todo) {
                            Module.ta(Home.instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            Module.requestErrorView(view.findViewById(R.id.contentSpace), ()->{
                                loadSpace.setVisibility(View.VISIBLE);
                                num = 0;
                                loadData(false, false);
                            });
                            loadSpace.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    Home.instance.runOnUiThread(()->{
                        if (todo) {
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
                    // Runs after every path, so the refresh indicator always stops.
                    swipeRefreshLayout.setRefreshing(false);
                });
            }
        };
        loadThread.start();
    }

    // 格式化返回的日期数据
    public String formatDateTime(String dateTimeStr) {
        // Input must match "yyyy-MM-dd HH:mm:ss". A message from today returns "HH:mm", one from
        // earlier this year returns "MM-dd", and an older one returns "yyyy-MM-dd".
        try {
            // 获得日历对象
            Calendar calendar = Calendar.getInstance();
            // 转换日期格式为SimpleDateFormat中提供的日期模式
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 解析传入的日期字符
            Date messTime = sdf.parse(dateTimeStr);
            // 消息本身日历
            Calendar messCale = Calendar.getInstance();
            messCale.setTime(messTime);
            // 获得当前年份
            int curYear = calendar.get(Calendar.YEAR);
            // 获得消息年份
            int messYear = messCale.get(Calendar.YEAR);
            // 设置为精度到天
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            // 获得当前年月日
            String curFormatDate2 = sdf.format(calendar.getTime());
            // 获得需要格式化日期的年月日
            String messFormatDate2 = sdf.format(messTime);
            // 判断是否为当天发送的消息
            if (curFormatDate2.equals(messFormatDate2)) {
                // 设置为时分
                sdf = new SimpleDateFormat("HH:mm");
                // The same calendar day includes the same year, so the year check below is reached
                // only for other days.
                return sdf.format(messTime);
            } else {
                // 判断是否是同一年
                if (curYear == messYear) {
                    // 设置为月日格式
                    sdf = new SimpleDateFormat("MM-dd");
                    return sdf.format(messTime);
                }
                // 不是同一年返回年月日字符串
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.format(messTime);
            }
        } catch (Exception e) {
            // Any failure, including a null or unparsable input, shows a toast and returns an
            // empty string.
            Module.ta(Home.instance, "时间格式截取失败");
            return "";
        }
    }

    // 接收聊天消息
    public void chatMess(JSONObject json, boolean isAC) {

        // 适配器初始化后才能执行
        if (myListAdapter != null) {

            // Incoming messages are dropped until the first load has created the adapter. A known
            // sender is moved to the top; an unknown one is inserted there.
            try {
                // 获取消息发送者的ID
                String id = json.getString("user");

                // 获取消息内容
                String messDataContent = json.getString("content");

                // 获取消息时间
                String messDataTime = json.getString("time");

                // 执行查询
                int index = searchListPosition(id);

                // 判断结果是否为-1，是则从列表数据顶部添加，否则更新
                if (index == -1) { // 添加

                    // 实例化数据
                    data = new ArrayList<>();

                    // 获取消息发送者的头像
                    String head = json.getString("head");
                    // 获取消息发送者的名称
                    String name = json.getString("name");

                    // 构建Bean对象
                    ChatMessBean obj = new ChatMessBean();

                    // A new conversation always starts with one unread message, whatever isAC is.
                    // Its id and isOnline are not set from the message.
                    obj.head = Module.filter(head);
                    obj.name = name;
                    obj.user = id;
                    obj.content = messDataContent;
                    obj.mess = "1";
                    obj.time = formatDateTime(messDataTime);

                    // 添加数据
                    data.add(obj);

                    // 填充到首部
                    myListAdapter.addDataTop(data);

                } else { // 更新

                    // With isAC true the unread count is stored as 0. Otherwise it is the stored
                    // count plus one; for example, "3" becomes "4".
                    int messNum = 0; // 声明未读消息默认对象，且值为0

                    if (!isAC) {
                        // 解析已有的未读消息
                        String messNumStr = myListAdapter.data.get(index).mess;

                        // 递增消息
                        messNum = Integer.parseInt(messNumStr) + 1;
                    }

                    // The first row is updated in place because moving it would not change its
                    // position.
                    if (index == 0) { // 如果是首部元素则直接更新不用理会位置变化

                        // 更新数据
                        myListAdapter.data.get(index).mess = String.valueOf(messNum);
                        myListAdapter.data.get(index).content = messDataContent;
                        myListAdapter.data.get(index).time = formatDateTime(messDataTime);

                        // 通知更新
                        myListAdapter.notifyItemChanged(index);

                    } else { // 如果是非首部元素则删除并重新填充到首部，然后通知更新

                        // 开始更新
                        ChatMessBean obj = myListAdapter.data.get(index);

                        obj.mess = String.valueOf(messNum); // 更新消息数量
                        obj.content = messDataContent; // 更新内容
                        obj.time = formatDateTime(messDataTime); // 更新消息时间

                        // Removed before being re-added so the conversation appears only once, at
                        // the top.
                        myListAdapter.data.remove(index); // 删除原有数据
                        List<ChatMessBean> dataAdapter = new ArrayList<>();
                        dataAdapter.add(obj); // 加入新集合

                        // 填充到首部
                        myListAdapter.addDataTop(dataAdapter);

                    }

                }
            } catch (JSONException ignored) {
            }
        }

    }

    // 方法，查询消息发送者的ID对应的集合里的数据的集合序列 -1=找不到该元素
    private int searchListPosition(String id) {
        // Linear scan on the user field; the first match wins.
        for (int i = 0; i < myListAdapter.data.size(); i++) {
            if (myListAdapter.data.get(i).user.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // 用户在线状态更新
    public void userStateUpdate(boolean isOnline, JSONObject all) {
        if (myListAdapter != null) {
            try {
                // The "data" field of the event holds the user ID whose state changed. An unknown
                // user is ignored.
                int index = searchListPosition(all.getString("data"));

                if (index > -1) {
                    myListAdapter.data.get(index).isOnline = isOnline;

                    // 通知更新
                    Home.instance.runOnUiThread(() -> {
                        myListAdapter.notifyItemChanged(index);
                    });
                }
            } catch (JSONException ignored) {
            }
        }
    }

    // 清零对应会话的未读消息数量，并返回清零前的数量
    public int notificationUpdateMess(String user) {
        // 执行查询列表有无对应的数据
        int index = searchListPosition(user);
        // This local num shadows the paging field, so the paging offset is not affected here.
        int num = 0; // 未读消息默认为0

        if (index != -1) {

            // 如果从adapter里找到了对应的bean数据，那么就需要对列表数据进行同步
            // 获得消息数量
            num = Integer.parseInt(myListAdapter.data.get(index).mess); // 保存好等会要减去的消息数量
            // The previous count is already saved in num and returned below, so the caller can
            // subtract it.
            myListAdapter.data.get(index).mess = "0"; // 被消耗完则回零

            // 渲染列表UI
            myListAdapter.notifyItemChanged(index);
        }

        // Returns 0 when the user has no row in the list.
        return num;
    }

    // 搜索
    private void search(View view) {
        startActivity(new Intent(context, ChatSearch.class));
    }

    // 删除指定用户的会话数据
    public void delete(String id) {
        int index = searchListPosition(id);
        if (index > -1) {
            // Lowering num keeps the next page offset in step with the removed row.
            num--;
            myListAdapter.removeItem(index);
        }
    }

}
