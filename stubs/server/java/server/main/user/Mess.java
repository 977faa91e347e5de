package server.main.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ChatServer;
import server.Handler;
import server.Reply;
import server.Request;
import server.Store;
import server.main.forum.Forum;

/**
 * Stand-in for the app's server (test code): main/user/Mess.php, the forum inbox: rows of
 * Store.table("mess") {id, user (to whom), from, forum_id, object_id, type (comment/answer),
 * content, image, time (ms), state ("1" = read)} made by Comment.php and Answer.php. The unread
 * count is the rows of the user with state "0".
 */
public class Mess implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.account().get("user");
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> mess : Store.table("mess")) {
            if (mess.get("user").equals(user)) mine.add(0, mess);
        }
        switch (request.command()) {
            case "mess_list": {
                // num is a page index, 20 a page, newest first; the rows sent are read from now on.
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> mess : Store.page(mine, request.num() * 20, 20)) {
                    Map<String, String> from = Forum.author(mess.get("from"));
                    rows.add(Forum.map("head", from.get("head"), "image", mess.get("image"), "content", mess.get("content"),
                            "time", Forum.age(mess.get("time")), "user", mess.get("from"), "name", from.get("name"),
                            "forum_id", mess.get("forum_id"), "state", mess.get("state"), "type", mess.get("type"),
                            "object_id", mess.get("object_id")));
                    mess.put("state", "1");
                }
                return Reply.ok("获取成功", rows);
            }
            case "mess_delete":
                Store.table("mess").removeAll(mine);
                return Reply.ok("消息已清空");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /**
     * A comment or reply (object) on post reaches user to (not its own author): a row in his
     * inbox and, when he is online, the TCP message comment.
     */
    public static void add(String to, String from, Map<String, String> post, Map<String, String> object, String type) {
        if (to.equals(from)) return;
        String content = object.get("content").isEmpty() ? "[图片]" : object.get("content");
        Store.table("mess").add(Forum.map("id", Store.nextId("mess"), "user", to, "from", from, "forum_id", post.get("id"),
                "object_id", object.get("id"), "type", type, "content", content, "image", post.get("image_1"),
                "time", String.valueOf(System.currentTimeMillis()), "state", "0"));
        Map<String, String> author = Forum.author(from);
        ChatServer.push(to, Forum.map("code", "1", "command", "comment", "data", Reply.GSON.toJson(Forum.map("name", author.get("name"),
                "head", author.get("head"), "is_answer", type.equals("answer") ? "1" : "0", "content", content,
                "id", post.get("id"), "object_id", object.get("id")))));
    }
}
