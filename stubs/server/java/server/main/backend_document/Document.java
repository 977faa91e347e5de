package server.main.backend_document;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import server.Handler;
import server.Reply;
import server.Request;
import server.main.api.example;

/**
 * Stand-in for the app's server (test code): main/backend_document/Document.php, one API document
 * of the new view: the static file file/document/<type>/<File>.json (stubs/server/files) with
 * head_data, body_data, return_data and ps, plus the module's example links.
 */
public class Document implements Handler {
    @Override
    public Reply handle(Request request) throws Exception {
        request.account();
        String type = request.get("type"), file = request.get("file");
        Path path = Paths.get("stubs/server/files/file/document", type, file + ".json");
        if (!(type + file).matches("[A-Za-z]+") || !Files.isRegularFile(path)) return Reply.fail(0, "文档不存在");
        JsonObject data = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, String> links = example.links(type);
        data.addProperty("link_data", links == null ? "{\"iapp\":\"\",\"lua\":\"\"}" : Reply.GSON.toJson(links));
        return Reply.ok("获取成功", data);
    }
}
