package server.main.backend.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/shop/Admin.php, the goods of the
 * logged-in account's own app and their purchase records (table "shop_record", made when its end
 * users buy, not by this client). document_add is the shop screen's quick add: a goods item with
 * only a name and a description.
 */
public class Admin implements Handler {
    static final String[] KEYS = {"name", "content", "money", "discount", "type", "num", "unit", "end_time", "end_unit",
            "goods_num", "text", "title", "class"};

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> goods = Store.backend(owner, "shop");
        List<Map<String, String>> records = Store.backend(owner, "shop_record");
        String id = request.get("id"), key = request.get("key");
        switch (request.command()) {
            case "shop_list":
                return Reply.ok("获取成功", Store.page(goods, request.num(), 20));
            case "shop_search":
                return Reply.ok("获取成功", Store.page(Store.search(goods, request.get("content"), "name", "content", "class"), request.num(), 20));
            case "shop_add":
            case "document_add": {
                Map<String, String> item = Store.map("id", Store.nextId(owner + "/shop"));
                for (String k : KEYS) item.put(k, request.get(k));
                if (request.command().equals("document_add")) {
                    item.put("money", "0");
                    item.put("discount", "0");
                }
                String wrong = check(item);
                if (wrong != null) return Reply.fail(0, wrong);
                goods.add(0, item);
                return Reply.ok("添加成功");
            }
            case "shop_query":
                return Reply.ok("获取成功", item(goods, id));
            case "shop_set": {
                Map<String, String> item = new java.util.LinkedHashMap<>(item(goods, id));
                if (key.equals("num") || key.equals("end_time")) {
                    item.put(key, request.get(key));
                    item.put(key.equals("num") ? "unit" : "end_unit", request.get(key.equals("num") ? "unit" : "end_unit"));
                } else if (key.matches("name|content|money|discount|goods_num|type|text|title|class")) {
                    item.put(key, request.get("value"));
                } else {
                    return Reply.fail(0, "未知的属性");
                }
                String wrong = check(item);
                if (wrong != null) return Reply.fail(0, wrong);
                item(goods, id).putAll(item);
                return Reply.ok("修改成功");
            }
            case "shop_delete":
                goods.remove(item(goods, id));
                records.removeIf(r -> r.get("goods_id").equals(id));
                return Reply.ok("删除成功");
            case "shop_record": {
                item(goods, id);
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> r : records) {
                    if (r.get("goods_id").equals(id)) found.add(r);
                }
                return Reply.ok("获取成功", Store.page(found, request.num(), 20));
            }
            case "record_delete":
                item(goods, id);
                records.removeIf(r -> r.get("goods_id").equals(id));
                return Reply.ok("已清空购买记录");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    private static Map<String, String> item(List<Map<String, String>> goods, String id) {
        return Store.row(goods, "id", id, "商品不存在");
    }

    /** What is wrong with a goods item, or null. */
    private static String check(Map<String, String> item) {
        if (item.get("name").isEmpty()) return "商品名称不能为空";
        if (!item.get("money").matches("\\d+") || !item.get("discount").matches("\\d+")) return "价格必须为整数";
        if (!item.get("goods_num").matches("-1|\\d*")) return "库存必须为整数";
        if (!item.get("type").matches("|vip|vip_kami|text|title")) return "未知的商品类型";
        if (item.get("type").matches("vip|vip_kami") && !item.get("num").matches("\\d+")) return "发货数量必须为整数";
        return null;
    }
}
