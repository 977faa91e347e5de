/*
 * Manages the owner's boards, their moderators and the forum settings map. Adding a board needs a
 * name and an api_user that Store.endUser accepts. The icon is kept in Store.files under a path
 * built from owner, board id and System.nanoTime, or is the bare Server.url when no file is sent.
 * Deleting a board also removes its moderators and its posts. admin_add refuses a user who already
 * moderates that board, and config_set stores any value for a known key.
 */
package server.main.backend.forum;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/forum/AdminPlate.php, the forum boards,
 * their moderators and the forum settings of the logged-in account's own app.
 */
public class AdminPlate implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> plates = Store.backend(owner, "plate");
        List<Map<String, String>> admins = Store.backend(owner, "plate_admin");
        Map<String, String> config = Store.settings(owner, "forum_config",
                "forum_check", "0", "check_mail", "0", "forum_issue", "1", "forum_check_policy", "");
        switch (request.command()) {
            case "plate_list":
                return Reply.ok("获取成功", Store.page(plates, request.num(), 15));
            case "plate_search":
                return Reply.ok("获取成功", Store.page(Store.search(plates, request.get("content"), "name", "content"), request.num(), 15));
            case "plate_add": {
                if (request.get("name").isEmpty()) return Reply.fail(0, "板块名称不能为空");
                Store.endUser(owner, request.get("api_user"));
                String id = Store.nextId(owner + "/plate");
                plates.add(0, Store.map("id", id, "name", request.get("name"), "content", request.get("content"),
                        "user", request.get("api_user"), "type", request.get("type"), "icon", icon(owner, id, request)));
                return Reply.ok("添加成功");
            }
            case "plate_query": {
                Map<String, String> plate = plate(plates, request);
                return Reply.ok("获取成功", Store.map("icon", plate.get("icon"), "name", plate.get("name"),
                        "content", plate.get("content"), "user", plate.get("user"), "type", plate.get("type")));
            }
            case "plate_set": {
                Map<String, String> plate = plate(plates, request);
                String key = request.get("key");
                if (key.equals("icon")) {
                    if (request.file("file") == null) return Reply.fail(0, "请选择图标");
                    plate.put("icon", icon(owner, plate.get("id"), request));
                    return Reply.ok("修改成功", plate.get("icon"));
                }
                if (!key.matches("name|content|user|type")) return Reply.fail(0, "未知的属性");
                if (key.equals("user")) Store.endUser(owner, request.get("value"));
                plate.put(key, request.get("value"));
                return Reply.ok("修改成功");
            }
            case "plate_delete": {
                Map<String, String> plate = plate(plates, request);
                plates.remove(plate);
                admins.removeIf(a -> a.get("plate_id").equals(plate.get("id")));
                Store.backend(owner, "forum").removeIf(f -> f.get("plate_id").equals(plate.get("id")));
                return Reply.ok("删除成功");
            }
            case "admin_list": {
                String id = plate(plates, request).get("id");
                List<Map<String, String>> list = new java.util.ArrayList<>();
                for (Map<String, String> a : admins) {
                    if (a.get("plate_id").equals(id)) list.add(Store.map("head", a.get("head"), "user", a.get("user"), "name", a.get("name")));
                }
                return Reply.ok("获取成功", list);
            }
            case "admin_add": {
                String id = plate(plates, request).get("id");
                Map<String, String> user = Store.endUser(owner, request.get("api_user"));
                for (Map<String, String> a : admins) {
                    if (a.get("plate_id").equals(id) && a.get("user").equals(user.get("user"))) return Reply.fail(0, "该用户已是管理员");
                }
                admins.add(Store.map("plate_id", id, "user", user.get("user"), "name", user.getOrDefault("name", user.get("user")),
                        "head", user.getOrDefault("head", Server.url + "file/api/head/user.png")));
                return Reply.ok("添加成功");
            }
            case "admin_delete": {
                String id = request.get("id");
                if (!admins.removeIf(a -> a.get("plate_id").equals(id) && a.get("user").equals(request.get("api_user")))) {
                    return Reply.fail(0, "该用户不是管理员");
                }
                return Reply.ok("删除成功");
            }
            case "plate_config":
                return Reply.ok("获取成功", config);
            case "config_set":
                if (!config.containsKey(request.get("key"))) return Reply.fail(0, "未知的设置");
                config.put(request.get("key"), request.get("value"));
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    private static Map<String, String> plate(List<Map<String, String>> plates, Request request) {
        return Store.row(plates, "id", request.get("id"), "板块不存在");
    }

    /** The URL of the uploaded icon, or the bare base URL (no icon) when none was sent. */
    private static String icon(String owner, String id, Request request) {
        Request.Part file = request.file("file");
        if (file == null) return Server.url;
        String path = "file/plate/" + owner + "/" + id + "_" + System.nanoTime() + ".jpg";
        Store.files.put(path, file.bytes);
        return Server.url + path;
    }
}
