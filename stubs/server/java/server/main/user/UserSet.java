package server.main.user;

import java.util.Map;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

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
            case "name":
                if (request.get("name").isEmpty()) return Reply.fail(0, "昵称不能为空");
                if (request.get("name").length() > 16) return Reply.fail(0, "昵称不能超过16个字");
                account.put("name", request.get("name"));
                return Reply.ok("昵称修改成功");
            case "gender":
            case "privacy":
                if (!request.get(request.command()).matches("[01]")) return Reply.fail(0, "参数错误");
                account.put(request.command(), request.get(request.command()));
                return Reply.ok("修改成功");
            case "label":
                if (request.get("label").length() > 10) return Reply.fail(0, "标签不能超过10个字");
                account.put("label", request.get("label"));
                return Reply.ok("标签修改成功");
            case "signature":
                if (request.get("signature").length() > 40) return Reply.fail(0, "个性签名不能超过40个字");
                account.put("signature", request.get("signature"));
                return Reply.ok("个性签名修改成功");
            case "head":
            case "back":
                if (request.file("file") == null) return Reply.fail(0, "请选择图片");
                account.put(request.command(), save(request.file("file"), request.command()));
                return Reply.ok(request.command().equals("head") ? "头像修改成功" : "背景修改成功");
            case "login_verification_code":
                Mail.sendCode("login_verification", account.get("user"), account.get("mail"), "关闭登录验证");
                return Reply.ok("验证码已发送至您的邮箱");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** Keeps an uploaded image as file/<dir>/<n>.jpg and answers its URL. */
    public static String save(Request.Part part, String dir) {
        String path = "file/" + dir + "/" + Store.nextId(dir) + ".jpg";
        Store.files.put(path, part.bytes);
        return Server.url + path;
    }
}
