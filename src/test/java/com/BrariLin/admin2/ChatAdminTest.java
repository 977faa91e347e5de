/*
 * Exercises the chat administration screens against the in-process server store. A room is
 * created, seeded with messages, read, trimmed, muted and deleted. A mute query made after an
 * admin query must come up empty. Private conversations are listed, trimmed, cleared and globally
 * muted. Messages are seeded through a helper that moves each new row to the end of the backing
 * table and fills in the id, avatar and time fields the screens read.
 */
package com.BrariLin.admin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiChat;
import com.BrariLin.api.ApiChatConfig;
import com.BrariLin.api.ApiChatPrivateMain;
import com.BrariLin.api.ApiChatRoomConfig;
import com.BrariLin.api.ApiChatRoomMain;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Server;
import server.Store;

/** Chat rooms (messages, mute list, admins, delete) and private chats of the developer's app. */
@RunWith(RobolectricTestRunner.class)
public class ChatAdminTest {

    static void message(String table, String... pairs) {
        Map<String, String> row = Owner.seed(table, pairs);
        synchronized (Store.class) {
            // Messages are kept oldest first.
            Store.backend(My.user, table).remove(0);
            Store.backend(My.user, table).add(row);
        }
        // The map is already in the store, so fields set afterwards show up in the stored row; the
        // id comes from a counter keyed by user and table.
        row.put("id", Store.nextId(My.user + "/" + table));
        row.put("head", Server.url + "file/api/head/user.png");
        row.put("time", "2024-05-01 10:00:00");
    }

