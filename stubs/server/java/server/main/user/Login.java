package server.main.user;

import java.util.Map;
import java.util.UUID;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/Login.php. Code 1 with a new token; code 2
 * when the account has login verification on and the device (User-Agent) is not the one of its
 * last login, which then goes through LoginVerification.php.
 */
public class Login implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = account(request);
        if (account.get("login_verification").equals("1") && !account.get("agent").equals(request.agent())) {
            return Reply.fail(2, "新设备登录需要邮箱验证");
        }
        return login(account, request.agent());
    }

    /** The account of the fields user and password, with key = md5(user + password + My.key). */
    static Map<String, String> account(Request request) {
        String user = request.get("user"), password = request.get("password");
        request.checkKey(user + password);
        Map<String, String> account = Store.account(user);
        if (account == null || !account.get("password").equals(password)) throw new Reply.Refusal(0, "账号或密码错误");
        return account;
    }

    /** Starts a session on the device agent: a new token (the old one no longer works). */
    static Reply login(Map<String, String> account, String agent) {
        account.put("token", UUID.randomUUID().toString().replace("-", ""));
        account.put("agent", agent);
        account.put("login_time", String.valueOf(System.currentTimeMillis()));
        return Reply.ok("登录成功").put("token", account.get("token"));
    }
}
