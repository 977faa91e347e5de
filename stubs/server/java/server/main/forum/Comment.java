package server.main.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;
import server.main.user.Mess;

/**
 * Stand-in for the app's server (test code): main/forum/Comment.php, the comments of a post, rows
 * of Store.table("comment") {id, forum_id, user, content, image (bare base URL = none), time (ms)}.
 * Comments and replies (Answer.php) take their ids from one counter, so an object_id names one of
 * them only.
 */
public class Comment implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.account().get("user");
        switch (request.command()) {
            case "comment_list":
                return list(request, user);
            case "comment_send": {
                Map<String, String> post = Forum.post(request.get("id"));
                Request.Part file = request.file("file");
                if (request.get("content").trim().isEmpty() && file == null) return Reply.fail(0, "请输入评论内容");
                Map<String, String> comment = Forum.map("id", Store.nextId("comment"), "forum_id", post.get("id"), "user", user,
                        "content", request.get("content"), "image", file == null ? Server.url : Forum.upload(file),
                        "time", String.valueOf(System.currentTimeMillis()));
                Store.table("comment").add(comment);
                count(post, 1);
                Mess.add(post.get("user"), user, post, comment, "comment");
                return Reply.ok("评论成功");
            }
            case "comment_delete": {
                Map<String, String> post = Forum.post(request.get("forum_id"));
                Map<String, String> comment = comment(request.get("id"));
                if (!comment.get("user").equals(user) && !post.get("user").equals(user)) return Reply.fail(0, "无权删除该评论");
                int answers = Answer.of(comment.get("id")).size();
                Store.table("answer").removeIf(a -> a.get("comment_id").equals(comment.get("id")));
                Store.table("comment").remove(comment);
                count(post, -1 - answers);
                return Reply.ok("删除成功", post.get("comment"));
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /**
     * num is an offset, 10 a page, newest first. A target object_id (a comment, or with
     * is_object_answer a reply) puts its comment first; a reply target rides along as answer_data.
     */
    static Reply list(Request request, String user) {
        String forumId = Forum.post(request.get("id")).get("id"), target = request.get("object_id");
        Map<String, String> first = null, answer = null;
        for (Map<String, String> a : Store.table("answer")) {
            if (request.get("is_object_answer").equals("1") && a.get("id").equals(target) && a.get("forum_id").equals(forumId)) answer = a;
        }
        List<Map<String, String>> comments = new ArrayList<>();
        for (Map<String, String> c : Store.table("comment")) {
            if (!c.get("forum_id").equals(forumId)) continue;
            if (c.get("id").equals(answer != null ? answer.get("comment_id") : target)) first = c;
            else comments.add(0, c);
        }
        if (first != null) comments.add(0, first);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> c : Store.page(comments, request.num(), 10)) {
            Map<String, String> author = Forum.author(c.get("user"));
            Map<String, String> row = Forum.map("id", c.get("id"), "user", c.get("user"), "name", author.get("name"),
                    "head", author.get("head"), "content", c.get("content"), "time", Forum.age(c.get("time")),
                    "address", author.get("address"), "answer", String.valueOf(Answer.of(c.get("id")).size()),
                    "vip", Forum.vip(author), "image", c.get("image"));
            if (c == first && answer != null && request.num() == 0) row.put("answer_data", Reply.GSON.toJson(Answer.row(answer)));
            rows.add(row);
        }
        return Reply.ok("获取成功", rows);
    }

    static Map<String, String> comment(String id) {
        for (Map<String, String> c : Store.table("comment")) {
            if (c.get("id").equals(id)) return c;
        }
        throw new Reply.Refusal(0, "该评论不存在或已被删除");
    }

    /** Adds to the post's comment count (comments and replies). */
    static void count(Map<String, String> post, int add) {
        post.put("comment", String.valueOf(Integer.parseInt(post.get("comment")) + add));
    }
}
