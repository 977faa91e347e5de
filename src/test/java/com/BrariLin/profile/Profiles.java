package com.BrariLin.profile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.TestServer;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Home;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Random;

/** Helper of the profile tests (not a test): a fresh logged-in account, screens, the picture picker. */
class Profiles {
    static final Random RANDOM = new Random();

    /** A fresh account (8 digits), logged in through Login.php (My.user, My.token), storage allowed. */
    static Map<String, String> login() throws Exception {
        TestServer.start();
        String user = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        Map<String, String> account = TestServer.register(user, "secret1");
        TestServer.login(user, "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return account;
    }

    /** Home as MainActivity opens it after Module.show, News.php and the login (extra password). */
    static Home home() throws Exception {
        Module.show(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject news = new JSONObject(new JSONObject(Module.http(My.url + "main/user/News.php")).getString("data"));
        My.advertisement = news.getString("advertisement");
        My.back = news.getString("back");
        My.backStr = news.getString("back_str");
        My.isAnniversary = news.getString("anniversary").equals("1");
        MyService.ip = news.getString("tcp_ip");
        MyService.port = news.getInt("tcp_port");
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("password", "secret1")).setup().get();
        // The "me" tab has loaded and closed the shared loading dialog, as before a user taps on.
        TestServer.idle(() -> Home.fragment4.isLoadSuccess && Module.dialog == null);
        return home;
    }

    /** A screen started with these extras. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that this one started last, started with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) throw new AssertionError(intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A picture on the shared storage, picked as the first (newest) item of the picker dialog. */
    static File pick(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/server/files/placeholder.png")));
        file.setLastModified(System.currentTimeMillis() + 60000);
        return file;
    }

    static void choose() {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the toast shows this text. */
    static boolean toast(String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(TestServer.toast()));
    }

    /** The number of rows of a list, once it has an adapter. */
    static int rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The text of a view of a row of a list, bound as the list lays it out. */
    static String cell(Activity activity, int list, int row, int id) {
        RecyclerView view = activity.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return ((TextView) view.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }
}
