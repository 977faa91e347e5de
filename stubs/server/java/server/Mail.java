package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's server (test code): mail is not sent but kept in an outbox that tests
 * read. Codes are random, per purpose and account, and single-use.
 */
public class Mail {
    public static final List<Map<String, String>> outbox = new ArrayList<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Random RANDOM = new Random();

    public static synchronized void send(String to, String subject, String text, String code) {
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("text", text);
        mail.put("code", code);
        outbox.add(mail);
    }

    /** Mails a new 6-digit code for purpose (e.g. "register") and account user to the address to. */
    public static synchronized void sendCode(String purpose, String user, String to, String subject) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(purpose + "/" + user, code);
        send(to, subject, "您的验证码是：" + code + "，请勿泄露给他人。", code);
    }

    /** True (and the code is used up) when code is the last one mailed for purpose and user. */
    public static synchronized boolean useCode(String purpose, String user, String code) {
        return !code.isEmpty() && codes.remove(purpose + "/" + user, code);
    }

    /** The newest mail to this address, or null. */
    public static synchronized Map<String, String> last(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).get("to").equals(to)) return outbox.get(i);
        }
        return null;
    }
}
