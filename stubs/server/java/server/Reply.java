package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's server (test code): one answer {code, msg, data, ...}, sent encoded so that
 * the app's NEncrypt.decode reads it back.
 */
public class Reply {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String R = "QMWCGOPEXA", A = "DCAGMHBYVKSRFU";
    static final Random RANDOM = new Random();

    public final Map<String, Object> json = new LinkedHashMap<>();

    private Reply(int code, String msg) {
        json.put("code", code);
        json.put("msg", msg);
    }

    public static Reply ok(String msg) {
        return new Reply(1, msg);
    }

    /** data: a Map (object) or a List<Map<String, String>> (list, every value a string). */
    public static Reply ok(String msg, Object data) {
        return ok(msg).put("data", data);
    }

    public static Reply fail(int code, String msg) {
        return new Reply(code, msg);
    }

    /** An extra top-level key, e.g. token. */
    public Reply put(String key, Object value) {
        json.put(key, value);
        return this;
    }

    public String encoded() {
        return encode(GSON.toJson(json));
    }

    /** Each code point cp becomes the digits d of cp*m as R[9-d], "D", A[13-m]; joined with "U". */
    public static String encode(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(cp -> {
            int m = RANDOM.nextInt(12) + 1;
            if (out.length() > 0) out.append('U');
            for (char d : String.valueOf(cp * m).toCharArray()) out.append(R.charAt(9 - (d - '0')));
            out.append('D').append(A.charAt(13 - m));
        });
        return out.toString();
    }

    /** Thrown anywhere in a handler to answer with fail(code, msg). */
    public static class Refusal extends RuntimeException {
        public final Reply reply;

        public Refusal(int code, String msg) {
            super(msg);
            reply = fail(code, msg);
        }
    }
}
