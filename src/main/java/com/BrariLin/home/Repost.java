/*
 * Each branch copies its extras into a new intent for the target screen. It then updates counters
 * held in Home's static fragments. finish runs after the switch, also when type matches neither
 * case.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Has no layout. It forwards a notification tap to Chat or ForumQuery according to the "type"
 * extra, then closes.
 */
public class Repost extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");

        switch (type) {
            case "chat":
                // 聊天消息
                String name = intent.getStringExtra("name");
                String user = intent.getStringExtra("user");

                // 转到用户的聊天
                Intent chat = new Intent(this, Chat.class);
                chat.putExtra("user", user);
                chat.putExtra("name", name);
                // isFirst is true while fragment3 has no adapter yet. It is passed to Chat as
                // "mess", and the chat list is updated here only when the list already exists.
                boolean isFirst = Home.fragment3.myListAdapter == null;
                chat.putExtra("mess", isFirst);
                startActivity(chat);

                if (!isFirst) {
                    // 更新聊天列表信息
                    int num = Home.fragment3.notificationUpdateMess(user);
                    ((Home) Home.instance).updateMess(num);
                }
                break;
            case "forum":
                // 论坛消息
                String id = intent.getStringExtra("id");
                String objectId = intent.getStringExtra("objectId");
                boolean isAnswer = intent.getBooleanExtra("isAnswer", false);

                Intent forum = new Intent(this, ForumQuery.class);
                forum.putExtra("id", id);
                forum.putExtra("objectId", objectId);
                forum.putExtra("isAnswer", isAnswer);
                startActivity(forum);

                // 更新论坛提醒数量
                if (Home.fragment4 != null) // 空指针异常
                    Home.fragment4.messNum("0");
                break;
        }
        finish();
    }
}
