package server.main.backend.bulletin;

import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/bulletin/Admin.php, the bulletin text of
 * the logged-in account's own app.
 */
public class Admin implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> bulletin = Store.settings(request.owner().get("user"), "bulletin", "content", "");
        switch (request.command()) {
            case "bulletin_query":
                return Reply.ok("获取成功", bulletin.get("content"));
            case "bulletin_set":
                bulletin.put("content", request.get("content"));
                return Reply.ok("发布成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
