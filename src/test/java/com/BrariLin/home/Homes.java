package com.BrariLin.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.BrariLin.TestServer;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Random;

/** Helper of the home tests (not a test): a fresh logged-in account and the screens it reaches. */
class Homes {
    static final Random RANDOM = new Random();

    /** A fresh account (8 digits), logged in through Login.php (My.user, My.token), as it is on Home. */
    static Map<String, String> login() throws Exception {
        TestServer.start();
        String user = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        Map<String, String> account = TestServer.register(user, "secret1");
        TestServer.login(user, "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // What Home sets before any screen it leads to.
        My.requestOptions = new com.bumptech.glide.request.RequestOptions().placeholder(com.BrariLin.R.color.b).error(com.BrariLin.R.color.b);
        My.drawableCrossFadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        return account;
    }

    /** Home as MainActivity opens it after Module.show, News.php and the login (extra password). */
    static Home home() throws Exception {
        show();
        JSONObject news = new JSONObject(new JSONObject(Module.http(My.url + "main/user/News.php")).getString("data"));
        My.advertisement = news.getString("advertisement");
        My.back = news.getString("back");
        My.backStr = news.getString("back_str");
        My.isAnniversary = news.getString("anniversary").equals("1");
        return TestServer.loaded(Robolectric.buildActivity(Home.class, new Intent().putExtra("password", "secret1")).setup().get());
    }

    /** The launch's local settings (Module.show) and the default project folders (MainActivity, API 30 and later). */
    static void show() {
        Module.show(Robolectric.buildActivity(Activity.class).setup().get());
        My.iAppPath = My.path + "/Android/data/com.iapp.app/files/iApp/ProjectApp/";
        My.LuaPath = My.path + "/AndLua/project/";
    }

    /** The next Activity the screen started, waited for. */
    static Intent next(Activity activity) throws InterruptedException {
        TestServer.idle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Whether a TextView in the view tree shows this text. */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView) return text.equals(String.valueOf(((android.widget.TextView) view).getText()));
        if (!(view instanceof android.view.ViewGroup)) return false;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A screen started with these extras. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
