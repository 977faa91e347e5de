/*
 * Drives the forum server endpoints directly, with no screens involved. Forums.as logs in as the
 * given account, posts the form fields and then restores the app's user and token, so several
 * accounts can act within one test. Every test here starts TestServer and registers fresh random
 * accounts. It builds posts, comments and replies through the Forums helpers, then checks refusal
 * messages, paging order, read state or the rows left in Store.
 */
package com.BrariLin.forum;

import static org.junit.Assert.assertEquals;

import com.BrariLin.TestServer;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server rules the forum jobs rest on: who may delete, paging and targets, the inbox's read state, refusals. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {

    /**
     * Endpoint paths, relative to My.url, that several tests share.
     */
    static final String COMMENT = "main/forum/Comment.php", ANSWER = "main/forum/Answer.php";

    static JSONArray rows(JSONObject answer) throws Exception {
        // A code of 1 is success; the server's msg is the assertion message, so a refusal shows
        // its reason in the failure.
        assertEquals(answer.getString("msg"), 1, answer.getInt("code"));
        return answer.getJSONArray("data");
    }

    @Test
    public void onlyTheAuthorOrThePostOwnerDeletes() throws Exception {
        TestServer.start();
        String owner = Forums.account(), author = Forums.account(), stranger = Forums.account();
        String id = Forums.post(owner, "谁能删");
        String comment = Forums.comment(author, id, "评论");
        String answer = Forums.answer(author, id, comment, "comment", "回复");
        // The stranger neither wrote the comment or reply nor owns the post, so both deletes are
        // refused; the comment's author still may not delete someone else's post.
        assertEquals("无权删除该评论", Forums.as(stranger, COMMENT, "command", "comment_delete", "id", comment, "forum_id", id).getString("msg"));
        assertEquals("无权删除该回复", Forums.as(stranger, ANSWER, "command", "answer_delete", "id", answer).getString("msg"));
        assertEquals("只能删除自己的话题", Forums.as(author, "main/forum/Forum.php", "command", "forum_delete", "id", id).getString("msg"));
        // The post owner may delete a comment written by another account.
        JSONObject deleted = Forums.as(owner, COMMENT, "command", "comment_delete", "id", comment, "forum_id", id);
        assertEquals(1, deleted.getInt("code"));
        assertEquals("0", deleted.getString("data"));
        // Deleting the comment also removes the replies hanging off it, so none remain with its
        // comment_id.
        assertEquals(0, Forums.count("answer", "comment_id", comment));
    }

    @Test
    public void commentPagesKeepTheTargetFirstOnce() throws Exception {
        TestServer.start();
        String other = Forums.account(), me = Forums.account();
        String id = Forums.post(other, "分页");
        String oldest = Forums.comment(other, id, "评论0");
        // Twelve comments in all: the target 评论0 first, then 评论1 to 评论11.
        for (int i = 1; i <= 11; i++) Forums.comment(other, id, "评论" + i);
        // Here num acts as an offset (0, then 10). The target comes first, then the rest newest
        // first: page 1 is 评论0, 评论11 down to 评论3 (10 rows). Page 2 holds only 评论2 and 评论1, because
        // the target is not repeated.
        JSONArray page1 = rows(Forums.as(me, COMMENT, "command", "comment_list", "id", id, "num", "0", "object_id", oldest, "is_object_answer", "0"));
        JSONArray page2 = rows(Forums.as(me, COMMENT, "command", "comment_list", "id", id, "num", "10", "object_id", oldest, "is_object_answer", "0"));
        assertEquals(10, page1.length());
        assertEquals("评论0", page1.getJSONObject(0).getString("content"));
        assertEquals("评论11", page1.getJSONObject(1).getString("content"));
        assertEquals(2, page2.length());
        assertEquals("评论1", page2.getJSONObject(1).getString("content"));

        String answer = Forums.answer(me, id, oldest, "comment", "目标回复");
        Forums.answer(other, id, oldest, "comment", "另一条回复");
        // With is_object_answer 1 the target is a reply: its parent comment comes first, with a
        // reply count of "2" and the target reply embedded as answer_data.
        JSONObject first = rows(Forums.as(other, COMMENT, "command", "comment_list", "id", id, "num", "0", "object_id", answer, "is_object_answer", "1")).getJSONObject(0);
        assertEquals(oldest, first.getString("id"));
        assertEquals("2", first.getString("answer"));
        assertEquals("目标回复", new JSONObject(first.getString("answer_data")).getString("content"));
        // Listing the comment's replies with the same target skips the one already embedded,
        // leaving only the other reply.
        JSONArray rest = rows(Forums.as(other, ANSWER, "command", "answer_list", "id", oldest, "forum_id", id, "num", "0", "object_id", answer));
        assertEquals(1, rest.length());
        assertEquals("另一条回复", rest.getJSONObject(0).getString("content"));
    }

    @Test
    public void inboxPagesAndReadState() throws Exception {
        TestServer.start();
        String me = Forums.account(), other = Forums.account();
        String id = Forums.post(me, "很多评论");
        // Each of the 21 comments by the other account makes an inbox entry for the post owner.
        for (int i = 1; i <= 21; i++) Forums.comment(other, id, "评论" + i);
        Forums.comment(me, id, "自己的评论不进收件箱");
        String mess = "main/user/Mess.php";
        // For mess_list, num is a page index: page 0 has 20 rows and page 1 has the last one. That
        // makes 21, confirming the owner's own comment added nothing.
        JSONArray page1 = rows(Forums.as(me, mess, "command", "mess_list", "num", "0"));
        assertEquals(20, page1.length());
        assertEquals("评论21", page1.getJSONObject(0).getString("content"));
        // Unread on the first fetch; the next fetch sees "1", so listing marks entries read.
        assertEquals("0", page1.getJSONObject(0).getString("state"));
        assertEquals(1, rows(Forums.as(me, mess, "command", "mess_list", "num", "1")).length());
        assertEquals("1", rows(Forums.as(me, mess, "command", "mess_list", "num", "0")).getJSONObject(0).getString("state"));
    }

    @Test
    public void emptyTextAndOldSessionsAreRefused() throws Exception {
        TestServer.start();
        String me = Forums.account();
        assertEquals("请输入内容", Forums.as(me, "main/forum/Forum.php", "command", "forum_issue", "content", " ").getString("msg"));
        String id = Forums.post(me, "有内容");
        assertEquals("请输入评论内容", Forums.as(me, COMMENT, "command", "comment_send", "id", id, "content", "").getString("msg"));
        // Post id "0" has no row, so the comment is refused.
        assertEquals("该话题不存在或已被删除", Forums.as(me, COMMENT, "command", "comment_send", "id", "0", "content", "在吗").getString("msg"));
        assertEquals("用户不存在", Forums.as(me, "main/user/UserOperate.php", "command", "report", "to_user", "1", "content", "x").getString("msg"));
        // Logging in twice and putting the first token back makes the next request carry a
        // superseded session.
        TestServer.login(me, "pw123456");
        String token = My.token;
        TestServer.login(me, "pw123456");
        My.token = token;
        // Sent with Module.http, not Forums.as, which would log in again and replace the old
        // token.
        JSONObject old = new JSONObject(Module.http(My.url + "main/forum/Forum.php",
                new HttpBody().add("user", me).add("command", "forum_list").add("num", "0").build()));
        // Code 0 is the refusal of the stale session.
        assertEquals(0, old.getInt("code"));
    }
}
