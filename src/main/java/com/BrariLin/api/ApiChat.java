/*
 * Hosts two tabbed pages, a chat room list and a private chat list, and handles the buttons and
 * results that come from them. A ViewPager2 labelled by a TabLayoutMediator records the selected
 * page in viewPosition, which decides which bottom operation panel opens or closes. Opening a room
 * or a private chat starts another activity for a result, and onActivityResult applies the
 * returned extras to the adapters held by the two fragment fields. Adding a room and deleting all
 * private chats run on a background Thread and post their outcome back with runOnUiThread. The
 * flags isOperate and isDialog track open overlays so that back closes them first.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.ApiChatFragment1;
import com.BrariLin.fragment.ApiChatFragment2;
import com.BrariLin.project.ApiChatRoomAdapter;
import com.BrariLin.project.ApiChatRoomBean;
import com.BrariLin.project.ApiChatViewPagerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiChat extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Indexed by the tab position passed to the TabLayoutMediator callback, one label per page.
     */
    private final String[] titles = {"聊天室","私聊"};
    /**
     * The handlers below dereference both fragment fields without null checks, so each must be
     * assigned before any of these callbacks runs.
     */
    public ApiChatFragment1 apiChatFragment1;
    public ApiChatFragment2 apiChatFragment2;
    private Activity instance;
    /**
     * Page 0 is the chat room tab, and any other position is treated as the private chat tab.
     */
    private int viewPosition = 0;
    /**
     * These request codes let onActivityResult tell a returning room screen from a returning
     * private chat screen.
     */
    private final int UPDATE_CHAT_ROOM_CODE = 1;
    private final int UPDATE_CHAT_PRIVATE_CODE = 2;
    /**
     * Both flags are checked in onBackPressed, so back closes an open panel or dialog before it
     * closes the activity.
     */
    private boolean isOperate;
    private boolean isDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_chat);
        // Kept as the context for Intents and toasts, including toasts posted from background
        // threads.
        instance = ApiChat.this;

        Context context = getApplicationContext();
        //顶部操作按钮
        ImageView operate = findViewById(R.id.operate);
        // The icon is loaded from the server path under My.url with shared request options and a
        // cross-fade.
        Glide.with(context).load(My.url + "file/public/operate.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operate);

        tabLayout = findViewById(R.id.table);
        viewPager = findViewById(R.id.viewPager);
        loadViewPager();

    }

    private void loadViewPager() {

        viewPager.setAdapter(new ApiChatViewPagerAdapter(getSupportFragmentManager(), getLifecycle(), instance));
        // The adapter is set first because TabLayoutMediator.attach throws if the ViewPager2 has
        // no adapter yet.
        new TabLayoutMediator(tabLayout, viewPager, (tab,position) -> tab.setText(titles[position])).attach();
        setViewPager();

    }

    private void setViewPager() {

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // This is the only place viewPosition changes, so the panel handlers follow the
                // tab the user is on.
                viewPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

        });

    }

    //跳转聊天室主界面
    public void roomQuery(String id, String name) {
        // onActivityResult reads the fragment's position or searchPosition, not these extras, so
        // the caller must have set those to the tapped row.
        Intent intent = new Intent(instance, ApiChatRoomMain.class);

        intent.putExtra("id", id);
        intent.putExtra("name", name);

        startActivityForResult(intent, UPDATE_CHAT_ROOM_CODE);
    }

    public void operateStart(View v) {
        isOperate = true;

        RelativeLayout space;
        LinearLayout layout;

        // Each tab has its own panel views, chosen by the recorded page.
        if (viewPosition == 0) {
            space = findViewById(R.id.operateSpace1);
            layout = findViewById(R.id.operateLayout1);
        }
        else {
            space = findViewById(R.id.operateSpace2);
            layout = findViewById(R.id.operateLayout2);
        }

        Module.bottomStart(space, layout);
    }

    public void operateEnd(View v) {
        isOperate = false;

        RelativeLayout space;
        LinearLayout layout;

        if (viewPosition == 0) {
            space = findViewById(R.id.operateSpace1);
            layout = findViewById(R.id.operateLayout1);
        }
        else {
            space = findViewById(R.id.operateSpace2);
            layout = findViewById(R.id.operateLayout2);
        }

        Module.bottomEnd(space, layout);
    }

    //聊天室
    public void addChatRoom(View v) {
        isDialog = true;

        Module.cardStart((RelativeLayout) findViewById(R.id.dialogSpace));
        // operateEnd ignores its View argument, so passing null is fine and simply closes the
        // panel that launched the dialog.
        operateEnd(null);
    }

    public void dialogEnd(View v) {
        isDialog = false;

        Module.cardEnd((RelativeLayout) findViewById(R.id.dialogSpace));
        Module.endInput((EditText) findViewById(R.id.nameEdit));
    }

    public void add(View v) {
        EditText editText = findViewById(R.id.nameEdit);
        final String name = editText.getText().toString();
        // An empty name sends nothing, but a name of only spaces is still sent.
        if (!name.equals("")) {
            // The request runs off the main thread because Android throws
            // NetworkOnMainThreadException for network I/O on it.
            new Thread() {
                @Override
                public void run() {
                    try {
                        final String responseData = Module.http(My.url + "main/backend/chat/AdminRoom.php", new HttpBody()
                                .add("user", My.user)
                                .add("command", "room_add")
                                .add("name", name)
                                .build());

                        // The server message is toasted whatever the code, and only code 1 counts
                        // as success.
                        JSONObject jsonObject = new JSONObject(responseData);
                        final int code = jsonObject.getInt("code");
                        final String msg = jsonObject.getString("msg");
                        runOnUiThread( () -> {
                            Module.ta(instance, msg);

                            if (code == 1) {
                                editText.setText("");
                                // Search mode is cleared and the count reset so the list reloads
                                // from the start, then the dialog closes and the list scrolls to
                                // the top.
                                apiChatFragment1.isSearch = false;
                                apiChatFragment1.num = 0;
                                apiChatFragment1.loadData(false);
                                dialogEnd(null);
                                NestedScrollView scrollView = apiChatFragment1.view.findViewById(R.id.scroll);
                                scrollView.smoothScrollTo(0, 0);
                            }
                        });
                    } catch (IOException e) {
                        // An IOException is reported as a network problem, and a JSONException as
                        // a response that could not be parsed.
                        runOnUiThread( () -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread( () -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    public void chatConfig(View v) {
        Intent intent = new Intent(instance, ApiChatConfig.class);
        startActivity(intent);
        operateEnd(null);
    }

    //私聊
    public void chatPrivate(int position, String user1, String user2) {
        // The row index is stored before launching, because the result handler uses it to find the
        // row to remove or update.
        apiChatFragment2.position = position;
        Intent intent = new Intent(instance, ApiChatPrivateMain.class);

        intent.putExtra("user1", user1);
        intent.putExtra("user2", user2);

        startActivityForResult(intent, UPDATE_CHAT_PRIVATE_CODE);
    }

    public void deleteChatPrivate(View v) {
        // With no records loaded, a toast is shown and no confirmation dialog appears.
        if (apiChatFragment2.num == 0) {
            Module.ta(instance, "暂无可删除的记录");
        }
        else {
            // The deletion only runs if the user confirms, but the panel is closed right after the
            // dialog is shown, whatever the answer.
            Module.dialog(this, "确定要删除所有私聊记录？", () -> {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            final String responseData = Module.http(My.url + "main/backend/chat/AdminChat.php", new HttpBody()
                                    .add("user", My.user)
                                    .add("command", "delete_every")
                                    .build());

                            JSONObject jsonObject = new JSONObject(responseData);
                            final int code = jsonObject.getInt("code");
                            final String msg = jsonObject.getString("msg");
                            runOnUiThread( () -> {
                                Module.ta(instance, msg);

                                if (code == 1) {
                                    // On success the count is zeroed and the empty view replaces
                                    // the list without reloading.
                                    apiChatFragment2.num = 0;
                                    apiChatFragment2.emptySpace.setVisibility(View.VISIBLE);
                                    apiChatFragment2.list.setVisibility(View.GONE);
                                }
                            });
                        } catch (IOException e) {
                            runOnUiThread( () -> Module.ta(instance, "请检查网络连接"));
                        } catch (JSONException e) {
                            runOnUiThread( () -> Module.ta(instance, "请求数据加载失败"));
                        }
                    }
                }.start();
            }, "删除");

            operateEnd(null);
        }
    }

    //查找聊天室在当前列表的位置，没有则返回-1
    private int searchListPosition(String id, ApiChatRoomAdapter adapter) {
        // A linear scan by id that returns the first match, for example id "b" in rows a, b, c
        // gives 1.
        for (int i = 0; i < adapter.data.size(); i++) {
            if (adapter.data.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position -1, which happens when the room is absent from the loaded list, changes nothing.
     * With "delete", the row is removed and the search count or main count is lowered. Reaching 0
     * shows the empty view. Otherwise the row is updated.
     */
    private void updateListItem(ApiChatRoomAdapter adapter, Intent data, int position) {
        if (position == -1) return;
        if (data.getBooleanExtra("delete", false)) {
            //移除列表项

            if (adapter == apiChatFragment1.mySearchListAdapter) {
                apiChatFragment1.searchNum--;
                if (apiChatFragment1.searchNum == 0) {
                    apiChatFragment1.searchList.setVisibility(View.GONE);
                    apiChatFragment1.emptySpace.setVisibility(View.VISIBLE);
                }
            }
            else {
                apiChatFragment1.num--;
                if (apiChatFragment1.num == 0) {
                    apiChatFragment1.emptySpace.setVisibility(View.VISIBLE);
                    apiChatFragment1.bottomSpace.setVisibility(View.GONE);
                }
            }
            // Counts and visibility are changed before the row is removed, so the check on zero
            // uses the new count.
            adapter.removeItem(position);
        }
        else {
            //更新列表项

            ApiChatRoomBean bean = adapter.data.get(position);

            if (data.getBooleanExtra("setContent", false)) {
                bean.content = data.getStringExtra("content");
            }

            if (data.getBooleanExtra("setName", false)) {
                bean.name = data.getStringExtra("name");
            }

            if (data.getBooleanExtra("setState", false)) {
                // A state of 1 means gagged, and any other value or a missing extra (default 0)
                // clears it.
                bean.isGag = data.getIntExtra("state", 0) == 1;
            }

            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK, such as a cancel with back, leave both lists as they
        // are.
        if (resultCode == RESULT_OK) {
            if (requestCode == UPDATE_CHAT_ROOM_CODE) {
                //聊天室

                if (apiChatFragment1.isSearch) {
                    // The two adapters hold separate rows, so the room opened from search is found
                    // by id in the main list and both copies are updated; if it is absent, the
                    // position is -1 and the main list is left alone.
                    String id = apiChatFragment1.mySearchListAdapter.data.get(apiChatFragment1.searchPosition).id;
                    apiChatFragment1.position = searchListPosition(id, apiChatFragment1.myListAdapter);

                    updateListItem(apiChatFragment1.myListAdapter, data, apiChatFragment1.position);
                    updateListItem(apiChatFragment1.mySearchListAdapter, data, apiChatFragment1.searchPosition);
                }
                else {
                    updateListItem(apiChatFragment1.myListAdapter, data, apiChatFragment1.position);
                }
            }
            else if (requestCode == UPDATE_CHAT_PRIVATE_CODE) {

                // Delete is checked first, so a result with both delete and setContent only
                // removes the row.
                if (data.getBooleanExtra("delete", false)) {
                    apiChatFragment2.num--;
                    // The row is removed at the position stored by chatPrivate, and the empty view
                    // shows once the count reaches 0.
                    apiChatFragment2.myListAdapter.removeItem(apiChatFragment2.position);
                    if (apiChatFragment2.num == 0) {
                        apiChatFragment2.emptySpace.setVisibility(View.VISIBLE);
                    }
                }
                else if (data.getBooleanExtra("setContent", false)) {
                    String content = data.getStringExtra("content");
                    apiChatFragment2.myListAdapter.data.get(apiChatFragment2.position).content = content;
                    apiChatFragment2.myListAdapter.notifyItemChanged(apiChatFragment2.position);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the operation panel first, then the dialog, and finishes only when neither
        // is open.
        if (isOperate) operateEnd(null);
        else if (isDialog) dialogEnd(null);
        else {
            finish();
        }
    }

    public void end(View v) {
        finish();
    }

}
