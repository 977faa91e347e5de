package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's TCP chat server (test code): no framing, each message
 * one JSON object. Incoming bytes are split into the concatenated objects; each outgoing message is
 * one write.
 */
public class ChatServer {
    public static int port;
    /** The connection of each proven account. */
    static final Map<String, Client> clients = new ConcurrentHashMap<>();
    /** The other party of each account in a voice call (asked or connected), both ways. */
    static final Map<String, String> calls = new ConcurrentHashMap<>();

    public static class Client {
        final Socket socket;
        public String user = "", agent = "";

        Client(Socket socket) {
            this.socket = socket;
        }

        /** Writes one message (a Map or a JsonObject) as one JSON object. */
        public synchronized void send(Object message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(Reply.GSON.toJson(message).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static void start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        VoiceRelay.start();
        daemon(() -> {
            while (true) {
                try {
                    Client client = new Client(server.accept());
                    daemon(() -> read(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Sends a message to the account's connection; false when it is not online. */
    public static boolean push(String user, Object message) {
        Client client = clients.get(user);
        if (client == null) return false;
        client.send(message);
        return true;
    }

    public static boolean online(String user) {
        return clients.containsKey(user);
    }

    static void read(Client client) {
        try (InputStream in = new BufferedInputStream(client.socket.getInputStream())) {
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            int depth = 0, b;
            boolean string = false, escape = false;
            while ((b = in.read()) != -1) {
                if (depth == 0 && b != '{') continue;  // between objects
                object.write(b);
                if (string) {
                    if (escape) escape = false;
                    else if (b == '\\') escape = true;
                    else if (b == '"') string = false;
                } else if (b == '"') {
                    string = true;
                } else if (b == '{') {
                    depth++;
                } else if (b == '}' && --depth == 0) {
                    handle(client, JsonParser.parseString(object.toString(StandardCharsets.UTF_8)).getAsJsonObject());
                    object.reset();
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            client.close();
            if (clients.remove(client.user, client)) {
                synchronized (Store.class) {
                    Map<String, String> account = Store.account(client.user);
                    if (account != null) account.put("online_time", String.valueOf(System.currentTimeMillis()));
                }
                calls.remove(calls.getOrDefault(client.user, ""), client.user);
                calls.remove(client.user);
                tellContacts(client.user, "endUser");
            }
        }
    }

    /** One message from a client, by its command. */
    static void handle(Client client, JsonObject message) {
        JsonObject data = message.has("data") && message.get("data").isJsonObject() ? message.getAsJsonObject("data") : new JsonObject();
        if (client.user.isEmpty() && !message.get("command").getAsString().equals("prove")) return;
        switch (message.get("command").getAsString()) {
            case "prove":
                prove(client, text(data, "user"), text(data, "token"), text(data, "agent"));
                break;
            case "heartbeat":
                client.send(Map.of("code", 1, "command", "heartbeat"));
                break;
            case "chat_read":
                chatRead(client.user, text(data, "to_user"), text(data, "state"));
                break;
            case "suspend":
                suspend(client, text(data, "user"));
                break;
            case "agree_suspend":
                push(calls.getOrDefault(client.user, ""), Map.of("code", 1, "command", "agreeSuspend"));
                break;
            case "end_suspend":
            case "no_suspend":
                String other = calls.remove(client.user);
                if (other != null) {
                    calls.remove(other, client.user);
                    push(other, Map.of("code", 1, "command", message.get("command").getAsString().equals("end_suspend") ? "endSuspend" : "noSuspend"));
                }
                break;
            default:
                System.err.println("ChatServer: unhandled " + message);
        }
    }

    /** Accepts the connection when token is the account's current token; an older connection of
     * the account from another device gets endOnline with the new device. */
    static void prove(Client client, String user, String token, String agent) {
        Map<String, String> account = Store.account(user);
        boolean ok = account != null && !token.isEmpty() && token.equals(account.get("token"));
        if (ok) {
            client.user = user;
            client.agent = agent;
            Client old = clients.put(user, client);
            if (old != null && old != client && !old.agent.equals(agent)) {
                old.send(Map.of("code", 1, "command", "endOnline", "data", agent));
            }
        }
        client.send(Map.of("code", ok ? 1 : 0, "command", "login"));
        if (ok) tellContacts(user, "online");
    }

    /** online / endUser about user to everyone connected who has a conversation with him. */
    static void tellContacts(String user, String command) {
        Set<String> contacts = new HashSet<>();
        synchronized (Store.class) {
            for (Map<String, String> m : Store.table("chat")) {
                if (m.get("user").equals(user)) contacts.add(m.get("to_user"));
                if (m.get("to_user").equals(user)) contacts.add(m.get("user"));
            }
        }
        for (String contact : contacts) push(contact, Map.of("code", 1, "command", command, "data", user));
    }

    /** The reader's chat with to_user is open (state 1, 2) or left (0): his messages from to_user are
     * read, and to_user is told. */
    static void chatRead(String user, String toUser, String state) {
        if (!state.equals("0")) {
            synchronized (Store.class) {
                for (Map<String, String> m : Store.table("chat")) {
                    if (m.get("user").equals(toUser) && m.get("to_user").equals(user)) m.put("state", "1");
                }
            }
        }
        push(toUser, Map.of("code", 1, "command", "chatRead", "data", Reply.GSON.toJson(Map.of("user", user, "state", Integer.parseInt(state)))));
    }

    /** A call from client to user: suspend to him, or noOnline / busy back. */
    static void suspend(Client client, String user) {
        if (!online(user)) {
            client.send(Map.of("code", 1, "command", "noOnline"));
        } else if (calls.containsKey(user)) {
            client.send(Map.of("code", 1, "command", "busy"));
        } else {
            Map<String, String> caller;
            synchronized (Store.class) {
                caller = Store.account(client.user);
            }
            calls.put(client.user, user);
            calls.put(user, client.user);
            VoiceRelay.start();
            push(user, Map.of("code", 1, "command", "suspend", "data",
                    Reply.GSON.toJson(Map.of("name", caller.get("name"), "head", caller.get("head"), "user", client.user))));
        }
    }

    static String text(JsonObject data, String key) {
        JsonElement value = data.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static void daemon(Runnable run) {
        Thread thread = new Thread(run, "chat");
        thread.setDaemon(true);
        thread.start();
    }
}
