/*
 * Runs an admin screen for one chat room: it fetches the room's messages from the backend in pages
 * of twenty, shows them in a RecyclerView, and lets the user delete one message, clear the room,
 * delete the room or open its settings. Every network call runs on a plain background thread and
 * posts its outcome back with runOnUiThread, where the adapter, counters and views are changed.
 * The field num serves both as the paging offset and as the count of messages held, so loading,
 * single deletes and clearing all adjust it. Changes the caller should reflect are gathered as
 * extras on one result Intent and published with setResult.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiChatMainAdapter;
import com.BrariLin.project.ApiChatMainBean;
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

public class ApiChatRoomMain extends AppCompatActivity {

    /**
     * Set when the last page came back full, meaning older messages may remain. The scroll
     * listener clears it before requesting the next page, and a failed page load sets it again so
     * scrolling to the top retries.
     */
    private boolean isLoading = false;
    /**
     * Sent as the num offset in chat_list requests and kept equal to the number of messages held.
     * It grows by each page's size on the UI thread and drops on deletes.
     */
    public int num = 0;
    /**
     * A page whose size equals this is taken as a sign that more may exist. For example, 20 rows
     * keep paging on, while 19 rows end it.
     */
    private final int PAGE_NUM = 20;
    private RecyclerView list;
    private LinearLayout emptySpace;
    /**
     * These two flags record which bottom panel is open, so onBackPressed can close it instead of
     * finishing.
     */
    private boolean isDelete;
    private boolean isOperate;
    /**
     * Width handed to Module.breakUp for sender names: 8 below a screen width of 1000, 10 below
     * 1500, and otherwise left at 0.
     */
    private int nameLength = 0;
    private Activity instance;
    /**
     * Result Intent reused across operations so extras from settings changes and deletions
     * accumulate. It is separate from the launching Intent read in onCreate.
     */
    private Intent intent;
    private String roomId;
    final private int UPDATE_CHAT_ROOM_CODE = 1;
    private ApiChatMainAdapter myListAdapter;
    private int firstVisibleItemPosition;
    private Context context;
    /**
     * Stored by deleteStart and consumed by delete once the user confirms in the bottom panel.
     */
    private String operateId;
    private int position;
    /**
     * Endpoint for listing and deleting single messages. Clearing and deleting the whole room go
     * to AdminRoom.php instead.
     */
    private final String api = My.url+"main/backend/chat/AdminChat.php";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.api_chat_room_main);
        instance = this;
        context = this;
        Intent intent = getIntent();
        roomId = intent.getStringExtra("id");
        this.intent = new Intent();
        String name = intent.getStringExtra("name");
        ((TextView)findViewById(R.id.roomName)).setText(name);
        // Screens 1500 wide or wider skip both branches, keeping nameLength at 0.
        if (My.width<1000) {
            nameLength = 8;
        } else if (My.width<1500) {
            nameLength = 10;
        }
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url+"file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);
        ((GifImageView)findViewById(R.id.load)).setImageResource(R.drawable.load);
        list = findViewById(R.id.list);
        emptySpace = findViewById(R.id.emptySpace);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Older messages are loaded when the list is scrolled back to the top
                if (newState==RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    // Both conditions are needed: the top row must be visible and more pages must
                    // be possible. Clearing the flag first stops repeated idle events from
                    // starting several loads of the same offset.
                    if (firstVisibleItemPosition==0&&isLoading) {
                        isLoading = false;
                        loadChat(true);
                    }
                }
                // Image loading is paused while the list moves and resumed once it settles.
                // loadChat also resumes requests when it finishes.
                if (newState== RecyclerView.SCROLL_STATE_IDLE){
                    Glide.with(context).resumeRequests();
                }else {
                    Glide.with(context).pauseRequests();
                }
            }
        });
        // The first load builds the adapter; later page loads append to it.
        loadChat(false);
    }

    /**
     * With addList false it shows the loading overlay and builds a fresh layout manager and
     * adapter. With addList true it hands a page to the existing adapter, so it relies on an
     * earlier successful first load having created myListAdapter.
     */
    private void loadChat(boolean addList) {
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        if (!addList) {
            loadSpace.setVisibility(View.VISIBLE);
        }
        new Thread(){
            @Override
            public void run() {
                try {
                    // The offset sent is whatever num holds when this thread builds the body.
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "chat_list")
                            .add("num", String.valueOf(num))
                            .add("id", roomId)
                            .build();
                    String result = Module.http(api,requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code==1) {
                        List<ApiChatMainBean> dataBeans = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        List<Map<String, String>> maps = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = maps.size();
                        // A full page of 20 leaves more to fetch on the next scroll to the top;
                        // any shorter page, including zero rows, stops further paging.
                        if (size==PAGE_NUM) {
                            isLoading = true;
                        } else {
                            isLoading = false;
                        }
                        // The offset is advanced on the UI thread, where deletes and clearing also
                        // change it.
                        runOnUiThread(()->num += size);
                        // The empty placeholder is hidden only by a first load that returns rows.
                        // Appended pages leave it alone.
                        if (!addList&&size>0) {
                            LinearLayout emptySpace = findViewById(R.id.emptySpace);
                            runOnUiThread(()->emptySpace.setVisibility(View.GONE));
                        }
                        // Each row map becomes a bean. The head value goes through Module.filter
                        // and the name through Module.breakUp with the width chosen in onCreate.
                        for (Map<String, String> map:maps) {
                            ApiChatMainBean dataBean = new ApiChatMainBean();
                            dataBean.head = Module.filter(map.get("head"));
                            dataBean.name = Module.breakUp(map.get("name"), nameLength);
                            dataBean.user = map.get("user");
                            dataBean.content = map.get("content");
                            dataBean.time = map.get("time");
                            dataBean.id = map.get("id");
                            dataBeans.add(dataBean);
                        }
                        runOnUiThread(()->{
                            if (addList) {
                                myListAdapter.addData(dataBeans);
                                // After appending, the list jumps to the index equal to the number
                                // of rows just fetched. For example, a page of 20 scrolls to
                                // position 20.
                                list.getLayoutManager().scrollToPosition(size);
                            } else {
                                // A first load replaces any previous manager and adapter and then
                                // scrolls to the final row. Empty data skips the scroll.
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(linearLayoutManager);
                                myListAdapter = new ApiChatMainAdapter(dataBeans, instance, "chat_room");
                                list.setAdapter(myListAdapter);
                                int itemCount = myListAdapter.getItemCount();
                                if (itemCount>0) {
                                    list.scrollToPosition(itemCount-1);
                                    myListAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(()->Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure on a page load shows a toast and re-arms paging. On the
                    // first load it swaps in an error view whose retry runs the first load again.
                    runOnUiThread(()->{
                        if (addList) {
                            Module.ta(instance,"加载失败，请重试");
                            isLoading = true;
                        } else {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace,()->loadChat(false));
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure on the first load shows the JSON error text with an empty
                    // retry action, so retrying does nothing.
                    runOnUiThread(()->{
                        if (addList) {
                            Module.ta(instance,"数据解析失败，请重试");
                            isLoading = true;
                        } else {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace,()->{

                            },false,getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after success and after either caught failure, so the overlay is always
                // hidden. The null check covers a first load that failed before any adapter
                // existed.
                runOnUiThread(()-> {
                    loadSpace.setVisibility(View.GONE);
                    if (myListAdapter!=null){
                        Glide.with(context).resumeRequests();
                        myListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /**
     * Remembers which message and adapter row the user picked, then slides up the delete
     * confirmation panel.
     */
    public void deleteStart(String id,int position) {
        this.operateId = id;
        this.position = position;
        isDelete = true;
        Module.bottomStart((RelativeLayout) findViewById(R.id.deleteSpace), (LinearLayout) findViewById(R.id.deleteLayout));
    }

    /**
     * The View argument is not read, so internal callers pass null.
     */
    public void deleteEnd(View view) {
        isDelete = false;
        Module.bottomEnd((RelativeLayout) findViewById(R.id.deleteSpace), (LinearLayout) findViewById(R.id.deleteLayout));
    }

    /**
     * Deletes the message stored by deleteStart and, on success, updates the counter, the caller's
     * preview text and the adapter.
     */
    public void delete(View view) {
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "chat_delete")
                            .add("id", operateId)
                            .build();
                    String result = Module.http(api,requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        runOnUiThread(()->{
                            deleteEnd(null);
                            // After the decrement, num is the count of remaining messages.
                            num--;
                            // A row index equal to the new count means the final row was removed.
                            // For example, with 5 messages, deleting position 4 leaves num at 4,
                            // and the preview is taken from row 3, read before removeItem runs.
                            if (position ==num&&num!=0) {
                                String name = myListAdapter.data.get(ApiChatRoomMain.this.position -1).name;
                                String content1 = myListAdapter.data.get(ApiChatRoomMain.this.position -1).content;
                                String content = name+":"+content1;
                                intent.putExtra("setContent",true);
                                intent.putExtra("content",content);
                                setResult(RESULT_OK,intent);
                            } else if (num==0) {
                                emptySpace.setVisibility(View.VISIBLE);
                                intent.putExtra("setContent",true);
                                intent.putExtra("content","暂无消息");
                                setResult(RESULT_OK,intent);
                            }
                            // Removal happens after the preview is read, so position-1 still
                            // points at the surviving neighbour.
                            myListAdapter.removeItem(position);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(()->Module.ta(instance,msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start();
    }

    public void operateStart(View view) {
        isOperate = true;
        Module.bottomStart((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isOperate = false;
        Module.bottomEnd((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
    }

    /**
     * Refuses when num is 0. Otherwise it closes the operate panel and asks for confirmation
     * before clearing every message in the room.
     */
    public void deleteEvery(View view) {
        if (num==0) {
            Module.ta(instance, "暂无可清空的消息");
        } else {
            operateEnd(null);
            Module.dialog(this, "是否确定要清空聊天室消息？", ()-> new Thread(){
                @Override
                public void run() {
                    try {
                        String result = Module.http(
                                My.url+"main/backend/chat/AdminRoom.php",
                                new HttpBody()
                                        .add("user", My.user)
                                        .add("command", "chat_delete")
                                        .add("id", roomId)
                                        .build());
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        // The server's message is shown whatever the code. Only code 1 hides the
                        // list, resets num and updates the caller's preview.
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if (code==1) {
                                list.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                                num = 0;
                                intent.putExtra("setContent",true);
                                intent.putExtra("content","暂无消息");
                                setResult(RESULT_OK,intent);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                    }
                }
            }.start(), "清空");
        }
    }

    /**
     * Asks for confirmation, then deletes the room. On success it returns a fresh Intent carrying
     * only the delete flag and closes, so extras gathered in the shared result Intent are not
     * sent.
     */
    public void deleteChatRoom(View view) {
        operateEnd(null);
        Module.dialog(this, "是否确定要删除聊天室？", ()-> new Thread(){
            @Override
            public void run() {
                try {
                    String result = Module.http(
                            My.url+"main/backend/chat/AdminRoom.php",
                            new HttpBody()
                                    .add("user", My.user)
                                    .add("command", "room_delete")
                                    .add("id", roomId)
                                    .build());
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if (code==1) {
                            Intent backIntent = new Intent();
                            backIntent.putExtra("delete",true);
                            setResult(RESULT_OK,backIntent);
                            finish();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start(), "删除");
    }

    /**
     * Opens the room settings screen for a result and closes the operate panel.
     */
    public void setChatRoom(View view) {
        Intent intent = new Intent(instance, ApiChatRoomConfig.class);
        intent.putExtra("id", roomId);
        startActivityForResult(intent, UPDATE_CHAT_ROOM_CODE);
        operateEnd(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK==resultCode) {
            if (requestCode==UPDATE_CHAT_ROOM_CODE) {
                boolean setName = data.getBooleanExtra("setName", false);
                if (setName) {
                    intent.putExtra("setName",true);
                    intent.putExtra("name",data.getStringExtra("name"));
                    ((TextView)findViewById(R.id.roomName)).setText(data.getStringExtra("name"));
                }
                boolean setState = data.getBooleanExtra("setState", false);
                if (setState) {
                    intent.putExtra("setState",true);
                    // A missing state extra is passed on as 0.
                    intent.putExtra("state",data.getIntExtra("state",0));
                }
                // Any OK result from settings republishes the accumulated Intent, even when
                // neither flag was set.
                setResult(RESULT_OK,intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isOperate) {
            operateEnd(null);
        } else if (isDelete) {
            deleteEnd(null);
        } else {
            finish();
        }
    }

    /**
     * The View argument is unused; this simply closes the screen.
     */
    public void end(View view) {
        finish();
    }
}
