package server.main.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/user/Questionnaires.php, the platform's
 * questionnaire. Its questions are the rows of Store.table("questionnaire") {ask, component,
 * answer} (the two as JSON array text), set up by the platform; "submit" keeps the answers in
 * table "questionnaire_answer" and marks the account answered (UserOperate data.is_questionnaires).
 */
public class Questionnaires implements Handler {
    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.account();
        List<Map<String, String>> questions = Store.table("questionnaire");
        if (account.getOrDefault("questionnaires", "0").equals("1")) return Reply.fail(0, "您已经参与过问卷调查了");
        if (questions.isEmpty()) return Reply.fail(0, "暂无问卷调查");
        switch (request.command()) {
            case "participate": {
                JsonArray data = new JsonArray();
                for (Map<String, String> question : questions) {
                    JsonObject row = new JsonObject();
                    row.addProperty("ask", question.get("ask"));
                    row.add("component", JsonParser.parseString(question.get("component")));
                    row.add("answer", JsonParser.parseString(question.get("answer")));
                    data.add(row);
                }
                return Reply.ok("获取成功", data);
            }
            case "submit": {
                JsonArray answers = JsonParser.parseString(request.get("data")).getAsJsonArray();
                for (int i = 0; i < questions.size(); i++) {
                    if (i >= answers.size() || answers.get(i).getAsString().isEmpty()) return Reply.fail(0, "第" + (i + 1) + "题还未作答");
                }
                Store.table("questionnaire_answer").add(Store.map("user", account.get("user"), "data", request.get("data"), "time", Store.now()));
                account.put("questionnaires", "1");
                return Reply.ok("提交成功，感谢您的参与");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
