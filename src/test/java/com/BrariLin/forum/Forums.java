package com.BrariLin.forum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.BrariLin.TestServer;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Random;

import server.Store;

/** Helper of the forum tests (not a test): accounts, what other users do, pictures, gestures. */
class Forums {
    static final Random RANDOM = new Random();

    /** A new account (password pw123456), not logged in. */
    static String account() {
        String user = String.valueOf(10000000 + RANDOM.nextInt(89999999));
        TestServer.register(user, "pw123456");
        return user;
    }

    /** A new account, logged in as the app's user. */
    static String login() throws Exception {
        String user = account();
        TestServer.login(user, "pw123456");
        return user;
    }

    /** Sends a request as another user (logged in for it); My.user stays the app's user. */
    static JSONObject as(String user, String path, String... fields) throws Exception {
        String me = My.user, token = My.token;
        TestServer.login(user, "pw123456");
        HttpBody body = new HttpBody().add("user", user);
        for (int i = 0; i < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        JSONObject answer = new JSONObject(Module.http(My.url + path, body.build()));
        My.user = me;
        My.token = token;
        return answer;
    }

    /** user publishes a post without images; its id. */
    static String post(String user, String content) throws Exception {
        as(user, "main/forum/Forum.php", "command", "forum_issue", "content", content);
        return newest("forum").get("id");
    }

    /** user comments on the post; the comment's id. */
    static String comment(String user, String forumId, String content) throws Exception {
        as(user, "main/forum/Comment.php", "command", "comment_send", "id", forumId, "content", content);
        return newest("comment").get("id");
    }

    /** user replies to a comment (type comment) or a reply (type answer); the reply's id. */
    static String answer(String user, String forumId, String id, String type, String content) throws Exception {
        as(user, "main/forum/Answer.php", "command", "answer_send", "id", id, "forum_id", forumId, "type", type, "content", content);
        return newest("answer").get("id");
    }

    static Map<String, String> newest(String table) {
        synchronized (Store.class) {
            return Store.table(table).get(Store.table(table).size() - 1);
        }
    }

    /** The rows of a table whose key has this value. */
    static int count(String table, String key, String value) {
        synchronized (Store.class) {
            return (int) Store.table(table).stream().filter(row -> row.get(key).equals(value)).count();
        }
    }

    /** Home as the start-up leaves it for the logged-in user: MainActivity runs Module.show and keeps News.php's banner list. */
    static Home home() throws InterruptedException {
        return TestServer.loaded(open());
    }

    /** Home as the start-up opens it, before its tabs have loaded. */
    static Home open() {
        return TestServer.home("pw123456");
    }

    /** Storage permission granted and a picture on the device; its file. */
    static File picture(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/server/files/placeholder.png")));
        file.setLastModified(System.currentTimeMillis() + RANDOM.nextInt(1000));
        return file;
    }

    /** Ticks these pictures in the open album (by name) and confirms, as the user does. */
    static void pick(File... files) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (File file : files) {
            for (int i = 0; i < dialog.getListView().getCount(); i++) {
                if (file.getName().equals(dialog.getListView().getItemAtPosition(i).toString())) shadowOf(dialog).clickOnItem(i);
            }
        }
        if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A slow finger drag upwards on a list (scroll towards its end, no fling). */
    static void dragUp(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 50, 400 - i * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 50, 0, 0));
    }
}
