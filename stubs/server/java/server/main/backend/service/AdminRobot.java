package server.main.backend.service;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/service/AdminRobot.php, the robot's
 * questions and answers of the logged-in account's own app and its settings.
 */
public class AdminRobot implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> robots = Store.backend(owner, "robot");
        Map<String, String> config = Store.settings(owner, "robot_config",
                "api_robot_search", "0", "api_robot_answer_open", "0", "api_robot_answer", "");
        String key = request.get("key"), value = request.get("value");
        switch (request.command()) {
            case "robot_list":
                return Reply.ok("获取成功", Store.page(robots, request.num(), 20));
            case "robot_search":
                return Reply.ok("获取成功", Store.page(Store.search(robots, request.get("content"), "name", "ask", "answer"), request.num(), 20));
            case "robot_add":
                if (request.get("name").isEmpty() || request.get("ask").isEmpty() || request.get("answer").isEmpty()) {
                    return Reply.fail(0, "名称、问题和回答不能为空");
                }
                robots.add(0, Store.map("id", Store.nextId(owner + "/robot"), "name", request.get("name"), "ask", request.get("ask"),
                        "answer", request.get("answer"), "matching", request.get("matching").equals("1") ? "1" : "0"));
                return Reply.ok("添加成功");
            case "robot_query": {
                Map<String, String> robot = robot(robots, request);
                Map<String, Object> data = new java.util.LinkedHashMap<>(robot);
                data.put("matching", Integer.parseInt(robot.get("matching")));
                return Reply.ok("获取成功", data);
            }
            case "robot_set": {
                Map<String, String> robot = robot(robots, request);
                if (!key.matches("name|ask|answer|matching")) return Reply.fail(0, "未知的属性");
                if (value.isEmpty()) return Reply.fail(0, "内容不能为空");
                robot.put(key, value);
                return Reply.ok("修改成功");
            }
            case "robot_delete":
                robots.remove(robot(robots, request));
                return Reply.ok("删除成功");
            case "robot_config":
                return Reply.ok("获取成功", Store.map("search", config.get("api_robot_search"),
                        "open", config.get("api_robot_answer_open"), "answer", config.get("api_robot_answer")));
            case "config_set":
                if (!config.containsKey(key)) return Reply.fail(0, "未知的设置");
                config.put(key, value);
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    private static Map<String, String> robot(List<Map<String, String>> robots, Request request) {
        return Store.row(robots, "id", request.get("id"), "问答不存在");
    }
}
