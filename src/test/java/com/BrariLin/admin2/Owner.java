package com.BrariLin.admin2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.BrariLin.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import server.Server;

/**
 * Shared helper of the admin console tests (not a test): a logged-in account whose console is
 * open (VIP and activated, set by test code only), its back-end tables, screens and dialogs.
 */
final class Owner {
    /** A fresh account, made VIP and its back-end activated here, logged in as the app does. */
    static String login() throws Exception {
        return TestServer.console(true, true);
    }

    /** A table of the logged-in account's back-end. */
    static List<Map<String, String>> table(String name) {
        return TestServer.backend(name);
    }

    /** Adds a row that the app's end users (not this client) make; returns it. */
    static Map<String, String> seed(String table, String... pairs) {
        return TestServer.seed(table, pairs);
    }

    /** Adds an end user of the back-end app (as AdminUser.php user_add makes one). */
    static void endUser(String user, String name) {
        seed("user", "user", user, "name", name, "head", Server.url + "file/api/head/user.png", "password", "123456");
    }

    /** Starts the screen as its caller does, with string extras given as key, value pairs. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Presses the positive button of the confirmation dialog on screen (Module.dialog). */
    static void confirm() {
        AlertDialog dialog = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()) dialog = (AlertDialog) shown;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean toast(String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(TestServer.toast()));
    }

    static boolean shown(Activity activity, int id) throws InterruptedException {
        return TestServer.idle(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    static boolean gone(Activity activity, int id) throws InterruptedException {
        return TestServer.idle(() -> activity.findViewById(id).getVisibility() == View.GONE);
    }

    static boolean shows(Activity activity, int id, String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(text(activity, id)));
    }

    static boolean unchecked(View view) throws InterruptedException {
        return TestServer.idle(() -> !((android.widget.CompoundButton) view).isChecked());
    }

    static boolean checked(View view) throws InterruptedException {
        return TestServer.idle(() -> ((android.widget.CompoundButton) view).isChecked());
    }

    static boolean filled(androidx.recyclerview.widget.RecyclerView list, int rows) throws InterruptedException {
        return TestServer.idle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    }

    /** The view of a list row, once the list has laid it out. */
    static View row(Activity activity, int listId, int position) throws InterruptedException {
        return row(activity.getWindow().getDecorView(), listId, position);
    }

    /** The view of a list row inside a part of the screen (e.g. a fragment's view). */
    static View row(View root, int listId, int position) throws InterruptedException {
        androidx.recyclerview.widget.RecyclerView list = root.findViewById(listId);
        TestServer.idle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The number of rows a list holds. */
    static int rows(Activity activity, int listId) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The text of a view inside a list row. */
    static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
