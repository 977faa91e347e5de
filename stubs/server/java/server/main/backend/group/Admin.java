package server.main.backend.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/group/Admin.php, the group chats that
 * the end users of the logged-in account's own app made there: table "group" {id, user (owner),
 * name, content, gag (1 = whole group muted)}, newest first; their members "group_member" {group,
 * user, admin, gag} (the owner is a member too) and messages "group_chat" {id, group, user,
 * content, time}, oldest first.
 */
public class Admin implements Handler {

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> groups = Store.backend(owner, "group");
        List<Map<String, String>> members = Store.backend(owner, "group_member");
        List<Map<String, String>> chats = Store.backend(owner, "group_chat");
        String id = request.get("id"), toUser = request.get("to_user"), content = request.get("content");
        switch (request.command()) {
            case "group_list":
                return Reply.ok("获取成功", Store.page(groups, request.num(), 20));
            case "group_search":
                return Reply.ok("获取成功", Store.page(Store.search(groups, content, "name", "id", "user"), request.num(), 20));
            case "delete_every_group":
                groups.clear();
                members.clear();
                chats.clear();
                return Reply.ok("已删除所有群聊");
            case "group_query": {
                Map<String, String> g = group(groups, id);
                return Reply.ok("获取成功", Store.map("name", g.get("name"), "content", g.get("content"), "user", g.get("user"), "gag", g.get("gag")));
            }
            case "group_set": {
                Map<String, String> g = group(groups, id);
                String key = request.get("key"), value = request.get("value");
                if (key.equals("user")) member(members, id, value);
                else if (key.equals("gag") ? !value.matches("[01]") : !key.matches("name|content")) return Reply.fail(0, "参数错误");
                if (key.equals("name") && value.isEmpty()) return Reply.fail(0, "群名称不能为空");
                g.put(key, value);
                return Reply.ok("修改成功");
            }
            case "group_chat": {
                group(groups, id);
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> c : Store.lastPage(of(chats, id), request.num(), 20)) {
                    Map<String, String> person = Store.person(owner, c.get("user"));
                    rows.add(Store.map("head", person.get("head"), "name", person.get("name"), "user", c.get("user"),
                            "content", c.get("content"), "time", c.get("time"), "title", identity(groups, members, id, c.get("user")), "id", c.get("id")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "chat_delete":
                chats.remove(Store.row(chats, "id", id, "消息不存在"));
                return Reply.ok("删除成功");
            case "delete_every":
                group(groups, id);
                chats.removeIf(c -> c.get("group").equals(id));
                return Reply.ok("已清空聊天记录");
            case "group_delete":
                groups.remove(group(groups, id));
                members.removeIf(m -> m.get("group").equals(id));
                chats.removeIf(c -> c.get("group").equals(id));
                return Reply.ok("删除成功");
            case "group_member":
            case "member_search":
            case "group_gag":
            case "gag_search": {
                group(groups, id);
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> m : of(members, id)) {
                    Map<String, String> person = Store.person(owner, m.get("user"));
                    boolean search = request.command().endsWith("search"), gag = request.command().contains("gag");
                    if ((gag && !m.get("gag").equals("1")) || (search && !(m.get("user") + person.get("name")).contains(content))) continue;
                    found.add(Store.map("head", person.get("head"), "name", person.get("name"), "user", m.get("user"),
                            "identity", identity(groups, members, id, m.get("user"))));
                }
                return Reply.ok("获取成功", Store.page(found, request.num(), 15)).put("nums", found.size());
            }
            case "member_add":
                group(groups, id);
                Store.endUser(owner, toUser);
                for (Map<String, String> m : of(members, id)) {
                    if (m.get("user").equals(toUser)) return Reply.fail(0, "该用户已是群成员");
                }
                members.add(Store.map("group", id, "user", toUser, "admin", "0", "gag", "0"));
                return Reply.ok("添加成功");
            case "member_delete":
                if (group(groups, id).get("user").equals(toUser)) return Reply.fail(0, "不能移除群主");
                members.remove(member(members, id, toUser));
                return Reply.ok("移除成功");
            case "admin_add": {
                if (group(groups, id).get("user").equals(toUser)) return Reply.fail(0, "群主无需设为管理员");
                Map<String, String> m = member(members, id, toUser);
                if (m.get("admin").equals("1")) return Reply.fail(0, "该用户已是管理员");
                m.put("admin", "1");
                return Reply.ok("设置成功");
            }
            case "admin_delete":
                group(groups, id);
                member(members, id, toUser).put("admin", "0");
                return Reply.ok("已取消管理员");
            case "group_admin": {
                group(groups, id);
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> m : of(members, id)) {
                    if (!m.get("admin").equals("1")) continue;
                    Map<String, String> person = Store.person(owner, m.get("user"));
                    rows.add(Store.map("head", person.get("head"), "name", person.get("name"), "user", m.get("user")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "gag_add": {
                group(groups, id);
                Map<String, String> m = member(members, id, toUser);
                if (m.get("gag").equals("1")) return Reply.fail(0, "该用户已被禁言");
                m.put("gag", "1");
                return Reply.ok("禁言成功");
            }
            case "gag_delete":
                group(groups, id);
                member(members, id, toUser).put("gag", "0");
                return Reply.ok("已解除禁言");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    static Map<String, String> group(List<Map<String, String>> groups, String id) {
        return Store.row(groups, "id", id, "群聊不存在");
    }

    /** The rows of one group. */
    static List<Map<String, String>> of(List<Map<String, String>> rows, String id) {
        return Store.where(rows, "group", id);
    }

    static Map<String, String> member(List<Map<String, String>> members, String id, String user) {
        return Store.row(of(members, id), "user", user, "该用户不是群成员");
    }

    /** 群主, 管理员 or 成员, as the member lists and messages show it. */
    static String identity(List<Map<String, String>> groups, List<Map<String, String>> members, String id, String user) {
        if (group(groups, id).get("user").equals(user)) return "群主";
        for (Map<String, String> m : of(members, id)) {
            if (m.get("user").equals(user) && m.get("admin").equals("1")) return "管理员";
        }
        return "成员";
    }
}
