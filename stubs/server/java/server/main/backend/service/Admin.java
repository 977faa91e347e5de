package server.main.backend.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/service/Admin.php, the customer-service
 * conversations of the logged-in account's own app. Messages (table "service", oldest first) have
 * to_user = the end user and user = the sender: the end user, or "service" for replies.
 */
public class Admin implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.owner();
        String owner = account.get("user"), toUser = request.get("to_user");
        List<Map<String, String>> messages = Store.backend(owner, "service");
        Map<String, String> config = Store.settings(owner, "service_config", "open", "1");
        switch (request.command()) {
            case "mess": {
                // The latest message of each end user, the latest conversation first.
                Map<String, Map<String, String>> last = new LinkedHashMap<>();
                for (int i = messages.size() - 1; i >= 0; i--) last.putIfAbsent(messages.get(i).get("to_user"), messages.get(i));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> m : Store.page(new ArrayList<>(last.values()), request.num(), 15)) {
                    Map<String, String> person = Store.person(owner, m.get("to_user"));
                    rows.add(Store.map("head", person.get("head"), "user", m.get("to_user"), "name", person.get("name"),
                            "content", m.get("content"), "time", m.get("time"), "state", m.get("read")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "search":
                return Reply.ok("获取成功", Store.endUser(owner, toUser).getOrDefault("name", toUser));
            case "chat": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> m : messages) {
                    if (!m.get("to_user").equals(toUser)) continue;
                    m.put("read", "1");
                    String head = m.get("user").equals("service") ? account.get("head") : Store.person(owner, toUser).get("head");
                    rows.add(Store.map("id", m.get("id"), "content", m.get("content"), "head", head, "user", m.get("user")));
                }
                return Reply.ok("获取成功", Store.lastPage(rows, request.num(), 20));
            }
            case "send": {
                if (request.get("content").isEmpty()) return Reply.fail(0, "消息不能为空");
                Store.endUser(owner, toUser);
                String id = Store.nextId(owner + "/service");
                messages.add(Store.map("id", id, "to_user", toUser, "user", "service", "content", request.get("content"),
                        "time", Store.now(), "read", "1"));
                return Reply.ok("发送成功", id);
            }
            case "chat_delete":
                messages.remove(Store.row(messages, "id", request.get("id"), "消息不存在"));
                return Reply.ok("删除成功");
            case "delete_every":
                messages.removeIf(m -> m.get("to_user").equals(toUser));
                return Reply.ok("已清空聊天记录");
            case "config":
                return Reply.ok("获取成功", Integer.parseInt(config.get("open")));
            case "config_set":
                config.put("open", request.get("state").equals("1") ? "1" : "0");
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
