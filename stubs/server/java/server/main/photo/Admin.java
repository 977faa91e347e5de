package server.main.photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/photo/Admin.php, the account's image host. Only
 * for VIP accounts (code -2) once "open_photo" has activated it (code -3, account key photo).
 * Its rows are Store.backend(user, "photo") {id, type ("dir" or the file's extension), file_name,
 * file_path, query_key, query_open, file_size, time, dir (folder name, "" = root)}; the bytes are
 * served from file/photo/<user>/<id>.<ext>, and through the public link a?<query_key> while both the
 * file's and the account's query_open are "1". Lists are newest first, 20 from the offset num.
 */
public class Admin implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.account();
        String user = account.get("user");
        if (!"1".equals(account.get("vip")) && !"1".equals(account.get("svip"))) return Reply.fail(-2, "您暂未开通会员");
        if (request.command().equals("open_photo")) {
            account.put("photo", "1");
            return Reply.ok("图床激活成功");
        }
        if (!"1".equals(account.get("photo"))) return Reply.fail(-3, "您暂未激活图床功能");
        List<Map<String, String>> rows = Store.backend(user, "photo");
        Map<String, String> config = config(user);
        String dir = request.get("dir_name");
        switch (request.command()) {
            case "file_list":
                return Reply.ok("获取成功", Store.page(in(rows, dir, ""), request.num(), 20)).put("config", totals(rows));
            case "file_search":
                return Reply.ok("获取成功", Store.page(in(rows, dir, request.get("content")), request.num(), 20));
            case "upload": {
                Request.Part file = request.file("file");
                if (file == null) return Reply.fail(0, "请选择图片");
                if (!dir.isEmpty() && folder(rows, dir) == null) return Reply.fail(0, "目录不存在");
                String id = Store.nextId("photo"), name = file.filename;
                String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "jpg";
                String path = "file/photo/" + user + "/" + id + "." + type;
                Store.files.put(path, file.bytes);
                rows.add(Store.map("id", id, "type", type, "file_name", name, "file_path", path, "query_key", UUID.randomUUID().toString().replace("-", ""),
                        "query_open", "1", "file_size", String.valueOf(file.bytes.length), "time", Store.now(), "dir", dir));
                return Reply.ok("上传成功");
            }
            case "create_dir": {
                String name = request.get("name");
                if (name.isEmpty() || name.contains("/")) return Reply.fail(0, "目录名称不合法");
                if (folder(rows, name) != null) return Reply.fail(0, "目录已存在");
                rows.add(Store.map("id", Store.nextId("photo"), "type", "dir", "file_name", name, "file_path", "", "query_key", "",
                        "query_open", "1", "file_size", "0", "time", Store.now(), "dir", ""));
                return Reply.ok("创建成功");
            }
            case "file_set": {
                Map<String, String> row = Store.row(rows, "id", request.get("id"), "文件不存在");
                String value = request.get("value");
                if (request.get("key").equals("name")) {
                    if (value.isEmpty() || value.contains("/")) return Reply.fail(0, "名称不合法");
                    if (row.get("type").equals("dir")) {
                        if (folder(rows, value) != null) return Reply.fail(0, "目录已存在");
                        for (Map<String, String> child : rows) {
                            if (child.get("dir").equals(row.get("file_name"))) child.put("dir", value);
                        }
                    }
                    row.put("file_name", value);
                } else if (request.get("key").equals("query_open") && value.matches("[01]")) {
                    row.put("query_open", value);
                } else {
                    return Reply.fail(0, "参数错误");
                }
                return Reply.ok("修改成功");
            }
            case "file_delete": {
                Map<String, String> row = Store.row(rows, "id", request.get("id"), "文件不存在");
                remove(rows, row);
                return Reply.ok("删除成功", totals(rows));
            }
            case "delete_every":
                for (Map<String, String> row : in(rows, dir, "")) remove(rows, row);
                return Reply.ok("清空成功");
            case "config":
                return Reply.ok("获取成功", config);
            case "config_set":
                if (!config.containsKey(request.get("key")) || !request.get("value").matches("[01]")) return Reply.fail(0, "参数错误");
                config.put(request.get("key"), request.get("value"));
                return Reply.ok("设置成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The account's image host settings. */
    static Map<String, String> config(String user) {
        return Store.settings(user, "photo_config", "query_open", "1", "upload_open", "1", "set_open", "1", "delete_open", "1");
    }

    /** The path behind a public link a?<query_key>, or null unless both the file and its owner allow access. */
    public static String shared(String key) {
        for (String user : Store.accounts.keySet()) {
            for (Map<String, String> row : Store.backend(user, "photo")) {
                if (!key.isEmpty() && row.get("query_key").equals(key)) {
                    return row.get("query_open").equals("1") && config(user).get("query_open").equals("1") ? row.get("file_path") : null;
                }
            }
        }
        return null;
    }

    /** The rows in the folder whose name contains the text, newest first. */
    static List<Map<String, String>> in(List<Map<String, String>> rows, String dir, String text) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (row.get("dir").equals(dir) && row.get("file_name").contains(text)) found.add(0, row);
        }
        return found;
    }

    /** The folder of that name, or null. */
    static Map<String, String> folder(List<Map<String, String>> rows, String name) {
        for (Map<String, String> row : rows) {
            if (row.get("type").equals("dir") && row.get("file_name").equals(name)) return row;
        }
        return null;
    }

    /** Removes a file with its bytes, or a folder with everything in it. */
    static void remove(List<Map<String, String>> rows, Map<String, String> row) {
        if (row.get("type").equals("dir")) {
            for (Map<String, String> child : in(rows, row.get("file_name"), "")) remove(rows, child);
        } else {
            Store.files.remove(row.get("file_path"));
        }
        rows.remove(row);
    }

    /** {total_size, total_num} of the account's files. */
    static Map<String, String> totals(List<Map<String, String>> rows) {
        long size = 0;
        int num = 0;
        for (Map<String, String> row : rows) {
            if (!row.get("type").equals("dir")) {
                size += Long.parseLong(row.get("file_size"));
                num++;
            }
        }
        return Store.map("total_size", String.valueOf(size), "total_num", String.valueOf(num));
    }
}
