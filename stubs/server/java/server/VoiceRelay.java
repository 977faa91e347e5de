package server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's call-audio server (test code): a plain relay on
 * 127.0.0.1:1745. Each party first writes its account id, then raw audio; the id is read up to the
 * first match of an account in a call (ChatServer.calls), and once both parties of that call are
 * connected every byte of one goes to the other. A device is not rebuilt.
 */
public class VoiceRelay {
    static final int PORT = 1745;
    static final Map<String, Socket> waiting = new ConcurrentHashMap<>();
    static final Map<Socket, InputStream> inputs = new ConcurrentHashMap<>();

    /** The relay listens (false while another process holds the port). */
    public static boolean started;

    /** Listens on the port, unless it already does (another process may hold it for a while). */
    static synchronized void start() {
        if (started) return;
        ServerSocket server;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            System.err.println("VoiceRelay: port " + PORT + " is taken: " + e);
            return;
        }
        started = true;
        ChatServer.daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    ChatServer.daemon(() -> pair(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Reads the leading account id and joins the socket with the other party's. */
    static void pair(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            StringBuilder id = new StringBuilder();
            while (!ChatServer.calls.containsKey(id.toString())) {
                int b = in.read();
                if (b < 0 || !prefix(id.append((char) b).toString())) {
                    socket.close();
                    return;
                }
            }
            inputs.put(socket, in);
            Socket other;
            synchronized (waiting) {
                other = waiting.remove(ChatServer.calls.get(id.toString()));
                if (other == null) waiting.put(id.toString(), socket);
            }
            if (other != null) {
                ChatServer.daemon(() -> relay(socket, other));
                relay(other, socket);
            }
        } catch (IOException e) {
            // the party went away
        }
    }

    static boolean prefix(String id) {
        for (String user : ChatServer.calls.keySet()) {
            if (user.startsWith(id)) return true;
        }
        return false;
    }

    /** Copies from one party to the other until one side closes, then closes both. */
    static void relay(Socket from, Socket to) {
        try {
            InputStream in = inputs.get(from);
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException ignored) {
            // one side closed
        } finally {
            inputs.remove(from);
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
