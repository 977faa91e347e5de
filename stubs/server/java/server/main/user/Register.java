package server.main.user;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/Register.php creates the account with the
 * code that Code.php mailed to it (used up here).
 */
public class Register implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.get("user"), password = request.get("password");
        request.checkKey(user + password);
        if (user.length() < 5 || password.length() < 6) return Reply.fail(0, "账号不能少于5位，密码不能少于6位");
        if (Store.account(user) != null) return Reply.fail(0, "该账号已被注册");
        if (!Mail.useCode("register", user, request.get("code"))) return Reply.fail(0, "验证码错误");
        Store.addAccount(user, password);
        return Reply.ok("注册成功");
    }
}
