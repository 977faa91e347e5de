package server.main.user;

import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;

/**
 * Stand-in for the app's server (test code): main/user/UserOperate.php, what a user reads and does
 * outside the settings, one case per command.
 */
public class UserOperate implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.account();
        switch (request.command()) {
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
