package com.BrariLin.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.TestServer;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Chat;
import com.BrariLin.home.ChatQuery;
import com.BrariLin.home.Home;
import com.BrariLin.project.FloatingWindowService;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import server.ChatServer;
import server.Store;

/** Helper of the chat tests (not a test): accounts, the other side of a chat, the app's TCP link. */
class Chats {
    static final Random RANDOM = new Random();

    /** A new account (password pw123456), not logged in. */
    static String account() {
        String user = String.valueOf(10000000 + RANDOM.nextInt(89999999));
        TestServer.register(user, "pw123456").put("name", "用户" + user);
        return user;
    }

    /** A new account, logged in as the app's user. */
    static String login() throws Exception {
        String user = account();
        TestServer.login(user, "pw123456");
        return user;
    }

    /** A request to main/chat/Chat.php as another user (logged in for it); My stays the app's user. */
    static JSONObject as(String user, String... fields) throws Exception {
        String me = My.user, token = My.token;
        if (!user.equals(me)) TestServer.login(user, "pw123456");
        HttpBody body = new HttpBody().add("user", user);
        for (int i = 0; i < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        JSONObject answer = new JSONObject(Module.http(My.url + "main/chat/Chat.php", body.getMultipartBuilder().build()));
        My.user = me;
        My.token = token;
        return answer;
    }

    /** from sends a voice message of these seconds to to, as Chat uploads a recording. */
    static void voice(String from, String to, String seconds) throws Exception {
        String me = My.user, token = My.token;
        if (!from.equals(me)) TestServer.login(from, "pw123456");
        Module.http(My.url + "main/chat/Chat.php", new HttpBody().add("user", from).add("command", "chat_send")
                .add("content", seconds).add("to_user", to).add("state", "").getMultipartBuilder()
                .addFormDataPart("file", "audio.mp3", RequestBody.create(MediaType.parse("audio/mp3"), new byte[]{1, 2, 3})).build());
        My.user = me;
        My.token = token;
    }

    /** The official support account (made once, by the platform's admins). */
    static Map<String, String> official() {
        TestServer.start();
        synchronized (Store.class) {
            Map<String, String> official = Store.account(server.main.chat.Chat.OFFICIAL);
            if (official == null) {
                official = Store.addAccount(server.main.chat.Chat.OFFICIAL, "pw123456");
                official.put("name", "官方客服");
                official.put("signature", "你好，有什么问题可以在这里留言");
            }
            return official;
        }
    }

    /** Storage permission granted and a picture on the device; its file. */
    static File picture(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/server/files/placeholder.png")));
        return file;
    }

    /** Picks this picture in the open album, as the user does. */
    static void pick(File file) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (file.getName().equals(dialog.getListView().getItemAtPosition(i).toString())) shadowOf(dialog).clickOnItem(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The seconds the chat screen has counted of the recording going on. */
    static int seconds(Chat chat) {
        try {
            java.lang.reflect.Field field = Chat.class.getDeclaredField("audioTime");
            field.setAccessible(true);
            return field.getInt(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The chat settings screen, opened from the chat's top bar. */
    static ChatQuery query(Chat chat) {
        chat.chatQuery(null);
        return Robolectric.buildActivity(ChatQuery.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    /** Back from the chat settings: the chat gets their result. */
    static void back(Chat chat, ChatQuery query) {
        query.end(null);
        shadowOf(chat).receiveResult(new Intent(chat, ChatQuery.class), shadowOf(query).getResultCode(), shadowOf(query).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last start of this service the app asked the system for. */
    static Intent started(Class<?> service) {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) last = i;
        }
        return last;
    }

    /** from sends a text message to to. */
    static void say(String from, String to, String content) throws Exception {
        as(from, "command", "chat_send", "to_user", to, "content", content, "state", "");
    }

    /** The stored messages between the two users, oldest first. */
    static List<Map<String, String>> stored(String a, String b) {
        List<Map<String, String>> rows = new CopyOnWriteArrayList<>();
        synchronized (Store.class) {
            for (Map<String, String> m : Store.table("chat")) {
                if (m.get("user").equals(a) && m.get("to_user").equals(b) || m.get("user").equals(b) && m.get("to_user").equals(a)) rows.add(m);
            }
        }
        return rows;
    }

    /** Home as the start-up leaves it for the logged-in user. */
    static Home home() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));  // any sound plays
        return TestServer.loaded(TestServer.home("pw123456"));
    }

    /** Home, then the chat screen with peer, opened as the messages tab and profiles open it. */
    static Chat chat(String peer) throws InterruptedException {
        home();
        return open(peer);
    }

    /** The chat screen with peer, opened over the Home that is already there. */
    static Chat open(String peer) throws InterruptedException {
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent().putExtra("user", peer).putExtra("name", "用户" + peer)).setup().get();
        TestServer.idle(() -> chat.findViewById(com.BrariLin.R.id.loadSpace).getVisibility() == View.GONE);
        return chat;
    }

    /** The app's TCP link (MyService, which Home starts) to the address News.php hands out, connected
     * (an Activity of the app is on screen, as Home is when it starts it). */
    static ServiceController<MyService> connect() throws Exception {
        // What MainActivity keeps from News.php's answer.
        JSONObject news = new JSONObject(Module.http(My.url + "main/user/News.php")).getJSONObject("data");
        MyService.ip = news.getString("tcp_ip");
        MyService.port = news.getInt("tcp_port");
        FloatingWindowService.ip = news.getString("tcp_ip");
        ServiceController<MyService> tcp = Robolectric.buildService(MyService.class).create().startCommand(0, 0);
        if (!TestServer.idle(() -> My.isTcpConnected && ChatServer.online(My.user))) throw new AssertionError("no TCP link");
        return tcp;
    }

    /** Closes the link; what it read before is shown before the test ends. */
    static void disconnect(ServiceController<MyService> tcp) throws InterruptedException {
        tcp.destroy();
        MyService.isStart = false;
        TestServer.idle(() -> TestServer.tcpReaders().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a list, and the text of a view of one row. */
    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static String cell(RecyclerView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** The other side of a chat: a plain socket client of the chat server, logged in as user. */
    static class Peer implements AutoCloseable {
        final String user;
        final Socket socket;
        final List<JsonObject> got = new CopyOnWriteArrayList<>();

        Peer(String user) throws Exception {
            this.user = user;
            String me = My.user, token = My.token;
            TestServer.login(user, "pw123456");
            String mine = My.token;
            My.user = me;
            My.token = token;
            socket = new Socket("127.0.0.1", ChatServer.port);
            send("{\"command\":\"prove\",\"data\":{\"user\":\"" + user + "\",\"token\":\"" + mine + "\",\"agent\":\"peer\"}}");
            Thread reader = new Thread(() -> {
                try {
                    JsonStreamParser parser = new JsonStreamParser(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (parser.hasNext()) got.add(parser.next().getAsJsonObject());
                } catch (RuntimeException | IOException ignored) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!TestServer.idle(() -> ChatServer.online(user))) throw new AssertionError("peer not online");
        }

        void send(String json) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The first message with this command, waiting for it; null when none came. */
        JsonObject first(String command) throws InterruptedException {
            TestServer.idle(() -> got.stream().anyMatch(m -> m.get("command").getAsString().equals(command)));
            return got.stream().filter(m -> m.get("command").getAsString().equals(command)).findFirst().orElse(null);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static String agent() {
        return Build.MODEL + Build.BRAND + Build.VERSION.SDK_INT;
    }
}
