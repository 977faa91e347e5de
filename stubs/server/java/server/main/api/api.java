package server.main.api;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/api/api.php, the legacy encryption settings of the
 * logged-in account's own app (plain form fields, no "body"). Until something is set, api_encrypt
 * answers the text "null".
 */
public class api implements Handler {
    static final List<String> KEYS = Arrays.asList("open", "key_encrypt", "key_kami_generate", "key_kami_direct",
            "key_document_add", "return_vip", "return_kami_direct", "return_generate");

    @Override
    public Reply handle(Request request) {
        String user = request.owner().get("user");
        List<Map<String, String>> rows = Store.backend(user, "encrypt_legacy");
        switch (request.command()) {
            case "api_encrypt":
                return Reply.ok("获取成功", rows.isEmpty() ? "null" : rows.get(0));
            case "reset_key":
                settings(user).put("secret_key", server.main.backend.Api.key());
                return Reply.ok("重置成功", rows.get(0).get("secret_key"));
            case "encrypt_set":
                if (!KEYS.contains(request.get("key")) || !request.get("value").matches("[01]")) return Reply.fail(0, "参数错误");
                settings(user).put(request.get("key"), request.get("value"));
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    static Map<String, String> settings(String user) {
        return Store.settings(user, "encrypt_legacy", "open", "0", "key_encrypt", "0", "key_kami_generate", "0",
                "key_kami_direct", "0", "key_document_add", "0", "return_vip", "0", "return_kami_direct", "0",
                "return_generate", "0", "secret_key", "");
    }
}
