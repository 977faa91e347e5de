package server.main.user;

import java.util.Map;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;

/**
 * Stand-in for the app's server (test code): main/user/UserSet.php, the own account's settings,
 * one case per command.
 */
public class UserSet implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.account();
        switch (request.command()) {
            case "password":
                if (!account.get("password").equals(request.get("password"))) return Reply.fail(0, "原密码错误");
                if (request.get("new_password").length() < 6) return Reply.fail(0, "新密码不能少于6位");
                account.put("password", request.get("new_password"));
                return Reply.ok("密码修改成功");
            case "login_verification":
                if (request.get("state").equals("1")) {
                    account.put("login_verification", "1");
                    return Reply.ok("登录验证已开启");
                }
                if (!Mail.useCode("login_verification", account.get("user"), request.get("code"))) return Reply.fail(0, "验证码错误");
                account.put("login_verification", "0");
                return Reply.ok("登录验证已关闭");
            case "login_verification_code":
                Mail.sendCode("login_verification", account.get("user"), account.get("mail"), "关闭登录验证");
                return Reply.ok("验证码已发送至您的邮箱");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
