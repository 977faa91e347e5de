package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server (test code): one request with its fields decoded. The form or
 * multipart field "body" (NEncrypt's client encoding of a JSON object) becomes the fields, with
 * HttpBody's "\&" turned back into "&"; plain forms (no "body") keep their fields as they are.
 */
public class Request {
    static final String R = "QMWCGOPEXA", A = "DCAGMHBYVKSRFU";

    public final Map<String, String> fields = new LinkedHashMap<>();
    public final List<Part> files = new ArrayList<>();
    final HttpExchange exchange;

    /** An uploaded file part of a multipart request. */
    public static class Part {
        public String name, filename, type;
        public byte[] bytes;
    }

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        if (exchange.getRequestURI().getRawQuery() != null) form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            multipart(body, "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8));
        }
        String encoded = fields.remove("body");
        if (encoded != null) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(decode(encoded)).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                fields.put(e.getKey(), (v.isJsonPrimitive() ? v.getAsString() : v.toString()).replace("\\&", "&"));
            }
        }
    }

    /** The field, or "" when it was not sent. */
    public String get(String key) {
        return fields.getOrDefault(key, "");
    }

    public String command() {
        return get("command");
    }

    /** The paging field num (an offset or a page index, depending on the command). */
    public int num() {
        return get("num").isEmpty() ? 0 : Integer.parseInt(get("num"));
    }

    public String token() {
        String token = exchange.getRequestHeaders().getFirst("token");
        return token == null ? "" : token;
    }

    public String agent() {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        return agent == null ? "" : agent;
    }

    /** The first uploaded file part with this name (e.g. "file", "file[]"), or null. */
    public Part file(String name) {
        for (Part part : files) {
            if (part.name.equals(name)) return part;
        }
        return null;
    }

    /** The account of the field user when the header token is its current token; else a refusal. */
    public Map<String, String> account() {
        Map<String, String> account = Store.account(get("user"));
        if (account == null || token().isEmpty() || !token().equals(account.get("token"))) {
            throw new Reply.Refusal(0, "登录已失效，请重新登录");
        }
        return account;
    }

    /**
     * The logged-in account whose own back-end the admin commands act on; refused until Api.php
     * api_activate has activated it (account key "api" = "1").
     */
    public Map<String, String> owner() {
        Map<String, String> account = account();
        if (!"1".equals(account.get("api"))) throw new Reply.Refusal(0, "您的后台api未激活");
        return account;
    }

    /** Refuses unless the field key is md5(text + My.key), as the client computes it. */
    public void checkKey(String text) {
        if (!get("key").equals(md5(text + Server.key))) throw new Reply.Refusal(0, "请求密钥错误");
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses NEncrypt.encode: tokens joined by "U", each digits (R) + "D" + A[r], char = n / r. */
    static String decode(String text) {
        StringBuilder out = new StringBuilder();
        for (String token : text.split("U")) {
            if (token.isEmpty()) continue;
            int d = token.indexOf('D');
            long n = 0;
            for (int i = 0; i < d; i++) n = n * 10 + R.indexOf(token.charAt(i));
            out.appendCodePoint((int) (n / A.indexOf(token.charAt(d + 1))));
        }
        return out.toString();
    }

    private void form(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i), value = i < 0 ? "" : pair.substring(i + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void multipart(byte[] body, String boundary) {
        byte[] mark = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, mark, 0);
        while (start >= 0) {
            int headStart = start + mark.length + 2;  // past the boundary and its CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, mark, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);  // minus the CRLF
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (filename == null) {
                fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            } else {
                Part part = new Part();
                part.name = name;
                part.filename = filename;
                int t = head.toLowerCase().indexOf("content-type:");
                part.type = t < 0 ? "" : head.substring(t + 13).split("\r\n")[0].trim();
                part.bytes = bytes;
                files.add(part);
            }
            start = next;
        }
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) i = head.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
