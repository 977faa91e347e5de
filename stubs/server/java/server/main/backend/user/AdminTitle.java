package server.main.backend.user;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/user/AdminTitle.php, the titles of an end
 * user of the logged-in account's own app (table "title" {id, user, title, time, is_use}); the worn
 * one is also the user's "title".
 */
public class AdminTitle implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        Map<String, String> user = Store.endUser(owner, request.get("api_user"));
        List<Map<String, String>> titles = Store.backend(owner, "title");
        List<Map<String, String>> mine = Store.where(titles, "user", user.get("user"));
        String text = request.get("title");
        switch (request.command()) {
            case "title_list":
                return Reply.ok("获取成功", Store.page(mine, request.num(), 20));
            case "title_add":
                if (text.isEmpty()) return Reply.fail(0, "称号不能为空");
                titles.add(0, Store.map("id", Store.nextId(owner + "/title"), "user", user.get("user"), "title", text,
                        "time", Store.now(), "is_use", "0"));
                return Reply.ok("添加成功");
            case "title_use": {
                Map<String, String> title = Store.row(mine, "id", request.get("id"), "称号不存在");
                for (Map<String, String> t : mine) t.put("is_use", t == title ? "1" : "0");
                user.put("title", title.get("title"));
                return Reply.ok("佩戴成功");
            }
            case "title_set": {
                Map<String, String> title = Store.row(mine, "id", request.get("id"), "称号不存在");
                if (text.isEmpty()) return Reply.fail(0, "称号不能为空");
                title.put("title", text);
                if (title.get("is_use").equals("1")) user.put("title", text);
                return Reply.ok("修改成功");
            }
            case "title_delete": {
                Map<String, String> title = Store.row(mine, "id", request.get("id"), "称号不存在");
                titles.remove(title);
                if (title.get("is_use").equals("1")) user.put("title", "");
                return Reply.ok("删除成功");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
