package server;

import com.BrariLin.assist.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.lang.model.SourceVersion;

/**
 * Stand-in for the app's server (test code, not the real server): an HTTP server on 127.0.0.1
 * plus the TCP chat server (ChatServer). A request to dir/Name.php is answered by the class
 * server.dir.Name (a Handler; "/" becomes ".", a Java keyword such as "new" gets a trailing "_",
 * main/check.php and main/Check.php both go to server.main.Check). Any other path is a static
 * file: first Store.files, then stubs/server/files/<path>; a?<key> is a public link of the image
 * host (main/photo/Admin); a missing image under file/ gets
 * files/placeholder.png, a missing file/audio/*.mp3 gets files/placeholder.mp3.
 */
public class Server {
    /** The base URL, "http://127.0.0.1:<port>/", once started. */
    public static String url;
    /** My.key of the app, for the key fields. */
    public static String key = "YOUR_KEY";

    // What News.php hands out; a test may change these.
    /** Not null: News.php answers code -1 (maintenance) with this msg. */
    public static String maintain;
    /** The current version; another one than Config.ver offers an update. */
    public static String ver = Config.ver;
    /** The update is forced. */
    public static boolean coercive;
    /** The update log and the download link ("" = the app's default link). */
    public static String content = "", downloadLink = "";
    public static boolean anniversary;
    /** The text on the first home banner page (its image is file/public/back.png). */
    public static String backStr = "";

    static final Path FILES = Paths.get("stubs/server/files");
    static final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    public static synchronized String start() {
        if (url == null) {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                http.createContext("/", Server::serve);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "server");
                    thread.setDaemon(true);
                    return thread;
                }));
                http.start();
                ChatServer.start();
                url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return url;
    }

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] out;
        try {
            if (path.endsWith(".php")) {
                Handler handler = handler(path);
                Reply reply;
                if (handler == null) {
                    System.err.println("server: no handler for " + path);
                    status = 404;
                    reply = Reply.fail(0, "接口不存在：" + path);
                } else {
                    Request request = new Request(exchange);
                    try {
                        synchronized (Store.class) {
                            reply = handler.handle(request);
                        }
                    } catch (Reply.Refusal refusal) {
                        reply = refusal.reply;
                    }
                }
                out = reply.encoded().getBytes(StandardCharsets.UTF_8);
            } else {
                if (path.equals("a")) {  // a public link of the image host: the file, or 404
                    synchronized (Store.class) {
                        path = server.main.photo.Admin.shared(String.valueOf(exchange.getRequestURI().getQuery()));
                    }
                }
                out = path == null ? null : file(path);
                if (out == null) {
                    status = 404;
                    out = new byte[0];
                } else {
                    type = URLConnection.guessContentTypeFromName(path);
                    if (type == null) type = "application/octet-stream";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Reply.fail(0, "服务器错误：" + e).encoded().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    /** The handler of a .php path, or null when no class serves it. */
    static Handler handler(String path) {
        String[] parts = path.substring(0, path.length() - 4).split("/");
        if (parts[parts.length - 1].equals("check")) parts[parts.length - 1] = "Check";
        StringBuilder name = new StringBuilder("server");
        for (String part : parts) name.append('.').append(SourceVersion.isKeyword(part) ? part + "_" : part);
        return handlers.computeIfAbsent(name.toString(), n -> {
            try {
                return (Handler) Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return null;
            }
        });
    }

    static byte[] file(String path) throws IOException {
        synchronized (Store.class) {
            if (Store.files.containsKey(path)) return Store.files.get(path);
        }
        Path file = FILES.resolve(path);
        if (Files.isRegularFile(file)) return Files.readAllBytes(file);
        if (path.startsWith("file/") && path.matches(".*\\.(png|jpg|jpeg|gif)")) {
            return Files.readAllBytes(FILES.resolve("placeholder.png"));
        }
        if (path.startsWith("file/audio/") && path.endsWith(".mp3")) {
            return Files.readAllBytes(FILES.resolve("placeholder.mp3"));
        }
        return null;
    }
}
