package server.main.user;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/Code.php mails the registration code. The
 * request names only the account: accounts are QQ numbers (the app shows QQ avatars by account and
 * builds links from its digits), so the code goes to the account's QQ mailbox.
 */
public class Code implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.get("user");
        request.checkKey(user);
        if (!user.matches("[1-9][0-9]{4,}")) return Reply.fail(0, "请输入正确的QQ账号");
        if (Store.account(user) != null) return Reply.fail(0, "该账号已被注册");
        Mail.sendCode("register", user, user + "@qq.com", "注册验证码");
        return Reply.ok("验证码已发送至您的邮箱");
    }
}
