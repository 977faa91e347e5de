package server.main.user;

import java.util.LinkedHashMap;
import java.util.Map;

import server.ChatServer;
import server.Handler;
import server.Reply;
import server.Request;
import server.Server;

/**
 * Stand-in for the app's server (test code): main/user/News.php, the start-up probe (GET) with the
 * version, the TCP address and the home banner, and About's update check (POST only_load_new=1).
 * The settings are the static fields of Server; the banner rows are UserOperate.banners().
 */
public class News implements Handler {
    @Override
    public Reply handle(Request request) {
        if (Server.maintain != null) return Reply.fail(-1, Server.maintain);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ver", Server.ver);
        data.put("is_coercive", Server.coercive ? "1" : "0");
        data.put("content", Server.content);
        data.put("download_link", Server.downloadLink);
        if (!request.get("only_load_new").equals("1")) {
            data.put("is_update_icon", "0");
            data.put("anniversary", Server.anniversary ? "1" : "0");
            data.put("tcp_state", "1");
            data.put("tcp_ip", "127.0.0.1");
            data.put("tcp_port", ChatServer.port);
            data.put("back", Server.url + "file/public/back.png");
            data.put("back_str", Server.backStr);
            data.put("year", "0");
            data.put("advertisement", Reply.GSON.toJson(UserOperate.banners()));
        }
        return Reply.ok("获取成功", data);
    }
}
