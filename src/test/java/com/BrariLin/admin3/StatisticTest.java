/*
 * Checks the usage-statistics screen against seeded daily rows in the statistic table. The screen
 * shows totals, today's count and seven-day line charts. It also covers synchronise, the on/off
 * switch on the config screen with its result intent, and reset, in that order within one test, so
 * each step starts from the state the previous one left.
 */
package com.BrariLin.admin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import com.BrariLin.R;
import com.BrariLin.api.ApiStatistic;
import com.BrariLin.api.ApiStatisticConfig;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;

import server.Store;

/** Usage statistics of the developer's app: counts and 7-day charts, synchronise, reset, switch. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    /**
     * Returns the Y value at the given index of the chart's first data set. Index 6 is today and
     * index 0 is six days ago, as the assertions below show.
     */
    static float day(LineChart chart, int index) {
        return chart.getData().getDataSetByIndex(0).getEntryForIndex(index).getY();
    }

    @Test
    public void countsChartsSynchroniseSwitchAndReset() throws Exception {
        Backend.login();
        LocalDate today = LocalDate.now();
        // What the developer's app reported: daily rows.
        Backend.seed("statistic", "type", "register", "date", today.toString(), "num", "3");
        Backend.seed("statistic", "type", "register", "date", today.minusDays(1).toString(), "num", "2");
        Backend.seed("statistic", "type", "register", "date", today.minusYears(1).toString(), "num", "4");
        // The start row six days ago lands at chart index 0.
        Backend.seed("statistic", "type", "start", "date", today.minusDays(6).toString(), "num", "7");
        Backend.endUser("20001", "甲");
        Backend.endUser("20002", "乙");

        ApiStatistic screen = Backend.reach(api -> api.apiStatistic(null));
        assertTrue(Backend.shows(screen, R.id.totalRegister, "9"));
        assertEquals("3", Backend.text(screen.getWindow().getDecorView(), R.id.dayRegister));
        assertEquals("7", Backend.text(screen.getWindow().getDecorView(), R.id.totalStart));
        // No login rows are seeded, so the login total is 0.
        assertEquals("0", Backend.text(screen.getWindow().getDecorView(), R.id.totalLogin));
        LineChart register = screen.findViewById(R.id.registerChart);
        assertEquals(3f, day(register, 6), 0);
        assertEquals(2f, day(register, 5), 0);
        assertEquals(0f, day(register, 0), 0);
        assertEquals(7f, day(screen.findViewById(R.id.startChart), 0), 0);

        // After the confirm, synchronising sets the register total to 2, matching the two seeded
        // end users rather than the 9 from the daily rows.
        screen.synchronize(null);
        Backend.confirm();
        assertTrue(Backend.toast("同步成功"));
        assertTrue(Backend.shows(screen, R.id.totalRegister, "2"));

        screen.statisticConfig(null);
        ApiStatisticConfig config = Backend.next(screen);
        Switch open = config.findViewById(R.id.open);
        assertTrue(open.isChecked());
        // The switch starts checked. Toggling it stores state 0 and puts state 0 in the result
        // intent, and the default of 1 makes a missing extra fail.
        config.open(null);
        assertTrue(com.BrariLin.TestServer.idle(() -> !open.isChecked()));
        assertEquals("0", Backend.table("statistic_config").get(0).get("state"));
        assertEquals(0, shadowOf(config).getResultIntent().getIntExtra("state", 1));

        // Reset empties the statistic table and zeroes the totals and today's chart point.
        screen.updateData(null);
        Backend.confirm();
        assertTrue(Backend.toast("重置成功"));
        assertEquals("0", Backend.text(screen.getWindow().getDecorView(), R.id.totalRegister));
        assertTrue(Backend.table("statistic").isEmpty());
        assertEquals(0f, day(register, 6), 0);

        // A freshly opened screen also shows 0, and the config screen finished with RESULT_OK.
        ApiStatistic again = Backend.open(ApiStatistic.class);
        assertTrue(Backend.shows(again, R.id.totalRegister, "0"));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        ApiStatistic early;
        ArrayList<View> filler = new ArrayList<>();
        // The radio button found by the text 注册填充 stays unchecked when tapped before the
        // statistics load, and the total still ends at 0 once the lock on Store.class is released.
        synchronized (Store.class) {   // the statistics arrive only after the tap
            early = Backend.open(ApiStatistic.class);
            early.getWindow().getDecorView().findViewsWithText(filler, "注册填充", View.FIND_VIEWS_WITH_TEXT);
            filler.get(0).performClick();
            assertFalse(((RadioButton) filler.get(0)).isChecked());
        }
        assertTrue(Backend.shows(early, R.id.totalRegister, "0"));
    }
}
