package server.main.user;

import java.util.Map;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;

/**
 * Stand-in for the app's server (test code): main/user/LoginVerification.php, the e-mail step of a
 * login that Login.php answered with code 2: "code" mails a code, "login" logs in with it.
 */
public class LoginVerification implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = Login.account(request);
        switch (request.command()) {
            case "code":
                Mail.sendCode("login", account.get("user"), account.get("mail"), "登录验证码");
                return Reply.ok("验证码已发送至您的邮箱");
            case "login":
                if (!Mail.useCode("login", account.get("user"), request.get("code"))) return Reply.fail(0, "验证码错误");
                return Login.login(account, request.agent());
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
