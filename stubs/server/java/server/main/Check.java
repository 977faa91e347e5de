package server.main;

import server.Handler;
import server.Reply;
import server.Request;

/**
 * Stand-in for the app's server (test code): main/check.php and main/Check.php, the line probes;
 * the app only looks at the HTTP status.
 */
public class Check implements Handler {
    @Override
    public Reply handle(Request request) {
        return Reply.ok("ok");
    }
}
