/*
 * Fetches the current user's profile from the server on a background thread and fans the result
 * out to the UI. A reply with code 1 is parsed on the UI thread. It then drives the home tab
 * counters, MyFragment4's profile and badges, the support-chat badge, avatar preloading, a local
 * user row in sql.db, the advertisement entry and, when the user has not answered it yet, a
 * delayed questionnaire. Network or JSON failures and other codes end in a toast. Whatever the
 * outcome, the thread then closes the loading dialog and asks Home to load its news list.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class UserLoader extends Thread {
    final MyFragment4 fragment;
    final Home home;

    UserLoader(MyFragment4 fragment, Home home) {
        this.fragment = fragment;
        this.home = home;
    }

    @Override
    public void run() {
        String str;
        JSONObject json;
        try {
            // Blocking POST to the user endpoint with command "data"; an IOException here skips
            // straight to the network-error toast.
            str = com.BrariLin.assist.Module.http(My.url + "main/user/UserOperate.php", new HttpBody()
                    .add("user", My.user)
                    .add("command", "data")
                    .build());
            json = new JSONObject(str);
            // isLoadSuccess is set before parsing, so it stays true even if a field below turns
            // out to be missing.
            if (json.getInt("code") == 1) {
                fragment.isLoadSuccess = true;
                home.runOnUiThread(() -> {
                    try {
                        // The data field is itself a JSON string inside the reply, hence the
                        // second parse. Any missing field throws JSONException, and the whole
                        // update below, including the local save, is skipped.
                        JSONObject data = new JSONObject(json.getString("data"));
                        int message = data.getInt("message");
                        int teach_link = data.getInt("teach_link");
                        int teach_iapp = data.getInt("teach_iapp");
                        int teach_project = data.getInt("teach_project");
                        int teach_lua = data.getInt("teach_lua");
                        String back = data.getString("back");
                        String head = com.BrariLin.assist.Module.filter(data.getString("head"));
                        String name = data.getString("name");
                        int mess = data.getInt("mess_num");
                        int chat_music = data.getInt("chat_music");
                        // Compared as text: only the string "1" counts as already answered, so any
                        // other value triggers the questionnaire.
                        boolean isQuestionnaires = data.getString("is_questionnaires").equals("1");
                        home.chatMess = data.getInt("chat_mess");
                        My.loginVerificationState = data.getInt("login_verification");
                        String mark = data.getString("mark");
                        //保存头像地址
                        My.head = head;

                        // This block already runs on the UI thread, and runOnUiThread executes the
                        // action immediately in that case, so the nested block runs synchronously.
                        home.runOnUiThread(() -> {
                            Home.fragment1.loadMess(message, teach_link, teach_iapp, teach_project, teach_lua);
                            //加载个人数据
                            fragment.loadData(back, head, name, mess, chat_music);
                            //加载客服小红点
                            if (home.chatMess > 0) {
                                String num;
                                // Caps the chat badge: 150 shows "99" and 42 shows "42"; a count
                                // of 0 or less leaves the badge as it was.
                                if (home.chatMess >= 99) {
                                    num = "99";
                                } else {
                                    num = Integer.toString(home.chatMess);
                                }
                                ((TextView) (home.findViewById(R.id.chatNum))).setText(num);
                                ((CardView) (home.findViewById(R.id.chatNumSpace))).setVisibility(View.VISIBLE);
                            }
                            //预载头像
                            Glide.with(home).load(head).diskCacheStrategy(DiskCacheStrategy.ALL).preload();
                            //本地保存账号信息
                            SQLiteDatabase sql = home.openOrCreateDatabase("sql.db", Context.MODE_PRIVATE, null);
                            Cursor query = null;
                            try {
                                query = sql.rawQuery("SELECT * FROM user WHERE user=?",
                                        new String[]{String.valueOf(My.user)});
                                // Any existing row for this user is deleted before inserting, so
                                // this code writes at most one row per user.
                                if (query.getCount() > 0) {
                                    sql.execSQL("DELETE FROM user WHERE user=?", new Object[]{My.user});
                                }
                                // The password comes from the intent that started Home;
                                // String.valueOf turns a missing extra into the text "null".
                                String password = home.getIntent().getStringExtra("password");
                                sql.execSQL("INSERT INTO user (user,name,head,password) VALUES (?,?,?,?)",
                                        new Object[]{My.user, name, head, String.valueOf(password)});
                            } finally {
                                // The finally block closes the cursor and database even when a
                                // query or insert throws.
                                if (query != null) {
                                    query.close();
                                }
                                sql.close();
                            }
                            //显示广告入口
                            if (!mark.equals("")) {
                                Home.fragment4.advertisement();
                            }
                            //弹出问卷调查
                        if (!isQuestionnaires) {
                                // Inside the lambda, this still refers to the UserLoader, since
                                // lambdas do not rebind it.
                                QuestionnaireDelayThread thread = new QuestionnaireDelayThread(this, home);
                                thread.start();
                            }
                        });
                    } catch (JSONException e) {
                        home.runOnUiThread(() -> com.BrariLin.assist.Module.ta(home, "个人数据加载失败"));
                    }
                });
            } else {
                String msg = json.getString("msg");
                home.runOnUiThread(() -> Toast.makeText(home, msg, Toast.LENGTH_SHORT).show());
            }
        } catch (IOException e) {
            home.runOnUiThread(() ->com.BrariLin.assist.Module.ta(home, "个人信息数据加载失败，请检查网络连接"));
        } catch (JSONException e) {
            home.runOnUiThread(() ->com.BrariLin.assist.Module.ta(home, "个人信息数据加载失败"));
        }
        // Runs on this worker thread after every outcome, possibly before the queued UI updates
        // have run.
        com.BrariLin.assist.Module.endDialog();
        //加载消息列表
        home.newsLoad();
    }
}
