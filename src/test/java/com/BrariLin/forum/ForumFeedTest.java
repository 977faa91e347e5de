/*
 * Robolectric tests of the forum tab on Home, run against the test server's Store: the feed's
 * first page and paging, publishing a post with three images through Issue, and deleting one's own
 * post through ForumQuery. Each test makes accounts and posts with the Forums helpers, drives the
 * screens, and waits on TestServer.idle before asserting on both the list and the stored tables.
 * Robolectric records an activity started for result instead of running it, so each test builds
 * that activity from the recorded intent and hands its result back to Home with receiveResult.
 */
package com.BrariLin.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.My;
import com.BrariLin.home.ForumQuery;
import com.BrariLin.home.Home;
import com.BrariLin.home.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;

import server.Store;

/** The forum feed, publishing a post, deleting my post. */
@RunWith(RobolectricTestRunner.class)
public class ForumFeedTest {

    /**
     * The holder is null until the row is laid out, so callers wait for it through TestServer.idle
     * first or this throws.
     */
    static String content(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.content)).getText().toString();
    }

    /**
     * With 11 posts and a first page of 10, newest first, row 0 is 帖子11 and row 9 is 帖子2; loading
     * more brings row 10, which is 帖子1.
     */
    @Test
    public void feedShowsNewestPostsAndLoadsMore() throws Exception {
        String other = Forums.account();
        for (int i = 1; i <= 11; i++) Forums.post(other, "帖子" + i);
        // Logging in after posting makes the app's user a different account from the author.
        Forums.login();

        Home home = Forums.home();
        home.viewButton2(null);
        RecyclerView list = Home.fragment2.view_2_list;
        assertTrue(TestServer.idle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10));
        assertEquals("帖子11", content(list, 0));
        // The name shown on the row is the author's stored name, not the reader's.
        assertEquals(String.valueOf(Store.account(other).get("name")),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());

        // Row 9 is bound before the drag, so dragUp acts at the end of the first page.
        list.scrollToPosition(9);
        TestServer.idle(() -> list.findViewHolderForAdapterPosition(9) != null);
        Forums.dragUp(list);
        assertTrue(TestServer.idle(() -> list.getAdapter().getItemCount() > 10));
        list.scrollToPosition(10);
        TestServer.idle(() -> list.findViewHolderForAdapterPosition(10) != null);
        assertEquals("帖子1", content(list, 10));
    }

    /**
     * The pictures are written before Home starts, so the album that Forums.pick works in can list
     * them.
     */
    @Test
    public void publishPostWithThreeImages() throws Exception {
        Forums.login();
        File a = Forums.picture("a.png"), b = Forums.picture("b.png"), c = Forums.picture("c.png");
        Home home = Forums.home();
        home.viewButton2(null);
        TestServer.idle(() -> Home.fragment2.view_2_list.getAdapter() != null);

        Home.fragment2.view.findViewById(R.id.issue).performClick();
        // Issue is started for a result; the test builds it from the recorded intent, and that
        // same intent is later used to deliver the result back to Home.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Issue.class.getName(), started.intent.getComponent().getClassName());
        Issue issue = Robolectric.buildActivity(Issue.class, started.intent).setup().get();
        ((TextView) issue.findViewById(R.id.contentEdit)).setText("第一次发帖");
        issue.selectImage1(null);
        Forums.pick(a, b, c);
        issue.issue(null);
        assertTrue(TestServer.idle(issue::isFinishing));
        assertEquals("发布成功", TestServer.toast());
        assertEquals(Activity.RESULT_OK, shadowOf(issue).getResultCode());

        Map<String, String> post = Forums.newest("forum");
        assertEquals("第一次发帖", post.get("content"));
        assertEquals(My.user, post.get("user"));
        for (String key : new String[]{"image_1", "image_2", "image_3"}) {
            // Each stored image value is My.url followed by a file key; removing the prefix gives
            // the key under which Store.files must hold the upload.
            assertTrue(Store.files.containsKey(post.get(key).substring(My.url.length())));
        }

        // A RESULT_OK from Issue makes Home reload the feed, so the new post becomes row 0.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        RecyclerView list = Home.fragment2.view_2_list;
        assertTrue(TestServer.idle(() -> list.findViewHolderForAdapterPosition(0) != null && content(list, 0).equals("第一次发帖")));
    }

    @Test
    public void deleteMyPostFromTheFeed() throws Exception {
        String me = Forums.account();
        String id = Forums.post(me, "要删除的帖子");
        // Logging in as the author makes the post the app user's own, which the delete path needs.
        TestServer.login(me, "pw123456");
        Home home = Forums.home();
        home.viewButton2(null);
        RecyclerView list = Home.fragment2.view_2_list;
        assertTrue(TestServer.idle(() -> list.findViewHolderForAdapterPosition(0) != null));
        int rows = list.getAdapter().getItemCount();

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.space).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(id, started.intent.getStringExtra("id"));
        ForumQuery query = Robolectric.buildActivity(ForumQuery.class, started.intent).setup().get();
        assertTrue(TestServer.idle(() -> "要删除的帖子".equals(((TextView) query.findViewById(R.id.content)).getText().toString())));
        // Deleting takes two steps, deleteForumStart on the operate view and then deleteForum.
        query.deleteForumStart(query.findViewById(R.id.operate));
        query.deleteForum(null);
        assertTrue(TestServer.idle(query::isFinishing));
        assertEquals("删除成功", TestServer.toast());
        assertFalse(Store.table("forum").stream().anyMatch(p -> p.get("id").equals(id)));

        // Home receives the result code that ForumQuery set and drops the row at once; the count
        // is checked without waiting.
        shadowOf(home).receiveResult(started.intent, shadowOf(query).getResultCode(), new Intent());
        assertEquals(rows - 1, list.getAdapter().getItemCount());
    }
}
