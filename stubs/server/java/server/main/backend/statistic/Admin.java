package server.main.backend.statistic;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/statistic/Admin.php, the usage counts of
 * the logged-in account's own app. The developer's app reports them as daily rows of table
 * "statistic" {type (register/login/start), date (yyyy-MM-dd), num}; the totals, this month, today
 * and the last seven days ("M月d日" keys) are counted from those rows. synchronize recounts the
 * registered total from the app's end users (table "user"); upload clears every count.
 */
public class Admin implements Handler {
    static final String[] TYPES = {"register", "login", "start"};

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> rows = Store.backend(owner, "statistic");
        Map<String, String> config = Store.settings(owner, "statistic_config", "state", "1", "register_offset", "0");
        switch (request.command()) {
            case "statistic": {
                Map<String, Object> data = new LinkedHashMap<>();
                LocalDate today = LocalDate.now();
                for (String type : TYPES) {
                    int total = type.equals("register") ? Integer.parseInt(config.get("register_offset")) : 0, moon = 0, day = 0;
                    Map<String, Integer> days = new LinkedHashMap<>();
                    for (Map<String, String> row : rows) {
                        if (!row.get("type").equals(type)) continue;
                        int num = Integer.parseInt(row.get("num"));
                        LocalDate date = LocalDate.parse(row.get("date"));
                        total += num;
                        if (date.getYear() == today.getYear() && date.getMonth() == today.getMonth()) moon += num;
                        if (date.equals(today)) day += num;
                        if (!date.isBefore(today.minusDays(6)) && !date.isAfter(today)) {
                            days.merge(date.format(DateTimeFormatter.ofPattern("M月d日")), num, Integer::sum);
                        }
                    }
                    data.put("total_" + type, String.valueOf(total));
                    data.put("moon_" + type, String.valueOf(moon));
                    data.put("day_" + type, String.valueOf(day));
                    data.put(type + "_data", Reply.GSON.toJson(days));
                }
                data.put("statistic", Integer.parseInt(config.get("state")));
                return Reply.ok("获取成功", data);
            }
            case "synchronize": {
                int reported = 0;
                for (Map<String, String> row : rows) {
                    if (row.get("type").equals("register")) reported += Integer.parseInt(row.get("num"));
                }
                int users = Store.backend(owner, "user").size();
                config.put("register_offset", String.valueOf(users - reported));
                return Reply.ok("同步成功", String.valueOf(users));
            }
            case "upload":
                rows.clear();
                config.put("register_offset", "0");
                return Reply.ok("重置成功");
            case "config_set":
                if (!request.get("state").matches("[01]")) return Reply.fail(0, "参数错误");
                config.put("state", request.get("state"));
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
