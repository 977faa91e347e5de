package com.BrariLin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import server.Server;
import server.Store;

/** Shared helper of the tests (not a test): the server replacement, accounts, waiting. */
public class TestServer {

    /**
     * Starts the server replacement (once) and points the app at it. FileProvider keeps the roots
     * it resolved in a static cache, while each test gets a new external storage folder: forget them.
     * Home reminds of the late hour before five, with a sound that only its own test serves: the
     * clock's zone is set so that the tests run at noon of the day, whenever they run.
     */
    public static String start() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        clockAt(12);
        String url = Server.start();
        My.url = url;
        My.defaultUrl = url;
        My.domainList = new String[]{url, url, url};
        My.useUrl = url;
        return url;
    }

    /**
     * Sets the default zone, a whole-hour one from GMT-11:00 to GMT+12:00, in which the clock now
     * reads the given hour (0 to 23), whatever the hour in UTC.
     */
    public static void clockAt(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = Math.floorMod(hour - utcHour, 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    /**
     * An account made straight in the server's store. It has answered the platform's questionnaire:
     * else Home invites it a second later from a sleeping thread, which can outlive the test and
     * run in the next one's set-up (tests of the invite set "questionnaires" back to "0").
     */
    public static Map<String, String> register(String user, String password) {
        start();
        Map<String, String> account = Store.addAccount(user, password);
        account.put("questionnaires", "1");
        return account;
    }

    /** Logs in through Login.php as Login.java does: sets My.user and My.token. */
    public static void login(String user, String password) throws Exception {
        start();
        String agent = Build.MODEL + Build.BRAND + Build.VERSION.SDK_INT;
        JSONObject answer = new JSONObject(Module.http(My.url + "main/user/Login.php", new HttpBody()
                .add("user", user)
                .add("password", password)
                .add("key", Module.md5(user + password + My.key))
                .build(), agent));
        if (answer.getInt("code") != 1) throw new AssertionError(answer.getString("msg"));
        My.token = answer.getString("token");
        My.user = user;
    }

    /**
     * A fresh account logged in as the app does, with VIP and its back-end activated as asked (set by
     * test code only), and what Home sets up before the console can be reached.
     */
    public static String console(boolean vip, boolean api) throws Exception {
        String user = String.valueOf(10000000 + new java.util.Random().nextInt(89999999));
        Map<String, String> account = register(user, "pw123456");
        if (vip) account.put("vip", "1");
        if (api) account.put("api", "1");
        login(user, "pw123456");
        My.requestOptions = new com.bumptech.glide.request.RequestOptions().placeholder(R.color.b).error(R.color.b);
        My.drawableCrossFadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        return user;
    }

    /** A table of the logged-in account's back-end. */
    public static java.util.List<Map<String, String>> backend(String name) {
        synchronized (Store.class) {
            return Store.backend(My.user, name);
        }
    }

    /** Adds a row that the end users of the back-end app made (newest first); returns it. */
    public static Map<String, String> seed(String table, String... pairs) {
        synchronized (Store.class) {
            Map<String, String> row = Store.map(pairs);
            Store.backend(My.user, table).add(0, row);
            return row;
        }
    }

    /**
     * Idles the main looper until the condition holds and the shared loading dialog (Module.dialog,
     * closed by the screen's thread after it posts its result) is gone, as a user can tap on only
     * then; false when the condition has not held within about 10 s.
     */
    public static boolean idle(BooleanSupplier until) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean() && Module.dialog == null) return true;
        }
        return until.getAsBoolean();
    }

    /** Home as the start-up opens it for the logged-in user (Module.show run, no banners), before its tabs have loaded. */
    public static Home home(String password) {
        Module.show(Robolectric.buildActivity(Activity.class).setup().get());
        My.advertisement = "[]";
        return Robolectric.buildActivity(Home.class, new Intent().putExtra("password", password)).setup().get();
    }

    /** Waits until Home's "me" tab has loaded and closed the shared loading dialog, as before a user taps on. */
    public static Home loaded(Home home) throws InterruptedException {
        idle(() -> Home.fragment4 != null && Home.fragment4.getActivity() == home && Home.fragment4.isLoadSuccess);
        return home;
    }

    /** The threads that read the app's TCP link (MyService). */
    public static HashSet<Thread> tcpReaders() {
        HashSet<Thread> readers = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            for (StackTraceElement frame : frames) {
                if (frame.getMethodName().equals("socketGetData")) readers.add(thread);
            }
        });
        return readers;
    }

    /** The text of the latest toast (Module.ta shows it in the view R.layout.toast), or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        View view = toast.getView();
        TextView text = view == null ? null : view.findViewById(R.id.text);
        return text == null ? ShadowToast.getTextOfLatestToast() : text.getText().toString();
    }
}
