/*
 * A chat screen between My.user and the account passed in the "user" extra, where every action
 * posts a different "command" to one admin endpoint. loadChat fetches history in pages of PAGE_NUM
 * and uses num as the offset. The first call builds the adapter, and later calls, made when
 * scrolling settles at the top, hand older pages to the adapter's loadData. Sending adds a local
 * row first, then a worker thread posts it and stamps the row with the server id or "-2".
 * operate() records a message's id, position and content for deleteMessage and copy; deleting or
 * clearing sets an Intent result describing the new last incoming message. Each network call runs
 * on its own Thread and applies results through runOnUiThread.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.BrariLin.project.ApiServiceMainAdapter;
import com.BrariLin.project.ApiServiceMainBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiServiceOnlineMain extends AppCompatActivity {
    private Context context;
    private Activity instance;
    /**
     * True while the send card is hidden, so its fade-in plays once each time the input goes from
     * empty to non-empty.
     */
    private boolean isCardAmin=true;
    private RecyclerView list;
    private ApiServiceMainAdapter myListAdapter;
    /**
     * Page size of the "chat" command; a reply with exactly this many rows is taken to mean older
     * rows may remain.
     */
    private final int PAGE_NUM =20;
    //第一个可见的位置（用来做列表不停地去刷新请求数据，判断状态）。
    private int firstVisibleItemPosition;
    /**
     * True while the per-message panel (deleteSpace/deleteLayout) is open; onBackPressed closes
     * that panel before anything else.
     */
    public boolean isMessageOperate;
    /**
     * Gate for fetching an older page. It starts false and is only set by a loadChat reply.
     */
    private boolean isLoadMore=false;
    /**
     * Becomes true once the first loadChat has finished, whether it succeeded or failed; send()
     * ignores taps until then.
     */
    private boolean isCanSend=false;
    /**
     * True while the operateSpace panel is open.
     */
    public boolean isOperate=false;
    private CardView cardView;
    private String user;
    /**
     * itemPosition, messageId and messageContent are written only by operate() and read by
     * deleteMessage and copy.
     */
    public int itemPosition;
    public String messageId;
    public String messageContent;
    /**
     * Offset sent with "chat". It grows by each page's size and by 1 per accepted send, drops by 1
     * per delete and resets to 0 on clear. After two full pages it is 40, so the next request
     * skips 40 rows.
     */
    public int num = 0;
    private EditText editText;
    public RelativeLayout deleteSpace;
    public LinearLayout deleteLayout;
    /**
     * Shared endpoint; the "command" field picks chat, send, chat_delete or delete_every.
     */
    private final String URL = My.url + "main/backend/service/Admin.php";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_service_online_main);
        instance=this;
        context = getApplicationContext();
        Intent intent=getIntent();
        // Account on the other side of the chat, sent as "to_user" in every request except
        // chat_delete.
        user=intent.getStringExtra("user");
        String name=intent.getStringExtra("name");
        TextView title=findViewById(R.id.title);
        title.setText(name);
        GifImageView imageView=findViewById(R.id.load);
        imageView.setImageResource(R.drawable.load);

        ImageView operate=findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url+"file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        list=findViewById(R.id.list);
        editText=findViewById(R.id.edit);
        cardView=findViewById(R.id.sendSpace);
        deleteSpace=findViewById(R.id.deleteSpace);
        deleteLayout=findViewById(R.id.deleteLayout);
        // Both listeners go on the same input: one drives the send card, the other scrolls to the
        // bottom on focus.
        updateText(editText);
        getEditText(editText);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 状态值为0时，代表滑动操作结束，不处于滑动状态
                //状态1，拖动滚动，表示用手机拖动进行滚动
                if (newState == 0) {
                    // The cast assumes the LinearLayoutManager set in loadChat; the listener reads
                    // it only on the idle state.
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition == 0) {
                        // isLoadMore is cleared before the request, so repeated idle events at the
                        // top can't fire a second request for the same page. It becomes true again
                        // when a full page comes back or an older page fails to load.
                        if(isLoadMore) {
                            isLoadMore=false;
                            loadChat(true);
                        }
                    }
                }
                //手指不拖动列表状态，重新刷新
                if(newState==0){
                    Glide.with(context).resumeRequests();
                }
                //手指拖动列表状态，不刷新数据
                else {
                    Glide.with(context).pauseRequests();
                }
            }
        });
        // First load, which builds the adapter; until it returns, myListAdapter is null and most
        // actions do nothing.
        loadChat(false);
    }

    /**
     * b is false for the first load, which creates the adapter, and true for an older page, which
     * goes through loadData.
     */
    private void loadChat(boolean b) {
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("to_user",user)
                            .add("command","chat")
                            .add("num",String.valueOf(num))
                            .build();
                    String data= Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(data);
                    int code=jsonObject.getInt("code");
                    if(code==1){
                        List<ApiServiceMainBean> beanList=new ArrayList<>();
                        String json=jsonObject.getString("data");
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
                        List<Map<String, String>> mapList = gson.fromJson(json, type);
                        int size = mapList.size();
                        // With 20 rows isLoadMore becomes true and the next idle scroll at the top
                        // fetches again; with 7 rows it becomes false and paging stops.
                        isLoadMore = size == PAGE_NUM;
                        num=num+size;
                        for (Map<String, String> item : mapList) {
                            ApiServiceMainBean bean=new ApiServiceMainBean();
                            bean.id=item.get("id");
                            bean.content=item.get("content");
                            bean.head=Module.filter(item.get("head"));
                            // Rows whose "user" field equals "service" are marked isSelf.
                            bean.isSelf=Objects.equals(item.get("user"), "service");
                            beanList.add(bean);
                        }
                        runOnUiThread(() -> {
                            if(b){
                                myListAdapter.loadData(beanList);
                                // Jumps to index size without animation. After a 20-row page it
                                // lands at index 20, the row that was on top before if loadData
                                // puts the new rows first.
                                list.getLayoutManager().scrollToPosition(size);
                            }else {
                                // First load: creates the layout manager and adapter here on the
                                // UI thread, then scrolls to the last row when there is any.
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                list.setLayoutManager(manager);
                                myListAdapter = new ApiServiceMainAdapter(beanList, instance);
                                list.setAdapter(myListAdapter);
                                int count = myListAdapter.getItemCount();
                                if (count>0) {
                                    list.smoothScrollToPosition(count - 1);
                                   myListAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }else {
                        // Server refusal: its message is toasted, and for an older page isLoadMore
                        // is set again so the next scroll to the top retries.
                        String content=jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,content);
                            if(b){
                                isLoadMore=true;
                            }
                        });
                    }
                }catch (IOException e){
                    runOnUiThread(() -> {
                        Module.ta(instance,"请检查网络连接");
                        if(b){
                            isLoadMore=true;
                        }
                    });
                }catch (JSONException e){
                    runOnUiThread(() -> {
                        Module.ta(instance,"请求数据加载失败");
                        if(b){
                            isLoadMore=true;
                        }
                    });
                }
                // Runs after success and after every caught failure, so the loading overlay always
                // goes away and sending is enabled even when history failed to load.
                runOnUiThread(() -> {
                    RelativeLayout layout=findViewById(R.id.loadSpace);
                    layout.setVisibility(View.GONE);
                    isCanSend=true;
                    if(myListAdapter!=null){
                        Glide.with(Home.instance).resumeRequests();
                        myListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    private void updateText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text hides the card and re-arms the fade. Further typing while text is
                // already present doesn't restart the 500 ms animation.
                if(String.valueOf(editText.getText()).equals("")){
                    cardView.setVisibility(View.GONE);
                    isCardAmin=true;
                }else {
                    if(isCardAmin) {
                        isCardAmin=false;
                        //1.创建一个AlphaAnimation对象，0代表完全透明，1代表完全不透明
                        AlphaAnimation animation=new AlphaAnimation(0,1);
                        //2.设置动画的持续时间
                        animation.setDuration(500);
                        cardView.setVisibility(View.VISIBLE);
                        //3.对发送按钮设置动画效果
                        cardView.setAnimation(animation);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }
    /**
     * Focus on the input, for example when the keyboard opens, runs setItem so the newest rows
     * stay in view.
     */
    private void getEditText(EditText editText){
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            //出现输入法的时候通常会去获取输入法焦点的变化。
            if(hasFocus){
                setItem();
            }
        });
    }

    /**
     * Takes a View so it can serve as a layout click handler; the work is in the private overload.
     */
    public void setItem(View view) {
        setItem();
    }
    /**
     * Scrolls to the last row only when the view is near the bottom and the list holds more than 4
     * rows. With 30 rows and first visible 15, 30-15=15<20 scrolls. With first visible 5, 25 does
     * not. The scroll runs on the UI thread after a 200 ms pause on a worker thread.
     */
    private void setItem() {
        if (myListAdapter == null) return;
        int count = myListAdapter.data.size();
        if (count - firstVisibleItemPosition < PAGE_NUM && count>4){
            new Thread(){
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                        runOnUiThread(() -> {
                            // 滚动到底部
                            int count1 = myListAdapter.getItemCount();
                            list.smoothScrollToPosition(count1-1);
                        });
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }.start();
        }
    }

    /**
     * Sends only non-empty text, and only after the first load has finished and the adapter
     * exists.
     */
    public void send(View view) {
        String content=editText.getText().toString();
        if(!content.equals("") && isCanSend && myListAdapter!=null){
            sendRequest(messageItem(content));
        }
    }

    /**
     * Adds the content as a new row and posts it again; this method removes no earlier row.
     */
    public void restartSend(String content){
        sendRequest(messageItem(content));
    }

    /**
     * The local row gets id "-1" until the server answers. Clearing the input also hides the send
     * card through the text watcher. The added row is returned for the sender to update.
     */
    private ApiServiceMainBean messageItem(String content){
        List<ApiServiceMainBean> dataList=new ArrayList<>();
        ApiServiceMainBean bean=new ApiServiceMainBean();
        bean.content=content;
        bean.isSelf=true;
        bean.id="-1";
        dataList.add(bean);
        myListAdapter.addData(dataList);
        editText.setText("");
        // 滚动到底部
        int count = myListAdapter.getItemCount();
        list.smoothScrollToPosition(count-1);
        return bean;
    }

    /**
     * Sends the row's content. The id is applied to that row wherever it is when the reply
     * arrives, so older pages added above it or deleted rows don't move the id to another row.
     */
    private void sendRequest(ApiServiceMainBean bean){
        new Thread(){
            @Override
            public void run() {
                // code starts at 0, so network and parse failures also take the "-2" branch below.
                // That branch marks the sent row as failed.
                int code = 0;
                try {
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("content",bean.content)
                            .add("to_user",user)
                            .add("command","send")
                            .build();
                    String data= Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(data);
                    code = jsonObject.getInt("code");
                    if(code==1){
                        String id=jsonObject.getString("data");
                        runOnUiThread(() -> updateSent(bean,id));
                        // Runs only after a reply with code 1, so rows the server rejected don't
                        // advance the paging offset.
                        num++;
                    }else {
                        String content=jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,content));
                    }
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
                if(code!=1){
                    runOnUiThread(() -> updateSent(bean,"-2"));
                }
            }
        }.start();
    }

    /**
     * A row that is gone, resent or cleared with the chat, is left alone.
     */
    private void updateSent(ApiServiceMainBean bean,String id){
        int position=myListAdapter.data.indexOf(bean);
        if(position!=-1) myListAdapter.updateItem(position,id);
    }

    /**
     * Deletes the message chosen in operate() by messageId. Checks for the result Intent run
     * before removeItem, while itemPosition still points at the deleted row.
     */
    public void deleteMessage(View view) {
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","chat_delete")
                            .add("id",messageId)
                            .build();
                    String data= Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(data);
                    int code=jsonObject.getInt("code");
                    if(code==1){
                        runOnUiThread(() -> {
                            deleteEnd(null);
                            num--;
                            // 如果最后一个服务端聊天记录为当前删除记录，则需要通知上一界面修改内容
                            if(!myListAdapter.data.get(itemPosition).isSelf){
                                if(searchBottomPosition()==itemPosition){
                                    String findContent = null;
                                    Intent intent=new Intent();
                                    // Walks up from the deleted row and skips it, so the next
                                    // incoming row above becomes the new last message. For rows [A
                                    // other, B self, C other], deleting C at index 2: i=2 is
                                    // skipped, i=1 is self, i=0 gives A, so "setContent" carries
                                    // A's text and the current time.
                                    for (int i = itemPosition; i >=0; i--) {
                                        if (!myListAdapter.data.get(i).isSelf && itemPosition!=i) {
                                            findContent = myListAdapter.data.get(i).content;
                                            break;
                                        }
                                    }
                                    // With no incoming row left above, the previous screen is told
                                    // to delete its preview.
                                    if(findContent==null){
                                        intent.putExtra("delete",true);
                                    }else {
                                        intent.putExtra("setContent",true);
                                        intent.putExtra("content",findContent);
                                        intent.putExtra("time", getDate());
                                    }
                                    setResult(RESULT_OK,intent);
                                }
                            }
                            myListAdapter.removeItem(itemPosition);
                        });
                    }else {
                        String content=jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,content));
                    }
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     *  检索与服务端最近的消息位置，用户数据的更新
     * @return 服务端消息位置
     */
    private int searchBottomPosition(){
        // Scans from the end, so the first non-self row found is the lowest one; gives -1 for an
        // empty list or one with only self rows.
        for (int i = myListAdapter.data.size()-1; i >=0; i--) {
            if (!myListAdapter.data.get(i).isSelf) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the target message for deleteMessage and copy, then slides the action panel in.
     */
    public void operate(String id,int position,String messageContent){
        this.messageId=id;
        this.itemPosition=position;
        isMessageOperate=true;
        this.messageContent=messageContent;
        Amin.bottomStart(deleteSpace,deleteLayout);
    }
    public void deleteEnd(View view) {
        isMessageOperate=false;
        Amin.bottomEnd(deleteSpace,deleteLayout);
    }

    /**
     * Copies the chosen message as plain text to the clipboard, then closes the panel.
     */
    public void copy(View view) {
        ClipboardManager copy=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData copyData= ClipData.newPlainText("Label",messageContent);
        copy.setPrimaryClip(copyData);
        deleteEnd(null);
        Module.ta(instance,"复制成功");
    }

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss", sent as "time" with the new preview.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();//获得系统时间;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(c.getTime());
    }

    /**
     * Opens the second bottom panel, which holds the clear-all action.
     */
    public void operateStart(View view) {
        isOperate=true;
        Module.bottomStart((RelativeLayout) findViewById(R.id.operateSpace),(LinearLayout) findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isOperate=false;
        Module.bottomEnd((RelativeLayout) findViewById(R.id.operateSpace),(LinearLayout) findViewById(R.id.operateLayout));
    }

    /**
     * Clears the whole chat. An empty list or missing adapter only toasts; otherwise the panel
     * closes and, after the user confirms the dialog, "delete_every" is posted.
     */
    public void delete(View view) {
        if(myListAdapter==null || myListAdapter.data.size()==0){
            Module.ta(instance,"暂无可清空的消息");
        }else {
            operateEnd(null);
            Module.dialog(this,"是否确定要清空所有消息？",() -> new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody body=new HttpBody()
                                .add("user",My.user)
                                .add("command","delete_every")
                                .add("to_user",user)
                                .build();
                        String data= Module.http(URL,body);
                        JSONObject jsonObject=new JSONObject(data);
                        int code=jsonObject.getInt("code");
                        String content=jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,content);
                            // Only on success are the local rows dropped, num reset and the
                            // previous screen told to clear its preview. The server message is
                            // toasted in both cases.
                            if(code==1){
                                num=0;
                                myListAdapter.data.clear();
                                myListAdapter.notifyDataSetChanged();

                                // 通知上一界面清空最后一条聊天内容
                                Intent intent=new Intent();
                                intent.putExtra("delete",true);
                                setResult(RESULT_OK,intent);
                            }
                        });
                    }catch (IOException e){
                        runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                    }catch (JSONException e){
                        runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                    }
                }
            }.start(),"清空");
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the message panel first, then the operate panel, and leaves the screen only
        // when neither is open.
        if(isMessageOperate){
            deleteEnd(null);
        }else if(isOperate){
            operateEnd(null);
        }else {
            finish();
        }
    }
    public void end(View view) {
        finish();
    }
}
