/*
 * Works on four owner lists linked by forum_id and comment_id: posts, comments, replies and
 * praises. With check 1, a list takes posts awaiting review; otherwise it takes the reviewed posts
 * of one plate_id. The stable sort on the negated top flag puts pinned posts first without
 * reordering the rest, and results are paged 10 at a time. show counts praises, and counts each
 * comment plus its replies. Deleting a comment also removes its replies, and deleting a post also
 * removes its comments, their replies and its praises. forum_check and check_all set check to 0.
 */
package server.main.backend.forum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/forum/AdminForum.php, the posts of the
 * logged-in account's own app with their comments, replies and praises, and the review queue.
 * Posts (table "forum", newest first) are made by the app's end users, not by this client.
 */
public class AdminForum implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> posts = Store.backend(owner, "forum");
        List<Map<String, String>> comments = Store.backend(owner, "comment");
        List<Map<String, String>> answers = Store.backend(owner, "answer");
        List<Map<String, String>> praises = Store.backend(owner, "praise");
        String id = request.get("id");
        switch (request.command()) {
            case "forum_list":
            case "forum_search": {
                boolean check = request.get("check").equals("1");
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> post : posts) {
                    if (post.get("check").equals(check ? "1" : "0") && (check || post.get("plate_id").equals(request.get("plate_id")))) found.add(post);
                }
                if (request.command().equals("forum_search")) found = Store.search(found, request.get("content"), "title", "content");
                found.sort(Comparator.comparing(post -> !post.get("top").equals("1")));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> post : Store.page(found, request.num(), 10)) rows.add(show(post, comments, answers, praises));
                return Reply.ok("获取成功", rows);
            }
            case "forum_query": {
                Map<String, String> row = show(post(posts, id), comments, answers, praises);
                Map<String, Object> data = new java.util.LinkedHashMap<>(row);
                data.put("comment", Integer.parseInt(row.get("comment")));
                return Reply.ok("获取成功", data);
            }
            case "comment_list": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> c : Store.page(of(comments, "forum_id", id), request.num(), 15)) {
                    rows.add(Store.map("id", c.get("id"), "head", c.get("head"), "name", c.get("name"), "user", c.get("user"),
                            "content", c.get("content"), "time", c.get("time"), "answer", String.valueOf(of(answers, "comment_id", c.get("id")).size())));
                }
                return Reply.ok("获取成功", rows);
            }
            case "answer_list":
                return Reply.ok("获取成功", Store.page(of(answers, "comment_id", id), request.num(), 10));
            case "comment_delete":
                comments.remove(Store.row(comments, "id", id, "评论不存在"));
                answers.removeIf(a -> a.get("comment_id").equals(id));
                return Reply.ok("删除成功");
            case "answer_delete":
                answers.remove(Store.row(answers, "id", id, "回复不存在"));
                return Reply.ok("删除成功");
            case "forum_delete":
                posts.remove(post(posts, id));
                for (Map<String, String> c : of(comments, "forum_id", id)) answers.removeIf(a -> a.get("comment_id").equals(c.get("id")));
                comments.removeIf(c -> c.get("forum_id").equals(id));
                praises.removeIf(p -> p.get("forum_id").equals(id));
                return Reply.ok("删除成功");
            case "top_set":
                post(posts, id).put("top", request.get("state").equals("1") ? "1" : "0");
                return Reply.ok(request.get("state").equals("1") ? "置顶成功" : "已取消置顶");
            case "praise_list":
                return Reply.ok("获取成功", Store.page(of(praises, "forum_id", id), request.num(), 20));
            case "praise_delete":
                praises.remove(Store.row(praises, "id", id, "点赞不存在"));
                return Reply.ok("删除成功");
            case "forum_set": {
                Map<String, String> post = post(posts, id);
                String value = request.get("value");
                if (request.get("key").equals("money")) {
                    if (!value.matches("\\d+")) return Reply.fail(0, "价格必须为整数");
                    post.put("money", value);
                    return Reply.ok("价格设置成功");
                }
                if (!request.get("key").equals("is_vip")) return Reply.fail(0, "未知的属性");
                post.put("is_vip", value.equals("1") ? "1" : "0");
                return Reply.ok("设置成功");
            }
            case "forum_check": {
                Map<String, String> post = post(posts, id);
                if (!post.get("check").equals("1")) return Reply.fail(0, "该帖子已审核");
                post.put("check", "0");
                return Reply.ok("审核通过");
            }
            case "check_all":
                for (Map<String, String> post : posts) post.put("check", "0");
                return Reply.ok("已全部通过审核");
            case "notification_delete":
                posts.removeIf(post -> post.get("check").equals("1"));
                return Reply.ok("已清空审核");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    private static Map<String, String> post(List<Map<String, String>> posts, String id) {
        return Store.row(posts, "id", id, "帖子不存在");
    }

    private static List<Map<String, String>> of(List<Map<String, String>> rows, String key, String id) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (row.get(key).equals(id)) found.add(row);
        }
        return found;
    }

    /** A post as the lists show it, its praise and comment (comments plus replies) counted. */
    private static Map<String, String> show(Map<String, String> post, List<Map<String, String>> comments,
                                            List<Map<String, String>> answers, List<Map<String, String>> praises) {
        int comment = 0;
        for (Map<String, String> c : of(comments, "forum_id", post.get("id"))) comment += 1 + of(answers, "comment_id", c.get("id")).size();
        Map<String, String> row = Store.map("id", post.get("id"), "head", post.get("head"), "name", post.get("name"),
                "title", post.get("title"), "content", post.get("content"), "image_1", post.get("image_1"),
                "image_2", post.get("image_2"), "image_3", post.get("image_3"), "watch", post.get("watch"),
                "praise", String.valueOf(of(praises, "forum_id", post.get("id")).size()), "comment", String.valueOf(comment),
                "time", post.get("time"), "top", post.get("top"), "is_vip", post.get("is_vip"), "money", post.get("money"));
        return row;
    }
}
