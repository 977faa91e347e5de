/*
 * Keeps the owner's banned-word list, with adds going to the front. Both add and edit refuse an
 * empty word or one equal to any stored word, and that check runs before the edited row is looked
 * up.
 */
package server.main.backend.forum;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/forum/AdminPolicy.php, the banned words
 * of the logged-in account's own forum.
 */
public class AdminPolicy implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> words = Store.backend(owner, "policy");
        String content = request.get("content");
        switch (request.command()) {
            case "policy_list":
                return Reply.ok("获取成功", Store.page(words, request.num(), 20));
            case "policy_search":
                return Reply.ok("获取成功", Store.page(Store.search(words, content, "content"), request.num(), 20));
            case "policy_add":
            case "policy_set": {
                if (content.isEmpty()) return Reply.fail(0, "违禁词不能为空");
                for (Map<String, String> word : words) {
                    if (word.get("content").equals(content)) return Reply.fail(0, "该违禁词已存在");
                }
                if (request.command().equals("policy_set")) {
                    Store.row(words, "id", request.get("id"), "违禁词不存在").put("content", content);
                    return Reply.ok("修改成功");
                }
                words.add(0, Store.map("id", Store.nextId(owner + "/policy"), "content", content));
                return Reply.ok("添加成功");
            }
            case "policy_delete":
                words.remove(Store.row(words, "id", request.get("id"), "违禁词不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
