package server.main.backend.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Mail;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/user/AdminUser.php, the end users of the
 * logged-in account's own app (table "user", newest first), their follows (table "follow" {id, user,
 * to_user}: user follows to_user), transfers (table "transfer" {id, user, to_user, money, time}),
 * account-deletion requests (table "logout" {id, user, content, time in ms}) and the user-system
 * settings. Follows, transfers and deletion requests are made by the end users in that app.
 */
public class AdminUser implements Handler {
    static final long DAY = 86400000L;
    static final List<String> SWITCHES = Arrays.asList("login_state", "register_state", "code_state", "name_state",
            "user_open", "vip_open", "logout_open");

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> users = Store.backend(owner, "user");
        List<Map<String, String>> follows = Store.backend(owner, "follow");
        Map<String, String> config = config(owner);
        String apiUser = request.get("api_user"), key = request.get("key"), value = request.get("value");
        switch (request.command()) {
            case "user_list":
                return Reply.ok("获取成功", rows(Store.page(users, request.num(), 15))).put("num", users.size());
            case "user_search":
                return Reply.ok("获取成功", rows(Store.page(Store.search(users, request.get("content"), "user", "name"), request.num(), 15)));
            case "user_add":
                if (apiUser.isEmpty() || request.get("password").isEmpty() || request.get("name").isEmpty()) return Reply.fail(0, "请输入完整");
                for (Map<String, String> u : users) {
                    if (u.get("user").equals(apiUser)) return Reply.fail(0, "该用户已存在");
                }
                users.add(0, Store.map("user", apiUser, "password", request.get("password"), "name", request.get("name"),
                        "head", config.get("default_head"), "signature", "", "wallet", "0", "experience", "0", "title", "",
                        "mark", "", "mail", "", "gender", "0", "register_time", Store.now()));
                return Reply.ok("添加成功");
            case "user_query": {
                Map<String, String> u = Store.endUser(owner, apiUser);
                int experience = number(u, "experience");
                Map<String, String> level = Store.map("level", "0", "title", "");
                for (Map<String, String> l : Store.backend(owner, "level")) {
                    int need = Integer.parseInt(l.get("experience"));
                    if (need <= experience && Integer.parseInt(l.get("level")) > Integer.parseInt(level.get("level"))) level = l;
                }
                long followNum = follows.stream().filter(f -> f.get("user").equals(apiUser)).count();
                long fansNum = follows.stream().filter(f -> f.get("to_user").equals(apiUser)).count();
                return Reply.ok("获取成功", Store.map("name", u.get("name"),
                        "wallet", String.valueOf(number(u, "wallet")), "signature", u.getOrDefault("signature", ""),
                        "register_time", u.getOrDefault("register_time", ""), "login_time", u.getOrDefault("login_time", "从未登录"),
                        "head", u.get("head"), "title", u.getOrDefault("title", ""), "mark", u.getOrDefault("mark", ""),
                        "mail", u.getOrDefault("mail", ""), "experience", String.valueOf(experience),
                        "ban_content", u.getOrDefault("ban_content", ""), "follow", String.valueOf(followNum),
                        "fans", String.valueOf(fansNum), "level", level.get("level"), "level_title", level.get("title"),
                        "ban", banned(u), "vip", String.valueOf(vipDays(u)),
                        "sig_state", Store.now().substring(0, 10).equals(u.getOrDefault("sig_time", "")) ? "1" : "0",
                        "gender", u.getOrDefault("gender", "0"), "set_password", u.getOrDefault("set_password", "0")));
            }
            case "user_set": {
                Map<String, String> u = Store.endUser(owner, apiUser);
                switch (key) {
                    case "name":
                    case "password":
                        if (value.isEmpty()) return Reply.fail(0, "内容不能为空");
                    case "signature":
                    case "title":
                    case "mark":
                    case "mail":
                    case "ban_content":
                        u.put(key, value);
                        return Reply.ok("修改成功");
                    case "wallet":
                    case "experience":
                        if (!value.matches("-?[0-9]{1,9}")) return Reply.fail(0, "请输入正确的数值");
                        u.put(key, value);
                        return Reply.ok("修改成功");
                    case "set_password":
                    case "gender":
                        if (!value.matches("[01]")) return Reply.fail(0, "参数错误");
                        u.put(key, value);
                        return Reply.ok("修改成功");
                    case "ban":
                        if (value.equals("-1")) {
                            u.put("ban_end", "0");
                            return Reply.ok("已解除封禁");
                        }
                        return ban(u, value, u.getOrDefault("ban_content", ""));
                    case "vip":
                        if (value.equals("-1")) {
                            u.put("vip_end", "0");
                            return Reply.ok("已取消会员");
                        }
                        if (!value.matches("[1-9][0-9]{0,4}")) return Reply.fail(0, "请输入正确的天数");
                        long end = Math.max(Long.parseLong(u.getOrDefault("vip_end", "0")), System.currentTimeMillis());
                        u.put("vip_end", String.valueOf(end + Long.parseLong(value) * DAY));
                        return Reply.ok("开通成功", vipDays(u));
                    default:
                        return Reply.fail(0, "未知的设置");
                }
            }
            case "user_delete":
                remove(owner, Store.endUser(owner, apiUser));
                return Reply.ok("删除成功");
            case "delete_every":
                if (!Mail.useCode("delete_user", owner, request.get("code"))) return Reply.fail(0, "验证码错误");
                for (Map<String, String> u : new ArrayList<>(users)) remove(owner, u);
                return Reply.ok("已清空所有用户");
            case "user_head": {
                Map<String, String> u = Store.endUser(owner, apiUser);
                if (request.file("file") == null) return Reply.fail(0, "请选择图片");
                u.put("head", upload(owner, request, "head"));
                return Reply.ok("修改成功");
            }
            case "reset_head": {
                Map<String, String> u = Store.endUser(owner, apiUser);
                u.put("head", config.get("default_head"));
                return Reply.ok("重置成功", u.get("head"));
            }
            case "user_config":
                return Reply.ok("获取成功", config);
            case "config_set":
                if (key.equals("register_code")) key = "code_state";
                if (SWITCHES.contains(key)) {
                    if (!value.matches("[01]")) return Reply.fail(0, "参数错误");
                } else if (!config.containsKey(key) || key.equals("default_head")) {
                    return Reply.fail(0, "未知的设置");
                } else if (!value.matches("[0-9]{1,9}")) {
                    return Reply.fail(0, "请输入正确的数值");
                }
                config.put(key, key.equals("register_vip") && !request.get("unit").isEmpty() ? value + "." + request.get("unit") : value);
                return Reply.ok("保存成功");
            case "default_set": {
                if (request.file("file") == null) return Reply.fail(0, "请选择图片");
                String old = config.get("default_head"), head = upload(owner, request, "default_head");
                for (Map<String, String> u : users) {
                    if (old.equals(u.get("head"))) u.put("head", head);
                }
                config.put("default_head", head);
                return Reply.ok("设置成功");
            }
            case "follow_list":
            case "fans_list": {
                boolean fans = request.command().equals("fans_list");
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> f : follows) {
                    if (f.get(fans ? "to_user" : "user").equals(apiUser)) rows.add(person(owner, f.get(fans ? "user" : "to_user"), "id", f.get("id")));
                }
                return Reply.ok("获取成功", Store.page(rows, request.num(), 15));
            }
            case "follow_delete":
            case "fans_delete":
                follows.remove(Store.row(follows, "id", request.get("id"), "记录不存在"));
                return Reply.ok("删除成功");
            case "transfer_record": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> t : Store.backend(owner, "transfer")) {
                    if (t.get("user").equals(apiUser)) rows.add(person(owner, t.get("to_user"), "money", t.get("money"), "time", t.get("time")));
                }
                return Reply.ok("获取成功", Store.page(rows, request.num() * 10, 10));
            }
            case "transfer_delete":
                Store.backend(owner, "transfer").removeIf(t -> t.get("user").equals(apiUser));
                return Reply.ok("删除成功");
            case "logout_list": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> l : Store.page(Store.backend(owner, "logout"), request.num(), 15)) {
                    long age = (System.currentTimeMillis() - Long.parseLong(l.get("time"))) / 1000;
                    rows.add(person(owner, l.get("user"), "content", l.get("content"), "time", String.valueOf(age), "id", l.get("id")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "logout_operate": {
                List<Map<String, String>> logouts = Store.backend(owner, "logout");
                Map<String, String> l = Store.row(logouts, "id", request.get("id"), "申请不存在");
                logouts.remove(l);
                if (!request.get("state").equals("1")) return Reply.ok("已删除该申请");
                for (Map<String, String> u : new ArrayList<>(users)) {
                    if (u.get("user").equals(l.get("user"))) remove(owner, u);
                }
                return Reply.ok("已通过，该用户已注销");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The user-system settings of an account's app. */
    static Map<String, String> config(String owner) {
        return Store.settings(owner, "user_config", "login_state", "1", "register_state", "1", "code_state", "0",
                "user_long", "16", "user_short", "5", "password_long", "16", "password_short", "6", "name_long", "10",
                "name_short", "1", "register_num", "3", "register_money", "0", "sig_money", "10", "sig_experience", "10",
                "name_state", "0", "name_num", "0", "user_open", "1", "vip_open", "1", "logout_open", "1",
                "register_vip", "0", "default_head", Server.url + "file/api/head/user.png");
    }

    /** Bans an end user for days days with this reason. */
    static Reply ban(Map<String, String> user, String days, String content) {
        if (!days.matches("[1-9][0-9]{0,4}")) return Reply.fail(0, "请输入正确的天数");
        user.put("ban_end", String.valueOf(System.currentTimeMillis() + Long.parseLong(days) * DAY));
        user.put("ban_content", content);
        return Reply.ok("封禁成功");
    }

    /** "1" while the end user's ban lasts. */
    static String banned(Map<String, String> user) {
        return Long.parseLong(user.getOrDefault("ban_end", "0")) > System.currentTimeMillis() ? "1" : "0";
    }

    static int vipDays(Map<String, String> user) {
        long left = Long.parseLong(user.getOrDefault("vip_end", "0")) - System.currentTimeMillis();
        return left > 0 ? (int) ((left + DAY - 1) / DAY) : 0;
    }

    static int number(Map<String, String> user, String key) {
        return Integer.parseInt(user.getOrDefault(key, "0"));
    }

    /** The list row of end users: head, name, user, ban. */
    static List<Map<String, String>> rows(List<Map<String, String>> users) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> u : users) rows.add(Store.map("head", u.get("head"), "name", u.get("name"), "user", u.get("user"), "ban", banned(u)));
        return rows;
    }

    /** head, name and user of an end user, then the given pairs. */
    static Map<String, String> person(String owner, String user, String... pairs) {
        Map<String, String> row = Store.person(owner, user);
        row.put("user", user);
        row.putAll(Store.map(pairs));
        return row;
    }

    /** Keeps the uploaded file part "file" under file/api/<dir>/ and returns its URL. */
    static String upload(String owner, Request request, String dir) {
        String path = "file/api/" + dir + "/" + owner + "_" + Store.nextId("api_head") + ".jpg";
        Store.files.put(path, request.file("file").bytes);
        return Server.url + path;
    }

    /** Deletes an end user with their follows, titles and transfers. */
    static void remove(String owner, Map<String, String> user) {
        String name = user.get("user");
        Store.backend(owner, "user").remove(user);
        Store.backend(owner, "follow").removeIf(f -> f.get("user").equals(name) || f.get("to_user").equals(name));
        Store.backend(owner, "title").removeIf(t -> t.get("user").equals(name));
        Store.backend(owner, "transfer").removeIf(t -> t.get("user").equals(name) || t.get("to_user").equals(name));
    }
}
