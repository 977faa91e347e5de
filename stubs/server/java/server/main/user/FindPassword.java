package server.main.user;

import java.util.Map;
import java.util.UUID;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/FindPassword.php. The screen asks only for
 * the account and shows msg, so the server sets a new random password and mails it.
 */
public class FindPassword implements Handler {
    @Override
    public Reply handle(Request request) {
        String user = request.get("user");
        request.checkKey(user);
        Map<String, String> account = Store.account(user);
        if (account == null) return Reply.fail(0, "账号不存在");
        String password = UUID.randomUUID().toString().substring(0, 8);
        account.put("password", password);
        Mail.send(account.get("mail"), "找回密码", "您的新密码是：" + password + "，请登录后及时修改密码。", password);
        return Reply.ok("新密码已发送至您的邮箱");
    }
}
