package server.main.backend.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/user/AdminReport.php, the reports that end
 * users of the logged-in account's own app made there (table "report" {id, user, to_user, content,
 * time, state, result}, newest first): review, answer, ban the reported user, delete.
 */
public class AdminReport implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> reports = Store.backend(owner, "report");
        switch (request.command()) {
            case "report_list": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> r : Store.page(reports, request.num(), 10)) rows.add(row(owner, r));
                return Reply.ok("获取成功", rows);
            }
            case "report_query":
                return Reply.ok("获取成功", row(owner, Store.row(reports, "id", request.get("id"), "举报不存在")));
            case "report_operate": {
                Map<String, String> report = Store.row(reports, "id", request.get("id"), "举报不存在");
                if (request.get("content").isEmpty()) return Reply.fail(0, "受理内容不能为空");
                report.put("state", "1");
                report.put("result", request.get("content"));
                return Reply.ok("受理成功");
            }
            case "ban":
                return AdminUser.ban(Store.endUser(owner, request.get("api_user")), request.get("num"), request.get("content"));
            case "report_delete":
                reports.remove(Store.row(reports, "id", request.get("id"), "举报不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** A report with the heads and names of both users. */
    static Map<String, String> row(String owner, Map<String, String> report) {
        Map<String, String> from = Store.person(owner, report.get("user")), to = Store.person(owner, report.get("to_user"));
        return Store.map("id", report.get("id"), "user", report.get("user"), "name", from.get("name"), "head", from.get("head"),
                "to_user", report.get("to_user"), "to_name", to.get("name"), "to_head", to.get("head"),
                "content", report.get("content"), "time", report.get("time"), "state", report.getOrDefault("state", "0"),
                "result", report.getOrDefault("result", ""));
    }
}