    @Test
    public void roomAddMessagesMuteAndDelete() throws Exception {
        Owner.login();
        Owner.endUser("30005", "小红");
        ApiChat chat = Owner.open(ApiChat.class);
        chat.addChatRoom(null);
        ((EditText) chat.findViewById(R.id.nameEdit)).setText("闲聊");
        chat.add(null);
        assertTrue(Owner.toast("创建成功"));
        // The new room is the only row, so its id is read from index 0.
        String id = Owner.table("room").get(0).get("id");
        message("room_chat", "room_id", id, "user", "30005", "name", "小红", "content", "大家好");
        message("room_chat", "room_id", id, "user", "30005", "name", "小红", "content", "在吗");
        // Row 0 of the first tab's list is the room just created.
        View room = Owner.row(chat.apiChatFragment1.getView(), R.id.list, 0);
        assertEquals("闲聊", Owner.text(room, R.id.name));

        room.findViewById(R.id.space).performClick();
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(id, started.getStringExtra("id"));
        ApiChatRoomMain main = Robolectric.buildActivity(ApiChatRoomMain.class, started).setup().get();
        assertEquals("大家好", Owner.text(Owner.row(main, R.id.list, 0), R.id.content));
        assertEquals("在吗", Owner.text(Owner.row(main, R.id.list, 1), R.id.content));
        // Clicking a message selects it; delete then removes the first message, leaving only the
        // second in both the list and the table.
        Owner.row(main, R.id.list, 0).findViewById(R.id.space).performClick();
        main.delete(null);
        assertTrue(Owner.filled(main.findViewById(R.id.list), 1));
        assertEquals("在吗", Owner.table("room_chat").get(0).get("content"));
        assertEquals(1, Owner.table("room_chat").size());

        main.setChatRoom(null);
        ApiChatRoomConfig config = Robolectric.buildActivity(ApiChatRoomConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A new room starts with zero muted users.
        assertTrue(Owner.shows(config, R.id.gag, "0"));
        config.gagOpen(null);
        assertTrue(Owner.checked(config.findViewById(R.id.gagOpen)));
        config.addGag(null);
        ((EditText) config.findViewById(R.id.userEdit)).setText("30005");
        config.add(null);
        assertTrue(Owner.toast("添加成功"));
        assertTrue(Owner.shows(config, R.id.gag, "1"));
        ((EditText) config.findViewById(R.id.userEdit)).setText("39999");
        // An id with no matching end user is refused with a not-found toast.
        config.add(null);
        assertTrue(Owner.toast("用户不存在"));
        config.gagQuery(null);
        assertEquals("小红", Owner.text(Owner.row(config, R.id.list, 0), R.id.name));
        // Turning the mute switch on is stored as gag '1' on the room row.
        assertEquals("1", Owner.table("room").get(0).get("gag"));

        // Deleting the room also empties its messages and its config table.
        main.deleteChatRoom(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        assertTrue(Owner.table("room").isEmpty());
        assertTrue(Owner.table("room_chat").isEmpty());
        assertTrue(Owner.table("room_config").isEmpty());
    }

    /**
     * Checks that the admin list loaded first leaves nothing behind: after the admin dialog is
     * closed, the mute list for the same room shows the empty view and zero rows.
     */
    @Test
    public void emptyMuteListAfterTheAdminListShowsNoAdmins() throws Exception {
        Owner.login();
        Owner.endUser("30005", "小红");
        Owner.seed("room", "id", "1", "name", "闲聊", "gag", "0");
        ApiChatRoomConfig config = Owner.open(ApiChatRoomConfig.class, "id", "1");
        assertTrue(Owner.gone(config, R.id.loadSpace));
        config.addAdmin(null);
        ((EditText) config.findViewById(R.id.userEdit)).setText("30005");
        config.add(null);
        assertTrue(Owner.toast("添加成功"));
        config.adminQuery(null);
        assertEquals("小红", Owner.text(Owner.row(config, R.id.list, 0), R.id.name));
        config.dialogEnd(null);
        config.gagQuery(null);
        assertTrue(Owner.shown(config, R.id.emptySpace));
        assertEquals(0, Owner.rows(config, R.id.list));
    }

    @Test
    public void privateChatsAndGlobalMute() throws Exception {
        Owner.login();
        Owner.endUser("30005", "小红");
        Owner.endUser("30006", "小蓝");
        message("private", "user_1", "30005", "user_2", "30006", "user", "30005", "name", "小红", "content", "你好");
        message("private", "user_1", "30005", "user_2", "30006", "user", "30006", "name", "小蓝", "content", "你好呀");
        ApiChat chat = Owner.open(ApiChat.class);
        ((ViewPager2) chat.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // Switching tabs creates the second fragment only later, so the test waits until it exists
        // and has a view before reading its list.
        assertTrue(TestServer.idle(() -> chat.apiChatFragment2 != null && chat.apiChatFragment2.getView() != null));
        View conversation = Owner.row(chat.apiChatFragment2.getView(), R.id.list, 0);
        assertEquals("小红", Owner.text(conversation, R.id.name1));
        assertEquals("小蓝", Owner.text(conversation, R.id.name2));
        // The conversation row shows the latest message, the one seeded second.
        assertEquals("你好呀", Owner.text(conversation, R.id.content));

        conversation.findViewById(R.id.space).performClick();
        ApiChatPrivateMain main = Robolectric.buildActivity(ApiChatPrivateMain.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals("你好", Owner.text(Owner.row(main, R.id.list, 0), R.id.content));
        // Row 1 holds the second message, so deleting it leaves '你好' as the only row.
        Owner.row(main, R.id.list, 1).findViewById(R.id.space).performClick();
        main.delete(null);
        assertTrue(Owner.filled(main.findViewById(R.id.list), 1));
        assertEquals("你好", Owner.table("private").get(0).get("content"));

        // Clearing private chats empties the whole table, not just this conversation.
        chat.deleteChatPrivate(null);
        Owner.confirm();
        assertTrue(Owner.toast("已清空所有私聊记录"));
        assertTrue(Owner.table("private").isEmpty());

        chat.chatConfig(null);
        // The config screen is opened directly after the click that starts it; turning mute on is
        // stored as gag '1' in chat_config.
        ApiChatConfig config = Owner.open(ApiChatConfig.class);
        config.gagOpen(null);
        assertTrue(Owner.checked(config.findViewById(R.id.gagOpen)));
        assertEquals("1", Owner.table("chat_config").get(0).get("gag"));
    }
}
