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
 * Stand-in for the app's server (test code): main/forum/Answer.php, the replies under a comment,
 * rows of Store.table("answer") {id, forum_id, comment_id, object_id (the comment or reply answered),
 * to_user ("" when it answers the comment), user, content, image, time (ms)}, oldest first.
 */
public class Answer implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.account().get("user");
        String id = request.get("id");
        switch (request.command()) {
            case "answer_list": {
                List<Map<String, String>> answers = of(id);
                answers.removeIf(a -> a.get("id").equals(request.get("object_id")));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> a : Store.page(answers, request.num(), 10)) rows.add(row(a));
                return Reply.ok("获取成功", rows);
            }
            case "answer_send": {
                Map<String, String> post = Forum.post(request.get("forum_id"));
                boolean toAnswer = request.get("type").equals("answer");
                Map<String, String> target = toAnswer ? answer(id) : Comment.comment(id);
                Request.Part file = request.file("file");
                if (request.get("content").trim().isEmpty() && file == null) return Reply.fail(0, "请输入回复内容");
                Map<String, String> answer = Forum.map("id", Store.nextId("comment"), "forum_id", post.get("id"),
                        "comment_id", toAnswer ? target.get("comment_id") : target.get("id"), "object_id", id,
                        "to_user", toAnswer ? target.get("user") : "", "user", user, "content", request.get("content"),
                        "image", file == null ? Server.url : Forum.upload(file), "time", String.valueOf(System.currentTimeMillis()));
                Store.table("answer").add(answer);
                Comment.count(post, 1);
                Mess.add(target.get("user"), user, post, answer, "answer");
                if (!post.get("user").equals(target.get("user"))) Mess.add(post.get("user"), user, post, answer, "answer");
                return Reply.ok("回复成功");
            }
            case "answer_new": {
                Map<String, String> last = null;
                for (Map<String, String> a : Store.table("answer")) {
                    if (a.get("object_id").equals(id) && a.get("user").equals(user) && a.get("forum_id").equals(request.get("forum_id"))) last = a;
                }
                return last == null ? Reply.fail(0, "回复不存在") : Reply.ok("获取成功", row(last));
            }
            case "answer_delete": {
                Map<String, String> answer = answer(id);
                Map<String, String> post = Forum.post(answer.get("forum_id"));
                if (!answer.get("user").equals(user) && !post.get("user").equals(user)) return Reply.fail(0, "无权删除该回复");
                Store.table("answer").remove(answer);
                Comment.count(post, -1);
                return Reply.ok("删除成功");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The replies under a comment, oldest first. */
    static List<Map<String, String>> of(String commentId) {
        List<Map<String, String>> answers = new ArrayList<>();
        for (Map<String, String> a : Store.table("answer")) {
            if (a.get("comment_id").equals(commentId)) answers.add(a);
        }
        return answers;
    }

    static Map<String, String> answer(String id) {
        for (Map<String, String> a : Store.table("answer")) {
            if (a.get("id").equals(id)) return a;
        }
        throw new Reply.Refusal(0, "该回复不存在或已被删除");
    }

    /** A reply as the lists show it; is_answer_type "1" when it answers another reply. */
    static Map<String, String> row(Map<String, String> a) {
        Map<String, String> author = Forum.author(a.get("user"));
        String toUser = a.get("to_user");
        return Forum.map("id", a.get("id"), "user", a.get("user"), "name", author.get("name"), "head", author.get("head"),
                "content", a.get("content"), "time", Forum.age(a.get("time")), "address", author.get("address"),
                "vip", Forum.vip(author), "text", "", "image", a.get("image"), "is_answer_type", toUser.isEmpty() ? "0" : "1",
                "to_user", toUser, "to_name", toUser.isEmpty() ? "" : Forum.author(toUser).get("name"));
    }
}
