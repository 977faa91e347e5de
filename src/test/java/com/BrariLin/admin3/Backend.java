package com.BrariLin.admin3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.TestServer;
import com.BrariLin.api.Api;
import com.BrariLin.assist.My;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import server.Server;
import server.Store;

/**
 * Helper of the console tests in this package (not a test): an account behind the gate (VIP and activated
 * by test code only), the console hub, its screens, lists, dialogs and the back-end tables.
 */
final class Backend {
    static final Random RANDOM = new Random();

    /** A fresh account, made VIP and its back-end activated here, logged in as the app does. */
    static String login() throws Exception {
        String user = TestServer.console(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return user;
    }

    /** The screen that the console hub (Api) opens with this handler, started with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T reach(Consumer<Api> handler) throws Exception {
        Api api = Robolectric.buildActivity(Api.class).setup().get();
        handler.accept(api);
        return (T) next(api);
    }

    /** The screen that this one started last, started with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        TestServer.idle(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result that the child set back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static List<Map<String, String>> table(String name) {
        return TestServer.backend(name);
    }

    /** Adds a row that the end users of the developer's app made there. */
    static Map<String, String> seed(String table, String... pairs) {
        synchronized (Store.class) {
            Map<String, String> row = Store.map(pairs);
            Store.backend(My.user, table).add(row);
            return row;
        }
    }

    /** An end user of the developer's app (as AdminUser.php user_add makes one), with more keys. */
    static Map<String, String> endUser(String user, String name, String... pairs) {
        Map<String, String> row = seed("user", "user", user, "name", name, "head", Server.url + "file/api/head/user.png", "password", "123456");
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    /** Presses the positive button of the dialog on screen (Module.dialog). */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture on the shared storage, picked as the newest item of the picker dialog. */
    static void pick(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/server/files/placeholder.png")));
        file.setLastModified(System.currentTimeMillis() + 60000 + RANDOM.nextInt(60000));
    }

    static void choose() {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    static boolean toast(String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(TestServer.toast()));
    }

    static boolean shows(View root, int id, String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(text(root, id)));
    }

    static boolean shows(Activity activity, int id, String text) throws InterruptedException {
        return shows(activity.getWindow().getDecorView(), id, text);
    }

    /** Waits until the text in a list row (as the list shows it now) is this. */
    static boolean rowShows(View root, int listId, int position, int id, String text) throws InterruptedException {
        RecyclerView list = root.findViewById(listId);
        row(root, listId, position);
        return TestServer.idle(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null && text.equals(text(holder.itemView, id));
        });
    }

    static boolean rowShows(Activity activity, int listId, int position, int id, String text) throws InterruptedException {
        return rowShows(activity.getWindow().getDecorView(), listId, position, id, text);
    }

    /** Waits until the screen has loaded what it shows (its loading overlay is gone). */
    static boolean loaded(Activity activity) throws InterruptedException {
        return TestServer.idle(() -> activity.findViewById(com.BrariLin.R.id.loadSpace).getVisibility() == View.GONE);
    }

    /** Waits until the list holds this many rows. */
    static boolean rows(View root, int listId, int rows) throws InterruptedException {
        RecyclerView list = root.findViewById(listId);
        return TestServer.idle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    }

    static boolean rows(Activity activity, int listId, int rows) throws InterruptedException {
        return rows(activity.getWindow().getDecorView(), listId, rows);
    }

    /** The view of a list row, scrolled to and laid out. */
    static View row(View root, int listId, int position) throws InterruptedException {
        RecyclerView list = root.findViewById(listId);
        TestServer.idle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        if (list.findViewHolderForAdapterPosition(position) == null) list.scrollToPosition(position);
        TestServer.idle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(Activity activity, int listId, int position) throws InterruptedException {
        return row(activity.getWindow().getDecorView(), listId, position);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
