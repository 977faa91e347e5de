package server.main.user;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ChatServer;
import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/UserOperate.php, what a user reads and does
 * outside the settings, one case per command.
 */
public class UserOperate implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.account();
        switch (request.command()) {
            case "forum": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> post : Store.page(posts(request.get("to_user"), ""), request.num(), 10)) {
                    Map<String, String> row = server.main.forum.Forum.row(post, account.get("user"));
                    row.put("time", row.remove("time_smtp"));
                    rows.add(row);
                }
                return Reply.ok("获取成功", rows);
            }
            case "to_data": {
                Map<String, String> to = Store.account(request.get("to_user"));
                if (to == null) return Reply.fail(0, "用户不存在");
                // vip here: 1 VIP, 2 advanced VIP (the forum lists code them 1, 3).
                String vip = to.get("svip").equals("1") ? "2" : to.get("vip").equals("1") ? "1" : "0";
                return Reply.ok("获取成功", Store.map("ban", to.get("ban"), "name", to.get("name"), "gender", to.get("gender"),
                        "label", to.get("label"), "signature", to.get("signature"), "privacy", to.get("privacy"), "back", to.get("back"),
                        "head", to.get("head"), "address", to.get("address"), "vip", vip, "mark", to.get("mark")));
            }
            case "report":
                if (Store.account(request.get("to_user")) == null) return Reply.fail(0, "用户不存在");
                if (request.get("content").trim().isEmpty()) return Reply.fail(0, "请输入举报内容");
                Store.table("report").add(Store.map("id", Store.nextId("report"), "user", account.get("user"), "to_user", request.get("to_user"),
                        "content", request.get("content"), "time", Store.now()));
                return Reply.ok("举报成功，我们会尽快处理");
            case "search": {
                // num is a page index, 15 a page: names containing the text, or the account itself when its ID is shown.
                String text = request.get("content");
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> a : Store.accounts.values()) {
                    if (a.get("name").contains(text) || a.get("user").equals(text) && a.get("privacy").equals("0")) {
                        found.add(Store.map("name", a.get("name"), "user", a.get("user"), "head", a.get("head"),
                                "gender", a.get("gender"), "privacy", a.get("privacy")));
                    }
                }
                return Reply.ok("获取成功", Store.page(found, request.num() * 15, 15));
            }
            case "forum_search": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> post : Store.page(posts("", request.get("content")), request.num() * 15, 15)) {
                    rows.add(server.main.forum.Forum.row(post, account.get("user")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "home": {
                int hour = java.time.LocalTime.now().getHour();
                String hello = hour < 5 ? "夜深了" : hour < 12 ? "早上好" : hour < 18 ? "下午好" : "晚上好";
                return Reply.ok("获取成功", Store.map("head", account.get("head"), "music", Server.url + "file/audio/music.mp3",
                        "content", hello + "，" + account.get("name")));
            }
            case "data":
                return Reply.ok("获取成功", Store.map("message", fresh(account, "notification", ""),
                        "teach_link", fresh(account, "teach", "link"), "teach_iapp", fresh(account, "teach", "iApp"),
                        "teach_project", fresh(account, "teach", "project"), "teach_lua", fresh(account, "teach", "lua"),
                        "back", account.get("back"), "head", account.get("head"), "name", account.get("name"),
                        "mess_num", unread("mess", "user", account), "chat_music", "0", "chat_mess", unread("chat", "to_user", account),
                        "is_questionnaires", account.getOrDefault("questionnaires", "0"), "login_verification", account.get("login_verification"),
                        "mark", account.get("mark"), "gender", account.get("gender"), "label", account.get("label"),
                        "signature", account.get("signature"), "privacy", account.get("privacy"), "address", account.get("address")));
            case "advertisement":
                return Reply.ok("获取成功", banners());
            case "advertisement_stats_add": {
                String id = request.get("id");
                if (id.startsWith("ad")) {
                    Map<String, String> ad = Store.row(Store.table("advertisement"), "id", id.substring(2), "广告不存在");
                    String day = new SimpleDateFormat("M月d日").format(new Date());
                    for (Map<String, String> row : Store.table("ad_stats")) {
                        if (row.get("user").equals(ad.get("user")) && row.get("day").equals(day)) {
                            row.put("num", String.valueOf(Integer.parseInt(row.get("num")) + 1));
                            return Reply.ok("记录成功");
                        }
                    }
                    Store.table("ad_stats").add(Store.map("user", ad.get("user"), "day", day, "num", "1"));
                } else {
                    Map<String, String> banner = Store.row(Store.table("banner"), "id", id, "广告不存在");
                    banner.put("clicks", String.valueOf(Integer.parseInt(banner.getOrDefault("clicks", "0")) + 1));
                }
                return Reply.ok("记录成功");
            }
            case "notification": {
                List<Map<String, String>> rows = new ArrayList<>(Store.table("notification"));
                java.util.Collections.reverse(rows);
                if (request.num() == 0) account.put("read_notification", String.valueOf(System.currentTimeMillis()));
                return Reply.ok("获取成功", Store.page(rows, request.num() * 10, 10));
            }
            case "advertisement_query": {
                Map<String, String> ad = ad(account);
                return Reply.ok("获取成功", Store.map("link", ad.get("link"), "image", ad.get("image"), "is_web_view", ad.get("is_web_view")));
            }
            case "advertisement_add": {
                Map<String, String> ad = ad(account);
                if (!request.get("link").matches("https?://.+")) return Reply.fail(0, "请输入以http://或https://开头的链接");
                if (!request.get("is_web_view").matches("[01]")) return Reply.fail(0, "参数错误");
                if (request.file("file") == null && ad.get("image").isEmpty()) return Reply.fail(0, "请选择广告图片");
                if (request.file("file") != null) ad.put("image", UserSet.save(request.file("file"), "ads"));
                ad.put("link", request.get("link"));
                ad.put("is_web_view", request.get("is_web_view"));
                if (ad.get("id").isEmpty()) {
                    ad.put("id", Store.nextId("advertisement"));
                    Store.table("advertisement").add(ad);
                }
                return Reply.ok("广告设置成功");
            }
            case "advertisement_stats_query": {
                ad(account);
                String today = new SimpleDateFormat("M月d日").format(new Date());
                Map<String, Integer> days = new LinkedHashMap<>();
                int total = 0, moon = 0;
                for (Map<String, String> row : mine("ad_stats", account)) {
                    int num = Integer.parseInt(row.get("num"));
                    days.merge(row.get("day"), num, Integer::sum);
                    total += num;
                    if (row.get("day").startsWith(today.substring(0, today.indexOf('月') + 1))) moon += num;
                }
                return Reply.ok("获取成功", Store.map("stats_data", Reply.GSON.toJson(days), "total", String.valueOf(total),
                        "moon", String.valueOf(moon), "day", String.valueOf(days.getOrDefault(today, 0))));
            }
            case "buy_record":
                return Reply.ok("获取成功", Store.page(mine("orders", account), request.num() * 20, 20));
            case "code_list":
                return Reply.ok("获取成功", Store.page(mine("code_use", account), request.num() * 10, 10));
            case "buy_delete":
            case "use_delete":
                if (!Store.table(request.command().equals("buy_delete") ? "orders" : "code_use").removeIf(row -> row.get("user").equals(account.get("user")))) {
                    return Reply.fail(0, "暂无可清除的记录");
                }
                return Reply.ok("记录已清除");
            case "vip_state":
                return Reply.ok("获取成功", Store.map("vip", "会员：" + until(account, "vip"), "svip", "进阶会员：" + until(account, "svip")));
            case "use_code":
                // Licence stand-in: no card key is ever accepted, so code_use gets no rows from here.
                if (request.get("code").isEmpty()) return Reply.fail(0, "请输入卡密");
                return Reply.fail(0, "卡密不存在或已被使用");
            case "buy": {
                String[] plan = PLANS.get(request.get("name"));
                if (plan == null) return Reply.fail(0, "请选择会员套餐");
                if (!request.get("type").matches("alipay|wxpay")) return Reply.fail(0, "请选择支付方式");
                String pid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Store.nextId("orders");
                Store.table("orders").add(Store.map("user", account.get("user"), "plan", request.get("name"), "name", plan[0],
                        "money", plan[1], "type", request.get("type"), "state", "0", "pid", pid, "time", Store.now()));
                // Billing stand-in: the order stays unpaid (only paid() below changes that); its QR code is the
                // placeholder image and there is no payment-app link.
                return Reply.ok("订单已创建", Store.map("code", Server.url + "file/pay/" + pid + ".png", "money", plan[1], "order_id", pid, "qrcode", ""));
            }
            case "order_query": {
                Map<String, String> order = Store.row(Store.table("orders"), "pid", request.get("order_id"), "订单不存在");
                if (!order.get("user").equals(account.get("user"))) return Reply.fail(0, "订单不存在");
                return order.get("state").equals("1") ? Reply.ok("支付成功") : Reply.fail(0, "订单未支付");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The shown posts (Forum.php's order) of a user ("" = anyone) whose content contains the text. */
    static List<Map<String, String>> posts(String user, String text) {
        List<Map<String, String>> posts = server.main.forum.Forum.shown();
        posts.removeIf(post -> !user.isEmpty() && !post.get("user").equals(user) || !post.get("content").contains(text));
        return posts;
    }

    /**
     * The home banner rows {id, image, link, is_web_view}: the platform's (table "banner", the same as
     * News.php sends) and then the users' own ads with an image (table "advertisement", id "ad" + id).
     */
    public static List<Map<String, String>> banners() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : Store.table("banner")) {
            rows.add(Store.map("id", row.get("id"), "image", row.get("image"), "link", row.get("link"), "is_web_view", row.get("is_web_view")));
        }
        for (Map<String, String> ad : Store.table("advertisement")) {
            if (!ad.get("image").isEmpty()) rows.add(Store.map("id", "ad" + ad.get("id"), "image", ad.get("image"), "link", ad.get("link"), "is_web_view", ad.get("is_web_view")));
        }
        return rows;
    }

    /** The unread rows (state "0", not hidden) to the account: forum inbox "mess" (key user), chats "chat" (key to_user). */
    static String unread(String table, String key, Map<String, String> account) {
        int n = 0;
        for (Map<String, String> row : Store.table(table)) {
            if (account.get("user").equals(row.get(key)) && "0".equals(row.get("state")) && !"1".equals(row.get("hide_to_user"))) n++;
        }
        return String.valueOf(n);
    }

    /**
     * "1" when a row of the table (of this type, "" = any) is newer than the account's last look at that
     * list (account key read_<table><type>, set when its first page is read), else "0".
     */
    public static String fresh(Map<String, String> account, String table, String type) {
        long read = Long.parseLong(account.getOrDefault("read_" + table + type, account.get("time")));
        for (Map<String, String> row : Store.table(table)) {
            if ((type.isEmpty() || type.equals(row.get("type"))) && Long.parseLong(row.get("time")) > read) return "1";
        }
        return "0";
    }

    /** VIP plans by the app's plan view id: name, price, days, account key. */
    static final Map<String, String[]> PLANS = Map.of(
            "moon", new String[]{"会员月卡", "5.00", "30", "vip"},
            "season", new String[]{"会员季卡", "13.00", "90", "vip"},
            "year", new String[]{"会员年卡", "50.00", "365", "vip"},
            "sMoon", new String[]{"进阶会员月卡", "8.00", "30", "svip"},
            "sSeason", new String[]{"进阶会员季卡", "22.00", "90", "svip"},
            "sYear", new String[]{"进阶会员年卡", "80.00", "365", "svip"});

    /**
     * The payment platform's notice that an order was paid; only test code calls it (billing stand-in).
     * The order becomes paid, the plan's days are added to the account's VIP or SVIP (keys vip/svip and
     * vip_end/svip_end, ms) and the app gets the TCP push pay.
     */
    public static void paid(String pid) {
        String user;
        synchronized (Store.class) {
            Map<String, String> order = Store.row(Store.table("orders"), "pid", pid, "订单不存在");
            String[] plan = PLANS.get(order.get("plan"));
            user = order.get("user");
            Map<String, String> account = Store.account(user);
            long end = Math.max(Long.parseLong(account.getOrDefault(plan[3] + "_end", "0")), System.currentTimeMillis());
            account.put(plan[3] + "_end", String.valueOf(end + Long.parseLong(plan[2]) * 86400000L));
            account.put(plan[3], "1");
            order.put("state", "1");
        }
        ChatServer.push(user, Map.of("code", 1, "command", "pay"));
    }

    /** "yyyy-MM-dd到期" while the account's vip or svip lasts, else 未开通. */
    static String until(Map<String, String> account, String key) {
        long end = Long.parseLong(account.getOrDefault(key + "_end", "0"));
        return end > System.currentTimeMillis() ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(end)) + "到期" : "未开通";
    }

    /** The account's rows of a table (key user), newest first. */
    static List<Map<String, String>> mine(String table, Map<String, String> account) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : Store.table(table)) {
            if (row.get("user").equals(account.get("user"))) rows.add(0, row);
        }
        return rows;
    }

    /**
     * The account's ad slot: its row of table "advertisement" {id, user, image, link, is_web_view}, or a
     * new one with id "" not yet stored; refused when the account has no ad slot (mark empty).
     */
    static Map<String, String> ad(Map<String, String> account) {
        if (account.get("mark").isEmpty()) throw new Reply.Refusal(0, "您还没有广告位");
        List<Map<String, String>> rows = mine("advertisement", account);
        return rows.isEmpty() ? Store.map("id", "", "user", account.get("user"), "image", "", "link", "", "is_web_view", "0") : rows.get(0);
    }
}
