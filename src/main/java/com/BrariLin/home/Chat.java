/*
 * Runs a one-to-one chat screen. It pages message history from a single chat endpoint in blocks of
 * twenty and shows it through ChatAdapter. Text, image and voice messages go out as multipart
 * posts on background threads, and their results are applied back on the UI thread. Incoming
 * messages, presence changes and read receipts reach the screen through public methods, and read
 * state goes out as JSON written to MyService.outputStream. Several fields are shared across these
 * paths: num is the offset for the next history page, bottomPosition indexes the newest row,
 * nowTime decides time breaks between bubbles, and sendContent is the preview handed to
 * Home.fragment3 in onDestroy. Sending stays blocked until the first history load finishes and
 * sets isSendMessage.
 */
package com.BrariLin.home;

import static android.Manifest.permission.RECORD_AUDIO;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.interent.GlideEngine;
import com.BrariLin.project.ChatAdapter;
import com.BrariLin.project.ChatBean;
import com.BrariLin.project.FloatingWindowService;
import com.BrariLin.project.TcpCommand;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * The suppression covers the deprecated platform calls used below, such as startActivityForResult,
 * onBackPressed, getRunningServices and the pre-Oreo vibrate(long).
 */
@SuppressWarnings("deprecation")
public class Chat extends AppCompatActivity {
    /**
     * Holds the application context. Glide loads made with it follow the application lifecycle
     * rather than this activity's, and it also resolves colours.
     */
    private Context context;
    /**
     * The activity used for adapters, layout managers and Module.ta messages. restartSend replaces
     * it with whatever activity it is given.
     */
    private Activity instance;
    /**
     * user is the peer id from the launching intent. nowTime is the "yyyy-MM-dd HH:mm:ss" time of
     * the newest message. sendContent is the conversation preview pushed on destroy and stays null
     * until something sets it. toHead is the peer's head value returned by the first load.
     */
    private String user, chatName, nowTime, sendContent, toHead;
    /**
     * Stays true while the send card is hidden. The next non-empty text therefore fades the card
     * in once instead of restarting the animation on every keystroke.
     */
    private boolean isCareAmin = true;
    /**
     * Counts the messages known locally and is sent as the "num" paging offset. It grows with each
     * loaded page, each successful send and each incoming message, and shrinks on delete and
     * recall.
     */
    public int num = 0;
    /**
     * isLoadMore is true only after a full page arrived, so reaching the top can ask for another
     * page; it is cleared while a page request is in flight. isSendMessage gates send() and
     * audioSend() until the first load has finished.
     */
    private boolean isLoadMore = false, isSendMessage = false;
    /**
     * True while the bubble operation popup is shown; onBackPressed closes the popup before doing
     * anything else.
     */
    public boolean isChatOperate = false;
    private boolean isOnline = false;
    /**
     * Adapter index of the newest message. The first load sets it to len - 1 (20 rows gives 19),
     * and each sent, received, deleted or recalled message moves it by one.
     */
    public int bottomPosition = 0;
    /**
     * isRequestMess comes from the intent and makes the first load also fetch an unread count for
     * Home. isRead is true after the peer reports read state 1 or 2. isSendRead limits the reply
     * notification("2") to one per read cycle.
     */
    private boolean isRequestMess, isRead = false, isSendRead = false;
    /**
     * GET_AUTO_CODE tags the record-audio permission request, OPERATE_UPDATE_CODE tags the
     * ChatQuery result, and REQUEST_OVERLAY_PERMISSION tags the overlay settings screen.
     */
    private final int GET_AUTO_CODE = 1, OPERATE_UPDATE_CODE = 3, REQUEST_OVERLAY_PERMISSION = 4;
    private RecyclerView list;
    private ChatAdapter myListAdapter;
    private CardView cardView;
    private EditText editText;
    /**
     * Path of the file attached to the next upload. A picked image sets it, startRecording points
     * it at the recording, and sendMessage reads it when the worker thread runs.
     */
    private String filePath = "";
    /**
     * isSelectImg routes send() to the image path even with empty text. isPanel records whether
     * the function panel is open. isPanelIcon makes the panel icons load once. isDelete is set
     * when ChatQuery reports cleared history and is checked in onDestroy.
     */
    private boolean isSelectImg = false, isPanel = false, isPanelIcon = false, isDelete = false;
    public LinearLayout deleteLayout;
    /**
     * isRecording keeps the one-second timer loop alive. isSoundState is true while the
     * hold-to-talk card replaces the text box. isSound turns false when the finger slides onto the
     * cancel area.
     */
    private boolean isRecording, isSoundState, isSound;
    private MediaRecorder mediaRecorder;
    /**
     * audioTime counts whole recorded seconds. audioId grows with each recording so that an older
     * timer thread notices it is stale and exits. black is the block code from the server or from
     * ChatQuery: 1 or 3 shows one notice, 2 the other, and any other value leaves input visible.
     */
    private int audioTime = 0, audioId = 0, black = 0;
    /**
     * firstVisibleItemPosition is refreshed when scrolling settles and feeds setItem. heightOffset
     * caches the window y of the popup view and is measured on the first popup, while it is still
     * 0.
     */
    private int firstVisibleItemPosition, heightOffset = 0;
    public RelativeLayout deleteSpace;
    /**
     * messageId is the id that deleteMessage and cancel act on, and messageContent is the text
     * that copy puts on the clipboard.
     */
    public String messageId;
    public String messageContent;
    /**
     * Recomputed whenever scrolling settles. It decides whether an incoming message scrolls the
     * list or reveals the new-message card.
     */
    private boolean isListInBottom = true;

    //设置变量
    private final int PAGE_NUM = 20;
    /**
     * Every chat request posts to this one endpoint, and the "command" field selects the
     * operation.
     */
    private final String URL = My.url + "main/chat/Chat.php";

