/*
 * Tests the conversation list on Home's messages tab, its paging on the server, chat search, and
 * how pushes change the list, the unread badge, notifications and online state. Conversations are
 * seeded on the server with Chats.say, either before the screen loads or while it is open. Tests
 * that need pushes start MyService with Chats.connect and disconnect it in finally. Chats.official
 * adds the support account, whose row sits above the user's conversations when the tab first
 * loads. messages() switches to the tab and waits for its load, so later rows can be read.
 */
package com.BrariLin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Chat;
import com.BrariLin.home.ChatSearch;
import com.BrariLin.home.Home;
import com.BrariLin.home.Repost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /** The messages tab of Home, loaded. */
    static RecyclerView messages(Home home) throws InterruptedException {
        // Switching to the tab creates the static Home.fragment3, whose view holds the list.
        home.viewButton3(null);
        RecyclerView list = Home.fragment3.view.findViewById(R.id.list);
        // Waits for the fragment to report a successful load; the message carries that flag and
        // the last toast so a failure shows why.
        assertTrue("tab " + Home.fragment3.isLoadSuccess + " " + TestServer.toast(), TestServer.idle(() -> Chats.rows(list) >= 0 && Home.fragment3.isLoadSuccess));
        return list;
    }

    @Test
    public void messagesTabListsConversationsNewestFirstUnderTheOfficialOne() throws Exception {
        Chats.official();
        String asked = Chats.account(), asking = Chats.account();
        String me = Chats.login();
        Chats.say(me, asked, "我先问的");
        Chats.say(asking, me, "第一条");
        Chats.say(asking, me, "第二条");
        RecyclerView list = messages(Chats.home());
        // Three rows: the official one plus one per peer, whichever side sent the last message.
        assertEquals(3, Chats.rows(list));
        assertEquals("00:00", Chats.cell(list, 0, R.id.time));
        assertEquals("官方客服", Chats.cell(list, 0, R.id.name));
        // The asking peer ranks above the asked one because its messages were sent later; it shows
        // its newest message and 2 unread.
        assertEquals("用户" + asking, Chats.cell(list, 1, R.id.name));
        assertEquals("第二条", Chats.cell(list, 1, R.id.content));
        assertEquals("2", Chats.cell(list, 1, R.id.messNum));
        assertEquals("我先问的", Chats.cell(list, 2, R.id.content));
        // The user sent the last message in this conversation, so nothing is unread and the badge
        // is hidden.
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.messNumSpace).getVisibility());

        // Tapping a row opens Chat with that peer's account as the user extra.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.space).performClick();
        Intent chat = shadowOf(Home.fragment3.getActivity()).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(asking, chat.getStringExtra("user"));
    }

    @Test
    public void conversationListPagesByOffsetAfterTheOfficialRow() throws Exception {
        Chats.official();
        String me = Chats.login();
        // Each message comes from a new account, giving 21 conversations plus the official row.
        for (int i = 0; i < 21; i++) Chats.say(Chats.account(), me, "消息" + i);
        // The first page holds 21 entries, the official row with id "0" plus the 20 newest
        // conversations, and mess counts all 21 unread messages.
        JSONObject first = Chats.as(me, "command", "chat_mess", "num", "0", "mess", "true");
        assertEquals(21, first.getJSONArray("data").length());
        assertEquals(21, first.getInt("mess"));
        assertEquals("0", first.getJSONArray("data").getJSONObject(0).getString("id"));
        // An offset of 21 skips those entries and returns the one left, the oldest message.
        JSONObject next = Chats.as(me, "command", "chat_mess", "num", "21", "mess", "false");
        assertEquals(1, next.getJSONArray("data").length());
        assertEquals("消息0", next.getJSONArray("data").getJSONObject(0).getString("content"));
    }

    @Test
    public void searchFindsAConversationAndOpensIt() throws Exception {
        String peer = Chats.account(), other = Chats.account();
        String me = Chats.login();
        Chats.say(peer, me, "周末去爬山吗");
        Chats.say(other, me, "你好");
        Chats.home();
        // ChatSearch is built on its own; its results arrive asynchronously, so row counts are
        // polled.
        ChatSearch search = Robolectric.buildActivity(ChatSearch.class).setup().get();
        ((TextView) search.findViewById(R.id.searchEdit)).setText("爬山");
        search.search(null);
        RecyclerView list = search.findViewById(R.id.list);
        assertTrue(TestServer.idle(() -> Chats.rows(list) == 1));
        Chats.cell(list, 0, R.id.name);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.space).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(peer, chat.getStringExtra("user"));
        // A chat opened from a search result carries mess set to true.
        assertTrue(chat.getBooleanExtra("mess", false));

        ((TextView) search.findViewById(R.id.searchEdit)).setText("没有这句话");
        search.search(null);
        assertTrue(TestServer.idle(() -> search.findViewById(R.id.emptySpace).getVisibility() == View.VISIBLE));
    }

    @Test
    public void newMessagePushUpdatesTheListAndItsNotificationOpensTheChat() throws Exception {
        Chats.official();
        String peer = Chats.account();
        String me = Chats.login();
        Home home = Chats.home();
        RecyclerView list = messages(home);
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            // The push moves the peer's conversation to row 0 and the Home badge counts 1 unread.
            Chats.say(peer, me, "有空吗");
            assertTrue(TestServer.idle(() -> "有空吗".equals(Chats.cell(list, 0, R.id.content))));
            assertEquals("用户" + peer, Chats.cell(list, 0, R.id.name));
            assertEquals("1", ((TextView) home.findViewById(R.id.chatNum)).getText().toString());

            NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification with id 1745 is posted after the push arrives, so it is polled.
            assertTrue(TestServer.idle(() -> shadowOf(manager).getNotification(1745) != null));
            Notification notification = shadowOf(manager).getNotification(1745);
            assertEquals("有空吗", shadowOf(notification).getContentText().toString());
            // The notification's intent opens Repost, which forwards to Chat for the peer and
            // finishes itself.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
            Repost repost = Robolectric.buildActivity(Repost.class, tap).setup().get();
            Intent chat = shadowOf(repost).getNextStartedActivity();
            assertEquals(peer, chat.getStringExtra("user"));
            assertTrue(repost.isFinishing());
            Chats.cell(list, 0, R.id.messNum);
            // After the chat is opened from the notification, the row's unread badge is hidden.
            assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.messNumSpace).getVisibility());
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void newMessageFromAPeerWithoutAvatarStillNotifies() throws Exception {
        String peer = Chats.account();
        // The peer's avatar is emptied so the notification is built without a picture.
        Store.account(peer).put("head", "");
        String me = Chats.login();
        Home home = Chats.home();
        RecyclerView list = messages(home);
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Chats.say(peer, me, "头像还没设置");
            assertTrue(TestServer.idle(() -> "头像还没设置".equals(Chats.cell(list, 0, R.id.content))));

            NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(TestServer.idle(() -> shadowOf(manager).getNotification(1745) != null));
            assertEquals("头像还没设置", shadowOf(shadowOf(manager).getNotification(1745)).getContentText().toString());
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void peerComingOnlineAndGoingOfflineShowsInTheListAndTheChat() throws Exception {
        Chats.official();
        String peer = Chats.account();
        String me = Chats.login();
        Chats.say(peer, me, "在吗");
        RecyclerView list = messages(Chats.home());
        ServiceController<MyService> tcp = Chats.connect();
        try {
            Chat chat = Chats.open(peer);
            TextView state = chat.findViewById(R.id.onlineText);
            // Before the peer connects, the text only ends with the word for online, as a
            // last-seen phrase does; after it connects it is exactly that word.
            assertTrue(state.getText().toString().endsWith("在线"));
            Chats.Peer other = new Chats.Peer(peer);
            assertTrue(TestServer.idle(() -> "在线".equals(state.getText().toString())));
            // The peer's row is row 1, below the official one, and its online dot turns visible.
            assertEquals("用户" + peer, Chats.cell(list, 1, R.id.name));
            assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.online).getVisibility());
            other.close();
            // Closing the peer's socket switches the chat to the just-online text.
            assertTrue(TestServer.idle(() -> "刚刚在线".equals(state.getText().toString())));
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void openChatGetsTheNewMessageAndTheReadReceipt() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.say(me, peer, "你看到了吗");
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Chat chat = Chats.open(peer);
            RecyclerView list = chat.findViewById(R.id.list);
            assertEquals("已送达", Chats.cell(list, 0, R.id.state));
            // The peer reports it read the message with chat_read and state 1.
            other.send("{\"command\":\"chat_read\",\"data\":{\"user\":\"" + peer + "\",\"to_user\":\"" + me + "\",\"state\":\"1\"}}");
            // The user's bubble changes from delivered to read, and the peer gets a chatRead echo.
            assertTrue(TestServer.idle(() -> "已读".equals(Chats.cell(list, 0, R.id.state))));
            assertNotNull(other.first("chatRead"));

            Chats.say(peer, me, "看到了");
            // The reply arrives while the chat is open and shows as incoming content in row 1.
            assertTrue(TestServer.idle(() -> "看到了".equals(Chats.cell(list, 1, R.id.toContent))));
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void aChatStartedFromAProfileAppearsInTheListWhenLeft() throws Exception {
        Chats.official();
        String peer = Chats.account();
        Chats.login();
        RecyclerView list = messages(Chats.home());
        // Only the official row exists before the new chat.
        assertEquals(1, Chats.rows(list));
        // Chat is opened directly with a user and name, as from a profile, with no history.
        ActivityController<Chat> screen = Robolectric.buildActivity(Chat.class, new Intent().putExtra("user", peer).putExtra("name", "用户" + peer)).setup();
        Chat chat = screen.get();
        assertTrue(TestServer.idle(() -> Chats.rows(chat.findViewById(R.id.list)) == 0));
        ((TextView) chat.findViewById(R.id.edit)).setText("初次见面");
        chat.send(null);
        assertTrue(TestServer.idle(() -> "已送达".equals(Chats.cell(chat.findViewById(R.id.list), 0, R.id.state))));
        // The conversation appears only after the screen is left, then takes row 0 for 2 rows in
        // total.
        screen.pause().stop().destroy();
        assertTrue(TestServer.idle(() -> Chats.rows(list) == 2));
        assertEquals("初次见面", Chats.cell(list, 0, R.id.content));
        assertEquals("用户" + peer, Chats.cell(list, 0, R.id.name));
    }
}
