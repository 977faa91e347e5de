/*
 * Handles the owner's rooms, their messages and room_config member rows keyed by room_id, key and
 * user. Lists page 15 rooms, each showing the content of its last message in room_chat order.
 * room_set edits only name or gag, and config_add refuses a user already in that room's list.
 * room_delete also drops the room's messages and member rows. room resolves an id through
 * Store.row, and list filters members by room and key.
 */
package server.main.backend.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/chat/AdminRoom.php, the chat rooms of the
 * logged-in account's own app, their muted users and room admins. Room messages (table
 * "room_chat", oldest first) are sent by the app's end users, not by this client.
 */
public class AdminRoom implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> rooms = Store.backend(owner, "room");
        List<Map<String, String>> chats = Store.backend(owner, "room_chat");
        List<Map<String, String>> members = Store.backend(owner, "room_config");
        String id = request.get("id"), key = request.get("key");
        switch (request.command()) {
            case "room_list":
            case "room_search": {
                List<Map<String, String>> found = request.command().equals("room_list") ? rooms : Store.search(rooms, request.get("content"), "name");
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> room : Store.page(found, request.num(), 15)) {
                    String mess = "";
                    for (Map<String, String> chat : chats) {
                        if (chat.get("room_id").equals(room.get("id"))) mess = chat.get("content");
                    }
                    rows.add(Store.map("id", room.get("id"), "name", room.get("name"), "mess", mess, "gag", room.get("gag")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "room_add":
                if (request.get("name").isEmpty()) return Reply.fail(0, "聊天室名称不能为空");
                rooms.add(0, Store.map("id", Store.nextId(owner + "/room"), "name", request.get("name"), "gag", "0"));
                return Reply.ok("创建成功");
            case "room_config": {
                Map<String, String> room = room(rooms, id);
                Map<String, Object> data = new java.util.LinkedHashMap<>();
                data.put("name", room.get("name"));
                data.put("gag", Integer.parseInt(room.get("gag")));
                data.put("gag_num", list(members, id, "api_chat_gag").size());
                data.put("admin_num", list(members, id, "api_chat_admin").size());
                return Reply.ok("获取成功", data);
            }
            case "room_set": {
                Map<String, String> room = room(rooms, id);
                if (key.equals("name") && request.get("value").isEmpty()) return Reply.fail(0, "聊天室名称不能为空");
                if (!key.equals("name") && !key.equals("gag")) return Reply.fail(0, "未知的属性");
                room.put(key, request.get("value"));
                return Reply.ok("修改成功");
            }
            case "config_list":
                room(rooms, id);
                return Reply.ok("获取成功", Store.page(list(members, id, key), request.num(), 15));
            case "config_add": {
                room(rooms, id);
                if (!key.equals("api_chat_gag") && !key.equals("api_chat_admin")) return Reply.fail(0, "未知的列表");
                Map<String, String> user = Store.endUser(owner, request.get("api_user"));
                for (Map<String, String> m : list(members, id, key)) {
                    if (m.get("user").equals(user.get("user"))) return Reply.fail(0, "该用户已在列表中");
                }
                members.add(Store.map("room_id", id, "key", key, "user", user.get("user"), "name", user.getOrDefault("name", user.get("user")),
                        "head", user.getOrDefault("head", Server.url + "file/api/head/user.png")));
                return Reply.ok("添加成功");
            }
            case "config_delete":
                if (!members.removeIf(m -> m.get("room_id").equals(id) && m.get("key").equals(key) && m.get("user").equals(request.get("api_user")))) {
                    return Reply.fail(0, "该用户不在列表中");
                }
                return Reply.ok("删除成功");
            case "chat_delete":
                room(rooms, id);
                chats.removeIf(chat -> chat.get("room_id").equals(id));
                return Reply.ok("已清空聊天记录");
            case "room_delete":
                rooms.remove(room(rooms, id));
                chats.removeIf(chat -> chat.get("room_id").equals(id));
                members.removeIf(m -> m.get("room_id").equals(id));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    private static Map<String, String> room(List<Map<String, String>> rooms, String id) {
        return Store.row(rooms, "id", id, "聊天室不存在");
    }

    private static List<Map<String, String>> list(List<Map<String, String>> members, String id, String key) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : members) {
            if (m.get("room_id").equals(id) && m.get("key").equals(key)) found.add(m);
        }
        return found;
    }
}
