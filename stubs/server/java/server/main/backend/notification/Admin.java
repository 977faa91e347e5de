package server.main.backend.notification;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/notification/Admin.php, the remote
 * notifications that the logged-in account sends to the end users of its own app (table
 * "notification" {id, title, content, time}, newest first). The platform's own notifications,
 * which this app's Notification screen reads (UserOperate.php notification), are another table.
 */
public class Admin implements Handler {

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> notifications = Store.backend(owner, "notification");
        String title = request.get("title"), content = request.get("content"), id = request.get("id");
        switch (request.command()) {
            case "notification_list":
                return Reply.ok("获取成功", Store.page(notifications, request.num(), 15));
            case "notification_search":
                return Reply.ok("获取成功", Store.page(Store.search(notifications, content, "title", "content"), request.num(), 15));
            case "notification_add":
                if (title.isEmpty() || content.isEmpty()) return Reply.fail(0, "请输入完整");
                notifications.add(0, Store.map("id", Store.nextId(owner + "/notification"), "title", title, "content", content, "time", Store.now()));
                return Reply.ok("发布成功");
            case "notification_set": {
                Map<String, String> n = Store.row(notifications, "id", id, "通知不存在");
                String key = request.get("key"), value = request.get("value");
                if (!key.matches("title|content")) return Reply.fail(0, "参数错误");
                if (value.isEmpty()) return Reply.fail(0, "内容不能为空");
                n.put(key, value);
                return Reply.ok("修改成功");
            }
            case "notification_delete":
                notifications.remove(Store.row(notifications, "id", id, "通知不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
