/*
 * Exercises Home's first tab and the flows it starts: the optional update and its download
 * service, the late-night reminder, the welcome banner and its music, banner ads and their
 * counting, the group link and the back-end statement. Each test logs in a fresh account and
 * builds Home through Homes. Most tests then find views or flags that Home's fragments publish
 * statically. The server statics changed here are shared by every test in the JVM, so tearDown
 * puts back the version, content and link fields and the default time zone. The banner helpers
 * locate laid-out ViewPager2 pages by their data position.
 */
package com.BrariLin.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.MainActivity;
import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.Api;
import com.BrariLin.assist.Config;
import com.BrariLin.assist.DownloadService;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.MyFragment1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import server.Server;
import server.Store;
import server.main.user.UserOperate;

/**
 * The home tab: optional update, late-night reminder, welcome banner and music,
 * banner ads, QQ group, back-end statement.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The JVM's default zone at class load, restored after each test because a test may change the
     * default.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void tearDown() {
        // Resetting the server version to Config.ver keeps the update prompt from appearing in
        // other tests.
        Server.ver = Config.ver;
        Server.content = "";
        Server.downloadLink = "";
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void updatePromptDownloadsAndInstalls() throws Exception {
        Map<String, String> account = Homes.login();
        byte[] apk = "new build".getBytes();
        // The served bytes sit at the same path the download link points to, so the downloaded
        // file can be compared byte for byte.
        Store.files.put("file/update/app.apk", apk);
        Server.ver = "9.9";
        Server.content = "修复了若干问题";
        Server.downloadLink = My.url + "file/update/app.apk";
        // A saved login lets MainActivity sign in on its own and start Home with the password
        // extra. Homes.next waits for that start.
        try (FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "login.txt"))) {
            writer.write(Module.bytes(account.get("user") + "|secret1"));
        }
        Intent intent = Homes.next(Robolectric.buildActivity(MainActivity.class).setup().get());
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();

        assertTrue(TestServer.idle(() -> "修复了若干问题".equals(text(home, R.id.newContent))));
        assertEquals("9.9", text(home, R.id.ver));
        home.findViewById(R.id.download).performClick();
        Intent service = shadowOf(home).getNextStartedService();
        while (!service.getComponent().getClassName().equals(DownloadService.class.getName())) service = shadowOf(home).getNextStartedService();
        assertEquals(Server.downloadLink, service.getStringExtra("url"));

        // Allows package installs, so the service starts an install intent once the download is
        // written.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Runs the service's start command by hand with flags 0 and start id 1, since Robolectric
        // does not start services itself.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        Intent install = Homes.next(home);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(My.apkPath).toPath()));
    }

    @Test
    public void lateNightReminderOncePerDay() throws Exception {
        Homes.login();
        // Sets the test clock to hour 2, inside the night window, so the sleep time text starts
        // with 0.
        TestServer.clockAt(2);
        for (int i = 1; i <= 4; i++) {
            // Registers the four audio files with ShadowMediaPlayer: 1000 ms long, with a
            // preparation delay of 0. The player can then prepare them without a network.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(My.url + "file/audio/" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Home home = Homes.home();
        // Lets delayed main-thread work up to one second run before the reminder is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, home.findViewById(R.id.sleepSpace).getVisibility());
        assertTrue(text(home, R.id.sleepTime).startsWith("现在是北京时间0"));
        Calendar now = Calendar.getInstance();
        // Built the way the date is stored, without zero padding and with the month plus one
        // because Calendar months start at 0; for example, 2 March gives Y-3-2.
        String today = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE);
        assertEquals(today, new String(Files.readAllBytes(new File(home.getFilesDir(), "time.txt").toPath())));

        // A second Home on the same day finds today's date in time.txt and keeps the reminder
        // hidden.
        Home again = Robolectric.buildActivity(Home.class, new Intent().putExtra("password", "secret1")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, again.findViewById(R.id.sleepSpace).getVisibility());
    }

    @Test
    public void welcomeBannerShowsNameAndPlaysMusic() throws Exception {
        Map<String, String> account = Homes.login();
        Homes.home();

        // The welcome page ends with a comma-like separator and the user name. banner() returns an
        // empty string until the page is laid out, so idle keeps polling.
        assertTrue(TestServer.idle(() -> banner().endsWith("，" + account.get("user"))));
        assertEquals(My.url + "file/audio/music.mp3", My.music);
        // Registers a 3000 ms track for the banner music, so pressing play can prepare it and
        // start playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(My.music), new ShadowMediaPlayer.MediaInfo(3000, 0));
        page(0).findViewById(R.id.windowPlay).performClick();
        assertTrue(TestServer.idle(() -> player() != null && player().isPlaying()));
    }

    @Test
    public void musicThatCannotLoadIsToldOnPlay() throws Exception {
        Homes.login();
        Homes.home();

        assertTrue(TestServer.idle(() -> page(0) != null));
        // Makes preparing the music throw, so pressing play shows the load-failure toast and no
        // player is kept.
        ShadowMediaPlayer.addException(DataSource.toDataSource(My.music), new IOException("unreachable"));
        page(0).findViewById(R.id.windowPlay).performClick();
        assertTrue(TestServer.idle(() -> "音乐加载失败".equals(TestServer.toast())));
        assertNull(player());
    }

    @Test
    public void bannerAdOpensInAppAndIsCounted() throws Exception {
        Homes.login();
        // Added before Home loads so the banner includes it. is_web_view 1 makes the click open
        // the in-app Web screen with the link.
        Map<String, String> ad = Store.map("id", Store.nextId("banner"), "image", My.url + "file/public/ad.png",
                "link", My.url + "main/web/notification.html", "is_web_view", "1");
        Store.table("banner").add(ad);
        Home home = Homes.home();

        assertTrue(TestServer.idle(() -> adPage(ad.get("link")) != null));
        adPage(ad.get("link")).findViewById(R.id.windowImage).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals(ad.get("link"), web.getStringExtra("url"));
        // The click is counted on the server row, so its clicks field goes from absent to 1.
        assertTrue(TestServer.idle(() -> "1".equals(ad.get("clicks"))));
        // Store is static, so the ad is removed to keep other banner tests' page counts
        // unaffected.
        Store.table("banner").remove(ad);
    }

    @Test
    public void bannerRefreshShowsOwnAdAfterAdvertisement() throws Exception {
        Map<String, String> account = Homes.login();
        // Marking the account as an advertiser lets Home's advertisement flow run for it.
        account.put("mark", "广告主");
        Home home = Homes.home();
        // Banner size is the welcome page plus every banner the server returns, for example 1 + 2
        // = 3 pages for two ads.
        assertTrue(TestServer.idle(() -> Home.fragment1.myBannerAdapter.getRealCount() == 1 + UserOperate.banners().size()));

        home.advertisement();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(Advertisement.class.getName(), edit.getComponent().getClassName());
        Store.table("advertisement").add(Store.map("id", Store.nextId("advertisement"), "user", account.get("user"),
                "image", My.url + "file/ads/1.jpg", "link", "https://shop.example/", "is_web_view", "0"));
        // Returning RESULT_OK from the edit screen makes Home reload the banner, which now
        // includes the account's own ad.
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, new Intent());

        assertTrue(TestServer.idle(() -> Home.fragment1.myBannerAdapter.getRealCount() == 1 + UserOperate.banners().size()));
        assertTrue(TestServer.idle(() -> adPage("https://shop.example/") != null));
        adPage("https://shop.example/").findViewById(R.id.windowImage).performClick();
        // is_web_view 0 sends the click to an outside VIEW intent carrying the link, and the click
        // is recorded in ad_stats under the account.
        assertEquals("https://shop.example/", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(TestServer.idle(() -> Store.table("ad_stats").stream().anyMatch(row -> row.get("user").equals(account.get("user")))));
    }

    @Test
    public void qqGroupOpensQqOrTellsItIsMissing() throws Exception {
        Homes.login();
        Home home = Homes.home();
        View group = Home.fragment4.getView().findViewById(R.id.groupSpace);

        group.performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("mqqapi://card/show_pslcard"));

        // With activity checking on, Robolectric throws when no activity can handle an intent, so
        // the second click reaches the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        group.performClick();
        assertEquals("未安装手Q或安装的版本不支持", TestServer.toast());
    }

    @Test
    public void backEndStatementAgreedOnce() throws Exception {
        Homes.login();
        Home home = Homes.home();
        // Home leaves the statement flag set while statement.txt has not recorded agreement.
        assertTrue(My.isLoadStatement);

        Home.fragment1.getView().findViewById(R.id.view_1_backstageSpace).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.statementDialog).getVisibility());
        // Before agreement, the back-end entry shows the statement dialog and starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Agreeing writes "1" to statement.txt, clears the flag and starts Api. Afterwards the
        // same entry starts Api directly.
        home.agree(null);

        assertEquals(Api.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", new String(Files.readAllBytes(new File(home.getFilesDir(), "statement.txt").toPath())));
        assertFalse(My.isLoadStatement);
        Home.fragment1.getView().findViewById(R.id.view_1_backstageSpace).performClick();
        assertEquals(Api.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The laid-out banner page for this data position (0 = the welcome page), or null. */
    static View page(int real) {
        // The ViewPager2's first child is its internal RecyclerView. Only pages laid out as its
        // children can be found.
        RecyclerView pages = (RecyclerView) Home.fragment1.banner.getViewPager2().getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // NO_POSITION (-1) marks a child being removed and is skipped. getRealPosition maps an
            // adapter position to a data index before comparing.
            int position = pages.getChildViewHolder(pages.getChildAt(i)).getAdapterPosition();
            if (position >= 0 && Home.fragment1.myBannerAdapter.getRealPosition(position) == real) return pages.getChildAt(i);
        }
        return null;
    }

    /** The text on the banner's welcome page. */
    static String banner() {
        View page = page(0);
        return page == null ? "" : String.valueOf(((TextView) page.findViewById(R.id.windowText)).getText());
    }

    /** The laid-out banner page of the ad with this link, or null. */
    static View adPage(String link) {
        // Starts at 1 because data position 0 is the welcome page.
        for (int real = 1; real < Home.fragment1.myBannerAdapter.getRealCount(); real++) {
            if (link.equals(Home.fragment1.myBannerAdapter.getData(real).url) && page(real) != null) return page(real);
        }
        return null;
    }

    /** The banner's music player, once the play button made it. */
    static MediaPlayer player() {
        try {
            // mediaPlayer is private to the fragment, so it is read by reflection. It stays null
            // until play has created a player. A missing field becomes an AssertionError.
            java.lang.reflect.Field field = MyFragment1.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(Home.fragment1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
