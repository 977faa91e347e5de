/*
 * An activity that shows one chat room's settings from a backend script and manages two user lists
 * for that room. onCreate takes the room id from the launching intent and fetches the name, the
 * on/off setting and the two list counts. saveData posts single-field changes and records each one
 * that succeeds in a result intent for the caller. Two list dialogs share one RecyclerView:
 * gagQuery and adminQuery set the field key and load pages from offset num, and add and delete act
 * on whichever list key currently names. Every request runs on its own thread and touches views
 * only through runOnUiThread.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiChatRoomConfigAdapter;
import com.BrariLin.project.ApiChatRoomConfigBean;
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

public class ApiChatRoomConfig extends AppCompatActivity {
    private String id;
    private String name;
    /**
     * Counts shown beside the two lists. They are set by the config request, and after that each
     * successful add or delete only moves them by one; they are never fetched again.
     */
    private int gag_num = 0;
    private int admin_num = 0;
    /**
     * Mirrors the server's on/off value. gagOpen sends the opposite of this field, not the
     * switch's state, so it changes only after the server confirms a change.
     */
    private boolean isGag;
    /**
     * isDialog and its partner isAddDialog tell onBackPressed which overlay, if any, to close.
     */
    private boolean isDialog;
    /**
     * Names the list that the list, add and delete requests work on, either "api_chat_gag" or
     * "api_chat_admin". It is shared, so opening either add dialog also changes which counter a
     * later delete updates.
     */
    private String key;
    /**
     * Gate for paging: it is true only after a full page has arrived, or after an appended page
     * has failed.
     */
    private boolean isLoadMore;
    private ApiChatRoomConfigAdapter myListAdapter;
    /**
     * Offset sent with the next page request, equal to the rows loaded so far. delete lowers it so
     * it stays in line with the server. For example, after 15 rows are loaded and one is deleted,
     * the next request asks for offset 14.
     */
    private int num = 0;
    /**
     * A page of exactly this size means more rows may follow; anything shorter ends the list.
     */
    private final int PAGE_NUM = 15;
    private LinearLayout emptySpace;
    private boolean isAddDialog;
    private Activity instance;
    /**
     * One intent collects extras across all saves and is passed to setResult again after each
     * save, so a caller sees both a name change and a state change if both happened.
     */
    private Intent intent;
    private RecyclerView list;
    private final String URL = My.url + "main/backend/chat/AdminRoom.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.api_chat_room_config);
        instance = this;
        //获取ID
        Intent i = this.getIntent();
        // The room id is sent with every request this activity makes.
        id = i.getStringExtra("id");
        intent = new Intent();
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        emptySpace = findViewById(R.id.emptySpace);
        list = findViewById(R.id.list);
        // load_space is declared further down, but it is assigned here because gagQuery and
        // adminQuery show it before any list load.
        load_space = findViewById(R.id.loadSpace2);
        NestedScrollView scroll = findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only when the content is scrolled exactly to its end. isLoadMore is cleared
            // before the request so repeated scroll events at the bottom cannot start a second
            // load. It is set again when a full page arrives or an appended page fails.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                if (isLoadMore) {
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });
        // The no-argument overload fetches the room settings; the boolean overload loads list
        // pages.
        loadData();
    }

    private void loadData() {
        // A full-screen overlay that stays visible until the request thread finishes, on success
        // and on handled failures alike.
        RelativeLayout load = findViewById(R.id.loadSpace);
        load.setVisibility(View.VISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "room_config")
                            .add("id", id)
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        // The data field is read as a string and parsed again, so the server may
                        // send it either as an object or as a JSON-encoded string.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        name = data.getString("name");
                        // Only the value 1 counts as on; any other number gives false.
                        isGag = data.getInt("gag") == 1;
                        gag_num = data.getInt("gag_num");
                        admin_num = data.getInt("admin_num");
                        runOnUiThread(() -> {
                            EditText nameEdit = findViewById(R.id.nameEdit);
                            nameEdit.setText(name);
                            Switch gag = findViewById(R.id.gagOpen);
                            gag.setChecked(isGag);
                            TextView gagNum = findViewById(R.id.gag);
                            gagNum.setText(String.valueOf(gag_num));
                            TextView adminNum = findViewById(R.id.admin);
                            adminNum.setText(String.valueOf(admin_num));
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // On a network failure the content area is replaced by an error view, and its
                    // retry calls this same method again.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), ApiChatRoomConfig.this::loadData));
                } catch (JSONException e) {
                    // A malformed reply shows the same error view, but with a no-op retry and the
                    // extra false argument, since retrying would get the same data.
                    runOnUiThread(()-> Module.requestErrorView(findViewById(R.id.contentSpace), ()->{}, false, getResources().getString(R.string.json_error)));
                }
                runOnUiThread(() -> load.setVisibility(View.GONE));
            }
        };
        thread.start();
    }

    public void saveName(View v) {
        String temp = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
        // Nothing is sent when the text equals the last confirmed name or is empty. name changes
        // only after a successful save, so a value whose save failed can be sent again.
        if (!temp.equals(name)) {
            if (!temp.equals("")) saveData("name", temp);
        }
    }

    public void gagOpen(View v) {
        saveData("gag", isGag ? "0" : "1");
    }

    private void saveData(String key, String value) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "room_set")
                            .add("key", key)
                            .add("value", value)
                            .add("id", id)
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        // Every outcome shows the server message except a successful gag change;
                        // there the switch itself shows the result.
                        if (!key.equals("gag") || code != 1) {
                            Module.ta(instance, msg);
                        }
                        if (code == 1) {
                            switch (key) {
                                case "gag":
                                    isGag = value.equals("1");
                                    Switch gag = findViewById(R.id.gagOpen);
                                    gag.setChecked(isGag);
                                    intent.putExtra("setState", true);
                                    // value is always "0" or "1" here, because gagOpen is the only
                                    // caller that passes "gag", so parseInt cannot fail.
                                    intent.putExtra("state", Integer.parseInt(value));
                                    // The result is set again after each success so that closing
                                    // the activity returns the latest collected extras.
                                    setResult(Activity.RESULT_OK, intent);
                                    break;
                                case "name":
                                    name = value;
                                    intent.putExtra("setName", true);
                                    intent.putExtra("name", value);
                                    setResult(Activity.RESULT_OK, intent);
                                    break;
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "\u8bf7\u6c42\u6570\u636e\u52a0\u8f7d\u5931\u8d25"));
                }
            }
        };
        thread.start();
    }

    private RelativeLayout load_space;

    public void gagQuery(View v) {
        isDialog = true;
        TextView title = findViewById(R.id.title);
        title.setText("\u67e5\u770b\u7981\u8a00\u7528\u6237");
        Module.cardStart(findViewById(R.id.dialogSpace));
        // With a count of zero no request is made and the dialog opens straight to the empty
        // state.
        if (gag_num == 0) {
            empty();
        } else {
            // key and num must be set before loadData(false) starts, because its thread reads
            // both. num goes back to 0 so the list starts again from the first row.
            key = "api_chat_gag";
            GifImageView load = findViewById(R.id.load2);
            load.setImageResource(R.drawable.load);
            load_space.setVisibility(View.VISIBLE);
            num = 0;
            loadData(false);
        }
    }

    public void adminQuery(View v) {
        isDialog = true;
        TextView title = findViewById(R.id.title);
        title.setText("\u67e5\u770b\u7ba1\u7406\u5458\u7528\u6237");
        Module.cardStart(findViewById(R.id.dialogSpace));
        if (admin_num == 0) {
            empty();
        } else {
            key = "api_chat_admin";
            GifImageView load = findViewById(R.id.load2);
            load.setImageResource(R.drawable.load);
            load_space.setVisibility(View.VISIBLE);
            num = 0;
            loadData(false);
        }
    }

    private void empty() {
        // Turning off isLoadMore stops the scroll listener from asking for pages of a list that
        // was never loaded, and clearing the adapter removes rows left from the other list.
        isLoadMore = false;
        list.setAdapter(null);
        RelativeLayout load = findViewById(R.id.loadSpace2);
        load.setVisibility(View.GONE);
        RelativeLayout bottom = findViewById(R.id.bottomSpace);
        bottom.setVisibility(View.GONE);
        emptySpace.setVisibility(View.VISIBLE);
    }

    public void dialogEnd(View view) {
        isDialog = false;
        Module.cardEnd(findViewById(R.id.dialogSpace));
    }

    private void loadData(boolean more) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("key", key)
                            .add("num", String.valueOf(num))
                            .add("command", "config_list")
                            .add("id", id)
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        List<ApiChatRoomConfigBean> data = new ArrayList<>();
                        String body = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // Each entry is read as string pairs; only head, user and name are copied
                        // into the beans.
                        List<Map<String, String>> list = gson.fromJson(body, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        // For example, a first page of 15 rows sets isLoadMore and makes num 15. A
                        // following page of 4 rows clears isLoadMore and makes num 19, so
                        // scrolling requests nothing further.
                        int length = list.size();
                        isLoadMore = length == PAGE_NUM;
                        num = num + length;
                        if (length == 0 && !more)
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        else if (length > 0 && !more)
                            runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        // The end marker shows after a short page that is non-empty or appended.
                        // A full page, or an empty first page, hides it on a fresh load; appended
                        // pages only ever show it.
                        if (length < PAGE_NUM && (0 < length || more))
                            runOnUiThread(() -> {
                                RelativeLayout bottom = findViewById(R.id.bottomSpace);
                                bottom.setVisibility(View.VISIBLE);
                            });
                        else {
                            if (!more) {
                                runOnUiThread(() -> {
                                    RelativeLayout bottom = findViewById(R.id.bottomSpace);
                                    bottom.setVisibility(View.GONE);
                                });
                            }
                        }
                        for (Map<String, String> i : list) {
                            ApiChatRoomConfigBean temp = new ApiChatRoomConfigBean();
                            temp.head = Module.filter(i.get("head"));
                            temp.user = i.get("user");
                            temp.name = i.get("name");
                            data.add(temp);
                        }
                        runOnUiThread(() -> {
                            // An appended page relies on myListAdapter from an earlier fresh load.
                            // A fresh load replaces the layout manager and adapter and scrolls
                            // back to the top, so no rows from the previous dialog remain.
                            if (more) {
                                myListAdapter.addData(data);
                            } else {
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                ApiChatRoomConfig.this.list.setLayoutManager(manager);
                                myListAdapter = new ApiChatRoomConfigAdapter(data, instance);
                                ApiChatRoomConfig.this.list.setAdapter(myListAdapter);
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // Only an appended page turns paging back on after a failure, so the
                            // user can retry by scrolling. A failed fresh load leaves the flag as
                            // it was.
                            if (more) isLoadMore = true;
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
                        if (more) isLoadMore = true;
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "\u8bf7\u6c42\u6570\u636e\u52a0\u8f7d\u5931\u8d25");
                        if (more) isLoadMore = true;
                    });
                }
                // Runs after every outcome, hiding the spinner shown by gagQuery or adminQuery.
                runOnUiThread(() -> {
                    RelativeLayout load = findViewById(R.id.loadSpace2);
                    Module.cardEnd(load);
                });
            }
        };
        thread.start();
    }

    /**
     * Removes user from the list named by key, and position is the row to drop from the adapter.
     * Counters change only after the server confirms.
     */
    public void delete(String user, int position) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "config_delete")
                            .add("id", id)
                            .add("api_user", user)
                            .add("key", key)
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        runOnUiThread(() -> {
                            // num is both the paging offset and the count of rows loaded. When it
                            // reaches zero, for example after deleting the only loaded row, the
                            // empty state shows and the end marker hides.
                            num--;
                            myListAdapter.removeItem(position);
                            if (num == 0) {
                                emptySpace.setVisibility(View.VISIBLE);
                                RelativeLayout bottom = findViewById(R.id.bottomSpace);
                                bottom.setVisibility(View.GONE);
                            }
                            TextView nub;
                            // Any key other than the gag key is treated as the admin list.
                            if (key.equals("api_chat_gag")) {
                                nub = findViewById(R.id.gag);
                                gag_num--;
                                nub.setText(String.valueOf(gag_num));
                            } else {
                                nub = findViewById(R.id.admin);
                                admin_num--;
                                nub.setText(String.valueOf(admin_num));
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "\u8bf7\u6c42\u6570\u636e\u52a0\u8f7d\u5931\u8d25"));
                }
                // Runs after every outcome, success or failure, with the same position.
                runOnUiThread(() -> myListAdapter.updateItem(position));
            }
        };
        thread.start();
    }

    public void addGag(View v) {
        isAddDialog = true;
        key = "api_chat_gag";
        TextView title = findViewById(R.id.addTitle);
        title.setText("\u6dfb\u52a0\u7981\u8a00");
        Module.cardStart(findViewById(R.id.addSpace));
    }

    public void addAdmin(View v) {
        isAddDialog = true;
        key = "api_chat_admin";
        TextView title = findViewById(R.id.addTitle);
        title.setText("\u6dfb\u52a0\u7ba1\u7406\u5458");
        Module.cardStart(findViewById(R.id.addSpace));
    }

    public void addEnd(View v) {
        isAddDialog = false;
        Module.cardEnd(findViewById(R.id.addSpace));
        Module.endInput(findViewById(R.id.userEdit));
    }

    /**
     * Adds the typed user to the list named by key, set earlier by addGag or addAdmin. An empty
     * field sends nothing.
     */
    public void add(View v) {
        EditText userEdit = findViewById(R.id.userEdit);
        String user = userEdit.getText().toString();
        if (!user.equals("")) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "config_add")
                                .add("api_user", user)
                                .add("key", key)
                                .add("id", id)
                                .build();
                        String cache = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(cache);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // On success only the matching counter goes up and the dialog closes.
                            // An open list is not reloaded, so the new user appears there only
                            // after the list is opened again.
                            if (code == 1) {
                                TextView nub;
                                if (key.equals("api_chat_gag")) {
                                    nub = findViewById(R.id.gag);
                                    gag_num++;
                                    nub.setText(String.valueOf(gag_num));
                                } else {
                                    nub = findViewById(R.id.admin);
                                    admin_num++;
                                    nub.setText(String.valueOf(admin_num));
                                }
                                userEdit.setText("");
                                // addEnd ignores its view argument, so null is passed.
                                addEnd(null);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "\u8bf7\u6c42\u6570\u636e\u52a0\u8f7d\u5931\u8d25"));
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // The list dialog is checked first, so if both overlays are open the list dialog closes
        // first. With neither open, back finishes the activity, keeping any result already set.
        if (isDialog) {
            dialogEnd(null);
        } else if (isAddDialog) {
            addEnd(null);
        } else {
            finish();
        }
    }

    public void end(View view) {
        finish();
    }
}