    /**
     * Builds the screen in a fixed order. Views and listeners are bound first, and keyBoard() runs
     * after editText is found because it attaches that field. Only then does the first loadChat
     * start, since it relies on the list and its listeners.
     */
    @SuppressLint("UseCompatLoadingOrColorValueResourceCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        instance = this;
        context = getApplicationContext();

        //获取传参
        Intent intent = getIntent();
        // Either extra may be missing, which leaves user or chatName null; user is compared with
        // server data throughout.
        user = intent.getStringExtra("user");
        chatName = intent.getStringExtra("name");
        // Only the first load honours this flag; it adds the "mess" field and then passes the
        // returned count to Home.
        isRequestMess = intent.getBooleanExtra("mess", false);

        //加载loading动画
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        //加载图片
        ImageView operate = findViewById(R.id.operate);
        // Toolbar icons are fetched from fixed paths under My.url instead of being bundled as
        // resources.
        Glide.with(context).load(My.url + "file/public/operate.png").into(operate);
        ImageView sound = findViewById(R.id.sound);
        Glide.with(context).load(My.url + "file/public/sound.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(sound);
        ImageView cancel = findViewById(R.id.cancel);
        Glide.with(context).load(My.url + "file/public/cancel.png").into(cancel);
        ImageView add = findViewById(R.id.add);
        Glide.with(context).load(My.url + "file/public/add4.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(add);

        //初始化list
        list = findViewById(R.id.list);
        // A change duration of zero stops notifyItemChanged on state updates from cross-fading the
        // bubble.
        Objects.requireNonNull(list.getItemAnimator()).setChangeDuration(0);

        //初始化输入框
        editText = findViewById(R.id.edit);
        cardView = findViewById(R.id.sendSpace);
        deleteSpace = findViewById(R.id.deleteSpace);
        deleteLayout = findViewById(R.id.deleteLayout);

        //设置聊天名字
        TextView nameText = findViewById(R.id.chatName);
        nameText.setText(chatName);

        //监听编辑框
        updateText(editText);
        getEditText(editText);

        //list滚动事件
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging and the bottom check run only once scrolling has settled, so a fling
                // triggers at most one request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //获取第一个可见项位置
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    //查看记录
                    if (firstVisibleItemPosition == 0 && isLoadMore) {
                        isLoadMore = false;
                        loadChat(false, true);
                    }

                    //查看是否在底部
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    // Example: with 25 rows and row 24 the last visible, 24 == 25 - 1 makes
                    // isListInBottom true, and row 23 would make it false.
                    isListInBottom = (lastVisibleItemPosition == totalItemCount - 1);
                }

                // 根据滚动状态控制图片加载：滚动时暂停，停止时恢复
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Image requests pause during scrolling and resume when it settles, so
                    // thumbnails do not decode mid-fling.
                    Glide.with(context).resumeRequests();
                } else {
                    Glide.with(context).pauseRequests();
                }
            }
        });

        //初始化键盘监听器
        keyBoard();

        //初始化语音状态
        sound();

        //关闭通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any notification posted with this id once the chat is open.
        notificationManager.cancel(1745);

        //加载消息
        loadChat(false, false);
    }

    //请求聊天
    public void loadChat(boolean isResetLoad, boolean isNewList) {
        //显示加载
        if (!isNewList) {
            // loadChat has two modes. With isNewList false it does the initial load: it shows the
            // overlay, reads presence, block and head fields, and replaces the adapter. With
            // isNewList true it fetches the next older page and hands it to loadData. isResetLoad
            // only lets an unread last message from the peer become the preview text.
            RelativeLayout loadSpace = findViewById(R.id.loadSpace);
            loadSpace.setVisibility(View.VISIBLE);
        }

        //执行请求
        new Thread() {
            // Network and JSON parsing run on this worker thread, and every view change is posted
            // back through runOnUiThread.
            public void run() {
                try {
                    //获取数据
                    HttpBody http = new HttpBody()
                            .add("user", My.user)
                            .add("to_user", user)
                            .add("command", "chat_list")
                            .add("num", String.valueOf(num));
                    // Only the initial request carries the "mess" flag, so paging never re-fetches
                    // the unread count.
                    if (!isNewList) {
                        http.add("mess", String.valueOf(isRequestMess));
                    }
                    RequestBody requestBody = http.build();
                    String res = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(res);

                    //判断获取是否成功
                    if (jsonObject.getInt("code") == 1) {
                        List<ChatBean> arr = new ArrayList<>();
                        String time = "";
                        // Presence, last login, block code and head are read only on the initial
                        // load; later pages leave these fields unchanged.
                        if (!isNewList) {
                            if (isRequestMess) {
                                int mess = jsonObject.getInt("mess");
                                Home home = (Home) Home.instance;
                                runOnUiThread(() -> home.setMess(mess));
                            }
                            // Any nonzero is_online counts as online; login_time passes through
                            // Module.strToTime for the offline label.
                            isOnline = jsonObject.getInt("is_online") != 0;
                            time = Module.strToTime(jsonObject.getLong("login_time"));
                            black = jsonObject.getInt("black");
                            toHead = jsonObject.getString("head");
                        }
                        // loginTime is an effectively final copy of time so the UI lambda below
                        // can capture it.
                        String loginTime = time;

                        //解析数据
                        String data = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic type, letting Gson
                        // build a list of string maps from the "data" array.
                        Type type = new TypeToken<List<Map<String, String>>>() {
                        }.getType();
                        List<Map<String, String>> res_arr = gson.fromJson(data, type);

                        //遍历数据
                        int len = res_arr.size();
                        // A page of len older rows ends up before the existing ones, as
                        // scrollToPosition(len) below expects. Adding len keeps bottomPosition on
                        // the same message: bottom 19 plus a page of 20 gives 39. An empty initial
                        // reply sets it to -1.
                        if (isNewList) {
                            bottomPosition += len;
                        } else {
                            bottomPosition = len - 1;
                        }
                        // Example: 20 rows equals PAGE_NUM, so another page may follow; 7 rows
                        // means the start of the history was reached and paging stops.
                        isLoadMore = len == PAGE_NUM;
                        // After a first page of 20, num becomes 20, so the next request asks the
                        // server to skip those 20.
                        num += len;
                        for (int i = 0; i < len; i++) {
                            Map<String, String> map = res_arr.get(i);
                            String head = Module.filter(map.get("head"));
                            String chat_user = map.get("user");
                            String chat_content = map.get("content");
                            String chat_id = map.get("id");
                            String chat_type = map.get("type");
                            ChatBean item = new ChatBean();
                            if (Objects.equals(chat_type, "image")) {
                                item.size = map.get("img_size");
                            }
                            item.content = chat_content;
                            item.head = head;
                            item.isBreak = Objects.equals(map.get("break"), "1");
                            // Only rows the server flags with break "1" get a formatted time
                            // header.
                            if (item.isBreak) item.time = Module.formatDateTime(map.get("time"));
                            if (!isNewList) {
                                //判断聊天气泡
                                if (i == bottomPosition && Objects.equals(chat_user, My.user)) {
                                    item.isBottom = true;
                                    item.state = map.get("state");
                                    nowTime = map.get("time");
                                } else if (i == len - 1) {
                                    nowTime = map.get("time");
                                    if (isResetLoad && !Objects.equals(chat_user, My.user) && Objects.equals(map.get("state"), "0")) {
                                        if (Objects.equals(chat_type, "audio")) {
                                            sendContent = "[语音]";
                                        } else {
                                            sendContent = chat_content;
                                        }
                                    }
                                }
                            }
                            item.type = chat_type;
                            item.file = map.get("file");
                            item.user = chat_user;
                            item.id = chat_id;
                            arr.add(item);
                        }

                        //渲染界面
                        runOnUiThread(() -> {
                            if (isNewList) {
                                myListAdapter.loadData(arr);
                                // Scrolling to len puts the row that was first before the page was
                                // added back at the top of the view, so the reader keeps their
                                // place.
                                list.getLayoutManager().scrollToPosition(len);
                            } else {
                                // The initial load always installs a new layout manager and
                                // adapter, discarding any rows already shown.
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(linearLayoutManager);
                                myListAdapter = new ChatAdapter(arr, instance);
                                list.setAdapter(myListAdapter);
                                int count = myListAdapter.getItemCount();
                                // Without this check an empty history would scroll to position -1.
                                if (count > 0) {
                                    list.scrollToPosition(count - 1);
                                }
                                myListAdapter.notifyDataSetChanged();

                                @SuppressLint({"WrongViewCast", "CutPasteId"}) TextView onlineText = findViewById(R.id.online);
                                TextView textOnline = findViewById(R.id.onlineText);
                                LinearLayout onlineSpace = findViewById(R.id.onlineSpace);

                                //设置用户在线状态
                                if (isOnline) {
                                    onlineText.setTextColor(ContextCompat.getColor(context, R.color.green));
                                    textOnline.setText("在线");
                                } else {
                                    onlineText.setTextColor(ContextCompat.getColor(context, R.color.grey));
                                    // Offline peers show their last login time in front of the
                                    // status label, in the grey colour.
                                    textOnline.setText(loginTime + "在线");
                                }
                                onlineSpace.setVisibility(RelativeLayout.VISIBLE);

                                //黑名单状态
                                if (black == 1 || black == 2 || black == 3) {
                                    LinearLayout editSpace = findViewById(R.id.editSpace);
                                    editSpace.setVisibility(View.GONE);

                                    TextView blackText = findViewById(R.id.blackText);
                                    if (black == 1 || black == 3) {
                                        blackText.setText("对方已被你拉黑，无法发送消息");
                                    } else {
                                        blackText.setText("对方已将你拉黑，无法发送消息");
                                    }
                                    RelativeLayout blackSpace = findViewById(R.id.blackSpace);
                                    blackSpace.setVisibility(RelativeLayout.VISIBLE);
                                }
                            }
                        });
                    } else {
                        // On a server-side failure the message is shown. A failed older page
                        // re-arms isLoadMore so that scrolling to the top retries.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    isLoadMore = true;
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    isLoadMore = true;
                }
                // After an initial load, whether it succeeded or not, the overlay is removed,
                // sending is enabled and read state "1" is announced. Paging requests skip all of
                // this.
                if (!isNewList) {
                    runOnUiThread(() -> {
                        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
                        loadSpace.setVisibility(View.GONE);
                        isSendMessage = true;
                        if (myListAdapter != null) {
                            Glide.with(context).resumeRequests();
                            myListAdapter.notifyDataSetChanged();
                        }
                    });
                    notification("1");
                }
            }
        }.start();
    }

    //编辑文本框
    private void updateText(@NonNull EditText e) {
        // Controls the send card from the text content. Empty text with no image attached hides it
        // and re-arms the fade; the first non-empty change after that fades it in through
        // resetSendButton.
        e.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(e.getText()).equals("") && !isSelectImg) {
                    cardView.setVisibility(View.GONE);
                    isCareAmin = true;
                } else if (isCareAmin) {
                    resetSendButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //恢复sendSpace
    private void resetSendButton() {
        // Clears isCareAmin before showing the card, so later keystrokes do not restart the 500 ms
        // fade.
        isCareAmin = false;
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        cardView.setVisibility(View.VISIBLE);
        cardView.setAnimation(animation);
    }

    //获取页面键盘事件
    private void getEditText(@NonNull EditText e) {
        // Gaining focus means the keyboard replaces the panel, so isPanel is cleared and the list
        // is nudged to the end.
        e.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                isPanel = false;
                setItem();
            }
        });
    }

    //Item向上移动
    public void setItem(View v) {
        // Click-handler form of setItem; opening the input counts as leaving the panel.
        isPanel = false;
        setItem();
    }

    /**
     * Waits 200 ms for the keyboard or panel to resize the list, then smooth-scrolls to the last
     * row. This happens only when the reader is within PAGE_NUM rows of the end and more than four
     * rows exist. Example: 50 rows with first visible 35 gives 15 < 20 and scrolls; first visible
     * 10 gives 40 and leaves the view alone.
     */
    private void setItem() {
        if (myListAdapter != null) {
            int len = myListAdapter.data.size();
            if (len - firstVisibleItemPosition < PAGE_NUM && len > 4) {
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(200);
                            runOnUiThread(() -> {
                                int count = myListAdapter.getItemCount();
                                list.smoothScrollToPosition(count - 1);
                            });
                        } catch (InterruptedException e) {
                            // An interrupted sleep is rethrown unchecked, which ends the worker
                            // thread.
                            throw new RuntimeException(e);
                        }
                    }
                }.start();
            }
        }
    }

    //获取编辑器信息
    public void send(View v) {
        // Nothing happens until the first load has set isSendMessage, and an empty message without
        // an image is ignored.
        if (isSendMessage) {
            String content = String.valueOf(editText.getText());

            //判断信息
            if (!content.equals("") || isSelectImg) {
                String type;
                if (isSelectImg) {
                    // imgClose clears the attachment flag and preview but keeps filePath, which
                    // messageItem and the upload still read.
                    imgClose();
                    type = "image";
                } else {
                    type = "message";
                }
                // The placeholder row is added on the UI thread first, and its adapter index tells
                // the worker which row to update with the server id.
                int itemPosition = messageItem(content, type);

                new Thread() {
                    @Override
                    public void run() {
                        sendMessage(content, type, itemPosition, "image/jpg");
                    }
                }.start();
            }
        }
    }

    //发送信息
    private void sendMessage(String content, String type, int itemPosition, String format) {
        // Uploads one message and patches its placeholder row. The id from the reply replaces
        // "-1", and any failure marks the row "-2". code starts at 0, so an exception also counts
        // as a failure.
        int code = 0;
        try {
            String state = "";
            if (isRead && isOnline) {
                // State "1" goes out only while the peer is online and has reported reading,
                // telling the server the message is already seen.
                state = "1";
            }
            MultipartBody.Builder http = new HttpBody()
                    .add("user", My.user)
                    .add("command", "chat_send")
                    .add("content", content)
                    .add("to_user", user)
                    .add("state", state)
                    .getMultipartBuilder();

            //处理图片或语音文件
            File file = null;
            // Images and recordings are attached from filePath as the multipart "file" part, with
            // the format string as the media type; text messages carry no file.
            if (type.equals("image") || type.equals("audio")) {
                file = new File(filePath);
                http.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(format), file));
            }

            //发送请求
            String res = Module.http(URL, http.build());
            JSONObject jsonObject = new JSONObject(res);
            code = jsonObject.getInt("code");

            //判断是否发送成功
            if (code == 1) {
                // The "data" value is read for every type but forwarded to updateItem only for
                // audio, through the overload that takes it.
                String img_size = jsonObject.getString("data");
                String id = jsonObject.getString("id");
                runOnUiThread(() -> {
                    if (type.equals("audio")) {
                        myListAdapter.updateItem(itemPosition, id, bottomPosition, isRead, img_size);
                    } else {
                        myListAdapter.updateItem(itemPosition, id, bottomPosition, isRead);
                    }
                    // bottomPosition moves onto the new row inside the UI task, after updateItem
                    // has used the old value.
                    bottomPosition += 1;
                });
                num += 1;
                // The preview becomes the sent text. Images append the picture marker and audio
                // uses the voice marker alone; the recording is then deleted because each
                // recording reuses the same path.
                sendContent = content;

                //查看消息类型
                if (type.equals("image")) {
                    sendContent += "[图片]";
                } else if (type.equals("audio")) {
                    sendContent = "[语音]";
                    file.delete();
                }
                // A successful send after the history was cleared means onDestroy pushes a preview
                // instead of removing the conversation.
                isDelete = false;
            } else {
                String msg = jsonObject.getString("msg");
                runOnUiThread(() -> Module.ta(instance, msg));
            }
        } catch (IOException e) {
            runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
        } catch (JSONException e) {
            runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
        }

        //发送失败更新消息
        if (code != 1) {
            // The "-2" id lets the adapter render the row as failed so it can be resent.
            runOnUiThread(() -> myListAdapter.updateItem(itemPosition, "-2", bottomPosition, isRead));
        }
    }

    //发送message
    private int messageItem(String content, String type) {
        // Uses the current filePath as the image source.
        return messageItem(content, type, null);
    }

    /**
     * Appends a local placeholder row with id "-1" for the current user and returns its adapter
     * position. A row whose previous message is more than 120 seconds old gets an HH:mm time
     * break. Example: nowTime 10:00:00 and now 10:02:01 give 121 > 120, so the row shows "10:02".
     * nowTime is then set to now.
     */
    private int messageItem(String content, String type, String msg_filePath) {
        if (msg_filePath == null) {
            msg_filePath = filePath;
        }
        //设置显示createItem
        List<ChatBean> arr = new ArrayList<>();
        ChatBean item = new ChatBean();
        try {
            //判断是否换气泡
            if (nowTime != null) {
                // nowTime may come from the server or from this method, so both use the same
                // pattern, parsed in the device's default time zone.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(nowTime);
                long time20 = date.getTime() / 1000;
                long time10 = System.currentTimeMillis() / 1000;
                if (time10 - time20 > 120) {
                    item.isBreak = true;
                    Date nowDate = new Date();
                    item.time = new SimpleDateFormat("HH:mm").format(nowDate);
                }
            }
            nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            //判断是否有文件
            if (type.equals("image")) {
                item.file = msg_filePath;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the image header. The picture is not decoded, yet
                // outWidth and outHeight fill the "width:height" size string.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(msg_filePath, options);
                item.size = options.outWidth + ":" + options.outHeight;
            }
            item.content = content;
            item.head = My.head;
            item.type = type;
            item.user = My.user;
            item.id = "-1";
            arr.add(item);
            myListAdapter.addData(arr);
            // Clearing the box also fires the text watcher, which hides the send card when no
            // image remains.
            editText.setText("");
        } catch (ParseException e) {
            // When nowTime cannot be parsed, the row is not added and the current last index is
            // returned.
            Module.ta(instance, "时间格式截取失败:" + e.getMessage());
            return myListAdapter.getItemCount() - 1;
        }
        int position = myListAdapter.getItemCount() - 1;
        list.smoothScrollToPosition(position);
        return position;
    }

    //加载信息
    public void loadNewMess(@NonNull JSONObject jsonObject) {
        // Applies a pushed message. Anything from a user other than this chat's peer is ignored.
        // For a matching peer it updates num and the preview, removes the recalled row when the
        // type is "cancel", and appends the new row. Parsing runs on the calling thread; adapter
        // changes run on the UI thread.
        try {
            List<ChatBean> arr = new ArrayList<>();
            String chat_user = jsonObject.getString("user");
            if (chat_user.equals(user)) {
                num++;
                String head = Module.filter(jsonObject.getString("head"));
                String chat_content = jsonObject.getString("content");
                String chat_id = jsonObject.getString("id");
                String chat_type = jsonObject.getString("type");
                // Picks the preview per type; a "cancel" push also removes the recalled message by
                // id before its notice row is appended.
                switch (chat_type) {
                    case "audio":
                        sendContent = "[语音]";
                        break;
                    case "image":
                        sendContent = chat_content + "[图片]";
                        break;
                    case "cancel":
                        sendContent = "对方撤回了一条消息";
                        chatCancel(chat_id);
                        break;
                    default:
                        sendContent = chat_content;
                }
                ChatBean item = new ChatBean();
                if (chat_type.equals("image")) {
                    item.size = jsonObject.getString("img_size");
                }
                item.head = head;
                item.content = chat_content;
                item.isBreak = Objects.equals(jsonObject.getString("break"), "1");
                if (item.isBreak) {
                    item.time = Module.formatDateTime(jsonObject.getString("time"));
                }
                item.type = chat_type;
                item.file = jsonObject.getString("file");
                item.user = chat_user;
                item.id = chat_id;
                arr.add(item);
                runOnUiThread(() -> {
                    myListAdapter.addData(arr);
                    // The row at the old bottomPosition is refreshed before bottomPosition
                    // advances to the new row.
                    myListAdapter.updateItem(bottomPosition);
                    bottomPosition++;
                    // A reader at the bottom follows the new message. Otherwise the list stays put
                    // and the new-message card appears; toBottom dismisses it.
                    if (isListInBottom) {
                        int count = myListAdapter.getItemCount();
                        list.smoothScrollToPosition(count - 1);
                    } else {
                        CardView card = findViewById(R.id.newMessSpace);
                        card.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (JSONException e) {
            Module.ta(instance, "请求数据加载失败");
        }
    }

    //删除/撤回消息
    private void chatCancel(String id) {
        // Runs on the UI thread so the search and removal see the adapter list as rendered; num
        // and bottomPosition each drop by one.
        runOnUiThread(() -> {
            int position = searchPosition(id);
            myListAdapter.removeItem(position);
            num--;
            bottomPosition--;
        });
    }

    //搜索id
    private int searchPosition(String id) {
        // Searches from the newest row backwards, where a recent id is most likely to be, and
        // returns -1 when the id is not loaded.
        for (int i = myListAdapter.data.size() - 1; i >= 0; i--) {
            if (myListAdapter.data.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    //快速滚动至底部
    public void toBottom(View view) {
        // Jumps without animation to the last row and hides the view that was tapped, the
        // new-message card.
        int position = myListAdapter.getItemCount();
        list.scrollToPosition(position - 1);
        view.setVisibility(View.GONE);
    }

    //发送失败重新发送
    public void restartSend(String content, ChatAdapter adapter, Activity activity) {
        // Text-only resend.
        restartSend(content, adapter, activity, null);
    }

    /**
     * Points list, editText, instance and the adapter at the given activity, then rebuilds the row
     * and uploads it. A path makes it an image resend with that file; without one it is a text
     * resend.
     */
    public void restartSend(String content, ChatAdapter adapter, Activity activity, String msg_filePath) {
        list = activity.findViewById(R.id.list);
        editText = activity.findViewById(R.id.edit);
        instance = activity;
        myListAdapter = adapter;

        String type = "message";
        int itemPosition;
        if (msg_filePath != null) {
            type = "image";
            filePath = msg_filePath;
            itemPosition = messageItem(content, type, msg_filePath);
            imgClose();
        } else {
            itemPosition = messageItem(content, type);
        }
        // finalType is an effectively final copy of type for the thread below.
        String finalType = type;
        new Thread() {
            @Override
            public void run() {
                sendMessage(content, finalType, itemPosition, "image/jpg");
            }
        }.start();
    }

    //删除消息
    public void deleteMessage(View view) {
        // Before the popup closes, it notes whether the target is the newest row. messageId is
        // copied into finalId because the field can change before the request completes.
        int len = myListAdapter.data.size() - 1;
        boolean isBottom = false;
        if (len > 0) {
            isBottom = myListAdapter.data.get(len).id.equals(messageId);
        }
        endChatOperate();

        boolean finalIsBottom = isBottom;
        String finalId = messageId;
        new Thread() {
            public void run() {
                try {
                    //发送请求
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "chat_delete")
                            .add("id", finalId)
                            .build();
                    String res = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(res);

                    //判断是否成功
                    if (jsonObject.getInt("code") == 1) {
                        runOnUiThread(() -> {
                            // On success the row is removed and both counters drop. If the deleted
                            // row was the newest, the new last row supplies the preview and
                            // becomes the bottom bubble. Example: 10 rows, bottom 9, deleting row
                            // 9 makes row 8 the bottom. Types outside the switch keep the old
                            // preview.
                            myListAdapter.removeItem(searchPosition(finalId));
                            num--;
                            bottomPosition--;
                            if (finalIsBottom) {
                                String type = myListAdapter.data.get(bottomPosition).type;
                                switch (type) {
                                    case "audio":
                                        sendContent = "[语音]";
                                        break;
                                    case "image":
                                        sendContent = myListAdapter.data.get(bottomPosition).content + "[图片]";
                                        break;
                                    case "message":
                                        sendContent = myListAdapter.data.get(bottomPosition).content;
                                        break;
                                }
                                myListAdapter.data.get(bottomPosition).isBottom = true;
                                myListAdapter.notifyItemChanged(bottomPosition);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    //撤回消息
    public void cancel(View view) {
        // Recalls a message the same way as deleteMessage, including the read-state field used by
        // sendMessage. When the newest row is recalled, a local "cancel" row takes its place and
        // becomes the bottom bubble. num is left unchanged here.
        int len = myListAdapter.data.size() - 1;
        boolean isBottom = false;
        if (len > 0) {
            isBottom = myListAdapter.data.get(len).id.equals(messageId);
        }
        endChatOperate();

        boolean finalIsBottom = isBottom;
        String finalId = messageId;
        new Thread() {
            public void run() {
                try {
                    String state = "";
                    if (isRead && isOnline) {
                        state = "1";
                    }

                    //发送请求
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "chat_cancel")
                            .add("id", finalId)
                            .add("state", state)
                            .build();
                    String res = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(res);

                    if (jsonObject.getInt("code") == 1) {
                        runOnUiThread(() -> {
                            myListAdapter.removeItem(searchPosition(finalId));
                            bottomPosition--;
                            if (finalIsBottom) {
                                sendContent = "撤回了一条消息";
                                messageItem("", "cancel");
                                // messageItem appended the notice row at the end, so
                                // bottomPosition is raised back by one to point at it before it is
                                // marked as the bottom.
                                bottomPosition++;

                                myListAdapter.data.get(bottomPosition).isBottom = true;
                                myListAdapter.notifyItemChanged(bottomPosition);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    //复制内容
    public void copy(View view) {
        //获取剪切板
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // These two fixed contents are replaced by a fixed text before copying.
        if (messageContent.equals("My content") || messageContent.equals("To content")) {
            messageContent = "你复制了个空气";
        }

        //粘贴到剪切板
        ClipData clipData = ClipData.newPlainText("Label", messageContent);
        cm.setPrimaryClip(clipData);

        endChatOperate();

        //提示用户
        Module.ta(instance, "复制成功");
    }

    //跳转用户首页
    public void userHome(String user) {
        // Opens the profile of the given user, which can be a different user from this chat's
        // peer.
        Intent intent = new Intent(this, UserHome.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    //用户下线
    public void endUser(@NonNull JSONObject jsonObject) {
        // Handles a logout push. Only this chat's peer counts; it also clears isRead, so later
        // sends and recalls carry an empty state.
        runOnUiThread(() -> {
            try {
                String to_user = jsonObject.getString("data");
                if (to_user.equals(user)) {
                    isOnline = false;
                    isRead = false;
                    TextView onlineText = findViewById(R.id.online);
                    TextView textOnline = findViewById(R.id.onlineText);
                    onlineText.setTextColor(ContextCompat.getColor(context, R.color.grey));
                    textOnline.setText("刚刚在线");
                }
            } catch (JSONException e) {
                Module.ta(instance, "数据解析失败");
            }
        });
    }

    //用户上线
    public void loginUser(@NonNull JSONObject jsonObject) {
        // Handles a login push: for this chat's peer the status turns online and green, while
        // isRead stays as it was.
        runOnUiThread(() -> {
            try {
                String to_user = jsonObject.getString("data");
                if (to_user.equals(user)) {
                    isOnline = true;
                    TextView onlineText = findViewById(R.id.online);
                    TextView textOnline = findViewById(R.id.onlineText);
                    onlineText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    textOnline.setText("在线");
                }
            } catch (JSONException e) {
                Module.ta(instance, "数据解析失败");
            }
        });
    }

    //消息已读
    public void chatRead(@NonNull JSONObject jsonObject) {
        // Handles a read-receipt push whose "data" is itself a JSON string. States 1 and 2 count
        // as read. The first state other than 2 is answered once with notification("2"), and
        // isSendRead is cleared again whenever a non-read state arrives. Example: 1 replies and
        // marks the row, 2 marks it without replying, 0 re-arms the reply.
        runOnUiThread(() -> {
            try {
                JSONObject res = new JSONObject(jsonObject.getString("data"));
                String to_user = res.getString("user");
                if (to_user.equals(user)) {
                    int state = res.getInt("state");
                    isRead = state == 1 || state == 2;
                    if (!isSendRead && state != 2) {
                        isSendRead = true;
                        notification("2");
                    }
                    if (isRead && myListAdapter.data.size() > 0) {
                        // bottomPosition is clamped to the last index before use, for example 12
                        // becomes 9 when only 10 rows are loaded.
                        if (bottomPosition >= myListAdapter.data.size()) {
                            bottomPosition = myListAdapter.data.size() - 1;
                        }
                        myListAdapter.data.get(bottomPosition).state = "1";
                        myListAdapter.notifyItemChanged(bottomPosition);
                    } else {
                        isSendRead = false;
                    }
                }
            } catch (JSONException e) {
                Module.ta(instance, "数据解析失败");
            }
        });
    }

    //发送通知
    public void notification(String state) {
        // Writes a chat_read command with the given state to the socket stream. This happens only
        // while the connection flag is set and the peer is online; otherwise it does nothing. This
        // file sends "0" from onStop, "1" after the first load and in onRestart, and "2" as the
        // read reply.
        new Thread() {
            public void run() {
                if (My.isTcpConnected && isOnline) {
                    try {
                        //返回socket响应
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("command", "chat_read");

                        //发送信息
                        JSONObject to = new JSONObject();
                        to.put("user", My.user);
                        to.put("to_user", user);
                        to.put("state", state);
                        jsonObject.put("data", to);
                        MyService.outputStream.write(jsonObject.toString().getBytes());
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "数据解析失败"));
                    } catch (IOException e) {
                        // Write failures are shown only when My.isDebug is set; otherwise they
                        // pass silently.
                        if (My.isDebug)
                            runOnUiThread(() -> Module.ta(instance, "通知消息发送失败:" + e.getMessage()));
                    }
                }
            }
        }.start();
    }

    //语音点击事件
    public void sound(View v) {
        //关闭图片选项
        imgClose();

        //更改语音动画
        if (isSoundState) {
            // Toggles between typing and hold-to-talk. Leaving voice mode restores the icon, shows
            // and focuses the text box, raises the keyboard, and brings back the send card if text
            // remains. Entering voice mode closes the panel, asks for the microphone if needed,
            // and hides the text box, send card and keyboard.
            isSoundState = false;
            ImageView sound = findViewById(R.id.sound);
            Glide.with(context).load(My.url + "file/public/sound.png").into(sound);
            CardView soundSpace = findViewById(R.id.soundSpace);
            soundSpace.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            editText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            if (!editText.getText().toString().equals("")) {
                resetSendButton();
            }
        } else {
            isSoundState = true;
            panelClose();

            // The permission is only requested here; voice mode opens either way, and the touch
            // handler checks again on every press.
            if (!checkRecordAudioPermission()) {
                requestRecordAudioPermission();
            }
            cardView.setVisibility(View.GONE);
            isCareAmin = true;
            ImageView sound = findViewById(R.id.sound);
            Glide.with(context).load(My.url + "file/public/keyboard.png").into(sound);
            CardView soundSpace = findViewById(R.id.soundSpace);
            soundSpace.setVisibility(View.VISIBLE);
            editText.clearFocus();
            editText.setVisibility(View.GONE);
            Module.endInput(editText);
        }
    }

    //权限判断
    private boolean checkRecordAudioPermission() {
        // Checks RECORD_AUDIO against this activity.
        return ActivityCompat.checkSelfPermission(this, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses GET_AUTO_CODE, so onRequestPermissionsResult can report a refusal.
     */
    private void requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[]{RECORD_AUDIO}, GET_AUTO_CODE);
    }

    //录音事件
    @SuppressLint("ClickableViewAccessibility")
    private void sound() {
        // Wires the hold-to-talk card. Pressing starts a recording with a 100 ms vibration once
        // storage and microphone access are available. Sliding above the bottom edge of
        // cancelSpace arms cancellation. Releasing stops the recorder and either sends, rejects a
        // recording under one second, or deletes the file when cancelled.
        RelativeLayout soundLayout = findViewById(R.id.soundLayout);
        TextView soundText = findViewById(R.id.soundText);
        CardView cancelSpace = findViewById(R.id.cancelSpace);
        CardView soundSpace = findViewById(R.id.soundSpace);
        soundSpace.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!Module.checkStoragePermission(context)) {
                        Module.ta(instance, "未开启存储权限，无法缓存并发送语音");
                    } else if (checkRecordAudioPermission()) {
                        isSound = true;
                        soundLayout.setVisibility(View.VISIBLE);

                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if (vibrator.hasVibrator()) {
                            // VibrationEffect exists from API 26; older devices use the deprecated
                            // duration overload.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE);
                                vibrator.vibrate(vibrationEffect);
                            } else {
                                vibrator.vibrate(100);
                            }
                        }
                        startRecording();
                    } else {
                        requestRecordAudioPermission();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    soundText.setText("松开发送");
                    cancelSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
                    soundLayout.setVisibility(View.GONE);
                    stopRecording();
                    if (Module.checkStoragePermission(context)) {
                        if (isSound) {
                            // Under one whole second, audioTime is still 0, also when stop()
                            // failed and reset it, so nothing is sent.
                            if (audioTime < 1) {
                                audioTime = 0;
                                Module.ta(instance, "录音时长太短");
                            } else {
                                audioSend();
                            }
                        } else {
                            audioTime = 0;
                            // A cancelled recording is removed from filePath, the path
                            // startRecording set.
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float rawY = event.getRawY();
                    int[] arr = new int[2];
                    int h = cancelSpace.getHeight();
                    cancelSpace.getLocationOnScreen(arr);
                    // Example: cancelSpace top at y = 300 with height 100 gives a limit of 400, so
                    // a finger at 350 arms cancel and one at 450 disarms it.
                    if (rawY < arr[1] + h) {
                        soundText.setText("松开取消");
                        cancelSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.red));
                        isSound = false;
                    } else {
                        soundText.setText("松开发送");
                        cancelSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
                        isSound = true;
                    }
                    return true;
            }
            return false;
        });
    }

    //开始录音
    public void startRecording() {
        // Records from the voice-communication source into a 3GPP container with AMR-NB into the
        // same file each time, overwriting the previous one. A worker thread then counts seconds
        // until recording stops, a newer recording starts, or 60 seconds pass.
        isRecording = true;
        audioTime = 0;
        audioId++;
        try {
            //设置录音文件的保存路径和格式
            filePath = getFilesDir() + "/audio.mp3";

            //初始化MediaRecorder
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(filePath);

            //开始录音
            mediaRecorder.prepare();
            mediaRecorder.start();

            //增加录音计时
            new Thread() {
                @Override
                public void run() {
                    // The thread keeps the audioId it started with; a later recording changes the
                    // field, so this thread exits on its next tick.
                    int nowAudioId = audioId;
                    while (isRecording) {
                        try {
                            Thread.sleep(1000);
                            if (isRecording && nowAudioId == audioId) {
                                audioTime++;
                                // At 60 seconds the recorder is stopped on the UI thread while
                                // audioTime stays at 60; the upload still waits for the finger to
                                // lift.
                                if (audioTime >= 60) {
                                    runOnUiThread(() -> {
                                        TextView soundText = findViewById(R.id.soundText);
                                        soundText.setText("已达到录制上限，松开发送");
                                        stopRecording();
                                    });
                                    break;
                                }
                            } else {
                                break;
                            }
                        } catch (InterruptedException ignored) {

                        }
                    }
                }
            }.start();
        } catch (IOException e) {
            Module.ta(this, "录音失败:" + e.getMessage());
        }
    }

    //停止录音
    public void stopRecording() {
        // stop() throws a RuntimeException when almost nothing was recorded. Setting audioTime to
        // 0 makes the release handler treat that as too short. Nulling the recorder makes a second
        // call a no-op, such as the release after the 60 second limit.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                audioTime = 0;
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
            }
        }
    }

    //发送语音
    public void audioSend() {
        // Sends the recording as an audio message whose content is its length in whole seconds,
        // uploaded from filePath with an audio media type.
        if (isSendMessage) {
            String content = String.valueOf(audioTime);
            String type = "audio";
            int itemPosition = messageItem(content, type);

            new Thread() {
                @Override
                public void run() {
                    sendMessage(String.valueOf(audioTime), type, itemPosition, "audio/mp3");
                }
            }.start();
        }
    }

    //键盘监听器
    private void keyBoard() {
        // Lets the KPSwitch library swap the function panel with the keyboard through the add
        // button. Each switch records isPanel, scrolls the list, and leaves voice mode if it was
        // on. Opening the panel loads its icons the first time and shows the send card when text
        // is present. The panel starts hidden.
        KPSwitchPanelLinearLayout panelRootLayout = findViewById(R.id.panel);
        KeyboardUtil.attach(this, panelRootLayout);
        KPSwitchConflictUtil.attach(panelRootLayout, findViewById(R.id.add),
                editText, new KPSwitchConflictUtil.SwitchClickListener() {
                    @Override
                    public void onClickSwitch(boolean switchToPanel) {
                        isPanel = switchToPanel;
                        setItem();
                        if (isSoundState) {
                            isSoundState = false;
                            ImageView sound = findViewById(R.id.sound);
                            Glide.with(context).load(My.url + "file/public/sound.png").into(sound);
                            CardView soundSpace = findViewById(R.id.soundSpace);
                            soundSpace.setVisibility(View.GONE);
                            editText.setVisibility(View.VISIBLE);
                        }
                        if (switchToPanel) {
                            if (!isPanelIcon) {
                                isPanelIcon = true;
                                ImageView photo = findViewById(R.id.photo);
                                Glide.with(context).load(My.url + "file/public/photo_album.png").into(photo);
                                ImageView voice = findViewById(R.id.voice);
                                Glide.with(context).load(My.url + "file/public/voice_call.png").into(voice);
                            }
                            if (!editText.getText().toString().equals("")) {
                                isCareAmin = false;
                                cardView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
        panelRootLayout.setVisibility(View.GONE);
    }

    //判断功能面板是否开启并关闭
    private void panelClose() {
        // Always clears isPanel, but only hides the panel and keyboard when the panel is visible.
        isPanel = false;
        KPSwitchPanelLinearLayout panelRootLayout = findViewById(R.id.panel);
        if (panelRootLayout.getVisibility() == View.VISIBLE) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(panelRootLayout);
        }
    }

    //上传照片
    public void selectImage(View v) {
        // Opens a single-choice album picker (GIFs allowed, compression quality 100) and only
        // after storage permission is granted. The first chosen path becomes the attachment. The
        // preview and delete button appear, and the send card shows even with empty text.
        if (Module.checkStoragePermission(this)) {
            editText.clearFocus();
            EasyPhotos.createAlbum(this, false, new GlideEngine())
                    .setPuzzleMenu(false)
                    .setGif(true)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            filePath = paths.get(0);
                            isSelectImg = true;
                            ImageView img = findViewById(R.id.img);
                            Glide.with(context).load(filePath).into(img);
                            ImageView deleteImage = findViewById(R.id.deleteImage);
                            Glide.with(context).load(My.url + "file/public/delete.png").into(deleteImage);
                            deleteImage.setVisibility(View.VISIBLE);
                            CardView imgSpace = findViewById(R.id.imgSpace);
                            imgSpace.setVisibility(View.VISIBLE);
                            if (editText.getText().toString().equals("")) {
                                // Clearing isCareAmin here stops the text watcher from fading the
                                // card in a second time when typing starts.
                                isCareAmin = false;
                                AlphaAnimation animation = new AlphaAnimation(0, 1);
                                animation.setDuration(500);
                                cardView.setVisibility(View.VISIBLE);
                                cardView.setAnimation(animation);
                            }
                            setItem();
                        }
                    });
        } else {
            Module.ta(this, "未开启存储权限，跳转图库失败");
        }
    }

    //删除图片
    public void deleteImage(View v) {
        // Drops the attachment. The send card hides only when no text is left, matching the
        // watcher's empty-text rule.
        filePath = "";
        imgClose();
        if (editText.getText().toString().equals("")) {
            cardView.setVisibility(View.GONE);
            isCareAmin = true;
        }
    }

    //关闭图片选项
    private void imgClose() {
        // Hides the preview without touching filePath, which a pending send still needs.
        isSelectImg = false;
        CardView imgSpace = findViewById(R.id.imgSpace);
        imgSpace.setVisibility(View.GONE);
        ImageView deleteImage = findViewById(R.id.deleteImage);
        deleteImage.setVisibility(View.GONE);
    }

    //加载图片
    public void loadImage(String img) {
        // Hides the keyboard first, then opens the single image in a one-item viewer starting at
        // index 0.
        editText.clearFocus();
        Module.endInput(editText);
        ArrayList<String> arr = new ArrayList<>();
        arr.add(img);
        RecyclerView rv = findViewById(R.id.rv);
        Module.loadImage(instance, arr, 0, rv);
    }

    //跳转聊天参数
    public void chatQuery(View view) {
        // Opens the chat details screen with the peer's name, head and block code; its result
        // returns under OPERATE_UPDATE_CODE.
        Intent intent = new Intent(this, ChatQuery.class);
        intent.putExtra("user", user);
        intent.putExtra("name", chatName);
        intent.putExtra("head", toHead);
        intent.putExtra("black", black);
        startActivityForResult(intent, OPERATE_UPDATE_CODE);
    }

    //语音通话
    public void voice(View view) {
        // A call starts only while the peer is online and no FloatingWindowService instance is
        // running. On API 23 and later the overlay permission is requested first, and startSuspend
        // continues from onActivityResult once it is granted.
        if (isOnline && !isServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent1 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent1, REQUEST_OVERLAY_PERMISSION);
                } else {
                    startSuspend();
                }
            } else {
                startSuspend();
            }
        } else {
            if (!isOnline) Module.ta(this, "对方离线");
        }
    }

    //发起通话
    private void startSuspend() {
        // Needs the microphone permission and asks for it instead when missing. After confirmation
        // a worker sends the "suspend" command for the peer, then starts the floating window
        // service and the Voice screen with TcpCommand.state reset to 0. Nothing starts unless the
        // socket write succeeds.
        if (checkRecordAudioPermission()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage("是否确定要向对方挂起通话？").setPositiveButton("确定", (dialog, which) -> new Thread() {
                public void run() {
                    if (My.isTcpConnected) {
                        try {
                            //返回socket响应
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("command", "suspend");

                            //发送信息
                            JSONObject to = new JSONObject();
                            to.put("user", user);
                            jsonObject.put("data", to);
                            MyService.outputStream.write(jsonObject.toString().getBytes());

                            Intent intent = new Intent(context, FloatingWindowService.class);
                            intent.putExtra("name", chatName);
                            intent.putExtra("head", toHead);
                            startService(intent);

                            Intent intent1 = new Intent(context, Voice.class);
                            intent1.putExtra("name", chatName);
                            intent1.putExtra("head", toHead);
                            TcpCommand.state = 0;
                            instance.startActivity(intent1);
                        } catch (JSONException e) {
                            runOnUiThread(() -> Module.ta(instance, "数据解析失败"));
                        } catch (IOException e) {
                            runOnUiThread(() -> Module.ta(instance, "通话挂起失败:" + e.getMessage()));
                        }
                    } else {
                        runOnUiThread(() -> Module.ta(instance, "未连接服务器"));
                    }
                }
            }.start());
            ad.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = ad.create();
            dialog.show();
            // Dialog buttons exist only after show(), so their colours are set afterwards.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#ffff0000"));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#CCCCCC"));
        } else requestRecordAudioPermission();
    }

    //判断服务是否运行
    private boolean isServiceRunning() {
        // Compares class names of running services with FloatingWindowService to tell whether a
        // call window is already up.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FloatingWindowService.class.getName().equals(s.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //操作聊天气泡
    public void chatOperate(ChatBean item, int position) {
        //判断是左气泡还是右气泡
        boolean isRight = item.user.equals(My.user);
        // Own messages use the right-hand layout. Coordinates of {0, 0} mean the row is not on
        // screen, and no popup opens.
        int[] xy = this.getItemCoordinates(position, isRight);
        if (xy[0] > 0 && xy[1] > 0) {
            ChatOperate co = new ChatOperate(xy, position);
            if (isRight) {
                co.rightDisplay();
            } else {
                co.leftDisplay();
            }
        }
    }

    //获取坐标
    public int[] getItemCoordinates(int position, boolean isRight) {
        // Reads the window position of the bubble area for the given side, using the holder for
        // that adapter position. When the row has no bound holder it returns {0, 0}.
        RecyclerView.ViewHolder viewHolder = list.findViewHolderForAdapterPosition(position);
        ChatAdapter.MyViewHolder myViewHolder;
        if (viewHolder != null) {
            myViewHolder = (ChatAdapter.MyViewHolder) viewHolder;
            int[] xy = new int[2];
            if (isRight) {
                myViewHolder.myContentSpace.getLocationInWindow(xy);
            } else {
                myViewHolder.toContentSpace.getLocationInWindow(xy);
            }
            return xy;
        }
        return new int[2];
    }

    //处理聊天Operate
    public class ChatOperate {
        /**
         * Positions the 160 by 90 dp operation popup with margins inside chatOperateSpace. Four
         * arrow cards point at the bubble, and the display methods leave only one visible.
         * TOP_OFFSET adds a 10 px gap between bubble and popup.
         */
        private final int width, height, TOP_OFFSET = 10;
        private int x, y;
        private final RelativeLayout space;
        private final RelativeLayout operate;
        private final CardView leftTop, rightTop, leftBottom, rightBottom;
        private final int position;

        /**
         * Any touch on the dimmed backdrop closes the popup, and every event is consumed so taps
         * never reach the list underneath.
         */
        public ChatOperate(@NonNull int[] xy, int position) {
            width = Module.dpToPx(context, 160);
            height = Module.dpToPx(context, 90);
            x = xy[0];
            y = xy[1];
            space = findViewById(R.id.chatOperateSpace);
            operate = findViewById(R.id.chatOperate);
            leftTop = findViewById(R.id.leftTop);
            rightTop = findViewById(R.id.rightTop);
            leftBottom = findViewById(R.id.leftBottom);
            rightBottom = findViewById(R.id.rightBottom);
            this.position = position;

            space.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    endChatOperate();
                }
                return true;
            });
        }

        //左显
        public void leftDisplay() {
            // Places the popup for a peer bubble. It goes above when the bubble's y clears the
            // popup height plus the container's window top plus the title bar, and below
            // otherwise. Example: height 270, heightOffset 100 and a 150 px bar give 520; y = 800
            // puts the popup at margin 800 - 380 = 420.
            if (heightOffset == 0) {
                int[] location = new int[2];
                operate.getLocationInWindow(location);
                heightOffset = location[1];
            }
            RelativeLayout top = findViewById(R.id.top);
            int offset = height + heightOffset + top.getHeight();
            if (y > offset) {
                leftTop.setVisibility(View.GONE);
                rightTop.setVisibility(View.GONE);
                leftBottom.setVisibility(View.VISIBLE);
                rightBottom.setVisibility(View.GONE);

                offset = height + heightOffset + TOP_OFFSET;
                y -= offset;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                layoutParams.setMargins(x, y, 0, 0);

                operate.setLayoutParams(layoutParams);
                space.setVisibility(View.VISIBLE);

                isChatOperate = true;
            } else {
                leftTop.setVisibility(View.VISIBLE);
                rightTop.setVisibility(View.GONE);
                leftBottom.setVisibility(View.GONE);
                rightBottom.setVisibility(View.GONE);

                RecyclerView.ViewHolder viewHolder = list.findViewHolderForAdapterPosition(position);
                ChatAdapter.MyViewHolder myViewHolder;
                if (viewHolder != null) {
                    myViewHolder = (ChatAdapter.MyViewHolder) viewHolder;
                    // Going below, the bubble height is added and heightOffset subtracted, turning
                    // the window y into the container's margin space.
                    offset = myViewHolder.toContentSpace.getHeight() - heightOffset + TOP_OFFSET;
                    y += offset;

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutParams.setMargins(x, y, 0, 0);

                    operate.setLayoutParams(layoutParams);
                    space.setVisibility(View.VISIBLE);

                    isChatOperate = true;
                }
            }
        }

        //右显
        public void rightDisplay() {
            // Same placement for own bubbles, with x shifted so the popup's right edge lines up
            // with the bubble's. Example: popup 480 px wide, bubble 200 px at x = 600 gives x =
            // 320, and 320 + 480 = 800 = 600 + 200. Unlike the peer side, both branches need the
            // row's holder, so the popup stays hidden without one.
            if (heightOffset == 0) {
                int[] location = new int[2];
                operate.getLocationInWindow(location);
                heightOffset = location[1];
            }
            RelativeLayout top = findViewById(R.id.top);
            int offset = height + heightOffset + top.getHeight();
            if (y > offset) {
                leftTop.setVisibility(View.GONE);
                rightTop.setVisibility(View.GONE);
                leftBottom.setVisibility(View.GONE);
                rightBottom.setVisibility(View.VISIBLE);

                RecyclerView.ViewHolder viewHolder = list.findViewHolderForAdapterPosition(position);
                ChatAdapter.MyViewHolder myViewHolder;
                if (viewHolder != null) {
                    myViewHolder = (ChatAdapter.MyViewHolder) viewHolder;
                    offset = height + heightOffset + TOP_OFFSET;
                    y -= offset;
                    x -= width - myViewHolder.myContentSpace.getWidth();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutParams.setMargins(x, y, 0, 0);

                    operate.setLayoutParams(layoutParams);
                    space.setVisibility(View.VISIBLE);

                    isChatOperate = true;
                }
            } else {
                leftTop.setVisibility(View.GONE);
                rightTop.setVisibility(View.VISIBLE);
                leftBottom.setVisibility(View.GONE);
                rightBottom.setVisibility(View.GONE);

                RecyclerView.ViewHolder viewHolder = list.findViewHolderForAdapterPosition(position);
                ChatAdapter.MyViewHolder myViewHolder;
                if (viewHolder != null) {
                    myViewHolder = (ChatAdapter.MyViewHolder) viewHolder;
                    offset = myViewHolder.myContentSpace.getHeight() - heightOffset + TOP_OFFSET;
                    y += offset;
                    x -= width - myViewHolder.myContentSpace.getWidth();

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutParams.setMargins(x, y, 0, 0);

                    operate.setLayoutParams(layoutParams);
                    space.setVisibility(View.VISIBLE);

                    isChatOperate = true;
                }
            }
        }
    }

    /**
     * Clears the flag and hides the backdrop together with the popup inside it.
     */
    public void endChatOperate() {
        isChatOperate = false;
        RelativeLayout chatOperateSpace = findViewById(R.id.chatOperateSpace);
        chatOperateSpace.setVisibility(View.GONE);
    }

    //adapter的重发请求
    public void adapterSend(String content) {
        // Puts the text into the input box and runs the normal send path, which clears the box
        // again.
        editText.setText(content);
        send(null);
    }

    //监听返回键
    @Override
    public void onBackPressed() {
        // Back closes the popup first, then the function panel, and finishes the screen only when
        // neither is open.
        if (isChatOperate) {
            endChatOperate();
        } else if (isPanel) {
            panelClose();
        } else {
            finish();
        }
    }

    //页面关闭逻辑
    @Override
    protected void onStop() {
        // Announces read state "0" whenever the screen leaves the foreground.
        super.onStop();
        notification("0");
    }

    //销毁逻辑
    @Override
    protected void onDestroy() {
        // Updates the conversation list. A cleared history removes the conversation from
        // Home.fragment3. Otherwise, if anything set a preview, it receives the newest time, the
        // preview and the peer's id, head and name.
        super.onDestroy();
        if (isDelete) {
            Home.fragment3.delete(user);
        } else {
            if (sendContent != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("time", nowTime);
                    jsonObject.put("content", sendContent);
                    jsonObject.put("user", user);
                    jsonObject.put("head", toHead);
                    jsonObject.put("name", chatName);
                    Home.fragment3.chatMess(jsonObject, true);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    //重启页面
    @Override
    public void onRestart() {
        // Announces read state "1" again when the screen comes back.
        super.onRestart();
        notification("1");
    }

    //获取回调内容
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Handles two results. Returning from overlay settings starts the call if the permission
        // is now granted. An OK result from ChatQuery can update the block state or clear the
        // local history.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                startSuspend();
            } else {
                Module.ta(instance, "未获取悬浮窗权限，通话有可能受限");
            }
        } else if (resultCode == RESULT_OK && requestCode == OPERATE_UPDATE_CODE) {
            if (data.getBooleanExtra("setBlack", false)) {
                // The code arrives as a string extra and is parsed with Integer.parseInt, which
                // throws on a missing or non-numeric value.
                black = Integer.parseInt(data.getStringExtra("black"));
                System.out.println(black);
                LinearLayout editSpace = findViewById(R.id.editSpace);
                RelativeLayout blackSpace = findViewById(R.id.blackSpace);
                if (black == 1 || black == 2 || black == 3) {
                    editSpace.setVisibility(View.GONE);

                    TextView blackText = findViewById(R.id.blackText);
                    if (black == 1 || black == 3) {
                        blackText.setText("对方已被你拉黑，无法发送消息");
                    } else {
                        blackText.setText("对方已将你拉黑，无法发送消息");
                    }
                    blackSpace.setVisibility(RelativeLayout.VISIBLE);
                } else {
                    editSpace.setVisibility(View.VISIBLE);
                    blackSpace.setVisibility(RelativeLayout.GONE);
                }
            }
            if (data.getBooleanExtra("delete", false)) {
                // Clearing resets num and bottomPosition to 0, so paging starts over. isDelete
                // makes onDestroy remove the conversation unless a later send clears the flag.
                myListAdapter.data.clear();
                myListAdapter.notifyDataSetChanged();
                num = 0;
                bottomPosition = 0;
                isDelete = true;
            }
        }
    }

    //获取权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the record-audio request is checked; an empty result array, as from a cancelled
        // request, counts as a refusal.
        if (requestCode == GET_AUTO_CODE && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "未获取录音权限，通话功能将无法使用", Toast.LENGTH_SHORT).show();
        }
    }

    //返回逻辑
    public void end(View view) {
        // Back button in the layout; it finishes the screen directly, without the popup and panel
        // checks in onBackPressed.
        finish();
    }
}
