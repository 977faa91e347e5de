/*
 * Covers the profile's ad slot: setting its link, image and in-app switch, and the statistics
 * screen built from per-day click counts. advertisement() plays the "me" tab path, granting the
 * slot through the account's mark field before Home loads, then opening and waiting for the ad
 * screen. The ad_stats rows the tests insert use the same user and M月d日 day keys that the stats
 * screen sums and plots. The last test takes the slot away after the ad screen opens, to check
 * that the stats screen refuses and its chart toggles stay inert.
 */
package com.BrariLin.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.My;
import com.BrariLin.home.Advertisement;
import com.BrariLin.home.AdvertisementStats;
import com.BrariLin.home.Home;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import server.Store;

/** My ad slot and its statistics. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

    /** The ad screen as the "me" tab opens it for an account with an ad slot (mark, set by the platform). */
    static Advertisement advertisement(Map<String, String> account) throws Exception {
        // A non-empty mark is what makes the "me" tab show the ad entry, so it must be set before
        // Profiles.home loads the profile.
        account.put("mark", "合作伙伴");
        Profiles.home();
        assertTrue(TestServer.idle(() -> Home.instance.findViewById(R.id.advertisementSpace).getVisibility() == View.VISIBLE));
        Home.instance.findViewById(R.id.advertisementSpace).performClick();
        Advertisement ad = Profiles.next(Home.instance, Advertisement.class);
        // The result of this wait is not asserted; callers check the screen's fields afterwards.
        TestServer.idle(() -> ad.findViewById(R.id.loadSpace).getVisibility() == View.GONE);
        return ad;
    }

    @Test
    public void setImageLinkAndInAppSwitch() throws Exception {
        Map<String, String> account = Profiles.login();
        // The picture is staged before the screen opens, so Profiles.choose can return it when
        // ad.image starts the picker.
        Profiles.pick("ad.jpg");
        Advertisement ad = advertisement(account);
        assertEquals("", Profiles.text(ad, R.id.linkEdit));

        ((EditText) ad.findViewById(R.id.linkEdit)).setText("https://example.com/?a=1&b=2");
        ad.findViewById(R.id.isWebView).performClick();
        ad.image(null);
        Profiles.choose();
        ad.set(null);

        assertTrue(Profiles.toast("广告设置成功"));
        Map<String, String> row = Store.row(Store.table("advertisement"), "user", account.get("user"), "");
        assertEquals("https://example.com/?a=1&b=2", row.get("link"));
        assertEquals("1", row.get("is_web_view"));
        // The stored image is a full URL. Stripping My.url leaves the key under which the upload
        // sits in Store.files.
        assertTrue(Store.files.containsKey(row.get("image").substring(My.url.length())));

        Advertisement again = advertisement(account);
        assertEquals("https://example.com/?a=1&b=2", Profiles.text(again, R.id.linkEdit));
        assertTrue(((Switch) again.findViewById(R.id.isWebView)).isChecked());
    }

    @Test
    public void statsChartFromStoredDailyCounts() throws Exception {
        Map<String, String> account = Profiles.login();
        // Day keys are formatted as month and day without a year, matching how the stats rows are
        // stored.
        SimpleDateFormat day = new SimpleDateFormat("M月d日");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Clicks of other users on this account's banner, as advertisement_stats_add counts them.
        Store.table("ad_stats").add(Store.map("user", account.get("user"), "day", day.format(yesterday.getTime()), "num", "2"));
        Store.table("ad_stats").add(Store.map("user", account.get("user"), "day", day.format(Calendar.getInstance().getTime()), "num", "3"));
        Advertisement ad = advertisement(account);
        ad.stats(null);
        AdvertisementStats stats = Profiles.next(ad, AdvertisementStats.class);

        // The total sums both days: 2 + 3 = 5.
        assertTrue(TestServer.idle(() -> Profiles.text(stats, R.id.total).equals("5")));
        assertEquals("3", Profiles.text(stats, R.id.day));
        boolean sameMonth = yesterday.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH);
        // The month figure counts yesterday only when it falls in the current month. On the 1st of
        // a month, yesterday belongs to the previous one and the month shows 3.
        assertEquals(sameMonth ? "5" : "3", Profiles.text(stats, R.id.moon));
        LineDataSet line = (LineDataSet) ((LineChart) stats.findViewById(R.id.statsObj)).getData().getDataSetByIndex(0);
        // The chart covers seven days ending today: index 6 is today (3), index 5 is yesterday
        // (2), and index 0, six days back, has no row and plots 0.
        assertEquals(2f, line.getEntryForIndex(5).getY(), 0);
        assertEquals(3f, line.getEntryForIndex(6).getY(), 0);
        assertEquals(0f, line.getEntryForIndex(0).getY(), 0);
    }

    @Test
    public void chartTogglesWaitWhileTheStatsAreRefused() throws Exception {
        Map<String, String> account = Profiles.login();
        Advertisement ad = advertisement(account);
        account.put("mark", "");  // the platform takes the slot back
        ad.stats(null);
        AdvertisementStats stats = Profiles.next(ad, AdvertisementStats.class);
        // The slot was revoked after the ad screen opened, so the server refuses the stats
        // request.
        assertTrue(Profiles.toast("您还没有广告位"));

        ArrayList<View> found = new ArrayList<>();
        // The radio button is located by its label text, because the test does not use its id.
        stats.getWindow().getDecorView().findViewsWithText(found, "填充", View.FIND_VIEWS_WITH_TEXT);
        RadioButton filler = (RadioButton) found.get(0);
        filler.performClick();
        // Without loaded data, a click on the toggle does not check it.
        assertFalse(filler.isChecked());
    }
}
