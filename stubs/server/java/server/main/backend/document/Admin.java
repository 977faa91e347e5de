/*
 * Serves the owner's document list and a map holding the document_api and document_issue switches.
 * Lists show only name, time and id, 15 per page, and only name and content can be edited, with
 * name never empty. config_set accepts only keys already in the map and stores 1 for state 1,
 * otherwise 0.
 */
package server.main.backend.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/backend/document/Admin.php, the remote documents
 * of the logged-in account's own app and their two switches.
 */
public class Admin implements Handler {
    @Override
    public Reply handle(Request request) {
        String owner = request.owner().get("user");
        List<Map<String, String>> documents = Store.backend(owner, "document");
        Map<String, String> config = Store.settings(owner, "document_config", "document_api", "1", "document_issue", "0");
        switch (request.command()) {
            case "document_list":
            case "document_search": {
                List<Map<String, String>> found = request.command().equals("document_list") ? documents
                        : Store.search(documents, request.get("content"), "name", "content");
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> d : Store.page(found, request.num(), 15)) rows.add(Store.map("name", d.get("name"), "time", d.get("time"), "id", d.get("id")));
                return Reply.ok("获取成功", rows);
            }
            case "document_add":
                if (request.get("name").isEmpty()) return Reply.fail(0, "文档名称不能为空");
                documents.add(0, Store.map("id", Store.nextId(owner + "/document"), "name", request.get("name"),
                        "content", request.get("content"), "time", Store.now()));
                return Reply.ok("添加成功");
            case "document_query": {
                Map<String, String> d = document(documents, request);
                return Reply.ok("获取成功", Store.map("name", d.get("name"), "content", d.get("content")));
            }
            case "document_set": {
                Map<String, String> d = document(documents, request);
                String key = request.get("key");
                if (!key.equals("name") && !key.equals("content")) return Reply.fail(0, "未知的属性");
                if (key.equals("name") && request.get("value").isEmpty()) return Reply.fail(0, "文档名称不能为空");
                d.put(key, request.get("value"));
                return Reply.ok("保存成功");
            }
            case "document_delete":
                documents.remove(document(documents, request));
                return Reply.ok("删除成功");
            case "config":
                return Reply.ok("获取成功", config);
            case "config_set":
                if (!config.containsKey(request.get("key"))) return Reply.fail(0, "未知的设置");
                config.put(request.get("key"), request.get("state").equals("1") ? "1" : "0");
                return Reply.ok("修改成功");
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    private static Map<String, String> document(List<Map<String, String>> documents, Request request) {
        return Store.row(documents, "id", request.get("id"), "文档不存在");
    }
}
