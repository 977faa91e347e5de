package server.main.chat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import server.ChatServer;
import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/chat/Chat.php, private chat between users.
 * Messages (table "chat", oldest first): id, user (sender), to_user, content, type (message, image,
 * audio, cancel), file, img_size, time, ms, break, state ("1" = read by to_user), and hide_user /
 * hide_to_user ("1" once the sender / the receiver deleted it or cleared the conversation). Blocks:
 * table "black" {user, to_user}. The official account 123456 (when it exists) heads every
 * conversation list, and its chat starts with its signature as a "service" message.
 */
public class Chat implements Handler {
    public static final String OFFICIAL = "123456";
    static final int PAGE = 20;

    @Override
    public Reply handle(Request request) throws Exception {
        String user = request.account().get("user"), toUser = request.get("to_user");
        List<Map<String, String>> chat = Store.table("chat");
        switch (request.command()) {
            case "chat_list": {
                Map<String, String> peer = peer(toUser);
                List<Map<String, String>> rows = new ArrayList<>();
                if (toUser.equals(OFFICIAL)) {
                    rows.add(Store.map("id", "0", "user", OFFICIAL, "head", peer.get("head"), "name", peer.get("name"),
                            "content", peer.get("signature"), "type", "service", "file", "", "img_size", "", "break", "0",
                            "time", Store.now(), "state", "1"));
                }
                for (Map<String, String> m : conversation(user, toUser)) {
                    if (m.get("user").equals(toUser)) m.put("state", "1");
                    rows.add(row(m));
                }
                long seen = Long.parseLong(peer.getOrDefault("online_time", peer.getOrDefault("login_time", peer.get("time"))));
                boolean online = ChatServer.online(toUser);
                return Reply.ok("获取成功", Store.lastPage(rows, request.num(), PAGE))
                        .put("mess", unread(user, null)).put("is_online", online ? 1 : 0)
                        .put("login_time", online ? 0 : (System.currentTimeMillis() - seen) / 1000)
                        .put("black", black(user, toUser)).put("head", peer.get("head"));
            }
            case "chat_send": {
                peer(toUser);
                int black = black(user, toUser);
                if (black == 1 || black == 3) return Reply.fail(0, "对方已被你拉黑，无法发送消息");
                if (black == 2) return Reply.fail(0, "对方已将你拉黑，无法发送消息");
                Request.Part file = request.file("file");
                String type = file == null ? "message" : file.type.startsWith("audio") ? "audio" : "image";
                if (file == null && request.get("content").trim().isEmpty()) return Reply.fail(0, "消息内容不能为空");
                String id = Store.nextId("chat"), url = "", size = "";
                if (file != null) {
                    String name = file.filename, path = "file/chat/" + id + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
                    Store.files.put(path, file.bytes);
                    url = Server.url + path;
                    BufferedImage image = type.equals("image") ? ImageIO.read(new ByteArrayInputStream(file.bytes)) : null;
                    if (image != null) size = image.getWidth() + ":" + image.getHeight();
                }
                List<Map<String, String>> before = between(user, toUser);
                long now = System.currentTimeMillis();
                boolean pause = before.isEmpty() || now - Long.parseLong(before.get(before.size() - 1).get("ms")) > 120000;
                Map<String, String> m = Store.map("id", id, "user", user, "to_user", toUser, "content", request.get("content"),
                        "type", type, "file", url, "img_size", size, "time", Store.now(), "ms", String.valueOf(now),
                        "break", pause ? "1" : "0", "state", request.get("state").equals("1") ? "1" : "0",
                        "hide_user", "0", "hide_to_user", "0");
                chat.add(m);
                push(toUser, m);
                return Reply.ok("发送成功", type.equals("audio") ? url : size).put("id", id);
            }
            case "chat_delete": {
                Map<String, String> m = mine(user, request.get("id"));
                m.put(m.get("user").equals(user) ? "hide_user" : "hide_to_user", "1");
                return Reply.ok("删除成功");
            }
            case "chat_cancel": {
                Map<String, String> m = mine(user, request.get("id"));
                if (!m.get("user").equals(user)) return Reply.fail(0, "只能撤回自己的消息");
                m.put("type", "cancel");
                m.put("content", "");
                m.put("file", "");
                push(m.get("to_user"), m);
                return Reply.ok("撤回成功");
            }
            case "chat_mess": {
                Map<String, String> official = Store.account(OFFICIAL);
                boolean head = official != null && !user.equals(OFFICIAL);
                List<Map<String, String>> rows = new ArrayList<>();
                if (head && request.num() == 0) rows.add(conversationRow(user, OFFICIAL, "0"));
                rows.forEach(r -> r.remove("ms"));
                List<Map<String, String>> all = new ArrayList<>();
                for (String peer : peers(user)) {
                    if (!head || !peer.equals(OFFICIAL)) all.add(conversationRow(user, peer, null));
                }
                all.sort((a, b) -> Long.compare(Long.parseLong(b.get("ms")), Long.parseLong(a.get("ms"))));
                all.forEach(r -> r.remove("ms"));
                rows.addAll(Store.page(all, head ? Math.max(request.num() - 1, 0) : request.num(), PAGE));
                return Reply.ok("获取成功", rows).put("mess", unread(user, null));
            }
            case "search_mess": {
                String text = request.get("content");
                List<Map<String, String>> found = new ArrayList<>();
                for (String peer : peers(user)) {
                    Map<String, String> p = Store.account(peer);
                    boolean hit = peer.contains(text) || p.get("name").contains(text);
                    for (Map<String, String> m : conversation(user, peer)) hit |= m.get("content").contains(text);
                    if (hit) found.add(Store.map("id", peer, "head", p.get("head"), "name", p.get("name"), "user", peer));
                }
                return Reply.ok("获取成功", Store.page(found, request.num() * PAGE, PAGE));
            }
            case "black_add": {
                peer(toUser);
                List<Map<String, String>> black = Store.table("black");
                black.removeIf(b -> b.get("user").equals(user) && b.get("to_user").equals(toUser));
                if (request.get("state").equals("1")) black.add(Store.map("user", user, "to_user", toUser));
                return Reply.ok(request.get("state").equals("1") ? "已拉黑" : "已取消拉黑");
            }
            case "delete_every":
                for (Map<String, String> m : conversation(user, toUser)) {
                    m.put(m.get("user").equals(user) ? "hide_user" : "hide_to_user", "1");
                }
                return Reply.ok("已清空聊天记录");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    static Map<String, String> peer(String user) {
        Map<String, String> peer = Store.account(user);
        if (peer == null) throw new Reply.Refusal(0, "用户不存在");
        return peer;
    }

    /** All messages between the two users, oldest first. */
    static List<Map<String, String>> between(String a, String b) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> m : Store.table("chat")) {
            if (m.get("user").equals(a) && m.get("to_user").equals(b) || m.get("user").equals(b) && m.get("to_user").equals(a)) rows.add(m);
        }
        return rows;
    }

