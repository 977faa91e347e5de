/*
 * Robolectric tests of the MainActivity launch, which ends in Home, Login or Maintain, or offers
 * an update. The launch reads the login file and the static configuration of the in-process
 * Server. setUp deletes the login file and clears FileProvider's cache; tearDown clears that cache
 * again and resets every Server field that a test changes, since those fields are static and
 * shared with later tests. launch grants storage permission before building the Activity, and next
 * waits for and consumes the following started Activity.
 */
package com.BrariLin.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.BrariLin.MainActivity;
import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.Config;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.BrariLin.home.Login;
import com.BrariLin.home.Maintain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import server.Server;
import server.Store;

/** The launch: auto-login, forced update, maintenance notice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestServer.start();
        // With no login file there is no auto-login unless a test writes one.
        Accounts.loginFile().delete();
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps its roots in a static cache that outlives a test, while the external
     * storage directory (My.path) changes from test to test: start each test with an empty cache
     * and leave it empty for the next one.
     */
    private static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() {
        forgetFileProviderRoots();
        // The maintenance text, version, forced flag, release notes and download link go back to
        // their defaults.
        Server.maintain = null;
        Server.ver = Config.ver;
        Server.coercive = false;
        Server.content = "";
        Server.downloadLink = "";
    }

    static MainActivity launch() {
        // Storage permission is granted first so the launch does not stop at the system's
        // permission request; the last test denies it on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the next Activity the screen starts and returns its intent. */
    static Intent next(android.app.Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // peek waits without consuming; getNextStartedActivity then takes the intent, so a later
        // call sees only the next start.
        assertTrue(TestServer.idle(() -> shadow.peekNextStartedActivity() != null));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void autoLoginOpensHome() throws Exception {
        String user = Accounts.register("secret1");
        // A login file whose password is right leads to Home, with the password passed as an extra
        // and My.user and My.token taken from the server.
        Accounts.writeLogin(user, "secret1");

        Intent home = next(launch());

        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals("secret1", home.getStringExtra("password"));
        assertEquals(user, My.user);
        assertEquals(Store.account(user).get("token"), My.token);
    }

    @Test
    public void autoLoginFallsBackToLogin() throws Exception {
        String user = Accounts.register("secret1");
        // A saved password that the server no longer accepts leads to Login and issues no token.
        Accounts.writeLogin(user, "changed1");
        assertEquals(Login.class.getName(), next(launch()).getComponent().getClassName());
        assertEquals("", Store.account(user).get("token"));

        // Login verification on a new device is finished on Login (code 2 there).
        Store.account(user).put("login_verification", "1");
        Accounts.writeLogin(user, "secret1");
        assertEquals(Login.class.getName(), next(launch()).getComponent().getClassName());
        assertEquals("", Store.account(user).get("token"));

        // With the login file deleted, the launch goes straight to Login.
        Accounts.loginFile().delete();
        assertEquals(Login.class.getName(), next(launch()).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateDownloadsAndInstalls() throws Exception {
        // The package bytes are served from the server's file store at the link that the version
        // check returns.
        byte[] apk = "new version".getBytes();
        Store.files.put("file/update/app.apk", apk);
        Server.ver = "2.6";
        Server.coercive = true;
        Server.content = "修复了若干问题";
        Server.downloadLink = Server.url + "file/update/app.apk";
        // Installs must be allowed for the app to reach the install step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);

        MainActivity main = launch();
        TextView ver = main.findViewById(R.id.ver);
        // The update info arrives asynchronously; the test waits until the version text shows the
        // server's value.
        assertTrue(TestServer.idle(() -> ver.getText().toString().equals("2.6")));
        assertEquals("修复了若干问题", ((TextView) main.findViewById(R.id.newContent)).getText().toString());

        main.findViewById(R.id.download).performClick();
        // The download click saves the file to My.apkPath and then starts a view intent for the
        // package type through a FileProvider URI; nothing else is started after it.
        Intent install = next(main);

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.NarcissusBackstage.provider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(My.apkPath).toPath()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // The downloaded file is removed so the missing-package test's existence check does not
        // find it.
        new File(My.apkPath).delete();
    }

    @Test
    public void forcedUpdateWhosePackageIsMissingInstallsNothing() throws Exception {
        Server.ver = "2.6";
        Server.coercive = true;
        Server.content = "修复了若干问题";
        // No file is stored at this link, so the download fails.
        Server.downloadLink = Server.url + "file/update/missing.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);

        MainActivity main = launch();
        TextView ver = main.findViewById(R.id.ver);
        assertTrue(TestServer.idle(() -> ver.getText().toString().equals("2.6")));
        main.findViewById(R.id.download).performClick();

        // A failed download shows the network toast, starts no install and leaves no file behind.
        assertTrue(TestServer.idle(() -> "请检查网络连接".equals(TestServer.toast())));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(false, new File(My.apkPath).exists());
    }

    @Test
    public void maintenanceNoticeShowsTheServersText() throws Exception {
        // A maintenance text makes the launch open Maintain, which shows that text.
        Server.maintain = "服务器维护中，预计两小时后恢复";

        Intent maintain = next(launch());

        assertEquals(Maintain.class.getName(), maintain.getComponent().getClassName());
        Maintain screen = Robolectric.buildActivity(Maintain.class, maintain).setup().get();
        assertEquals("服务器维护中，预计两小时后恢复", ((TextView) screen.findViewById(R.id.content)).getText().toString());
    }

    /** After the permission answer, coming back to the splash must not start it again. */
    @Test
    public void startRunsOnceWhenThePermissionWasAsked() throws Exception {
        // Denying the permission makes MainActivity ask for it; the request appears as a started
        // Activity and is consumed below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).getNextStartedActivity();  // the system's permission request
        // The answer is delivered directly with request code 1 and a denial.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Pausing, stopping and resuming imitates coming back to the splash after the permission
        // dialog.
        controller.pause().stop().restart().start().resume();

        assertEquals(Login.class.getName(), next(main).getComponent().getClassName());
        // The main looper is idled for 3 seconds in 20 ms steps so that any delayed second start
        // has time to happen.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the one Login start is allowed; a second start would show up here.
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }
}
