/*
 * Dispatches on the request command over the owner's ads list from Store. New ads go to the front,
 * and an uploaded image is saved through UserSet.save. The add and edit commands accept
 * is_web_view only as 0 or 1 and refuse an empty name or link, with validation failures returned
 * as Reply.fail with code 0.
 */
package server.main.backend.ads;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;
import server.main.user.UserSet;

/**
 * Stand-in for the app's server (test code): main/backend/ads/Admin.php, the ads of the logged-in
 * account's own app (table "ads" {id, name, link, image (the bare base URL = none), is_web_view},
 * newest first); images are uploaded as the part "file".
 */
public class Admin implements Handler {

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> ads = Store.backend(owner, "ads");
        String name = request.get("name"), link = request.get("link");
        switch (request.command()) {
            case "ads_list":
                return Reply.ok("获取成功", ads);
            case "ads_search":
                return Reply.ok("获取成功", Store.search(ads, request.get("content"), "name", "link"));
            case "ads_add": {
                if (name.isEmpty() || link.isEmpty()) return Reply.fail(0, "请输入完整");
                if (!request.get("is_web_view").matches("[01]")) return Reply.fail(0, "参数错误");
                Request.Part file = request.file("file");
                ads.add(0, Store.map("id", Store.nextId(owner + "/ads"), "name", name, "link", link,
                        "image", file == null ? Server.url : UserSet.save(file, "api/ads"), "is_web_view", request.get("is_web_view")));
                return Reply.ok("添加成功");
            }
            case "ads_set": {
                Map<String, String> ad = Store.row(ads, "id", request.get("id"), "广告不存在");
                String key = request.get("key"), value = request.get("value");
                if (key.equals("image")) {
                    if (request.file("file") == null) return Reply.fail(0, "请选择图片");
                    value = UserSet.save(request.file("file"), "api/ads");
                } else if (key.equals("is_web_view") ? !value.matches("[01]") : !key.matches("name|link")) {
                    return Reply.fail(0, "参数错误");
                } else if (value.isEmpty()) {
                    return Reply.fail(0, "内容不能为空");
                }
                ad.put(key, value);
                return Reply.ok("修改成功");
            }
            case "ads_delete":
                ads.remove(Store.row(ads, "id", request.get("id"), "广告不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
