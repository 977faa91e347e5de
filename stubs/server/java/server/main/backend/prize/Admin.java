package server.main.backend.prize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/prize/Admin.php, the lotteries of the
 * logged-in account's own app: table "prize" {id, type (api_prize_money / api_prize_vip /
 * api_prize_customize), name, money (price of a draw), min, max, unit, chance (percent ×100)},
 * newest first, and the items of the custom pools, table "prize_data" {id, prize, name, type
 * (money/vip/title/text), num, title, content, unit, chance}.
 */
public class Admin implements Handler {
    static final List<String> TYPES = List.of("api_prize_money", "api_prize_vip", "api_prize_customize");
    static final List<String> ITEMS = List.of("money", "vip", "title", "text"), LABELS = List.of("积分", "会员", "称号", "文本");
    static final String UNITS = "day|hour|min|second", WHOLE = "[0-9]{1,9}";

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> prizes = Store.backend(owner, "prize");
        List<Map<String, String>> items = Store.backend(owner, "prize_data");
        String type = request.get("type"), id = request.get("id"), key = request.get("key"), value = request.get("value");
        switch (request.command()) {
            case "prize_list":
            case "prize_search": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> p : prizes) {
                    if (p.get("type").equals(type) && p.get("name").contains(request.get("content"))) rows.add(p);
                }
                return Reply.ok("获取成功", Store.page(rows, request.num(), 15));
            }
            case "prize_add": {
                if (!TYPES.contains(type)) return Reply.fail(0, "抽奖类型不存在");
                Map<String, String> p = Store.map("id", Store.nextId(owner + "/prize"), "type", type, "name", "", "money", "",
                        "min", "0", "max", "0", "unit", "day", "chance", "0");
                for (String k : keys(type)) {
                    if (!k.equals("unit") || type.equals("api_prize_vip")) check(p, k, request.get(k));
                }
                if (Integer.parseInt(p.get("min")) >= Integer.parseInt(p.get("max")) && !type.equals("api_prize_customize")) {
                    return Reply.fail(0, "最大数量不能等于或小于最小数量");
                }
                prizes.add(0, p);
                return Reply.ok("添加成功");
            }
            case "prize_query":
                return Reply.ok("获取成功", prize(prizes, type, id));
            case "prize_set": {
                Map<String, String> p = prize(prizes, type, id);
                if (!keys(type).contains(key)) return Reply.fail(0, "参数错误");
                String min = p.get("min"), max = p.get("max");
                check(p, key, value);
                if (key.matches("min|max") && Integer.parseInt(p.get("min")) >= Integer.parseInt(p.get("max"))) {
                    p.put("min", min);
                    p.put("max", max);
                    return Reply.fail(0, "最大获得不能小于或等于最小获得");
                }
                return Reply.ok("修改成功");
            }
            case "prize_delete":
                prizes.remove(prize(prizes, type, id));
                items.removeIf(i -> i.get("prize").equals(id));
                return Reply.ok("删除成功");
            case "prize_data_list": {
                prize(prizes, "api_prize_customize", id);
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> i : items) {
                    if (i.get("prize").equals(id)) rows.add(i);
                }
                return Reply.ok("获取成功", rows);
            }
            case "prize_data_add": {
                prize(prizes, "api_prize_customize", id);
                Map<String, String> i = Store.map("id", Store.nextId(owner + "/prize_data"), "prize", id, "name", "", "type", "",
                        "num", "", "title", "", "content", "", "unit", "day", "chance", "");
                for (String k : new String[]{"name", "type", "unit", "chance"}) item(i, k, request.get(k));
                for (String k : new String[]{"num", "title", "content"}) {
                    if (field(i.get("type")).equals(k)) item(i, k, request.get(k));
                }
                items.add(i);
                return Reply.ok("添加成功");
            }
            case "prize_data_set":
                if (!key.matches("name|num|title|content|chance|unit|type")) return Reply.fail(0, "参数错误");
                item(Store.row(items, "id", id, "奖品不存在"), key, key.equals("type") && LABELS.contains(value) ? ITEMS.get(LABELS.indexOf(value)) : value);
                return Reply.ok("修改成功");
            case "prize_data_delete":
                items.remove(Store.row(items, "id", id, "奖品不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The keys a prize of this type has. */
    static List<String> keys(String type) {
        return type.equals("api_prize_customize") ? List.of("name", "money") : List.of("name", "money", "min", "max", "chance", "unit");
    }

    static Map<String, String> prize(List<Map<String, String>> prizes, String type, String id) {
        Map<String, String> p = Store.row(prizes, "id", id, "抽奖不存在");
        if (!p.get("type").equals(type)) throw new Reply.Refusal(0, "抽奖不存在");
        return p;
    }

    /** Sets one key of a prize after checking it; the chance (a percent) is kept ×100. */
    static void check(Map<String, String> p, String key, String value) {
        if (value.isEmpty()) throw new Reply.Refusal(0, "请输入完整");
        if (key.matches("money|min|max") && !value.matches(WHOLE)) throw new Reply.Refusal(0, "请输入正确的数量");
        if (key.equals("unit") && !value.matches(UNITS)) throw new Reply.Refusal(0, "时间单位不存在");
        if (key.equals("chance")) value = percent(value).multiply(BigDecimal.valueOf(100)).stripTrailingZeros().toPlainString();
        p.put(key, value);
    }

    /** Sets one key of a custom item after checking it. */
    static void item(Map<String, String> i, String key, String value) {
        if (value.isEmpty()) throw new Reply.Refusal(0, "请输入完整");
        if (key.equals("type") && !ITEMS.contains(value)) throw new Reply.Refusal(0, "奖品类型不存在");
        if (key.equals("unit") && !value.matches(UNITS)) throw new Reply.Refusal(0, "时间单位不存在");
        if (key.equals("num") && !value.matches(WHOLE)) throw new Reply.Refusal(0, "请输入正确的数量");
        if (key.equals("chance")) percent(value);
        i.put(key, value);
    }

    /** The field that an item of this type gives: num (money, vip), title or content (text). */
    static String field(String type) {
        return type.equals("title") ? "title" : type.equals("text") ? "content" : "num";
    }

    static BigDecimal percent(String value) {
        if (!value.matches("[0-9]{1,3}(\\.[0-9]{1,2})?") || new BigDecimal(value).compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new Reply.Refusal(0, "概率须为0到100之间的数");
        }
        return new BigDecimal(value);
    }
}