    /** The messages between user and peer that user still sees, oldest first. */
    static List<Map<String, String>> conversation(String user, String peer) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> m : between(user, peer)) {
            if (!m.get(m.get("user").equals(user) ? "hide_user" : "hide_to_user").equals("1")) rows.add(m);
        }
        return rows;
    }

    /** The users user has a conversation with that he still sees. */
    static List<String> peers(String user) {
        LinkedHashMap<String, Boolean> peers = new LinkedHashMap<>();
        for (Map<String, String> m : Store.table("chat")) {
            String peer = m.get("user").equals(user) ? m.get("to_user") : m.get("to_user").equals(user) ? m.get("user") : null;
            if (peer != null && !conversation(user, peer).isEmpty()) peers.put(peer, true);
        }
        return new ArrayList<>(peers.keySet());
    }

    /** A message user sent or received; refused otherwise. */
    static Map<String, String> mine(String user, String id) {
        Map<String, String> m = Store.row(Store.table("chat"), "id", id, "消息不存在");
        if (!m.get("user").equals(user) && !m.get("to_user").equals(user)) throw new Reply.Refusal(0, "消息不存在");
        return m;
    }

    /** The unread messages to user (from one sender, or from anyone when from is null). */
    static int unread(String user, String from) {
        int n = 0;
        for (Map<String, String> m : Store.table("chat")) {
            if (m.get("to_user").equals(user) && m.get("state").equals("0") && m.get("hide_to_user").equals("0")
                    && (from == null || m.get("user").equals(from))) n++;
        }
        return n;
    }

    /** 0 none, 1 user blocked peer, 2 peer blocked user, 3 both. */
    static int black(String user, String peer) {
        int black = 0;
        for (Map<String, String> b : Store.table("black")) {
            if (b.get("user").equals(user) && b.get("to_user").equals(peer)) black |= 1;
            if (b.get("user").equals(peer) && b.get("to_user").equals(user)) black |= 2;
        }
        return black;
    }

    /** A message as the chat screens read it, with the sender's head and name. */
    public static Map<String, String> row(Map<String, String> m) {
        Map<String, String> sender = Store.account(m.get("user"));
        return Store.map("id", m.get("id"), "user", m.get("user"), "head", sender.get("head"), "name", sender.get("name"),
                "content", m.get("content"), "type", m.get("type"), "file", m.get("file"), "img_size", m.get("img_size"),
                "break", m.get("break"), "time", m.get("time"), "state", m.get("state"));
    }

    /** A row of the conversation list (id "0" for the official one, which may have no messages yet). */
    static Map<String, String> conversationRow(String user, String peer, String id) {
        Map<String, String> p = Store.account(peer);
        List<Map<String, String>> messages = conversation(user, peer);
        Map<String, String> last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        String content = last == null ? p.get("signature") : last.get("content");
        if (last != null && last.get("type").equals("audio")) content = "[语音]";
        if (last != null && last.get("type").equals("image")) content += "[图片]";
        if (last != null && last.get("type").equals("cancel")) content = last.get("user").equals(user) ? "撤回了一条消息" : "对方撤回了一条消息";
        return Store.map("id", id != null ? id : last.get("id"), "head", p.get("head"), "name", p.get("name"), "user", peer,
                "online", ChatServer.online(peer) ? "1" : "0", "content", content, "mess_num", String.valueOf(unread(user, peer)),
                "time", last == null ? "" : last.get("time"), "ms", last == null ? "0" : last.get("ms"));
    }

    /** Tells the receiver, when he is connected, about a new or withdrawn message. */
    static void push(String to, Map<String, String> m) {
        ChatServer.push(to, Map.of("code", 1, "command", "chatMess", "data", Reply.GSON.toJson(row(m))));
    }
}
