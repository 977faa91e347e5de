package server.main.backend.vote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/vote/Admin.php, the polls of the
 * logged-in account's own app (table "vote" {id, name, open (1 = running)}, newest first) and their
 * options (table "vote_select" {id, vote, name, num}); the end users of that app cast the votes.
 */
public class Admin implements Handler {

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> votes = Store.backend(owner, "vote");
        List<Map<String, String>> selects = Store.backend(owner, "vote_select");
        String id = request.get("id"), name = request.get("name");
        switch (request.command()) {
            case "vote_list":
                return Reply.ok("获取成功", Store.page(votes, request.num(), 20));
            case "vote_search":
                return Reply.ok("获取成功", Store.page(Store.search(votes, request.get("content"), "name"), request.num(), 20));
            case "vote_add":
                if (name.isEmpty()) return Reply.fail(0, "请输入投票名称");
                votes.add(0, Store.map("id", Store.nextId(owner + "/vote"), "name", name, "open", "1"));
                return Reply.ok("添加成功");
            case "vote_set": {
                Map<String, String> vote = vote(votes, id);
                String key = request.get("key"), value = request.get("value");
                if (key.equals("name") ? value.isEmpty() : !key.equals("open") || !value.matches("[01]")) return Reply.fail(0, "参数错误");
                vote.put(key, value);
                return Reply.ok("修改成功");
            }
            case "vote_reset":
                vote(votes, id);
                for (Map<String, String> s : options(selects, id)) s.put("num", "0");
                return Reply.ok("重置成功");
            case "vote_delete":
                votes.remove(vote(votes, id));
                selects.removeIf(s -> s.get("vote").equals(id));
                return Reply.ok("删除成功");
            case "select_list": {
                vote(votes, id);
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> s : options(selects, id)) rows.add(Store.map("name", s.get("name"), "num", s.get("num"), "id", s.get("id")));
                return Reply.ok("获取成功", rows);
            }
            case "select_add":
                vote(votes, id);
                if (name.isEmpty()) return Reply.fail(0, "请输入选项名称");
                selects.add(Store.map("id", Store.nextId(owner + "/vote_select"), "vote", id, "name", name, "num", "0"));
                return Reply.ok("添加成功");
            case "select_set":
                if (name.isEmpty()) return Reply.fail(0, "请输入选项名称");
                Store.row(selects, "id", id, "选项不存在").put("name", name);
                return Reply.ok("修改成功");
            case "select_delete":
                selects.remove(Store.row(selects, "id", id, "选项不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    static Map<String, String> vote(List<Map<String, String>> votes, String id) {
        return Store.row(votes, "id", id, "投票不存在");
    }

    static List<Map<String, String>> options(List<Map<String, String>> selects, String id) {
        return Store.where(selects, "vote", id);
    }
}
