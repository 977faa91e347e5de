package server.main.backend;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/Api.php, the gate of the admin console
 * (a VIP account, its back-end activated by api_activate: account key "api" = "1") and the settings
 * of the account's own app: API switches and key, encryption switches and private key, mail server
 * and template, and the mail code that AdminUser.php delete_every needs.
 */
public class Api implements Handler {
    static final List<String> ENCRYPT = Arrays.asList("open", "request_encrypt", "return_encrypt", "kami_create_request",
            "kami_use_request", "document_add_request", "check_vip_return", "kami_use_return", "kami_create_return", "document_query_return");

    @Override
    public Reply handle(Request request) {
        String command = request.command();
        if (command.equals("api_state") || command.equals("api_activate")) {
            Map<String, String> account = request.account();
            if (!"1".equals(account.get("vip")) && !"1".equals(account.get("svip"))) return Reply.fail(2, "您未开通会员，无法使用后台");
            if (command.equals("api_state")) return Reply.ok(account.get("api"));
            if (account.get("api").equals("1")) return Reply.fail(0, "您的后台api已激活");
            account.put("api", "1");
            return Reply.ok("激活成功");
        }
        Map<String, String> owner = request.owner();
        String user = owner.get("user");
        Map<String, String> config = Store.settings(user, "api", "open", "0", "key_state", "0", "token_state", "0",
                "key", key(), "maintain_content", "");
        Map<String, String> encrypt = Store.settings(user, "encrypt", "open", "0", "request_encrypt", "0", "return_encrypt", "0",
                "kami_create_request", "0", "kami_use_request", "0", "document_add_request", "0", "check_vip_return", "0",
                "kami_use_return", "0", "kami_create_return", "0", "document_query_return", "0", "private_key", "");
        Map<String, String> mail = Store.settings(user, "mail", "mail_name", "", "mail_user", "", "mail_code", "",
                "mail_smtp", "0", "mail_type", "smtp.qq.com", "mail_style", "0");
        String key = request.get("key"), value = request.get("value");
        switch (command) {
            case "api_config":
                return Reply.ok("获取成功", config);
            case "api_set":
                if (key.equals("key")) {
                    config.put("key", key());
                    return Reply.ok("重置成功", config.get("key"));
                }
                if (!Arrays.asList("open", "key_state", "token_state").contains(key) || !value.matches("[01]")) return Reply.fail(0, "参数错误");
                config.put(key, value);
                return Reply.ok("修改成功");
            case "maintain_set":
                config.put("maintain_content", request.get("content"));
                return Reply.ok("保存成功");
            case "api_encrypt":
                return Reply.ok("获取成功", encrypt);
            case "reset_key":
                encrypt.put("private_key", key());
                return Reply.ok("重置成功", encrypt.get("private_key"));
            case "encrypt_set":
                if (!ENCRYPT.contains(key) || !value.matches("[01]")) return Reply.fail(0, "参数错误");
                encrypt.put(key, value);
                return Reply.ok("修改成功");
            case "api_mail":
                return Reply.ok("获取成功", mail);
            case "mail_open":
                if (!request.get("state").matches("[01]")) return Reply.fail(0, "参数错误");
                mail.put("mail_smtp", request.get("state"));
                return Reply.ok("修改成功");
            case "mail_set":
                for (String k : new String[]{"mail_name", "mail_user", "mail_code", "mail_type"}) {
                    if (request.get(k).isEmpty()) return Reply.fail(0, "请填写完整");
                }
                for (String k : new String[]{"mail_name", "mail_user", "mail_code", "mail_type"}) mail.put(k, request.get(k));
                return Reply.ok("保存成功");
            case "style_set":
                if (!request.get("id").matches("[012]")) return Reply.fail(0, "模板不存在");
                mail.put("mail_style", request.get("id"));
                return Reply.ok("设置成功");
            case "delete_user_code":
                Mail.sendCode("delete_user", user, owner.get("mail"), "清空用户验证码");
                return Reply.ok("验证码已发送至您的邮箱");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** A new random key of 32 hex digits. */
    public static String key() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
