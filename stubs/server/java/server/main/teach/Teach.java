package server.main.teach;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/teach/Teach.php. The lessons are the rows of
 * Store.table("teach") {id, type (link/iApp/project/lua), image, name, content, watch, vip, time},
 * set up by the platform, newest first, 10 a page (num = page index). The help and SDK pages are
 * the static pages under main/web/.
 */
public class Teach implements Handler {
    static final List<String> TYPES = List.of("link", "iApp", "project", "lua");

    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.account();
        switch (request.command()) {
            case "teach_list": {
                String type = request.get("type");
                if (!TYPES.contains(type)) return Reply.fail(0, "教学分类不存在");
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> row : Store.table("teach")) {
                    if (row.get("type").equals(type)) rows.add(0, row);
                }
                if (request.num() == 0) account.put("read_teach" + type, String.valueOf(System.currentTimeMillis()));
                return Reply.ok("获取成功", Store.page(rows, request.num() * 10, 10));
            }
            case "use_teach":
                return Reply.ok("获取成功", Server.url + "main/web/use_teach.html");
            case "sdk_iapp":
            case "sdk_lua":
                return Reply.ok("获取成功", Server.url + "main/web/" + request.command() + ".html");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
