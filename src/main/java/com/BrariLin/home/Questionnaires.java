/*
 * Runs a paged questionnaire. On start it tells the server the user is taking part and gets back
 * the question list. It builds one vertical page per question plus a final message page inside the
 * space container, and shows one page at a time. Answers go into the shared body array, one string
 * slot per page, written by radio-button clicks and text watchers. up and down move position and
 * call setView, and the submit button appears only on the last page. submit sends body to the
 * server and, on success, tells Home and shows the success panel.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaires extends AppCompatActivity {
    /**
     * Kept so the worker-thread code and the lambdas can use the activity as a Context.
     */
    private Activity instance;
    private TextView start;
    /**
     * Zero-based index of the page on screen; the counter label shows position + 1.
     */
    private int position = 0;
    /**
     * Pages in display order, where index i matches body[i] and the message page is last.
     */
    private List<View> views;
    /**
     * Number of pages, which is the question count plus one message page. It stays 0 until loading
     * succeeds, so down then meets its guard at once (0 >= -1) and only shows a toast.
     */
    private int total = 0;
    private String[] body;
    private RelativeLayout space;
    /**
     * The participate and submit commands both post to this endpoint.
     */
    private final String URL = My.url + "main/user/Questionnaires.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questionnaires);

        instance = this;
        space = findViewById(R.id.space);
        views = new ArrayList<>();
        // Eight empty slots until the questions load, then one per page. Page i writes body[i], so
        // unanswered pages are sent as "". The closing message goes to body[total - 1].
        body = new String[]{"", "", "", "", "", "", "", ""};
        start = findViewById(R.id.start);

        // The counter starts at "1" from the layout, and no page exists until loadData's queued
        // work runs.
        loadData();
    }

    /**
     * Builds the pages on a worker thread. Each view is created there, and every addView is posted
     * with runOnUiThread, so the views join the layout in the order posted. Module.endDialog runs
     * after the try, whatever the outcome.
     */
    private void loadData() {
        Module.loadDialog(this);

        new Thread() {
            @Override
            public void run() {
                try {
                    // 通知参与问卷
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "participate")
                            .build();

                    String res = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("code");
                    // Code 1 means success, and data is a JSON array sent as a string, so it is
                    // read with getString and parsed a second time.
                    if (code == 1) {
                        JSONArray data = new JSONArray(jsonObject.getString("data"));
                        // For example, 5 questions give total 6: pages 0 to 4 are questions and
                        // page 5 is the message page.
                        total = data.length() + 1;
                        body = new String[total];
                        // Every slot starts as "", so a page never answered is sent as an empty
                        // string and not as null.
                        java.util.Arrays.fill(body, "");

                        // 终点
                        TextView end = findViewById(R.id.end);
                        // The end label shows the total page count, including the message page.
                        runOnUiThread(() -> end.setText(String.valueOf(total)));

                        for (int i = 0; i < data.length(); i++) {
                            LinearLayout linearLayout = new LinearLayout(instance);
                            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            // Only the first question page starts visible; setView reveals the
                            // others later.
                            if (i != 0)
                                linearLayout.setVisibility(View.GONE);

                            runOnUiThread(() -> space.addView(linearLayout));
                            // views.add runs at once on the worker while the addView call is
                            // queued, so index i in views still matches question i.
                            views.add(linearLayout);

                            JSONObject data1 = data.getJSONObject(i);
                            String ask = data1.getString("ask");
                            // 问题
                            TextView textView = new TextView(instance);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            textView.setText(ask);
                            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                            textView.setTextSize(17);
                            LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) textView.getLayoutParams();
                            layoutParams4.setMargins(30, 30, 30, 30);
                            textView.setLayoutParams(layoutParams4);
                            runOnUiThread(() -> linearLayout.addView(textView));

                            // 选项
                            RadioGroup radioGroup = new RadioGroup(instance);
                            radioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            radioGroup.setOrientation(LinearLayout.VERTICAL);
                            runOnUiThread(() -> linearLayout.addView(radioGroup));

                            // component and answer are read by the same index. component[x]
                            // chooses the widget, and answer[x] is the label for a "select" entry.
                            // Any other component value builds nothing.
                            JSONArray component = data1.getJSONArray("component");
                            JSONArray answer = data1.getJSONArray("answer");
                            for (int x = 0; x < component.length(); x++) {
                                String item = component.getString(x);
                                if (item.equals("select")) {
                                    RadioButton radioButton = new RadioButton(instance);
                                    radioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) radioButton.getLayoutParams();
                                    layoutParams.setMargins(15, 0, 30, 0);
                                    radioButton.setLayoutParams(layoutParams);
                                    radioButton.setText(answer.getString(x));
                                    // Copies of the loop indexes, because the click lambda can
                                    // only capture effectively final variables.
                                    int finalI = i;
                                    int finalX = x;
                                    // Clicking option x stores its index as text. For example,
                                    // picking the third option on page 2 sets body[2] = "2".
                                    radioButton.setOnClickListener(view -> body[finalI] = String.valueOf(finalX));
                                    runOnUiThread(() -> radioGroup.addView(radioButton));
                                } else if (item.equals("fill")) {
                                    CardView cardView = new CardView(instance);
                                    cardView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    cardView.setRadius(30);
                                    cardView.setElevation(0);
                                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                                    layoutParams1.setMargins(30, 30, 30, 30);
                                    cardView.setLayoutParams(layoutParams1);
                                    runOnUiThread(() -> linearLayout.addView(cardView));

                                    // 输入框
                                    EditText editText = new EditText(instance);
                                    editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    editText.setBackgroundColor(ContextCompat.getColor(instance, R.color.fa));
                                    editText.setTextSize(13);
                                    editText.setPadding(30, 30, 30, 30);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        editText.setTextCursorDrawable(R.drawable.custom_cursor);
                                    }
                                    editText.setMaxLines(1);
                                    editText.setMaxEms(20);
                                    editText.setHint("输入其他");
                                    int finalI2 = i;
                                    editText.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            // Typing overwrites the same slot a radio click
                                            // writes, so whichever of the two happened last is
                                            // sent.
                                            body[finalI2] = editText.getText().toString();
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                        }
                                    });

                                    runOnUiThread(() -> cardView.addView(editText));
                                }
                            }
                        }

                        // 留言
                        LinearLayout linearLayout = new LinearLayout(instance);
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setVisibility(View.GONE);
                        runOnUiThread(() -> space.addView(linearLayout));
                        views.add(linearLayout);

                        CardView cardView = new CardView(instance);
                        // Fixed height of 100 dp, converted to pixels.
                        cardView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Module.dpToPx(instance,100)));
                        cardView.setRadius(30);
                        cardView.setElevation(0);
                        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                        layoutParams1.setMargins(30, 30, 30, 30);
                        cardView.setLayoutParams(layoutParams1);
                        runOnUiThread(() -> linearLayout.addView(cardView));

                        // 输入框
                        EditText editText = new EditText(instance);
                        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        editText.setBackgroundColor(ContextCompat.getColor(instance, R.color.fa));
                        editText.setTextSize(13);
                        editText.setPadding(30, 30, 30, 30);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            editText.setTextCursorDrawable(R.drawable.custom_cursor);
                        }
                        editText.setMaxLines(1);
                        editText.setMaxEms(100);
                        editText.setHint("输入你最后的留言");
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The message text always takes the last slot of body.
                                body[total - 1] = editText.getText().toString();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        runOnUiThread(() -> cardView.addView(editText));
                    } else {
                        // Any other code shows the server's msg and builds no pages, so total
                        // stays 0 and navigation does not move.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure during the request shows a connection message.
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    // A bad response or a question object missing a key shows a load-failure
                    // message. Pages already queued before the failure stay in place.
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                Module.endDialog();
            }
        }.start();
    }

    /**
     * Makes only the page at position visible and hides every other page; with an empty list it
     * does nothing.
     */
    private void setView() {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (i == position) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    // 上一题
    public void up(View view) {
        // On the first page it only shows a toast and does not move.
        if (position == 0) {
            Module.ta(this, "已经是第一个了");
        } else {
            position--;
            start.setText(String.valueOf(position + 1));
            setView();
            // Stepping back always lands before the last page, so the submit button is hidden.
            TextView submit = findViewById(R.id.submit);
            submit.setVisibility(View.GONE);
        }
    }

    // 下一题
    public void down(View view) {
        // The guard uses >=, so when nothing has loaded and total is 0, the toast shows and
        // position does not move.
        if (position >= total - 1) {
            Module.ta(this, "已经是最后一个了");
        } else {
            position++;
            start.setText(String.valueOf(position + 1));
            setView();
            // With total 6, moving from page 4 to page 5 reaches the message page and reveals
            // submit.
            if (position == total - 1) {
                TextView submit = findViewById(R.id.submit);
                submit.setVisibility(View.VISIBLE);
            }
        }
    }

    // 提交
    public void submit(View view) {
        // Sends body as it stands; no check is made that every question has an answer.
        Module.loadDialog(this);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Serialised as a JSON array of strings in page order, such as
                    // ["1","","text",...], one slot per page.
                    String data = new Gson().toJson(body);
                    // 提交问卷答案
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "submit")
                            .add("data", data)
                            .build();

                    String res = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // The server's msg is shown in every case. Only on code 1 does it end the
                    // questionnaire in Home and show the success overlay.
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            ((Home) Home.instance).endQuestionnaires();
                            RelativeLayout success = findViewById(R.id.success);
                            success.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                // The loading dialog closes after both success and failure.
                Module.endDialog();
            }
        }.start();
    }

    /**
     * Closes the screen; it is called from the layout, including from the success panel.
     */
    public void end(View view) {
        finish();
    }
}
