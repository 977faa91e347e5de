/*
 * Robolectric tests of ForumQuery, the post screen: its view and like counts, comment paging,
 * commenting with an image, replies to comments and to replies, deleting, copying, and opening a
 * comment image. open loads Home first, then builds the screen for a post id and waits until the
 * post's text is shown; row and reply wait until a comment or reply row is bound, then return its
 * view. A comment row holds two reply lists: the tests find replies shown by expanding in
 * R.id.list and replies just sent in R.id.list2. Results are checked both on screen and in Store
 * or server.main.forum.Forum.
 */
package com.BrariLin.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.My;
import com.BrariLin.home.ForumQuery;
import com.BrariLin.home.ImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import server.Store;

/** Reading a post, likes, comments and replies, a comment image. */
@RunWith(RobolectricTestRunner.class)
public class ForumQueryTest {

    /** The post screen as reached from Home's forum tab. */
    static ForumQuery open(String id) throws Exception {
        // Home is loaded first, so the post screen sits over it as it does when reached from the
        // forum tab.
        Forums.home();
        ForumQuery query = Robolectric.buildActivity(ForumQuery.class, new Intent().putExtra("id", id)).setup().get();
        // The post's content is empty until its data arrives, so non-empty content means the
        // screen has loaded.
        assertTrue(TestServer.idle(() -> !text(query, R.id.content).isEmpty()));
        return query;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(ForumQuery query, int id) {
        // The lookup starts at the activity's content view and reuses the View overload.
        return text(query.findViewById(android.R.id.content), id);
    }

    /** The row view of a comment once it is shown. */
    static View row(ForumQuery query, int position) throws Exception {
        RecyclerView list = query.findViewById(R.id.list);
        // Rows are bound only after the comments load, so this waits before reading the holder.
        assertTrue(TestServer.idle(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row view of a reply in a comment row's list (R.id.list or R.id.list2). */
    static View reply(View comment, int list, int position) throws Exception {
        RecyclerView replies = comment.findViewById(list);
        assertTrue(TestServer.idle(() -> replies.findViewHolderForAdapterPosition(position) != null));
        return replies.findViewHolderForAdapterPosition(position).itemView;
    }

    static void type(ForumQuery query, String text) {
        ((TextView) query.findViewById(R.id.commentEdit)).setText(text);
    }

    /**
     * The reader is the first viewer, so watch reads 1; operate stays hidden because the reader is
     * not the author.
     */
    @Test
    public void readPostCountsTheView() throws Exception {
        String other = Forums.account();
        String id = Forums.post(other, "今天天气不错");
        Forums.login();
        ForumQuery query = open(id);
        assertEquals("今天天气不错", text(query, R.id.content));
        assertEquals(Store.account(other).get("name"), text(query, R.id.name));
        assertEquals("1", text(query, R.id.watch));
        assertEquals(View.GONE, query.findViewById(R.id.operate).getVisibility());
        assertEquals("刚刚", text(query, R.id.time));
    }

    /**
     * Each praise call toggles the like: the first takes the count from 0 to 1 and stores a praise
     * row, the second brings it back to 0.
     */
    @Test
    public void likeAndUnlike() throws Exception {
        String id = Forums.post(Forums.account(), "点赞我");
        String me = Forums.login();
        ForumQuery query = open(id);
        query.praise(null);
        assertTrue(TestServer.idle(() -> text(query, R.id.praise).equals("1")));
        assertEquals("1", server.main.forum.Forum.post(id).get("praise"));
        assertNotNull(server.main.forum.Forum.praise(id, me));
        query.praise(null);
        assertTrue(TestServer.idle(() -> text(query, R.id.praise).equals("0")));
        assertEquals("0", server.main.forum.Forum.post(id).get("praise"));
    }

    /**
     * Of 12 comments the first page holds 10, newest first (评论12 down to 评论3); scrolling to the
     * bottom loads the other two, so row 11 is 评论1.
     */
    @Test
    public void commentsListNewestFirstAndLoadMore() throws Exception {
        String other = Forums.account();
        String id = Forums.post(other, "评论列表");
        for (int i = 1; i <= 12; i++) Forums.comment(other, id, "评论" + i);
        Forums.login();
        ForumQuery query = open(id);
        assertEquals("12", text(query, R.id.comment));
        assertEquals("评论12", text(row(query, 0), R.id.content));
        RecyclerView list = query.findViewById(R.id.list);
        assertEquals(10, list.getAdapter().getItemCount());

        NestedScrollView scroll = query.findViewById(R.id.ggg);
        // The scroll offset is the content height minus the viewport height, which puts the view
        // at its very bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertTrue(TestServer.idle(() -> list.getAdapter().getItemCount() == 12));
        assertEquals("评论1", text(row(query, 11), R.id.content));
    }

    /**
     * A comment with an image is stored with the uploaded file and also creates a mess row for the
     * post's owner that points at the comment.
     */
    @Test
    public void commentWithImageReachesTheOwner() throws Exception {
        String owner = Forums.account();
        String id = Forums.post(owner, "求评论");
        String me = Forums.login();
        File picture = Forums.picture("comment.png");
        ForumQuery query = open(id);
        type(query, "沙发");
        query.selectImage(null);
        Forums.pick(picture);
        query.send(null);
        assertTrue(TestServer.idle(() -> "评论成功".equals(TestServer.toast())));
        assertEquals("沙发", text(row(query, 0), R.id.content));
        assertEquals("1", text(query, R.id.comment));
        type(query, "板凳");
        // After a send, typing new text shows the send bar again.
        assertEquals(View.VISIBLE, query.findViewById(R.id.sendSpace).getVisibility());

        Map<String, String> comment = Forums.newest("comment");
        assertEquals(me, comment.get("user"));
        assertTrue(Store.files.containsKey(comment.get("image").substring(My.url.length())));
        Map<String, String> mess = Forums.newest("mess");
        assertEquals(owner, mess.get("user"));
        assertEquals(comment.get("id"), mess.get("object_id"));
    }

    /**
     * The comment count covers replies: the comment, the existing reply and the new reply give 3.
     */
    @Test
    public void replyToACommentAndToAReply() throws Exception {
        String owner = Forums.account(), other = Forums.account();
        String id = Forums.post(owner, "回复测试");
        String commentId = Forums.comment(owner, id, "楼主的评论");
        Forums.answer(other, id, commentId, "comment", "路人的回复");
        Forums.login();
        ForumQuery query = open(id);

        View comment = row(query, 0);
        // Clicking the comment's own row aims the next send at that comment.
        comment.findViewById(R.id.space).performClick();
        type(query, "我来回复");
        query.send(null);
        assertTrue(TestServer.idle(() -> "回复成功".equals(TestServer.toast())));
        // A reply just sent appears in list2, not in the expanded list.
        assertEquals("我来回复", text(reply(comment, R.id.list2, 0), R.id.content));
        assertEquals("3", text(query, R.id.comment));

        // Clicking answer expands the existing replies into R.id.list; clicking one of them aims
        // the next send at that reply.
        comment.findViewById(R.id.answer).performClick();
        View others = reply(comment, R.id.list, 0);
        assertEquals("路人的回复", text(others, R.id.content));
        others.findViewById(R.id.space).performClick();
        type(query, "回复路人");
        query.send(null);
        assertTrue(TestServer.idle(() -> text(comment.findViewById(R.id.list2), R.id.content).equals("回复路人")));
        // A reply to a reply shows the replied-to user's name, stores that user as to_user and
        // creates a mess row for them.
        assertEquals(Store.account(other).get("name"), text(reply(comment, R.id.list2, 0), R.id.answerName));
        Map<String, String> answer = Forums.newest("answer");
        assertEquals(other, answer.get("to_user"));
        assertTrue(Store.table("mess").stream().anyMatch(m -> m.get("user").equals(other) && m.get("object_id").equals(answer.get("id"))));
    }

    /**
     * Three replies make the label read —展开3条回复; expanding shows them oldest first and hides the
     * label's area.
     */
    @Test
    public void expandReplies() throws Exception {
        String other = Forums.account();
        String id = Forums.post(other, "展开回复");
        String commentId = Forums.comment(other, id, "有三条回复");
        for (int i = 1; i <= 3; i++) Forums.answer(other, id, commentId, "comment", "回复" + i);
        Forums.login();
        ForumQuery query = open(id);
        View comment = row(query, 0);
        assertEquals("—展开3条回复", text(comment, R.id.answer));
        comment.findViewById(R.id.answer).performClick();
        assertEquals("回复1", text(reply(comment, R.id.list, 0), R.id.content));
        assertEquals("回复3", text(reply(comment, R.id.list, 2), R.id.content));
        assertEquals(View.GONE, comment.findViewById(R.id.answerSpace).getVisibility());
    }

    /**
     * The count starts at 3: two comments plus one reply.
     */
    @Test
    public void deleteMyCommentAndMyReply() throws Exception {
        String other = Forums.account(), me = Forums.account();
        String id = Forums.post(other, "删除评论");
        String mine = Forums.comment(me, id, "我的评论");
        Forums.answer(me, id, mine, "comment", "我的回复");
        Forums.comment(other, id, "别人的评论");
        TestServer.login(me, "pw123456");
        ForumQuery query = open(id);
        assertEquals("3", text(query, R.id.comment));

        // Comments are listed newest first, so the other user's later comment is row 0 and mine is
        // row 1.
        View comment = row(query, 1);
        comment.findViewById(R.id.answer).performClick();
        View reply = reply(comment, R.id.list, 0);
        // A long press on one's own reply shows the delete option; deleting it drops the count to
        // 2 on screen and on the server.
        reply.findViewById(R.id.space).performLongClick();
        assertEquals(View.VISIBLE, query.findViewById(R.id.commentDelete).getVisibility());
        query.delete(null);
        assertTrue(TestServer.idle(() -> text(query, R.id.comment).equals("2")));
        assertEquals("删除成功", TestServer.toast());
        assertEquals("2", server.main.forum.Forum.post(id).get("comment"));

        // Deleting the comment leaves one row and a count of 1, and the comment row is gone from
        // Store.
        comment.findViewById(R.id.space).performLongClick();
        query.delete(null);
        RecyclerView list = query.findViewById(R.id.list);
        assertTrue(TestServer.idle(() -> list.getAdapter().getItemCount() == 1));
        assertEquals("1", text(query, R.id.comment));
        assertFalse(Store.table("comment").stream().anyMatch(c -> c.get("id").equals(mine)));
    }

    /**
     * The long-pressed comment belongs to someone else, so delete stays hidden while copy still
     * puts its text on the clipboard.
     */
    @Test
    public void copyAComment() throws Exception {
        String other = Forums.account();
        String id = Forums.post(other, "复制评论");
        Forums.comment(other, id, "值得复制的话");
        Forums.login();
        ForumQuery query = open(id);
        row(query, 0).findViewById(R.id.space).performLongClick();
        assertEquals(View.GONE, query.findViewById(R.id.commentDelete).getVisibility());
        query.copy(null);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("值得复制的话", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", TestServer.toast());
    }

    /**
     * The author first posts a comment with an image; then another user opens the post and follows
     * that image into ImageActivity.
     */
    @Test
    public void viewAndSaveACommentImage() throws Exception {
        String other = Forums.account();
        String id = Forums.post(other, "看图");
        TestServer.login(other, "pw123456");
        File picture = Forums.picture("look.png");
        ForumQuery mine = open(id);
        mine.selectImage(null);
        Forums.pick(picture);
        mine.send(null);
        assertTrue(TestServer.idle(() -> "评论成功".equals(TestServer.toast())));
        String image = Forums.newest("comment").get("image");

        Forums.login();
        ForumQuery query = open(id);
        row(query, 0).findViewById(R.id.image).performClick();
        Intent started = shadowOf(query).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(image, started.getStringExtra("image"));

        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, started).setup().get();
        android.view.ViewGroup content = viewer.findViewById(android.R.id.content);
        // The image view is the first child of the last view added to the viewer's content frame;
        // a long press on it opens the dialog with the save option.
        View shown = ((android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        shown.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveHead).performClick();
        assertTrue(TestServer.idle(() -> "保存成功".equals(TestServer.toast())));
    }
}
