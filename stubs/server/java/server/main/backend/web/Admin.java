package server.main.backend.web;

import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;
import server.main.user.UserSet;

/**
 * Stand-in for the app's server (test code): main/backend/web/Admin.php, the landing page of the
 * logged-in account's own app (table "web", one row: the chosen template id, texts and images; an
 * image that is not set is the bare base URL). The public pages main/backend/web/m1.html?u=<user>
 * and m2.html read it with template_page (no login: anyone may view a page).
 */
public class Admin implements Handler {
    static final String[] SLOTS = {"icon", "image_1", "image_2", "image_3"};

    @Override
    public Reply handle(Request request) {
        if (request.command().equals("template_page")) {
            Map<String, String> account = Store.account(request.get("u"));
            if (account == null || !"1".equals(account.get("api"))) return Reply.fail(0, "页面不存在");
            return Reply.ok("获取成功", page(request.get("u")));
        }
        String owner = request.owner().get("user");
        Map<String, String> page = page(owner);
        switch (request.command()) {
            case "template_content":
                return Reply.ok("获取成功", page);
            case "template_set": {
                if (!request.get("id").matches("[1-5]")) return Reply.fail(0, "模板不存在");
                int file = 0;
                for (String slot : SLOTS) {
                    if (!request.get(slot).isEmpty()) continue;
                    if (file == request.files.size()) return Reply.fail(0, "请选择图片");
                    page.put(slot, UserSet.save(request.files.get(file++), "api/web"));
                }
                for (String key : new String[]{"id", "title", "name", "link", "content_1", "content_2", "content_3"}) {
                    page.put(key, request.get(key));
                }
                return Reply.ok("保存成功");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    static Map<String, String> page(String owner) {
        return Store.settings(owner, "web", "id", "1", "title", "", "name", "", "icon", Server.url, "link", "",
                "image_1", Server.url, "image_2", Server.url, "image_3", Server.url, "content_1", "", "content_2", "", "content_3", "");
    }
}
