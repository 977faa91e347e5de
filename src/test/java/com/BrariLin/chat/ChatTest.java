/*
 * Tests the single-chat screen and the server rules behind it. It covers history and read
 * receipts, sending text, pictures and voice, playback, the long-press bubble menu, blocking,
 * clearing history, the official support chat, and the server's checks and paging. Messages are
 * seeded on the server with Chats.say or Chats.voice and checked there with Chats.stored(from, to)
 * and with Chats.as, which runs a command as the given account. Tests that need live pushes
 * connect MyService and disconnect it in finally; others open the screen with Chats.chat.
 */
package com.BrariLin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.MyService;
import com.BrariLin.assist.My;
import com.BrariLin.home.Chat;
import com.BrariLin.home.ChatQuery;
import com.BrariLin.home.Home;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void openChatShowsHistoryAndTellsThePeerItWasRead() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.say(peer, me, "你好");
        Chats.say(peer, me, "在吗");
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Chat chat = Chats.open(peer);
            RecyclerView list = chat.findViewById(R.id.list);
            // Incoming messages fill toContent, outgoing ones myContent; row 1 holds the later of
            // the two.
            assertEquals(2, Chats.rows(list));
            assertEquals("在吗", Chats.cell(list, 1, R.id.toContent));
            assertEquals("在线", ((TextView) chat.findViewById(R.id.onlineText)).getText().toString());
            assertEquals("用户" + peer, ((TextView) chat.findViewById(R.id.chatName)).getText().toString());

            // Opening the chat sends chatRead to the peer with the user's account and state 1.
            JsonObject read = other.first("chatRead");
            assertNotNull(read);
            JsonObject data = JsonParser.parseString(read.get("data").getAsString()).getAsJsonObject();
            assertEquals(me, data.get("user").getAsString());
            assertEquals(1, data.get("state").getAsInt());
            // The server also marks each stored message from the peer to the user with state 1.
            for (Map<String, String> m : Chats.stored(peer, me)) assertEquals("1", m.get("state"));
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void sendTextReachesThePeer() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Chat chat = Chats.open(peer);
            ((TextView) chat.findViewById(R.id.edit)).setText("第一条消息");
            chat.send(null);
            RecyclerView list = chat.findViewById(R.id.list);
            List<Map<String, String>> stored = Chats.stored(me, peer);
            // Sending is asynchronous, so the wait covers both the stored row and the delivered
            // label.
            assertTrue(TestServer.idle(() -> Chats.stored(me, peer).size() == 1 && "已送达".equals(Chats.cell(list, 0, R.id.state))));
            assertEquals("第一条消息", Chats.cell(list, 0, R.id.myContent));
            JsonObject mess = other.first("chatMess");
            assertNotNull(mess);
            // data is a JSON string parsed a second time; it carries the content, type "message"
            // and the sender's display name.
            JsonObject data = JsonParser.parseString(mess.get("data").getAsString()).getAsJsonObject();
            assertEquals("第一条消息", data.get("content").getAsString());
            assertEquals("message", data.get("type").getAsString());
            assertEquals("用户" + me, data.get("name").getAsString());
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void sendPictureUploadsItWithItsSize() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chat chat = Chats.chat(peer);
        // The picture gets a per-user file name; Chats.pick returns it to the picker that
        // selectImage opened, which shows the preview.
        File picture = Chats.picture("chat" + me + ".png");
        chat.selectImage(null);
        Chats.pick(picture);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imgSpace).getVisibility());
        chat.send(null);
        assertTrue(TestServer.idle(() -> Chats.stored(me, peer).size() == 1 && "已送达".equals(Chats.cell(chat.findViewById(R.id.list), 0, R.id.state))));
        Map<String, String> m = Chats.stored(me, peer).get(0);
        assertEquals("image", m.get("type"));
        // img_size is stored as width and height joined by a colon.
        assertEquals("16:16", m.get("img_size"));  // placeholder.png
        // The stored file URL starts with My.url, and the rest is the key in Store.files, checked
        // byte for byte against the picked file.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Store.files.get(m.get("file").substring(My.url.length())));
        RecyclerView list = chat.findViewById(R.id.list);
        Chats.cell(list, 0, R.id.myContent);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.myImageSpace).getVisibility());
    }

    @Test
    public void holdToRecordSendsAVoiceMessage() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Chat chat = Chats.chat(peer);
        chat.sound(null);
        View press = chat.findViewById(R.id.soundSpace);
        assertEquals(View.VISIBLE, press.getVisibility());
        // The recorder writes audio.mp3 in the files directory; the four bytes written after the
        // press stand for captured sound.
        File recording = new File(chat.getFilesDir(), "audio.mp3");
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});  // what the microphone gave
        // The press is held until the counter reaches one second, so the recording is long enough
        // to send.
        assertTrue(TestServer.idle(() -> Chats.seconds(chat) >= 1));
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 2000, 0));
        // Releasing uploads the recording and deletes the local file, so both are awaited.
        assertTrue(TestServer.idle(() -> Chats.stored(me, peer).size() == 1 && !recording.exists()));
        Map<String, String> m = Chats.stored(me, peer).get(0);
        assertEquals("audio", m.get("type"));
        // content holds the length in seconds.
        assertEquals("1", m.get("content"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Store.files.get(m.get("file").substring(My.url.length())));
        assertTrue(TestServer.idle(() -> "1".equals(Chats.cell(chat.findViewById(R.id.list), 0, R.id.myAudioTime))));
    }

    @Test
    public void tooShortRecordingIsNotSent() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Chat chat = Chats.chat(peer);
        chat.sound(null);
        View press = chat.findViewById(R.id.soundSpace);
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Releasing at once gives under one second, so a toast appears and nothing is stored.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 2000, 0));
        assertEquals("录音时长太短", TestServer.toast());
        assertEquals(0, Chats.stored(me, peer).size());
    }

    @Test
    public void tapVoiceMessagePlaysIt() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        // Seeds a voice message from the peer, 3 seconds long.
        Chats.voice(peer, me, "3");
        String url = Chats.stored(peer, me).get(0).get("file");
        // Robolectric's MediaPlayer plays only data sources with registered media info, here 3000
        // ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Chat chat = Chats.chat(peer);
        RecyclerView list = chat.findViewById(R.id.list);
        assertEquals("3", Chats.cell(list, 0, R.id.toAudioTime));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.toContentSpace).performClick();
        // Tapping the incoming bubble shows the playing layout.
        assertTrue(TestServer.idle(() -> row.findViewById(R.id.toAudioLayout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void deleteRecallAndCopyFromTheBubbleMenu() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.say(me, peer, "要删除的");
        Chats.say(me, peer, "要撤回的");
        Chat chat = Chats.chat(peer);
        RecyclerView list = chat.findViewById(R.id.list);

        Chats.cell(list, 1, R.id.myContent);
        // Long-pressing the newer message opens the bubble menu for it, and copy puts its text on
        // the clipboard.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.myContentSpace).performLongClick();
        chat.copy(null);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("要撤回的", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", TestServer.toast());

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.myContentSpace).performLongClick();
        // Recalling replaces the bubble with the recall notice and changes the stored type to
        // cancel.
        chat.cancel(null);
        assertTrue(TestServer.idle(() -> "撤回了一条消息".equals(Chats.cell(list, 1, R.id.cancel))));
        assertEquals("cancel", Chats.stored(me, peer).get(1).get("type"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.myContentSpace).performLongClick();
        // Deleting the older message removes it from the screen; the server keeps the row with
        // hide_user set to "1".
        chat.deleteMessage(null);
        assertTrue(TestServer.idle(() -> Chats.rows(list) == 1));
        assertEquals("1", Chats.stored(me, peer).get(0).get("hide_user"));
        // The user's history then returns only the recalled message, while the peer still sees the
        // deleted one.
        JSONObject history = Chats.as(me, "command", "chat_list", "to_user", peer, "num", "0");
        assertEquals(1, history.getJSONArray("data").length());
        assertEquals("要删除的", new JSONObject(Chats.as(peer, "command", "chat_list", "to_user", me, "num", "0")
                .getJSONArray("data").get(0).toString()).getString("content"));
    }

    @Test
    public void blockFromChatSettingsHidesTheInputAndUnblockShowsIt() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chat chat = Chats.chat(peer);
        ChatQuery query = Chats.query(chat);
        // Toggling the switch blocks the peer; the switch turns on only once the server has
        // answered.
        query.blackShake(null);
        assertTrue(TestServer.idle(() -> ((Switch) query.findViewById(R.id.blackShake)).isChecked()));
        // Back on the chat, the input is hidden and the blocked notice shown.
        Chats.back(chat, query);
        assertEquals(View.GONE, chat.findViewById(R.id.editSpace).getVisibility());
        assertEquals("对方已被你拉黑，无法发送消息", ((TextView) chat.findViewById(R.id.blackText)).getText().toString());
        // While blocked, the server refuses the peer's sends to the user.
        assertEquals("对方已将你拉黑，无法发送消息", Chats.as(peer, "command", "chat_send", "to_user", me, "content", "hi").getString("msg"));

        // Reopened settings show the block still on; toggling again unblocks, so the peer's send
        // succeeds with code 1.
        ChatQuery again = Chats.query(chat);
        assertTrue(((Switch) again.findViewById(R.id.blackShake)).isChecked());
        again.blackShake(null);
        assertTrue(TestServer.idle(() -> !((Switch) again.findViewById(R.id.blackShake)).isChecked()));
        Chats.back(chat, again);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.editSpace).getVisibility());
        assertEquals(1, Chats.as(peer, "command", "chat_send", "to_user", me, "content", "hi").getInt("code"));
    }

    @Test
    public void clearHistoryEmptiesTheChatForMeOnly() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.say(peer, me, "旧消息");
        Chat chat = Chats.chat(peer);
        ChatQuery query = Chats.query(chat);
        // Clearing asks for confirmation, and the toast confirms it was done.
        query.deleteEvery(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.idle(() -> "已清空聊天记录".equals(TestServer.toast())));
        Chats.back(chat, query);
        assertEquals(0, Chats.rows(chat.findViewById(R.id.list)));
        // Clearing is one-sided: the user's history is empty while the peer keeps its one message.
        assertEquals(0, Chats.as(me, "command", "chat_list", "to_user", peer, "num", "0").getJSONArray("data").length());
        assertEquals(1, Chats.as(peer, "command", "chat_list", "to_user", me, "num", "0").getJSONArray("data").length());
    }

    @Test
    public void officialSupportChatGreetsAndItsButtonsAsk() throws Exception {
        // Chats.official returns the support account's stored fields; its signature is the
        // greeting shown in row 0.
        Map<String, String> official = Chats.official();
        String me = Chats.login();
        Home home = Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try {
            home.viewButton4(null);
            // The service entry on tab 4 opens Chat with the support account "123456".
            Home.fragment4.getView().findViewById(R.id.service).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("123456", started.getStringExtra("user"));
            Chat chat = Robolectric.buildActivity(Chat.class, started).setup().get();
            RecyclerView list = chat.findViewById(R.id.list);
            assertTrue(TestServer.idle(() -> official.get("signature").equals(Chats.cell(list, 0, R.id.serviceContent))));

            TextView contact = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contact);
            // The contact button sends its own text as the user's message to the support account.
            contact.performClick();
            assertTrue(TestServer.idle(() -> Chats.stored(me, "123456").size() == 1));
            assertEquals(contact.getText().toString(), Chats.stored(me, "123456").get(0).get("content"));

            // Support's reply is pushed and lands in row 2, after the greeting and the user's
            // message.
            Chats.as("123456", "command", "chat_send", "to_user", me, "content", "请描述你的问题");
            assertTrue(TestServer.idle(() -> "请描述你的问题".equals(Chats.cell(list, 2, R.id.toContent))));
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void serverRulesOfSendingAndRecalling() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        // Sending to an unknown account is refused, and content of only a space counts as empty.
        assertEquals("用户不存在", Chats.as(me, "command", "chat_send", "to_user", "99999", "content", "hi").getString("msg"));
        assertEquals("消息内容不能为空", Chats.as(me, "command", "chat_send", "to_user", peer, "content", " ").getString("msg"));
        for (int i = 0; i < 21; i++) Chats.say(peer, me, "第" + i + "条");
        String theirs = Chats.stored(peer, me).get(0).get("id");
        // Recalling another user's message is refused, and deleting a message the caller has no
        // part in reports it as missing.
        assertEquals("只能撤回自己的消息", Chats.as(me, "command", "chat_cancel", "id", theirs, "state", "").getString("msg"));
        assertEquals("消息不存在", Chats.as(Chats.account(), "command", "chat_delete", "id", theirs).getString("msg"));

        JSONObject newest = Chats.as(me, "command", "chat_list", "to_user", peer, "num", "0", "mess", "true");
        // A page holds 20 messages, oldest first, so the newest page starts at the second message;
        // black 0 means no block either way.
        assertEquals(20, newest.getJSONArray("data").length());
        assertEquals("第1条", newest.getJSONArray("data").getJSONObject(0).getString("content"));
        assertEquals(0, newest.getInt("black"));
        // Starting from 20 returns the one remaining, oldest message.
        JSONObject older = Chats.as(me, "command", "chat_list", "to_user", peer, "num", "20");
        assertEquals(1, older.getJSONArray("data").length());
        assertEquals("第0条", older.getJSONArray("data").getJSONObject(0).getString("content"));
    }
}
