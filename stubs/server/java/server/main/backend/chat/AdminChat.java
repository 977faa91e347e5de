/*
 * Reads the owner's room_chat and private lists and the chat_config map from Store. Room and
 * private messages are filtered by room id or by the exact user_1/user_2 pair and paged from the
 * end, 20 per page. chat_mess walks private messages from last to first so each pair keeps only
 * its latest message, then pages 15 pairs with both users' names and heads. gag is stored only as
 * 0 or 1.
 */
package server.main.backend.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/chat/AdminChat.php, the room messages
 * and private chats of the logged-in account's own app (tables "room_chat" and "private", oldest
 * first, sent by its end users) and the global mute.
 */
public class AdminChat implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> chats = Store.backend(owner, "room_chat");
        List<Map<String, String>> privates = Store.backend(owner, "private");
        Map<String, String> config = Store.settings(owner, "chat_config", "gag", "0");
        String id = request.get("id");
        switch (request.command()) {
            case "chat_list": {
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> chat : chats) {
                    if (chat.get("room_id").equals(id)) found.add(chat);
                }
                return Reply.ok("获取成功", Store.lastPage(found, request.num(), 20));
            }
            case "chat_delete":
                chats.remove(Store.row(chats, "id", id, "消息不存在"));
                return Reply.ok("删除成功");
            case "chat_mess": {
                // One row per pair of users, with its latest message; the latest conversation first.
                Map<String, Map<String, String>> pairs = new LinkedHashMap<>();
                for (int i = privates.size() - 1; i >= 0; i--) {
                    Map<String, String> chat = privates.get(i);
                    pairs.putIfAbsent(chat.get("user_1") + "|" + chat.get("user_2"), chat);
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> chat : Store.page(new ArrayList<>(pairs.values()), request.num(), 15)) {
                    Map<String, String> user1 = Store.person(owner, chat.get("user_1")), user2 = Store.person(owner, chat.get("user_2"));
                    rows.add(Store.map("user_1", chat.get("user_1"), "head_1", user1.get("head"), "name_1", user1.get("name"),
                            "user_2", chat.get("user_2"), "head_2", user2.get("head"), "name_2", user2.get("name"),
                            "content", chat.get("content"), "time", chat.get("time")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "chat_private": {
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> chat : privates) {
                    if (chat.get("user_1").equals(request.get("user_1")) && chat.get("user_2").equals(request.get("user_2"))) found.add(chat);
                }
                return Reply.ok("获取成功", Store.lastPage(found, request.num(), 20));
            }
            case "chat_private_delete":
                privates.remove(Store.row(privates, "id", id, "消息不存在"));
                return Reply.ok("删除成功");
            case "delete_every":
                privates.clear();
                return Reply.ok("已清空所有私聊记录");
            case "chat_config":
                return Reply.ok("获取成功", Integer.parseInt(config.get("gag")));
            case "config_set":
                config.put("gag", request.get("gag").equals("1") ? "1" : "0");
                return Reply.ok(config.get("gag").equals("1") ? "已开启全员禁言" : "已关闭全员禁言");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
