/*
 * Fetches usage statistics for registrations, logins and app starts from the server, shows them as
 * nine count labels and three seven-day line charts, and offers admin actions on them. onCreate
 * calls loadData, which fetches one JSON reply on a worker thread and, on the UI thread, passes
 * each day-keyed series through parseJsonData and getLastSevenDaysData into loadStatsData. The
 * style handlers only act once a chart holds data, and they keep per-chart flags that must stay in
 * step with their radio buttons. The operate panel, tracked by isOperate, holds the config,
 * synchronize and reset actions. The state field is shared with ApiStatisticConfig through an
 * intent extra and the activity result.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiStatistic extends AppCompatActivity
{
    /**
     * These per-chart flags mirror the current chart style and its radio button. Filler and curve
     * start off. Vertex starts on, matching the circles a new LineDataSet draws by default.
     */
    private boolean isLoginFiller = false;
    private boolean isRegisterFiller = false;
    private boolean isStartFiller = false;
    private boolean isLoginCurve = false;
    private boolean isRegisterCurve = false;
    private boolean isStartCurve = false;
    private boolean isLoginVertex = true;
    private boolean isRegisterVertex = true;
    private boolean isStartVertex = true;

    LineChart registerChart;
    LineChart loginChart;
    LineChart startChart;
    /**
     * Holds this activity so that callbacks posted from worker threads can pass it to Module.ta
     * together with a message.
     */
    Activity instance;
    /**
     * True between operateStart and operateEnd; onBackPressed reads it to close the panel instead
     * of finishing the activity.
     */
    private boolean isOperate;
    /**
     * Holds the server's "statistic" value from the last successful load. It is sent to
     * ApiStatisticConfig as the "state" extra and replaced by the value that screen returns.
     */
    int state;

    /**
     * Request code used to recognise the config screen's result in onActivityResult.
     */
    private final int UPDATE_STATE_CODE = 1;
    /**
     * Endpoint for the three commands sent from this screen: statistic, synchronize and upload.
     */
    final String api = My.url + "main/backend/statistic/Admin.php";

    // 主要方法

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_statistic);

        instance = this;
        Context mContext = getApplicationContext();

        // 加载操作图标
        ImageView operate = findViewById(R.id.operate);
        Glide.with(mContext)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        registerChart = findViewById(R.id.registerChart);
        loginChart = findViewById(R.id.loginChart);
        startChart = findViewById(R.id.startChart);

        GifImageView img = findViewById(R.id.load);
        img.setImageResource(R.drawable.load);

        // The reply arrives asynchronously, so the charts have no data until it does, and style
        // taps made before then leave their flags unchanged.
        loadData();
    }

    final void loadData()
    {
        // loadSpace is shown before the request and hidden at the end of run on every path,
        // including both error paths.
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);

        // The request runs on a plain thread, and every view change is posted back with
        // runOnUiThread because views may only be touched on the UI thread.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // 构建请求参数
                    RequestBody data = new HttpBody()
                            .add("user", My.user)
                            .add("command", "statistic")
                            .build();

                    // 发送HTTP请求
                    String result = com.BrariLin.assist.Module.http(api, data);
                    // 解析JSON响应
                    JSONObject json = new JSONObject(result);
                    // Any code other than 1 counts as a failure and its msg goes to Module.ta. A
                    // missing field on either branch throws JSONException and leads to the error
                    // view.
                    int code = json.getInt("code");
                    if (code == 1)
                    {
                        // "data" and the three *_data fields arrive as JSON text inside strings,
                        // so each is parsed again. Each series maps day keys in the "M月d日" form to
                        // counts.
                        JSONObject jsonObject = new JSONObject(json.getString("data"));

                        // 提取各个字段信息
                        String total_register = jsonObject.getString("total_register");
                        String moon_register = jsonObject.getString("moon_register");
                        String day_register = jsonObject.getString("day_register");
                        String total_login = jsonObject.getString("total_login");
                        String moon_login = jsonObject.getString("moon_login");
                        String day_login = jsonObject.getString("day_login");
                        String total_start = jsonObject.getString("total_start");
                        String moon_start = jsonObject.getString("moon_start");
                        String day_start = jsonObject.getString("day_start");
                        // state is read with getInt, so a non-numeric value throws JSONException
                        // before anything is posted, and no values are shown.
                        state = jsonObject.getInt("statistic");
                        String register_data = jsonObject.getString("register_data");
                        String login_data = jsonObject.getString("login_data");
                        String start_data = jsonObject.getString("start_data");


                        // All fields are extracted before this post, so a reply with a missing
                        // field leaves the screen untouched rather than half filled.
                        runOnUiThread(() ->
                        {
                            // 根据提取的信息更新 UI
                            ((TextView) findViewById(R.id.totalRegister)).setText(total_register);
                            ((TextView) findViewById(R.id.moonRegister)).setText(moon_register);
                            ((TextView) findViewById(R.id.dayRegister)).setText(day_register);
                            ((TextView) findViewById(R.id.totalLogin)).setText(total_login);
                            ((TextView) findViewById(R.id.moonLogin)).setText(moon_login);
                            ((TextView) findViewById(R.id.dayLogin)).setText(day_login);
                            ((TextView) findViewById(R.id.totalStart)).setText(total_start);
                            ((TextView) findViewById(R.id.moonStart)).setText(moon_start);
                            ((TextView) findViewById(R.id.dayStart)).setText(day_start);

                            // 解析数据
                            JSONObject registerData = parseJsonData(register_data);
                            // If a series string is not valid JSON, parseJsonData returns an empty
                            // object, and that chart shows seven zeros.
                            List<Entry> registerEntries = getLastSevenDaysData(registerData);
                            loadStatsData(registerEntries, registerChart, "注册");

                            JSONObject loginData = parseJsonData(login_data);
                            List<Entry> loginEntries = getLastSevenDaysData(loginData);
                            loadStatsData(loginEntries, loginChart, "登录");

                            JSONObject startData = parseJsonData(start_data);
                            List<Entry> startEntries = getLastSevenDaysData(startData);
                            loadStatsData(startEntries, startChart, "启动");
                        });
                    }
                    else
                    {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, msg));
                    }
                }
                catch (IOException e)
                {
                    // A network failure shows the error view with a retry action. The retry calls
                    // loadData again, which shows loadSpace again and starts a new thread.
                    runOnUiThread(() -> com.BrariLin.assist.Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                }
                catch (JSONException e)
                {
                    // A malformed reply shows the error view with an empty action and the
                    // json_error text, so no retry is offered.
                    runOnUiThread(() -> com.BrariLin.assist.Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }

                // Posted last, and posts from one thread run in order, so the spinner is hidden
                // only after the updates queued above have run.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    // 解析 JSON 数据
    final JSONObject parseJsonData(String jsonString)
    {
        try
        {
            // This method never throws: unparsable input is logged and replaced by an empty
            // object, so callers always get an object to query.
            return new JSONObject(jsonString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    // 获取最近七天的数据
    final List<Entry> getLastSevenDaysData(JSONObject data)
    {
        List<Entry> entries = new ArrayList<>();
        // Keys must match the server's keys exactly. "M" and "d" give no leading zeros, so a
        // zero-padded key would not be found and its day would count as 0.
        SimpleDateFormat inputFormat = new SimpleDateFormat("M月d日", Locale.getDefault());

        // Counting i down from 6 makes x = 6 - i rise: i = 6 is six days ago at x 0, and i = 0 is
        // today at x 6. The result is seven entries in time order.
        for (int i = 6; i >= 0; i--)
        {
            // A fresh Calendar on each pass makes every offset count from now, not from the
            // previous iteration.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -i);
            String date = inputFormat.format(day.getTime());
            // value stays 0 when the day is missing or its value is not an int; the JSONException
            // is only logged.
            int value = 0;

            try
            {
                if (data.has(date))
                {
                    value = data.getInt(date);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            entries.add(new Entry(6 - i, value));
        }

        return entries;
    }

    // 加载统计数据到 LineChart
    final void loadStatsData(List<Entry> entries, LineChart chart, String title)
    {
        // The legend label is the title plus "人数", e.g. "注册" becomes "注册人数".
        LineDataSet dataSet = new LineDataSet(entries, title + "人数");
        dataSet.setColor(getResources().getColor(android.R.color.holo_blue_light));
        dataSet.setValueTextColor(getResources().getColor(android.R.color.black));
        dataSet.setCircleColor(getResources().getColor(android.R.color.holo_blue_light));
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(4f);
        dataSet.setDrawValues(true);
        // The value is cast to int, so a point label reads 3 rather than 3.0.
        dataSet.setValueFormatter(new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float value)
            {
                return String.valueOf((int) value);
            }
        });

        LineData lineData = new LineData(dataSet);

        // 设置日期格式
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 gives one tick per entry index, so IndexAxisValueFormatter maps indices 0
        // to 6 onto the seven labels. getLastSevenDaysLabels walks the days in the same order as
        // getLastSevenDaysData, so label k names the day of the entry at x k.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(getLastSevenDaysLabels()));


        // 设置Y轴（左）为整数
        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setGranularity(1f);
        // The left axis starts at 0 and steps in whole numbers, since the values are counts.
        yAxisLeft.setAxisMinimum(0f);

        // 隐藏Y轴（右）
        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);


        // 设置图表标题
        String description = "近七日" + title + "人数统计图";
        Description t = new Description();
        t.setText(description);
        t.setTextSize(9f);
        // Places the description from the chart's pixel size at the moment of this call: 50 px
        // left of the right edge and 10 px above the bottom.
        t.setPosition(chart.getWidth() - 50, chart.getHeight() - 10);
        chart.setDescription(t);



        // The data is set after the axes and description are configured. animateX then draws the
        // line in from left to right over 1000 ms.
        chart.setData(lineData);

        // 显示图表标题
        chart.getDescription().setEnabled(true);

        chart.animateX(1000);
        chart.invalidate();
    }

    // 获取最近七天的日期标签
    private String[] getLastSevenDaysLabels()
    {
        // Fills labels[0] with six days ago through labels[6] with today, in the same format as
        // the JSON keys, so each axis label equals the key that was looked up.
        String[] labels = new String[7];
        SimpleDateFormat outputFormat = new SimpleDateFormat("M月d日", Locale.getDefault());

        for (int i = 6; i >= 0; i--)
        {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -i);
            labels[6 - i] = outputFormat.format(day.getTime());
        }

        return labels;
    }


    // 样式事件

    // 设置注册图表是否填充
    public void setRegisterFiller(View view)
    {
        // The helper flips its own copy of the boolean, which is passed by value, so the returned
        // flag must be stored back into the field. The same holds for all nine handlers.
        isRegisterFiller = setFiller(registerChart, view, isRegisterFiller);
    }

    // 设置登录图表是否填充
    public void setLoginFiller(View view)
    {
        isLoginFiller = setFiller(loginChart, view, isLoginFiller);
    }

    // 设置启动图表是否填充
    public void setStartFiller(View view)
    {
        isStartFiller = setFiller(startChart, view, isStartFiller);
    }


    // 设置注册图表是否曲线
    public void setRegisterCurve(View view)
    {
        isRegisterCurve = setCurve(registerChart, view, isRegisterCurve);
    }

    // 设置登录图表是否曲线
    public void setLoginCurve(View view)
    {
        isLoginCurve = setCurve(loginChart, view, isLoginCurve);
    }

    // 设置启动图表是否曲线
    public void setStartCurve(View view)
    {
        isStartCurve = setCurve(startChart, view, isStartCurve);
    }

    // 设置注册图表是否显示顶点
    public void setRegisterVertex(View view)
    {
        isRegisterVertex = setVertex(registerChart, view, isRegisterVertex);
    }

    // 设置登录图表是否显示顶点
    public void setLoginVertex(View view)
    {
        isLoginVertex = setVertex(loginChart, view, isLoginVertex);
    }

    // 设置启动图表是否显示顶点
    public void setStartVertex(View view)
    {
        isStartVertex = setVertex(startChart, view, isStartVertex);
    }


    // 设置是否填充
    private boolean setFiller(LineChart chart, View view, boolean isFiller)
    {
        // Without data there is nothing to style, so the button is reset to the current flag. A
        // clicked RadioButton turns itself checked and cannot uncheck itself on a click, so
        // without this reset it would show on while the flag stays off.
        if (chart.getData() == null)
        {
            ((RadioButton) view).setChecked(isFiller);
            return isFiller;
        }
        // Only the first data set is styled; loadStatsData creates exactly one per chart.
        LineDataSet dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);

        if (isFiller)
        {
            dataSet.setDrawFilled(false);
        }
        else
        {
            // 创建渐变色
            int colorStart = ContextCompat.getColor(this, android.R.color.holo_blue_light);
            // 0 is a fully transparent ARGB colour, so the fill fades from the line colour at the
            // top to nothing at the bottom.
            int colorEnd = 0; // 透明色

            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{colorStart, colorEnd}
            );
            gd.setShape(GradientDrawable.RECTANGLE);

            dataSet.setDrawFilled(true);
            dataSet.setFillDrawable(gd);
        }

        chart.invalidate();

        RadioButton button = (RadioButton) view;
        // The flag is flipped after styling and pushed into the button. Otherwise a click on a
        // checked RadioButton would leave it checked even after the fill was turned off.
        isFiller = !isFiller;
        button.setChecked(isFiller);

        return isFiller;
    }

    // 设置是否以曲线显示
    private boolean setCurve(LineChart chart, View view, boolean isCurve)
    {
        if (chart.getData() == null)
        {
            ((RadioButton) view).setChecked(isCurve);
            return isCurve;
        }
        LineDataSet dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);

        // true means the line is currently curved, so it goes back to straight segments. Otherwise
        // it is smoothed with a cubic Bezier.
        if (isCurve)
        {
            dataSet.setMode(LineDataSet.Mode.LINEAR);
        }
        else
        {
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        }

        chart.invalidate();

        RadioButton button = (RadioButton) view;
        isCurve = !isCurve;
        button.setChecked(isCurve);

        return isCurve;
    }

    // 设置是否显示顶点
    public boolean setVertex(LineChart chart, View view, boolean isVertex)
    {
        if (chart.getData() == null)
        {
            ((RadioButton) view).setChecked(isVertex);
            return isVertex;
        }
        LineDataSet dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);

        // Icons and circles are switched together. With vertices on, each point shows a
        // holo_blue_light circle of radius 4 set in loadStatsData.
        if (isVertex)
        {
            dataSet.setDrawIcons(false);
            dataSet.setDrawCircles(false);
        }
        else
        {
            dataSet.setDrawIcons(true);
            dataSet.setDrawCircles(true);
        }

        chart.invalidate();

        RadioButton button = (RadioButton) view;
        isVertex = !isVertex;
        button.setChecked(isVertex);

        return isVertex;
    }


    // 操作事件

    // 设置统计采集状态
    public void statisticConfig(View source)
    {
        // The current state is passed so that the config switch opens in the matching position.
        // The answer comes back in onActivityResult under UPDATE_STATE_CODE.
        Intent intent = new Intent(instance, ApiStatisticConfig.class);
        intent.putExtra("state", state);
        startActivityForResult(intent, UPDATE_STATE_CODE);

        // The panel closes right away; the source argument is not read, so null is fine here.
        operateEnd(null);
    }

    // 开始操作
    public void operateStart(View source)
    {
        isOperate = true;

        com.BrariLin.assist.Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    // 结束操作
    public void operateEnd(View source)
    {
        isOperate = false;

        com.BrariLin.assist.Module.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void synchronize(View source)
    {
        // The worker thread is started from the action given to Module.dialog. operateEnd below
        // runs at once, without waiting for the request.
        com.BrariLin.assist.Module.dialog(this, "是否确定要同步总注册量数据？", () -> new Thread()
        {

            @Override
            public void run()
            {
                try
                {
                    // 构建请求参数
                    RequestBody data = new HttpBody()
                            .add("user", My.user)
                            .add("command", "synchronize")
                            .build();

                    // 发送HTTP请求
                    String result = com.BrariLin.assist.Module.http(api, data);
                    // 解析JSON响应
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");

                    // The server message is passed on for both outcomes. On success, "data" holds
                    // the new total registration count, which only the totalRegister label
                    // receives.
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, msg));

                    if (code == 1)
                    {
                        String register_user_count = json.getString("data");

                        TextView totalRegister = findViewById(R.id.totalRegister);
                        runOnUiThread(() -> totalRegister.setText(register_user_count));
                    }
                }
                catch (IOException e)
                {
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请检查网络连接"));
                }
                catch (JSONException e)
                {
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start());

        operateEnd(null);
    }

    public void updateData(View source)
    {
        // Sends the "upload" command. On success the screen is zeroed locally rather than
        // reloaded, and state is left as it was.
        com.BrariLin.assist.Module.dialog(this, "是否确定要重置所有数据？", () -> new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // 构建请求参数
                    RequestBody data = new HttpBody()
                            .add("user", My.user)
                            .add("command", "upload")
                            .build();

                    // 发送HTTP请求
                    String result = com.BrariLin.assist.Module.http(api, data);
                    // 解析JSON响应
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");

                    runOnUiThread(() ->
                    {
                        com.BrariLin.assist.Module.ta(instance, msg);

                        if (code == 1)
                        {
                            // All nine counters are set to "0" locally; no new statistic request
                            // is made.
                            String total_register = "0";
                            String moon_register = "0";
                            String day_register = "0";
                            String total_login = "0";
                            String moon_login = "0";
                            String day_login = "0";
                            String total_start = "0";
                            String moon_start = "0";
                            String day_start = "0";


                            // 将统计数字重置为 0
                            ((TextView) findViewById(R.id.totalRegister)).setText(total_register);
                            ((TextView) findViewById(R.id.moonRegister)).setText(moon_register);
                            ((TextView) findViewById(R.id.dayRegister)).setText(day_register);
                            ((TextView) findViewById(R.id.totalLogin)).setText(total_login);
                            ((TextView) findViewById(R.id.moonLogin)).setText(moon_login);
                            ((TextView) findViewById(R.id.dayLogin)).setText(day_login);
                            ((TextView) findViewById(R.id.totalStart)).setText(total_start);
                            ((TextView) findViewById(R.id.moonStart)).setText(moon_start);
                            ((TextView) findViewById(R.id.dayStart)).setText(day_start);

                            // 清空图表数据
                            clear(registerChart);
                            // Only the y values are zeroed, so the x positions and day labels stay
                            // as they were.
                            clear(loginChart);
                            clear(startChart);
                        }
                    });
                }
                catch (IOException e)
                {
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请检查网络连接"));
                }
                catch (JSONException e)
                {
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start());

        operateEnd(null);
    }

    private void clear(LineChart chart)
    {
        // A chart that never received data is left as it is.
        LineData lineData = chart.getData();
        if (lineData != null)
        {
            for (ILineDataSet dataSet : lineData.getDataSets())
            {
                for (int i = 0; i < dataSet.getEntryCount(); i++)
                {
                    Entry entry = dataSet.getEntryForIndex(i);
                    entry.setY(0); // 设置Y值为0
                }
            }
            // Recomputes the data's min and max, then the chart's axis ranges, so the Y axis
            // shrinks to the zeroed values before the redraw.
            lineData.notifyDataChanged(); // 通知数据集变化
            chart.notifyDataSetChanged(); // 通知图表数据集变化
            chart.invalidate(); // 刷新图表
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The config screen sets RESULT_OK only after the server accepts a change. Any other
        // result, such as the default cancel on back, leaves state untouched.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == UPDATE_STATE_CODE)
            {
                state = data.getIntExtra("state", 0);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the operate panel; a second back finishes the activity.
        if (isOperate)
        {
            operateEnd(null);
        }
        else
        {
            finish();
        }
    }

    /**
     * Click handler that closes the screen.
     */
    public void end(View v)
    {
        finish();
    }
}
