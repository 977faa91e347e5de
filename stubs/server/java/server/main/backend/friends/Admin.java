package server.main.backend.friends;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/friends/Admin.php, the friend relations
 * that the end users of the logged-in account's own app made there (table "friends" {id, user,
 * to_user, state (1 = approved), time}, newest first). A search lists the relations of one end
 * user, each row showing the other side.
 */
public class Admin implements Handler {

    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> friends = Store.backend(owner, "friends");
        switch (request.command()) {
            case "friends_list": {
                String user = request.get("to_user");
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> f : friends) {
                    if (f.get("user").equals(user) || f.get("to_user").equals(user)) found.add(f);
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> f : Store.page(found, request.num(), 15)) {
                    String other = f.get("user").equals(user) ? f.get("to_user") : f.get("user");
                    Map<String, String> person = Store.person(owner, other);
                    rows.add(Store.map("head", person.get("head"), "user", other, "name", person.get("name"),
                            "time", f.get("time"), "state", f.get("state"), "id", f.get("id")));
                }
                return Reply.ok("获取成功", rows);
            }
            case "friends_delete":
                friends.remove(Store.row(friends, "id", request.get("id"), "好友关系不存在"));
                return Reply.ok("删除成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }
}
