/*
 * Tests the inbox screen and the TCP comment push. The first test prepares another account's
 * comment on my post and its reply to my comment, plus my own comment, which makes no inbox entry.
 * It then follows the started intents from Home to MyMess to ForumQuery and clears the inbox. The
 * second test authenticates a raw socket against ChatServer and captures the JSON pushed when a
 * comment arrives. It hands that JSON to TcpCommand.comment while holding the Store lock, so the
 * badge is checked before the profile request can finish.
 */
package com.BrariLin.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.My;
import com.BrariLin.home.ForumQuery;
import com.BrariLin.home.Home;
import com.BrariLin.home.MyMess;
import com.BrariLin.project.TcpCommand;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import server.ChatServer;
import server.Store;

/** The forum inbox: comments and replies to me, opening one, clearing; the TCP comment push. */
@RunWith(RobolectricTestRunner.class)
public class MessTest {

    @Test
    public void inboxListsOpensAndClears() throws Exception {
        String me = Forums.account(), other = Forums.account();
        String id = Forums.post(me, "我的帖子");
        String commentId = Forums.comment(me, id, "我的评论");
        Forums.comment(other, id, "评论了帖子");
        String answerId = Forums.answer(other, id, commentId, "comment", "回复了评论");
        // Forums.as restores the previous app user, so logging in here makes me the app's user for
        // the screens.
        TestServer.login(me, "pw123456");

        Home home = Forums.home();
        // Robolectric only records the started intent; MyMess is then built from it.
        Home.fragment4.getView().findViewById(R.id.mess).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MyMess.class.getName(), started.getComponent().getClassName());
        MyMess mess = Robolectric.buildActivity(MyMess.class, started).setup().get();
        RecyclerView list = mess.findViewById(R.id.list);
        // Waiting for position 1 to bind means both inbox entries have arrived.
        assertTrue(TestServer.idle(() -> list.findViewHolderForAdapterPosition(1) != null));
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the reply to my comment precedes the comment on my post.
        View reply = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("回复了评论", ((TextView) reply.findViewById(R.id.content)).getText().toString());
        assertEquals(Store.account(other).get("name"), ((TextView) reply.findViewById(R.id.name)).getText().toString());

        // Opening a reply entry targets the reply itself: post id, reply id as objectId, and
        // isAnswer set.
        reply.findViewById(R.id.space).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("id"));
        assertEquals(answerId, open.getStringExtra("objectId"));
        assertTrue(open.getBooleanExtra("isAnswer", false));
        // Targeting a reply puts its parent comment first, with that reply preloaded in the
        // comment's nested list.
        ForumQuery query = Robolectric.buildActivity(ForumQuery.class, open).setup().get();
        RecyclerView comments = query.findViewById(R.id.list);
        assertTrue(TestServer.idle(() -> comments.findViewHolderForAdapterPosition(0) != null));
        View comment = comments.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("我的评论", ((TextView) comment.findViewById(R.id.content)).getText().toString());
        RecyclerView preloaded = comment.findViewById(R.id.list);
        assertTrue(TestServer.idle(() -> preloaded.findViewHolderForAdapterPosition(0) != null));
        assertEquals("回复了评论", ((TextView) preloaded.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content)).getText().toString());

        // The delete handlers take a view they don't need here, so null is passed; the prompt
        // opens first, then the confirm runs.
        mess.deleteStart(null);
        mess.deleteMess(null);
        assertTrue(TestServer.idle(() -> "消息已清空".equals(TestServer.toast())));
        assertEquals(View.VISIBLE, mess.findViewById(R.id.emptySpace).getVisibility());
        // Clearing removes every mess row addressed to me in the server store.
        assertFalse(Store.table("mess").stream().anyMatch(m -> m.get("user").equals(me)));
    }

    @Test
    public void commentPushRaisesTheBadgeBeforeTheProfileLoads() throws Exception {
        String me = Forums.account(), other = Forums.account();
        String id = Forums.post(me, "在线收到评论");
        TestServer.login(me, "pw123456");
        JSONObject pushed;
        try (Socket socket = new Socket("127.0.0.1", ChatServer.port)) {
            // A 10 second read timeout makes a missing push fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // The prove command authenticates the socket with my current token; a reply code of 1
            // means it is accepted.
            out.write(new JSONObject().put("command", "prove").put("data", new JSONObject().put("user", me).put("token", My.token).put("agent", "test"))
                    .toString().getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            assertEquals(1, read(in).getInt("code"));
            // Commenting while the socket is open makes the server push the comment to me.
            Forums.comment(other, id, "你好");
            pushed = read(in);
        }
        assertEquals("comment", pushed.getString("command"));
        JSONObject data = new JSONObject(pushed.getString("data"));
        assertEquals(id, data.getString("id"));
        // "0" because this is a comment on the post, not a reply.
        assertEquals("0", data.getString("is_answer"));
        assertEquals("你好", data.getString("content"));
        TestServer.login(me, "pw123456");

        // ShadowMediaPlayer needs media info for a data source before that source can be prepared,
        // so the app's raw music is registered with a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
                + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Home home;
        synchronized (Store.class) {
            // The server holds back the profile (cmd=data) until the push has been handled.
            home = Forums.open();
            TcpCommand.comment(home, "Home", pushed);
            // Running the main looper applies the UI updates the push handler posted, so the badge
            // reads "1" and is shown.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("1", ((TextView) home.findViewById(R.id.totalNum)).getText().toString());
            assertEquals(View.VISIBLE, home.findViewById(R.id.totalNumSpace).getVisibility());
        }
        TestServer.loaded(home);  // the profile load ends within this test
    }

    /**
     * One read of up to 4096 bytes is taken as one whole JSON message.
     */
    static JSONObject read(InputStream in) throws Exception {
        byte[] buffer = new byte[4096];
        int n = in.read(buffer);
        return new JSONObject(new String(buffer, 0, n, StandardCharsets.UTF_8));
    }
}
