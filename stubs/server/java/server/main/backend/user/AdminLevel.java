package server.main.backend.user;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/user/AdminLevel.php, the level table of
 * the logged-in account's own app (table "level" {id, level, experience, title}); an end user's
 * level is the highest one whose experience they have (AdminUser.php user_query).
 */
public class AdminLevel implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> levels = Store.backend(owner, "level");
        String level = request.get("level"), experience = request.get("experience");
        switch (request.command()) {
            case "level_list": {
                List<Map<String, String>> rows = new ArrayList<>(levels);
                Comparator<Map<String, String>> order = Comparator.comparingInt(l -> Integer.parseInt(l.get("level")));
                rows.sort(request.get("sort").equals("DESC") ? order.reversed() : order);
                return Reply.ok("获取成功", Store.page(rows, request.num(), 20));
            }
            case "level_add":
            case "level_set": {
                if (!level.matches("[0-9]{1,9}") || !experience.matches("[0-9]{1,9}")) return Reply.fail(0, "等级和经验须为数字");
                boolean add = request.command().equals("level_add");
                Map<String, String> row = add ? Store.map("id", Store.nextId(owner + "/level")) : Store.row(levels, "id", request.get("id"), "等级不存在");
                for (Map<String, String> l : levels) {
                    if (l != row && Integer.parseInt(l.get("level")) == Integer.parseInt(level)) return Reply.fail(0, "该等级已存在");
                }
                row.put("level", level);
                row.put("experience", experience);
                row.put("title", request.get("title"));
                if (add) levels.add(row);
                return Reply.ok(add ? "添加成功" : "修改成功");
            }
            case "level_delete":
                levels.remove(Store.row(levels, "id", request.get("id"), "等级不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
