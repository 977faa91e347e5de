package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server (test code): the in-memory store that all handlers share. The
 * server runs each handler while holding the lock of Store.class, so handlers need no locking.
 * Every stored value is a string; times are System.currentTimeMillis().
 */
public class Store {
    /** Accounts by account (a QQ number; mail goes to its QQ mailbox). */
    public static final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    /** Uploaded files by URL path (e.g. "file/upload/3.jpg"), served like the static files. */
    public static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    static final Map<String, Integer> ids = new HashMap<>();

    public static synchronized Map<String, String> account(String user) {
        return accounts.get(user);
    }

    /** A new account as Register.php makes it: not VIP, login verification off. */
    public static synchronized Map<String, String> addAccount(String user, String password) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("user", user);
        a.put("password", password);
        a.put("mail", user + "@qq.com");
        a.put("name", user);
        a.put("head", Server.url + "file/public/user.png");
        a.put("back", Server.url + "file/public/back.png");
        a.put("gender", "0");
        a.put("label", "");
        a.put("signature", "");
        a.put("privacy", "0");
        a.put("mark", "");
        a.put("address", "");
        a.put("vip", "0");
        a.put("svip", "0");
        a.put("api", "0");
        a.put("ban", "0");
        a.put("login_verification", "0");
        a.put("token", "");
        a.put("agent", "");
        a.put("time", String.valueOf(System.currentTimeMillis()));
        accounts.put(user, a);
        return a;
    }

    /** A named table of rows, created empty on first use. */
    public static synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** A table of the back-end app owned by this account. */
    public static synchronized List<Map<String, String>> backend(String user, String name) {
        return table(user + "/" + name);
    }

    /** The next id of a table: "1", "2", ... */
    public static synchronized String nextId(String name) {
        return String.valueOf(ids.merge(name, 1, Integer::sum));
    }

    /** Rows [from, from + size) of a list (empty past its end). */
    public static <T> List<T> page(List<T> rows, int from, int size) {
        return new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
    }

    /** Rows counted back from the end (newest last): the page `from` rows before the end, oldest first. */
    public static <T> List<T> lastPage(List<T> rows, int from, int size) {
        int end = Math.max(rows.size() - from, 0);
        return new ArrayList<>(rows.subList(Math.max(end - size, 0), end));
    }

    /** The row whose key equals value; refused with msg when there is none. */
    public static Map<String, String> row(List<Map<String, String>> rows, String key, String value, String msg) {
        for (Map<String, String> row : rows) {
            if (value.equals(row.get(key))) return row;
        }
        throw new Reply.Refusal(0, msg);
    }

    /** The rows whose value of this key equals the value. */
    public static List<Map<String, String>> where(List<Map<String, String>> rows, String key, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (value.equals(row.get(key))) found.add(row);
        }
        return found;
    }

    /** The rows whose value of one of these keys contains the text. */
    public static List<Map<String, String>> search(List<Map<String, String>> rows, String text, String... keys) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows) {
            for (String key : keys) {
                if (row.getOrDefault(key, "").contains(text)) {
                    found.add(row);
                    break;
                }
            }
        }
        return found;
    }

    /** The one-row settings of a back-end table, made from key/value pairs on first use. */
    public static synchronized Map<String, String> settings(String user, String name, String... defaults) {
        List<Map<String, String>> rows = backend(user, name);
        if (rows.isEmpty()) rows.add(map(defaults));
        return rows.get(0);
    }

    /** An end user of an account's back-end app (its table "user"); refused when there is none. */
    public static Map<String, String> endUser(String owner, String user) {
        return row(backend(owner, "user"), "user", user, "用户不存在");
    }

    /** The head and name of an end user of an account's back-end app; plain ones when it has none. */
    public static Map<String, String> person(String owner, String user) {
        for (Map<String, String> u : backend(owner, "user")) {
            if (user.equals(u.get("user"))) {
                return map("head", u.getOrDefault("head", Server.url + "file/api/head/user.png"), "name", u.getOrDefault("name", user));
            }
        }
        return map("head", Server.url + "file/api/head/user.png", "name", user);
    }

    /** A new row of key/value pairs. */
    public static Map<String, String> map(String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    /** The current time as the admin lists show it, "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    public static synchronized void reset() {
        accounts.clear();
        files.clear();
        tables.clear();
        ids.clear();
        Mail.outbox.clear();
        Mail.codes.clear();
    }
}
