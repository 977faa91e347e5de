package server.main.backend.kami;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/kami/Admin.php, the card keys of the
 * logged-in account's own app (types api_kami_vip, api_kami_money, api_kami_direct, api_kami_imei).
 * Keys are random; the app's end users use them (state "1", user), not this client.
 */
public class Admin implements Handler {
    static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> all = Store.backend(owner, "kami");
        Map<String, String> config = Store.settings(owner, "kami_config", "open", "1");
        String type = request.get("type");
        List<Map<String, String>> kamis = Store.where(all, "type", type);
        long now = System.currentTimeMillis();
        switch (request.command()) {
            case "kami_list":
                return Reply.ok("获取成功", Store.page(kamis, request.num(), 20)).put("nums", kamis.size());
            case "kami_search":
                return Reply.ok("获取成功", Store.page(Store.search(kamis, request.get("content").toUpperCase(), "code"), request.num(), 20));
            case "kami_delete":
                all.remove(Store.row(kamis, "id", request.get("id"), "卡密不存在"));
                return Reply.ok("删除成功");
            case "kami_add": {
                if (!type.matches("api_kami_(vip|money|direct|imei)")) return Reply.fail(0, "未知的卡密类型");
                int num = number(request.get("num"));
                long life = number(request.get("code_time")) * unit(request.get("code_unit"));
                if (num < 1 || num > 1000) return Reply.fail(0, "生成数量须在1到1000之间");
                if (life <= 0) return Reply.fail(0, "卡密有效期须大于0");
                String amount, unit = "";
                if (type.equals("api_kami_vip")) {
                    amount = request.get("vip_time");
                    unit = label(request.get("vip_unit"));
                    if (number(amount) < 1 || unit.isEmpty()) return Reply.fail(0, "会员时长须大于0");
                } else if (type.equals("api_kami_money")) {
                    amount = request.get("money_num");
                    if (number(amount) < 1) return Reply.fail(0, "积分数量须大于0");
                } else {
                    amount = request.get("code_time");
                    unit = label(request.get("code_unit"));
                }
                String end = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(now + life));
                for (int i = 0; i < num; i++) {
                    StringBuilder code = new StringBuilder();
                    for (int j = 0; j < 16; j++) code.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
                    all.add(0, Store.map("id", Store.nextId(owner + "/kami"), "type", type, "code", code.toString(), "state", "0",
                            "up_time", Store.now(), "end_time", end, "expire", String.valueOf(now + life),
                            "num", amount + unit, "amount", amount, "unit", unit, "user", ""));
                }
                return Reply.ok("成功生成" + num + "张卡密");
            }
            case "every_code": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> k : kamis) {
                    if (request.get("is_effective").equals("true") && (k.get("state").equals("1") || expired(k, now))) continue;
                    if (!request.get("use_num").isEmpty() && !(k.get("amount").equals(request.get("use_num"))
                            && (request.get("use_unit").equals("全部") || type.equals("api_kami_money") || k.get("unit").equals(request.get("use_unit"))))) continue;
                    rows.add(Store.map("code", k.get("code")));
                }
                int from = request.get("num").isEmpty() ? 0 : number(request.get("num"));
                int size = request.get("load_num").isEmpty() ? rows.size() : number(request.get("load_num"));
                return Reply.ok("获取成功", Store.page(rows, Math.max(from, 0), Math.max(size, 0)));
            }
            case "delete_lose":
            case "delete_direct":
            case "delete_imei": {
                boolean used = request.command().equals("delete_lose");
                int before = all.size();
                all.removeIf(k -> k.get("type").equals(type) && (expired(k, now) || used && k.get("state").equals("1")));
                return Reply.ok("已清空" + (before - all.size()) + "张卡密");
            }
            case "delete_every":
                all.removeIf(k -> k.get("type").equals(type));
                return Reply.ok("已清空全部卡密");
            case "kami_record": {
                List<Map<String, String>> used = new ArrayList<>();
                for (Map<String, String> k : kamis) {
                    if (k.get("state").equals("1")) used.add(Store.map("code", k.get("code"), "user", k.get("user")));
                }
                return Reply.ok("获取成功", Store.page(used, request.num(), 20));
            }
            case "kami_config":
                return Reply.ok("获取成功", Integer.parseInt(config.get("open")));
            case "config_set":
                config.put("open", request.get("state").equals("1") ? "1" : "0");
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    private static boolean expired(Map<String, String> kami, long now) {
        return Long.parseLong(kami.get("expire")) < now;
    }

    private static int number(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
    }

    private static long unit(String unit) {
        switch (unit) {
            case "day": return 86400000L;
            case "hour": return 3600000L;
            case "min": return 60000L;
            case "second": return 1000L;
            default: return 0;
        }
    }

    /** The label the print filter sends for a unit ("day" → "天"). */
    private static String label(String unit) {
        switch (unit) {
            case "day": return "天";
            case "hour": return "时";
            case "min": return "分";
            case "second": return "秒";
            default: return "";
        }
    }
}
