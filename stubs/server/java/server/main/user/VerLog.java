package server.main.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/VerLog.php, the version history from
 * Store.table("ver_log") (rows {ver, is_patch, content, link, time}), newest first, num = page
 * index, 20 per page.
 */
public class VerLog implements Handler {
    @Override
    public Reply handle(Request request) {
        List<Map<String, String>> rows = new ArrayList<>(Store.table("ver_log"));
        Collections.reverse(rows);
        return Reply.ok("获取成功", Store.page(rows, request.num() * 20, 20));
    }
}
