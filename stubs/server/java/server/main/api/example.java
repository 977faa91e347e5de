package server.main.api;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/api/example.php (a plain form, user and type),
 * the links of a back-end module's iApp and AndLua example projects, which are the static files
 * file/example/iapp/<type>.iApp and file/example/lua/<type>.alp (stubs/server/files).
 */
public class example implements Handler {
    @Override
    public Reply handle(Request request) {
        request.account();
        Map<String, String> links = links(request.get("type"));
        return links == null ? Reply.fail(0, "该模块暂无示例") : Reply.ok("获取成功", links);
    }

    /** {iapp, lua} of the module's example files, or null when it has none. */
    public static Map<String, String> links(String type) {
        String iapp = "file/example/iapp/" + type + ".iApp", lua = "file/example/lua/" + type + ".alp";
        if (!type.matches("[a-z]+") || !Files.isRegularFile(Paths.get("stubs/server/files", iapp))) return null;
        return Store.map("iapp", Server.url + iapp, "lua", Server.url + lua);
    }
}
