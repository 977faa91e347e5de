/*
 * Shows the custom prizes of one prize pool and lets the admin add a prize, open the pool's
 * settings screen, open one prize's detail screen, or delete the whole pool. onCreate reads the
 * pool id, name and money from the launching intent, sets up two spinners whose listeners keep the
 * `type` and `unit` fields in step with the add form, and then calls loadData. Each network call
 * runs on a new background thread, posts to one admin endpoint with a "command" field, and hands
 * its result back through runOnUiThread. Results from the child screens arrive in
 * onActivityResult, which either passes changed name and money on to this screen's caller or
 * patches the list row at the public `position` field.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.cardEnd;
import static com.BrariLin.assist.Module.cardStart;
import static com.BrariLin.assist.Module.dialog;
import static com.BrariLin.assist.Module.endInput;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiPrizeCustomizeAdapter;
import com.BrariLin.project.ApiPrizeCustomizeBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiPrizeCustomize extends AppCompatActivity {

    /**
     * Request code for ApiPrizeSet; its result is passed on to this screen's own caller rather
     * than changing the list.
     */
    private final int UPDATE_PRIZE_CODE = 1;
    /**
     * Request code for ApiPrizeCustomizeQuery; its result is applied to a single row of the list
     * through updateListItem.
     */
    private final int UPDATE_PRIZE_CODE_2 = 2;
    /**
     * Every request in this screen goes to this endpoint, and only the "command" field tells the
     * server which operation to run.
     */
    private final String URL = My.url + "main/backend/prize/Admin.php";
    private RelativeLayout loadSpace;
    private RecyclerView list;
    private LinearLayout emptySpace;
    /**
     * Pool id from the intent, sent as "id" by the list, add and delete requests.
     */
    private String id_2;
    /**
     * Kept so they can be forwarded to ApiPrizeSet and replaced when that screen reports a change.
     */
    private String name, money;
    /**
     * API values of the current form choice. The defaults match position 0 of each spinner ("积分"
     * is "money", "天" is "day"). addPrize reads both fields when its thread builds the request.
     */
    private String type = "money", unit = "day";
    /**
     * Stays null until loadData gets a code 1 response; each later successful load replaces it
     * with a new adapter.
     */
    private ApiPrizeCustomizeAdapter myListAdapter;
    /**
     * Held so lambdas run from background threads can use the activity for toasts and as the
     * adapter's owner.
     */
    private Activity instance;
    /**
     * Index of the row whose detail screen was opened; updateListItem skips row updates when it is
     * -1.
     */
    public int position;
    /**
     * Record which overlay is open so onBackPressed can close it before leaving the screen.
     */
    public boolean isOperate, isDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_prize_customize);
        instance = this;
        // Application context is used for the Glide load below, so the image request is tied to
        // the application rather than to this activity.
        Context context = getApplicationContext();

        //获取传值
        Intent intent = getIntent();
        id_2 = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        money = intent.getStringExtra("money");
        TextView title = findViewById(R.id.title);
        title.setText(name);

        //设置加载动画
        GifImageView load1 = findViewById(R.id.load);
        load1.setImageResource(R.drawable.load);

        //设置底部小白条
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        //获取组件对象
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        emptySpace = findViewById(R.id.emptySpace);
        Spinner spinner1 = findViewById(R.id.spinner1);
        Spinner spinner2 = findViewById(R.id.spinner2);

        // Spinners are set up before the first load so `type` and the visible input fields already
        // match position 0 when the user opens the add dialog.
        loadTypeSpinner(spinner1);
        loadUnitSpinner(spinner2);
        loadData();
    }

    /**
     * Posts "prize_data_list" for this pool. On code 1 it parses the "data" array into beans,
     * turns type codes into Chinese labels and replaces the adapter. On another code it toasts the
     * server's "msg". A network failure shows a retry view, and bad JSON shows an error view
     * without retry.
     */
    private void loadData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    //准备提交的数据
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "prize_data_list")
                            .add("id", id_2)
                            .build();

                    //发送请求
                    String data = http(URL, requestBody);
                    JSONObject json = new JSONObject(data);
                    // The server's "code" decides the path: 1 means the list follows in "data",
                    // anything else means "msg" holds the reason.
                    int code = json.getInt("code");

                    if (code == 1) {
                        List<ApiPrizeCustomizeBean> item = new ArrayList<>();
                        data = json.getString("data");
                        Gson gson = new Gson();
                        // A TypeToken keeps the generic type for Gson, so each prize is read as a
                        // map of string fields.
                        Type tt = new TypeToken<List<Map<String, String>>>() {
                        }.getType();
                        List<Map<String, String>> list_data = gson.fromJson(data, tt);

                        //判断是否为空
                        if (list_data.size() == 0) {
                            // An empty list shows the empty placeholder. The bottom bar is only
                            // revealed when at least one prize exists.
                            runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else {
                            runOnUiThread(() -> {
                                emptySpace.setVisibility(View.GONE);
                                RelativeLayout bottom = findViewById(R.id.bottomSpace);
                                bottom.setVisibility(View.VISIBLE);
                            });
                        }

                        for (Map<String, String> map : list_data) {
                            ApiPrizeCustomizeBean bean = new ApiPrizeCustomizeBean();
                            bean.name = map.get("name");
                            // This local `type` hides the field of the same name, so parsing rows
                            // never changes the add form's selection.
                            String type = map.get("type");
                            bean.num = map.get("num");
                            bean.title = map.get("title");
                            bean.content = map.get("content");
                            // Example: type "vip" with unit "hour" gives bean.type "会员" and
                            // bean.unit "时". Only vip rows get a unit. An unknown type code is
                            // shown as it came from the server.
                            type = switch (type) {
                                case "money" -> "积分";
                                case "vip" -> {
                                    bean.unit = castToUnit(map.get("unit"));
                                    yield "会员";
                                }
                                case "title" -> "称号";
                                case "text" -> "文本";
                                default -> type;
                            };
                            bean.type = type;
                            bean.chance = map.get("chance");
                            bean.id = map.get("id");
                            item.add(bean);
                        }

                        // A new adapter is built on every successful load, so the rows always
                        // match the latest server data. The scroll view then returns to the top.
                        runOnUiThread(() -> {
                            //设置列表样式
                            LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                            list.setLayoutManager(layoutManager);
                            myListAdapter = new ApiPrizeCustomizeAdapter(item, instance);
                            list.setAdapter(myListAdapter);

                            NestedScrollView scroll = findViewById(R.id.scroll);
                            scroll.smoothScrollTo(0, 0);
                        });

                    } else {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> ta(instance, msg));
                    }

                } catch (IOException e) {
                    // Network failure replaces the content with an error view whose action calls
                    // loadData again.
                    runOnUiThread(() -> requestErrorView(findViewById(R.id.contentSpace), ApiPrizeCustomize.this::loadData));
                } catch (JSONException e) {
                    // A malformed response gets an error view with an empty action, the false flag
                    // and the JSON error message, so no retry is offered.
                    runOnUiThread(
                            () -> requestErrorView(
                                    findViewById(R.id.contentSpace),
                                    () -> {
                                    },
                                    false,
                                    getResources().getString(R.string.json_error)
                            )
                    );
                }

                // Runs after success and after either caught exception, so the loading animation
                // is hidden in all three cases.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Fills the unit spinner with Chinese labels and stores each choice as an API unit, e.g.
     * choosing "时" sets `unit` to "hour".
     */
    private void loadUnitSpinner(Spinner spinner) {
        // 定义下拉列表中的选项
        List<String> options = new ArrayList<>();
        options.add("天");
        options.add("时");
        options.add("分");
        options.add("秒");

        // 创建适配器将数据和样式绑定到Spinner上
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                options);

        // 设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 设置适配器
        spinner.setAdapter(adapter);
        // Position 0 ("天") matches the field's default of "day".
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectedUnit = parentView.getItemAtPosition(position).toString();
                unit = castToUnit(selectedUnit);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Fills the type spinner. Each choice is stored in `type` as an API code and changes which
     * inputs the add dialog shows.
     */
    private void loadTypeSpinner(Spinner spinner) {
        // 定义下拉列表中的选项
        List<String> options = new ArrayList<>();
        options.add("积分");
        options.add("会员");
        options.add("称号");
        options.add("文本");

        // 创建适配器将数据和样式绑定到Spinner上
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                options
        );

        // 设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 设置适配器
        spinner.setAdapter(adapter);
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                type = parentView.getItemAtPosition(position).toString();
                // The default branch keeps the label unchanged. Such a value matches no case
                // below, so visibility stays as it was.
                type = switch (type) {
                    case "积分" -> "money";
                    case "会员" -> "vip";
                    case "称号" -> "title";
                    case "文本" -> "text";
                    default -> type;
                };
                // Visibility rules: vip shows the unit row and the number field, money shows the
                // number field only, title shows only the title card, and text shows only the
                // content card.
                LinearLayout unitSpace = findViewById(R.id.unitSpace);
                EditText numEdit = findViewById(R.id.numEdit);
                CardView titleEditSpace = findViewById(R.id.titleEditSpace);
                CardView contentEditSpace = findViewById(R.id.contentEditSpace);
                switch (type) {
                    case "vip": {
                        unitSpace.setVisibility(View.VISIBLE);
                        numEdit.setVisibility(View.VISIBLE);
                        titleEditSpace.setVisibility(View.GONE);
                        contentEditSpace.setVisibility(View.GONE);
                        break;
                    }

                    case "money": {
                        unitSpace.setVisibility(View.GONE);
                        numEdit.setVisibility(View.VISIBLE);
                        titleEditSpace.setVisibility(View.GONE);
                        contentEditSpace.setVisibility(View.GONE);
                        break;
                    }

                    case "title": {
                        unitSpace.setVisibility(View.GONE);
                        numEdit.setVisibility(View.GONE);
                        titleEditSpace.setVisibility(View.VISIBLE);
                        contentEditSpace.setVisibility(View.GONE);
                        break;
                    }

                    case "text": {
                        unitSpace.setVisibility(View.GONE);
                        numEdit.setVisibility(View.GONE);
                        titleEditSpace.setVisibility(View.GONE);
                        contentEditSpace.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    // 在中文单位与接口单位之间互相转换
    private String castToUnit(String unit) {
        // The mapping works both ways, e.g. "分" becomes "min" and "min" becomes "分". Any other
        // string is returned unchanged.
        unit = switch (unit) {
            case "天" -> "day";
            case "时" -> "hour";
            case "分" -> "min";
            case "秒" -> "second";
            case "day" -> "天";
            case "hour" -> "时";
            case "min" -> "分";
            case "second" -> "秒";
            default -> unit;
        };
        return unit;
    }

    public void operateStart(View view) {
        // The flag is set first so that a back press during the animation closes the panel instead
        // of the screen.
        isOperate = true;
        bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isOperate = false;
        bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * Opens the add dialog. operateEnd also clears isOperate, so only the dialog flag stays set.
     */
    public void addPrize(View view) {
        isDialog = true;
        cardStart(findViewById(R.id.dialogSpace));
        operateEnd(null);
    }

    public void dialogEnd(View view) {
        isDialog = false;
        cardEnd(findViewById(R.id.dialogSpace));
        // Called after a successful add and on back press, as well as from the view.
        endInput(findViewById(R.id.nameEdit));
    }

    /**
     * Checks the add form and then sends it. Name and chance are always required, and the other
     * required field depends on `type`. Inputs hidden for the current type are still read and sent
     * with whatever text they hold.
     */
    public void add(View view) {
        final String name = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
        final String num = ((EditText) findViewById(R.id.numEdit)).getText().toString();
        String chance = ((EditText) findViewById(R.id.chanceEdit)).getText().toString();
        final String content = ((EditText) findViewById(R.id.contentEdit)).getText().toString();
        final String title = ((EditText) findViewById(R.id.titleEdit)).getText().toString();

        if (name.equals("") || chance.equals("")) {
            ta(instance, "请输入完整");
            return;
        }

        switch (type) {
            case "vip", "money" -> {
                if (num.equals("")) {
                    ta(this, "数量不能为空");
                    return;
                }
            }
            case "title" -> {
                if (title.equals("")) {
                    ta(this, "称号不能为空");
                    return;
                }
            }
            case "text" -> {
                if (content.equals("")) {
                    ta(this, "内容不能为空");
                    return;
                }
            }
        }

        // Cuts chance to two decimals without rounding, e.g. "12.3456" becomes "12.34". "12.34",
        // "5" and ".123" do not match the pattern and are left as they are.
        if (chance.contains(".") && chance.matches("\\d+\\.\\d{3,}")) {
            chance = chance.substring(0, chance.indexOf('.') + 3);
        }

        addPrize(name, num, chance, content, title);
    }

    /**
     * Posts "prize_data_add" with every form value plus the current `type` and `unit`. The
     * server's message is always toasted. Only on code 1 is the list reloaded, the form reset and
     * the dialog closed.
     */
    private void addPrize(String name, String num, String chance, String content, String title) {
        new Thread() {
            @Override
            public void run() {
                try {
                    //准备提交的数据
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "prize_data_add")
                            .add("name", name)
                            .add("num", num)
                            .add("type", type)
                            .add("unit", unit)
                            .add("chance", chance)
                            .add("content", content)
                            .add("title", title)
                            .add("id", id_2)
                            .build();

                    //发送请求
                    String data = http(URL, requestBody);
                    JSONObject json = new JSONObject(data);
                    final int code = json.getInt("code");
                    String msg = json.getString("msg");

                    runOnUiThread(() -> {
                        ta(instance, msg);

                        if (code == 1) {
                            loadData();
                            // Resetting after the reload is started leaves the new list
                            // unaffected. The spinners returning to position 0 bring their fields
                            // back to the defaults through their listeners once the selection
                            // actually changes.
                            reset();
                            dialogEnd(null);
                        }
                    });

                } catch (IOException e) {
                    // Add failures only toast, so the dialog and its inputs stay open for another
                    // try.
                    runOnUiThread(() -> ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Opens the pool settings screen with the current name, money and id. Any change comes back
     * under UPDATE_PRIZE_CODE.
     */
    public void setPrize(View view) {
        Intent intent = new Intent(this, ApiPrizeSet.class);
        intent.putExtra("name", name);
        intent.putExtra("money", money);
        intent.putExtra("id", id_2);
        startActivityForResult(intent, UPDATE_PRIZE_CODE);
        operateEnd(null);
    }

    /**
     * Opens the detail screen for one prize with the given values. Its result comes back under
     * UPDATE_PRIZE_CODE_2 and is applied to the row at `position`.
     */
    @SuppressWarnings("SameParameterValue")
    public void prizeCustomizeQuery(String name, String num, String chance, String type, String unit, String id, String title, String content) {
        Intent intent = new Intent(this, ApiPrizeCustomizeQuery.class);
        intent.putExtra("name", name);
        intent.putExtra("num", num);
        intent.putExtra("chance", chance);
        intent.putExtra("type", type);
        intent.putExtra("unit", unit);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("id", id);
        startActivityForResult(intent, UPDATE_PRIZE_CODE_2);
    }

    /**
     * After confirmation, posts "prize_delete" with type "api_prize_customize" for this pool id.
     * On code 1 it returns RESULT_OK with "delete" set to the caller and closes this screen.
     */
    public void delete(View view) {
        dialog(this, "是否确定要删除该抽奖？", () -> {
            new Thread() {
                @Override
                public void run() {
                    try {
                        //准备提交的数据
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "prize_delete")
                                .add("type", "api_prize_customize")
                                .add("id", id_2)
                                .build();

                        //发送请求
                        String data = http(URL, requestBody);
                        JSONObject json = new JSONObject(data);
                        final int code = json.getInt("code");
                        String msg = json.getString("msg");

                        runOnUiThread(() -> {
                            ta(instance, msg);

                            if (code == 1) {
                                Intent intent = new Intent();
                                intent.putExtra("delete", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

                    } catch (IOException e) {
                        runOnUiThread(() -> ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }, "删除");
    }

    /**
     * Clears the name, number and chance inputs and hides the unit row, since position 0 of the
     * type spinner is "money", which has no unit.
     */
    private void reset() {
        ((EditText) findViewById(R.id.nameEdit)).setText("");
        ((EditText) findViewById(R.id.numEdit)).setText("");
        ((EditText) findViewById(R.id.chanceEdit)).setText("");
        findViewById(R.id.unitSpace).setVisibility(View.GONE);
        ((Spinner) findViewById(R.id.spinner1)).setSelection(0);
        ((Spinner) findViewById(R.id.spinner2)).setSelection(0);
    }

    /**
     * A "delete" flag removes the row at `position` and stops there. Otherwise each true set* flag
     * replaces one bean field, e.g. setChance copies the "chance" extra. Content is read from the
     * "text" extra. The row is then redrawn.
     */
    private void updateListItem(ApiPrizeCustomizeAdapter myListAdapter, Intent data, int position) {
        //处理删除操作
        if (data.getBooleanExtra("delete", false)) {
            myListAdapter.removeItem(position);
            return;
        }

        if (position == -1) return;

        ApiPrizeCustomizeBean bean = myListAdapter.data.get(position);
        if (data.getBooleanExtra("setName", false))
            bean.name = data.getStringExtra("name");
        if (data.getBooleanExtra("setNum", false))
            bean.num = data.getStringExtra("num");
        if (data.getBooleanExtra("setChance", false))
            bean.chance = data.getStringExtra("chance");
        if (data.getBooleanExtra("setType", false))
            bean.type = data.getStringExtra("type");
        if (data.getBooleanExtra("setUnit", false))
            bean.unit = data.getStringExtra("unit");
        if (data.getBooleanExtra("setTitle", false))
            bean.title = data.getStringExtra("title");
        if (data.getBooleanExtra("setText", false))
            bean.content = data.getStringExtra("text");
        myListAdapter.notifyItemChanged(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child screens change nothing. When the result is OK, `data` is used
        // without a null check.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case UPDATE_PRIZE_CODE -> {
                // A fresh intent carries only the fields the settings screen reported as changed,
                // so the caller sees the same setName and setMoney flags.
                Intent intent = new Intent();

                if (data.getBooleanExtra("setName", false)) {
                    name = data.getStringExtra("name");
                    intent.putExtra("setName", true);
                    intent.putExtra("name", name);
                    TextView title = findViewById(R.id.title);
                    title.setText(name);
                }

                if (data.getBooleanExtra("setMoney", false)) {
                    money = data.getStringExtra("money");
                    intent.putExtra("setMoney", true);
                    intent.putExtra("money", money);
                }

                // setResult does not finish this screen. The caller receives this result when the
                // screen closes later.
                setResult(RESULT_OK, intent);
            }
            case UPDATE_PRIZE_CODE_2 ->
                    updateListItem(myListAdapter, data, position);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the operate panel first, then the add dialog, and leaves the screen only
        // when neither is open.
        if (isOperate)
            operateEnd(null);
        else if (isDialog)
            dialogEnd(null);
        else
            finish();
    }

    /**
     * Click handler that closes the screen without setting a result, so any result set earlier in
     * onActivityResult is kept.
     */
    public void end(View view) {
        finish();
    }

}
