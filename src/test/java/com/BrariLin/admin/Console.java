package com.BrariLin.admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.TestServer;
import com.BrariLin.assist.My;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import server.Server;
import server.Store;

/** Helper of the admin console tests (not a test): accounts, the back-end tables, screens, dialogs. */
final class Console {
    /** A fresh account logged in as the app does; vip and api ("1" = activated) are set by test code only. */
    static String login(boolean vip, boolean api) throws Exception {
        return TestServer.console(vip, api);
    }

    /** The open console of a fresh VIP account. */
    static String login() throws Exception {
        return login(true, true);
    }

    static List<Map<String, String>> table(String name) {
        return TestServer.backend(name);
    }

    /** The one-row settings table, once the screen's first request has made it. */
    static Map<String, String> settings(String name) throws InterruptedException {
        TestServer.idle(() -> !table(name).isEmpty());
        return table(name).get(0);
    }

    /** Adds a row that the end users of the back-end app made (newest first). */
    static Map<String, String> seed(String table, String... pairs) {
        return TestServer.seed(table, pairs);
    }

    static Map<String, String> endUser(String user, String name) {
        return seed("user", "user", user, "name", name, "head", Server.url + "file/api/head/user.png", "password", "123456");
    }

    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return open(screen, intent);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The Activity the screen started last, as its intent. */
    static Intent next(Activity activity) throws InterruptedException {
        TestServer.idle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The result the screen set (its intent), once set. */
    static Intent result(Activity activity) throws InterruptedException {
        TestServer.idle(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        return shadowOf(activity).getResultIntent();
    }

    /** Waits for a shown dialog with this message. */
    static boolean dialog(String message) throws InterruptedException {
        return TestServer.idle(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean toast(String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(TestServer.toast()));
    }

    static boolean shown(Activity activity, int id) throws InterruptedException {
        return TestServer.idle(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    static boolean shows(Activity activity, int id, String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(text(activity.findViewById(android.R.id.content), id)));
    }

    static boolean rows(Activity activity, int listId, int rows) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        return TestServer.idle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    }

    /** The view of a list row, once laid out. */
    static View row(Activity activity, int listId, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        TestServer.idle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A request sent as the app sends it (user, token); answers code, msg and data as text. */
    static Map<String, String> post(String path, String... fields) throws Exception {
        com.BrariLin.assist.HttpBody body = new com.BrariLin.assist.HttpBody().add("user", My.user);
        for (int i = 0; i < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        org.json.JSONObject answer = new org.json.JSONObject(com.BrariLin.assist.Module.http(My.url + path, body.build()));
        return Store.map("code", answer.getString("code"), "msg", answer.getString("msg"), "data", answer.optString("data"));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
