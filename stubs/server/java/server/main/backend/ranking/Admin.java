package server.main.backend.ranking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/ranking/Admin.php, the leaderboards of
 * the logged-in account's own app: its end users (table "user") by wallet and by experience (with
 * the level of table "level"), and its own boards (table "ranking_plate" {id, name}, newest first)
 * whose entries (table "ranking" {id, plate, user, num}) rank end users by score.
 */
public class Admin implements Handler {

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> users = Store.backend(owner, "user");
        List<Map<String, String>> plates = Store.backend(owner, "ranking_plate");
        List<Map<String, String>> entries = Store.backend(owner, "ranking");
        String id = request.get("id"), name = request.get("name");
        switch (request.command()) {
            case "wallet_list":
            case "experience_list": {
                String key = request.command().equals("wallet_list") ? "wallet" : "experience";
                List<Map<String, String>> sorted = new ArrayList<>(users);
                sorted.sort(Comparator.comparingInt((Map<String, String> u) -> number(u, key)).reversed());
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> u : Store.page(sorted, request.num(), 20)) {
                    Map<String, String> row = Store.map("head", u.get("head"), "user", u.get("user"), "name", u.get("name"),
                            key, String.valueOf(number(u, key)));
                    if (key.equals("experience")) {
                        Map<String, String> level = Store.map("level", "0", "title", "");
                        for (Map<String, String> l : Store.backend(owner, "level")) {
                            if (number(l, "experience") <= number(u, key) && number(l, "level") > number(level, "level")) level = l;
                        }
                        row.put("level", level.get("level"));
                        row.put("level_title", level.get("title"));
                    }
                    rows.add(row);
                }
                return Reply.ok("获取成功", rows);
            }
            case "plate_list":
                return Reply.ok("获取成功", Store.page(plates, request.num(), 20));
            case "plate_add":
                if (name.isEmpty()) return Reply.fail(0, "请输入排行榜名称");
                plates.add(0, Store.map("id", Store.nextId(owner + "/ranking_plate"), "name", name));
                return Reply.ok("添加成功");
            case "plate_set":
                if (name.isEmpty()) return Reply.fail(0, "请输入排行榜名称");
                Store.row(plates, "id", id, "排行榜不存在").put("name", name);
                return Reply.ok("修改成功");
            case "plate_delete":
                plates.remove(Store.row(plates, "id", id, "排行榜不存在"));
                entries.removeIf(e -> e.get("plate").equals(id));
                return Reply.ok("删除成功");
            case "ranking_list": {
                Store.row(plates, "id", id, "排行榜不存在");
                List<Map<String, String>> board = Store.where(entries, "plate", id);
                board.sort(Comparator.comparingInt((Map<String, String> e) -> number(e, "num")).reversed());
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> e : Store.page(board, request.num(), 20)) {
                    Map<String, String> person = Store.person(owner, e.get("user"));
                    rows.add(Store.map("head", person.get("head"), "user", e.get("user"), "name", person.get("name"),
                            "num", e.get("num"), "id", e.get("id")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "ranking_add": {
                Store.row(plates, "id", id, "排行榜不存在");
                String user = entry(owner, request);
                for (Map<String, String> e : entries) {
                    if (e.get("plate").equals(id) && e.get("user").equals(user)) return Reply.fail(0, "该用户已在排行榜中");
                }
                entries.add(Store.map("id", Store.nextId(owner + "/ranking"), "plate", id, "user", user, "num", request.get("num")));
                return Reply.ok("添加成功");
            }
            case "ranking_set": {
                Map<String, String> entry = Store.row(entries, "id", id, "记录不存在");
                String user = entry(owner, request);
                for (Map<String, String> e : entries) {
                    if (e != entry && e.get("plate").equals(entry.get("plate")) && e.get("user").equals(user)) return Reply.fail(0, "该用户已在排行榜中");
                }
                entry.put("user", user);
                entry.put("num", request.get("num"));
                Map<String, String> person = Store.person(owner, user);
                return Reply.ok("修改成功", Store.map("name", person.get("name"), "head", person.get("head").replace(Server.url, "")));
            }
            case "ranking_delete":
                entries.remove(Store.row(entries, "id", id, "记录不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The end user of an entry (to_user) with a whole score (num); refused otherwise. */
    static String entry(String owner, Request request) {
        if (!request.get("num").matches("-?[0-9]{1,9}")) throw new Reply.Refusal(0, "分数须为整数");
        return Store.endUser(owner, request.get("to_user")).get("user");
    }

    static int number(Map<String, String> row, String key) {
        String value = row.getOrDefault(key, "");
        return value.matches("-?[0-9]{1,9}") ? Integer.parseInt(value) : 0;
    }
}
