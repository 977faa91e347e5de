package server.ipapi;

import server.Handler;
import server.Reply;
import server.Request;

/**
 * Stand-in for an outside web service (test code): the region lookup that api/Line asks
 * (ip-api.com/json, reached through the setting My.ipUrl). The callers here are all on the
 * loopback, so it names the local network as their region.
 */
public class Json implements Handler {
    @Override
    public Reply handle(Request request) {
        return Reply.ok("success").put("status", "success").put("regionName", "本地网络").put("query", "127.0.0.1");
    }
}
