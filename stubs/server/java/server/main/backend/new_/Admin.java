package server.main.backend.new_;

import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/new/Admin.php, the update info and the
 * uploaded install package of the logged-in account's own app.
 */
public class Admin implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        Map<String, String> update = Store.settings(owner, "new", "ver", "", "content", "", "link", "", "apk", "", "size", "0");
        switch (request.command()) {
            case "new_query":
                return Reply.ok("获取成功", Store.map("ver", update.get("ver"), "content", update.get("content"), "link", update.get("link")));
            case "new_set":
                if (request.get("ver").isEmpty()) return Reply.fail(0, "版本号不能为空");
                update.put("ver", request.get("ver"));
                update.put("content", request.get("content"));
                update.put("link", request.get("link"));
                return Reply.ok("发布成功");
            case "new_upload": {
                Request.Part file = request.file("file");
                if (file == null) return Reply.fail(0, "请选择安装包");
                Store.files.remove(update.get("apk"));
                String path = "file/new/" + owner + "/" + file.filename;
                Store.files.put(path, file.bytes);
                update.put("apk", path);
                update.put("size", String.valueOf(file.bytes.length));
                update.put("link", Server.url + path);
                return Reply.ok("上传成功", update.get("link"));
            }
            case "apk_query": {
                String path = update.get("apk");
                if (path.isEmpty()) return Reply.fail(0, "empty");
                return Reply.ok("获取成功", Store.map("name", path.substring(path.lastIndexOf('/') + 1), "size", update.get("size"), "link", path));
            }
            case "apk_delete":
                if (update.get("apk").isEmpty()) return Reply.fail(0, "安装包不存在");
                Store.files.remove(update.get("apk"));
                update.put("apk", "");
                update.put("size", "0");
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
