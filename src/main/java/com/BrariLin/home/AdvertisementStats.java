/*
 * Displays visit statistics for the user's advertisement as three text figures and a line chart
 * covering the last seven days. loadData fetches the figures on a worker thread with command
 * advertisement_stats_query. On the UI thread it fills the text views and builds chart entries by
 * looking up per-day keys from stats_data under dates formatted the same way as the x-axis labels.
 * getLastSevenDaysData and getLastSevenDaysLabels walk the same seven days in the same order, so
 * entry x values 0 to 6 line up with label indexes. The three setX handlers each toggle one style
 * of the chart's first data set and keep their flag and radio button in step.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class AdvertisementStats extends AppCompatActivity {
    private Activity instance;
    private LineChart lineChart;

    /**
     * These flags start out matching the data set as loadStatsData builds it, using the chart
     * library's defaults: no fill, straight segments and circles drawn. Each setX handler flips
     * one of them after changing the style.
     */
    private boolean isFiller = false;
    private boolean isCurve = false;
    private boolean isVertex = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_stats);
        instance = this;
        lineChart = findViewById(R.id.statsObj);

        GifImageView gifImageView = findViewById(R.id.load);
        gifImageView.setImageResource(R.drawable.load);
        findViewById(R.id.loadSpace).setVisibility(View.VISIBLE);

        loadData();
    }

    private void loadData() {
        new Thread() {
            public void run() {
                try {
                    String json = Module.http(My.url + "main/user/UserOperate.php", new HttpBody().add("user", My.user).add("command", "advertisement_stats_query").build());

                    JSONObject json2 = new JSONObject(json);
                    if (json2.getInt("code") == 1) {
                        // The data field holds a JSON string, so it is parsed again.
                        json2 = new JSONObject(json2.getString("data"));

                        String statsData = json2.getString("stats_data");
                        String total = json2.getString("total");
                        String moon = json2.getString("moon");
                        String day = json2.getString("day");

                        runOnUiThread(() -> {
                            TextView totalData = findViewById(R.id.total);
                            totalData.setText(total);
                            TextView moonData = findViewById(R.id.moon);
                            moonData.setText(moon);
                            TextView dayData = findViewById(R.id.day);
                            dayData.setText(day);

                            // A malformed stats_data becomes an empty object here, so the chart
                            // shows seven zeros rather than the error view.
                            JSONObject jsonData = parseJsonData(statsData);
                            List<Entry> entries = getLastSevenDaysData(jsonData);
                            loadStatsData(entries);
                        });
                    } else {
                        String msg = json2.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }

                // The load panel is hidden after success or either caught failure.
                RelativeLayout relativeLayout = findViewById(R.id.loadSpace);
                runOnUiThread(() -> {
                    relativeLayout.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    /**
     * Never throws; on a parse error it returns an empty JSONObject, which getLastSevenDaysData
     * reads as all zeros.
     */
    private JSONObject parseJsonData(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Builds seven entries, oldest first. The loop runs i from 6 down to 0 and steps back i days
     * from now, so six days ago lands at x = 0 and today at x = 6. Each date is formatted as month
     * and day without leading zeros and used as the key into jsonData.
     */
    private List<Entry> getLastSevenDaysData(JSONObject jsonData) {
        List<Entry> entries = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.getDefault());

        for (int i = 6; i >= 0; i--) {
            // A fresh Calendar on each pass keeps every offset relative to now instead of piling
            // up.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -i);
            String dateStr = sdf.format(calendar.getTime());
            int value = 0;
            try {
                if (jsonData.has(dateStr)) {
                    // A key that is absent, or whose value is not an integer, leaves the value at
                    // 0.
                    value = jsonData.getInt(dateStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            entries.add(new Entry(6 - i, value));
        }
        return entries;
    }

    private void loadStatsData(List<Entry> entries) {
        LineDataSet dataSet = new LineDataSet(entries, "访问人数");
        dataSet.setColor(getResources().getColor(android.R.color.holo_blue_light));
        dataSet.setValueTextColor(getResources().getColor(android.R.color.black));
        dataSet.setCircleColor(getResources().getColor(android.R.color.holo_blue_light));
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(4f);
        dataSet.setDrawValues(true);
        // Shows point labels as whole numbers; any fraction is truncated by the int cast.
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value);
            }
        });

        LineData lineData = new LineData(dataSet);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 gives one label per whole x index, and IndexAxisValueFormatter maps index
        // k to labels[k].
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(getLastSevenDaysLabels()));

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setGranularity(1f);
        // Pins the y-axis at 0 because the plotted counts are not negative.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        Description description = new Description();
        description.setText("近七日访问人数统计图");
        description.setTextSize(9f);
        description.setPosition(lineChart.getWidth() - 50, lineChart.getHeight() - 10);
        lineChart.setDescription(description);

        lineChart.setData(lineData);
        lineChart.getDescription().setEnabled(true);
        // Animates the x-axis over 1000 ms; invalidate makes the chart redraw with the new data.
        lineChart.animateX(1000);
        lineChart.invalidate();
    }

    /**
     * Uses the same loop and format as getLastSevenDaysData, so labels[k] is the date key behind
     * entry k.
     */
    private String[] getLastSevenDaysLabels() {
        String[] labels = new String[7];
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.getDefault());

        for (int i = 6; i >= 0; i--) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -i);
            labels[6 - i] = sdf.format(calendar.getTime());
        }
        return labels;
    }

    /**
     * Does nothing until loadStatsData has run, since it reads data set 0 from the chart's current
     * data.
     */
    public void setFiller(View view){
        LineData lineData = (LineData) lineChart.getData();
        if (lineData == null) {
            ((RadioButton) view).setChecked(isFiller);
            return;
        }
        // The chart holds only the one data set built in loadStatsData.
        LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(0);

        // The flag holds the current state, so this branch applies the opposite one.
        if (isFiller){
            dataSet.setDrawFilled(false);
        }else {
            int fillColor = ContextCompat.getColor(this, android.R.color.holo_blue_light);
            // The fill fades from holo blue at the top to fully transparent at the bottom.
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{fillColor, 0x00000000}
            );

            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            dataSet.setDrawFilled(true);
            dataSet.setFillDrawable(gradientDrawable);
        }

        lineChart.invalidate();

        // A RadioButton cannot be unchecked by tapping it, so the explicit setChecked is what
        // clears it when the style is switched off.
        isFiller = !isFiller;
        RadioButton radioButton = (RadioButton) view;
        radioButton.setChecked(isFiller);
    }

    /**
     * Toggles the first data set between straight segments and cubic Bezier curves. It follows the
     * same pattern as setFiller: with no chart data it only resets the radio button, and otherwise
     * it applies the opposite of isCurve, redraws, and then flips the flag.
     */
    public void setCurve(View view){
        LineData lineData = (LineData) lineChart.getData();
        if (lineData == null) {
            ((RadioButton) view).setChecked(isCurve);
            return;
        }
        LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(0);

        if (isCurve){
            dataSet.setMode(LineDataSet.Mode.LINEAR);
        }else {
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        }

        lineChart.invalidate();

        isCurve = !isCurve;
        RadioButton radioButton = (RadioButton) view;
        radioButton.setChecked(isCurve);
    }

    /**
     * Toggles whether point circles and icons are drawn, hiding both while isVertex is true and
     * showing both otherwise. Like setFiller, it does nothing but reset the radio button until the
     * chart has data.
     */
    public void setVertex(View view){
        LineData lineData = (LineData) lineChart.getData();
        if (lineData == null) {
            ((RadioButton) view).setChecked(isVertex);
            return;
        }
        LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(0);

        if (isVertex){
            dataSet.setDrawIcons(false);
            dataSet.setDrawCircles(false);
        }else {
            dataSet.setDrawIcons(true);
            dataSet.setDrawCircles(true);
        }

        lineChart.invalidate();

        isVertex = !isVertex;
        RadioButton radioButton = (RadioButton) view;
        radioButton.setChecked(isVertex);
    }

    public void end(View view){
        finish();
    }
}
