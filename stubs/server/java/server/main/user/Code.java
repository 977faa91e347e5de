package server.main.user;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/Code.php mails the registration code. The
 * request names only the account, so the account is the e-mail address the code goes to.
 */
public class Code implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.get("user");
        request.checkKey(user);
        if (!user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.fail(0, "请输入正确的邮箱账号");
        if (Store.account(user) != null) return Reply.fail(0, "该账号已被注册");
        Mail.sendCode("register", user, user, "注册验证码");
        return Reply.ok("验证码已发送至您的邮箱");
    }
}
