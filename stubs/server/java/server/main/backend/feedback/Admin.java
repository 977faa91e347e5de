/*
 * Pages the owner's feedback 20 at a time, fetches or deletes one row by id, clears them all, and
 * sets either known switch to 1 or 0.
 */
package server.main.backend.feedback;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/feedback/Admin.php, the feedback that the
 * end users of the logged-in account's own app sent (table "feedback", newest first) and its
 * switches.
 */
public class Admin implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> feedback = Store.backend(owner, "feedback");
        Map<String, String> config = Store.settings(owner, "feedback_config", "feedback_open", "1", "feedback_mail", "0");
        switch (request.command()) {
            case "feedback_list":
                return Reply.ok("获取成功", Store.page(feedback, request.num(), 20));
            case "feedback_query":
                return Reply.ok("获取成功", Store.row(feedback, "id", request.get("id"), "反馈不存在"));
            case "feedback_delete":
                feedback.remove(Store.row(feedback, "id", request.get("id"), "反馈不存在"));
                return Reply.ok("删除成功");
            case "delete_every":
                feedback.clear();
                return Reply.ok("已清空所有反馈");
            case "feedback_config":
                return Reply.ok("获取成功", Store.map("open", config.get("feedback_open"), "mail", config.get("feedback_mail")));
            case "config_set":
                if (!config.containsKey(request.get("key"))) return Reply.fail(0, "未知的设置");
                config.put(request.get("key"), request.get("state").equals("1") ? "1" : "0");
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
