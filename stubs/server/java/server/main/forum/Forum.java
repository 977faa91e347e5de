package server.main.forum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/forum/Forum.php, the community posts. Posts are
 * rows of Store.table("forum") {id, user, plate, content, image_1..3 (an empty slot is the bare
 * base URL), time (ms), praise, comment (comments + replies), watch, top, check ("0" = shown)};
 * likes are rows of Store.table("forum_praise") {id, forum_id, user, time}.
 */
public class Forum implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.account().get("user");
        switch (request.command()) {
            case "forum_list": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> post : Store.page(shown(), request.num(), 10)) rows.add(row(post, user));
                return Reply.ok("获取成功", rows);
            }
            case "forum_issue": {
                if (request.get("content").trim().isEmpty()) return Reply.fail(0, "请输入内容");
                Map<String, String> post = new LinkedHashMap<>();
                post.put("id", Store.nextId("forum"));
                post.put("user", user);
                post.put("plate", "0");
                post.put("content", request.get("content"));
                int i = 0;
                for (Request.Part part : request.files) {
                    if (part.name.equals("file[]") && i < 3) post.put("image_" + ++i, upload(part));
                }
                while (i < 3) post.put("image_" + ++i, Server.url);
                post.put("time", String.valueOf(System.currentTimeMillis()));
                post.put("praise", "0");
                post.put("comment", "0");
                post.put("watch", "0");
                post.put("top", "0");
                post.put("check", "0");
                Store.table("forum").add(post);
                return Reply.ok("发布成功");
            }
            case "forum_query": {
                Map<String, String> post = post(request.get("id"));
                post.put("watch", String.valueOf(Integer.parseInt(post.get("watch")) + 1));
                Map<String, String> data = row(post, user);
                data.put("user", post.get("user"));
                data.put("watch", post.get("watch"));
                return Reply.ok("获取成功", data);
            }
            case "forum_praise": {
                Map<String, String> post = post(request.get("id"));
                Map<String, String> praise = praise(post.get("id"), user);
                int count = Integer.parseInt(post.get("praise"));
                if (praise != null) {
                    Store.table("forum_praise").remove(praise);
                    post.put("praise", String.valueOf(count - 1));
                    return Reply.fail(2, "已取消点赞");
                }
                Store.table("forum_praise").add(map("id", Store.nextId("forum_praise"), "forum_id", post.get("id"),
                        "user", user, "time", String.valueOf(System.currentTimeMillis())));
                post.put("praise", String.valueOf(count + 1));
                return Reply.ok("点赞成功");
            }
            case "forum_delete": {
                Map<String, String> post = post(request.get("id"));
                if (!post.get("user").equals(user)) return Reply.fail(0, "只能删除自己的话题");
                String id = post.get("id");
                Store.table("forum").remove(post);
                Store.table("comment").removeIf(c -> c.get("forum_id").equals(id));
                Store.table("answer").removeIf(a -> a.get("forum_id").equals(id));
                Store.table("forum_praise").removeIf(p -> p.get("forum_id").equals(id));
                return Reply.ok("删除成功");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The shown posts: pinned first, then newest first. */
    public static List<Map<String, String>> shown() {
        List<Map<String, String>> posts = new ArrayList<>();
        for (Map<String, String> post : Store.table("forum")) {
            if (post.get("check").equals("0")) posts.add(0, post);
        }
        posts.sort(Comparator.comparing(post -> !post.get("top").equals("1")));
        return posts;
    }

    /** The post of this id; refused when there is none. */
    public static Map<String, String> post(String id) {
        for (Map<String, String> post : Store.table("forum")) {
            if (post.get("id").equals(id)) return post;
        }
        throw new Reply.Refusal(0, "该话题不存在或已被删除");
    }

    /** A feed row of the post as viewer sees it (also UserOperate forum_search). */
    public static Map<String, String> row(Map<String, String> post, String viewer) {
        Map<String, String> author = author(post.get("user"));
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", post.get("id"));
        row.put("head", author.get("head"));
        row.put("name", author.get("name"));
        row.put("vip", vip(author));
        row.put("gender", author.get("gender"));
        row.put("address", author.get("address"));
        row.put("label", author.get("label"));
        row.put("content", post.get("content"));
        row.put("image_1", post.get("image_1"));
        row.put("image_2", post.get("image_2"));
        row.put("image_3", post.get("image_3"));
        row.put("praise", post.get("praise"));
        row.put("comment", post.get("comment"));
        row.put("praise_state", praise(post.get("id"), viewer) == null ? "0" : "1");
        row.put("time_smtp", age(post.get("time")));
        return row;
    }

    /** The like of user on the post, or null. */
    public static Map<String, String> praise(String forumId, String user) {
        for (Map<String, String> praise : Store.table("forum_praise")) {
            if (praise.get("forum_id").equals(forumId) && praise.get("user").equals(user)) return praise;
        }
        return null;
    }

    /** The badge code of the forum lists: 1 VIP, 2 mark, 3 advanced VIP, 0 none. */
    public static String vip(Map<String, String> account) {
        if (account.get("svip").equals("1")) return "3";
        if (account.get("vip").equals("1")) return "1";
        return account.get("mark").isEmpty() ? "0" : "2";
    }

    /** The account of a post, comment or reply author (a deleted one reads as an empty account). */
    public static Map<String, String> author(String user) {
        Map<String, String> account = Store.account(user);
        return account != null ? account : map("user", user, "name", user, "head", Server.url + "file/public/user.png",
                "gender", "0", "address", "", "label", "", "vip", "0", "svip", "0", "mark", "");
    }

    /** Seconds since a stored time (ms), as the lists send it. */
    public static String age(String time) {
        return String.valueOf((System.currentTimeMillis() - Long.parseLong(time)) / 1000);
    }

    /** Keeps an uploaded image under file/forum/ and gives its URL. */
    public static String upload(Request.Part part) {
        String name = part.filename.toLowerCase().endsWith(".gif") ? ".gif" : ".jpg";
        String path = "file/forum/" + Store.nextId("forum_image") + name;
        Store.files.put(path, part.bytes);
        return Server.url + path;
    }

    /** A new row of key/value pairs. */
    public static Map<String, String> map(String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        return row;
    }
}
