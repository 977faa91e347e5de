/*
 * Collects a new shop item from an admin form and posts it to a backend script, closing with
 * RESULT_OK when the server accepts it. onCreate fills the unit list and wires three spinners. The
 * type spinner records selectType and shows only the input panels that type needs. The two unit
 * spinners record selectUnit and selectEndUnit. add() reads those fields plus the edit texts,
 * checks the required ones, and builds per-type values. It then posts one form on a worker thread
 * and switches back to the UI thread to report the server's msg and restore the button.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiShopAdd extends AppCompatActivity {
    /**
     * Activity reference kept for the worker thread and UI lambdas, so they don't resolve a
     * captured this.
     */
    private Activity instance;
    private GifImageView loading;
    private Spinner spinner;
    /**
     * Choices for the item-type spinner; the strings double as the case labels in both the
     * visibility switch and the add() switch, so edits must be made in all three places.
     */
    private final List<String> optionsList = new ArrayList<>();
    /**
     * Shared by both unit spinners, so they always offer the same four units in the same order;
     * castToUnit must know every entry.
     */
    private final List<String> dateList = new ArrayList<>();

    /**
     * 存储所选类型
     */
    private String selectType = "无";
    /**
     * 存储所选日期单位
     */
    private String selectUnit = "天";
    /**
     * 存储所选有效期单位
     */
    private String selectEndUnit = "天";
    /**
     *  Api
     */
    private final String URL = My.url + "main/backend/shop/Admin.php";

    /**
     * Wires the three spinners after inflating the layout; dateList must be filled before the two
     * unit adapters are built from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_shop_add);

        instance = this;

        loading = findViewById(R.id.loading);
        loading.setImageResource(R.drawable.loading2);

        spinner = findViewById(R.id.spinner);

        Spinner spinner1 = findViewById(R.id.spinner1);
        Spinner spinner2 = findViewById(R.id.spinner2);

        {
            // Order sets spinner positions: position 0 is 天, which matches the default of
            // selectUnit and selectEndUnit.
            dateList.add("天");
            dateList.add("时");
            dateList.add("分");
            dateList.add("秒");
        }

        // The no-argument overload handles the type spinner; the two-argument calls share one unit
        // adapter setup keyed by which field to update.
        loadSpinner();
        loadSpinner(spinner1, "unit");
        loadSpinner(spinner2, "endUnit");
    }

    /**
     * Fills optionsList on each call, so it is called only once, from onCreate.
     */
    private void loadSpinner() {
        {
            optionsList.add("无");
            optionsList.add("会员");
            optionsList.add("会员卡密");
            optionsList.add("文本");
            optionsList.add("称号");
        }

        //创建列表框的适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, optionsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Position 0 is 无, which matches the field default of selectType, so state agrees with the
        // screen before any selection event.
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the displayed Chinese label, not an index; add() switches on this same
                // string.
                selectType = parent.getItemAtPosition(position).toString();

                LinearLayout numSpace = findViewById(R.id.numSpace);
                LinearLayout endSpace = findViewById(R.id.endSpace);
                LinearLayout textSpace = findViewById(R.id.textSpace);
                LinearLayout titleSpace = findViewById(R.id.titleSpace);

                // Exactly one panel group per type: 会员 needs only a quantity, 会员卡密 a quantity and
                // validity, 文本 text, 称号 a title. 无 hides all four.
                switch (selectType) {
                    case "会员":
                        numSpace.setVisibility(View.VISIBLE);
                        endSpace.setVisibility(View.GONE);
                        textSpace.setVisibility(View.GONE);
                        titleSpace.setVisibility(View.GONE);

                        break;
                    case "会员卡密":
                        numSpace.setVisibility(View.VISIBLE);
                        endSpace.setVisibility(View.VISIBLE);
                        textSpace.setVisibility(View.GONE);
                        titleSpace.setVisibility(View.GONE);

                        break;
                    case "文本":
                        numSpace.setVisibility(View.GONE);
                        endSpace.setVisibility(View.GONE);
                        textSpace.setVisibility(View.VISIBLE);
                        titleSpace.setVisibility(View.GONE);

                        break;
                    case "称号":
                        numSpace.setVisibility(View.GONE);
                        endSpace.setVisibility(View.GONE);
                        textSpace.setVisibility(View.GONE);
                        titleSpace.setVisibility(View.VISIBLE);

                        break;
                    case "无":
                        numSpace.setVisibility(View.GONE);
                        endSpace.setVisibility(View.GONE);
                        textSpace.setVisibility(View.GONE);
                        titleSpace.setVisibility(View.GONE);

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * type is a tag, not the item type: "unit" routes selections to selectUnit and "endUnit" to
     * selectEndUnit; any other tag updates nothing.
     */
    private void loadSpinner(Spinner spinner, String type) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, dateList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                if (type.equals("unit")) selectUnit = selected;
                else if (type.equals("endUnit")) selectEndUnit = selected;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Maps between the Chinese unit labels and the English codes in both directions. For example,
     * 时 becomes hour and min becomes 分. Any other string is returned unchanged.
     */
    private String castToUnit(String type) {
        switch (type) {
            case "day": type = "天"; break;
            case "hour": type = "时"; break;
            case "min": type = "分"; break;
            case "second": type = "秒"; break;
            case "天": type = "day"; break;
            case "时": type = "hour"; break;
            case "分": type = "min"; break;
            case "秒": type = "second"; break;
        }

        return type;
    }

    /**
     * Click handler for the submit view. Returns early, sending nothing, if a required field is
     * empty. Otherwise it builds the request and starts one background post.
     */
    public void add(View view) {
        EditText nameEdit = findViewById(R.id.nameEdit);
        EditText contentEdit = findViewById(R.id.contentEdit);
        EditText moneyEdit = findViewById(R.id.moneyEdit);
        EditText discountEdit = findViewById(R.id.discountEdit);
        EditText goodsNumEdit = findViewById(R.id.goodsNumEdit);
        EditText classEdit = findViewById(R.id.classEdit);

        final String name = nameEdit.getText().toString();
        final String content = contentEdit.getText().toString();
        final String money = moneyEdit.getText().toString();
        final String discount = discountEdit.getText().toString();
        final String goodsNum = goodsNumEdit.getText().toString();
        final String shopClass = classEdit.getText().toString();

        // Only name, money and discount are required for every type; content, goods count and
        // class may be empty strings.
        if (name.equals("")) {
            Module.ta(instance, "商品名称不能为空");
            return;
        } else if (money.equals("")) {
            Module.ta(instance, "商品价格称不能为空");
            return;
        } else if (discount.equals("")) {
            Module.ta(instance, "会员价格不能为空");
            return;
        }

        // Defaults stay empty for fields the chosen type does not use, so the server always
        // receives every key.
        String _type = "";
        String _num = "";
        String _endTime = "";
        String _text = "";
        String _title = "";
        // Each branch validates only the panel that the type spinner made visible. With 会员 and
        // numEdit holding 5, _type is vip and _num is 5, while text, title and end_time stay
        // empty.
        switch (selectType) {
            case "无": break;
            case "会员":
                EditText numEdit = findViewById(R.id.numEdit);
                final String num = numEdit.getText().toString();

                if (num.equals("")) {
                    Module.ta(instance, "发货数量不能为空");
                    return;
                }

                _type = "vip";
                _num = num;
                break;
            case "文本":
                EditText textEdit = findViewById(R.id.textEdit);
                final String text = textEdit.getText().toString();

                if (text.equals("")) {
                    Module.ta(instance, "文本内容不能为空");
                    return;
                }

                _type = "text";
                _text = text;
                break;
            case "称号":
                EditText titleEdit = findViewById(R.id.titleEdit);
                final String title = titleEdit.getText().toString();

                if (title.equals("")) {
                    Module.ta(instance, "称号不能为空");
                    return;
                }

                _type = "title";
                _title = title;
                break;
            // Reuses numEdit for the count and adds endEdit for the validity length, whose unit
            // comes from selectEndUnit.
            case "会员卡密":
                EditText numKami = findViewById(R.id.numEdit);
                final String kami = numKami.getText().toString();

                EditText endKami = findViewById(R.id.endEdit);
                final String time = endKami.getText().toString();

                if (kami.equals("")) {
                    Module.ta(instance, "发货数量不能为空");
                    return;
                } else if (time.equals("")) {
                    Module.ta(instance, "有效时长不能为空");
                    return;
                }

                _num = kami;
                _type = "vip_kami";
                _endTime = time;
                break;
        }

        // Final copies are needed because the anonymous Thread captures these values, and the
        // underscore locals were reassigned in the switch.
        final String type = _type;
        final String num = _num;
        final String endTime = _endTime;
        final String text = _text;
        final String title = _title;

        // Hides the add button while the request runs, so it can't be pressed again until the
        // final UI step restores it.
        loading.setVisibility(View.VISIBLE);
        TextView addText = findViewById(R.id.addText);
        addText.setVisibility(View.GONE);

        // Network work runs off the main thread; each UI change inside it goes through
        // runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                try {
                    // Units are sent as English codes, so the default 天 goes out as day in both
                    // unit and end_unit.
                    RequestBody formBody = new HttpBody().add("user", My.user)
                            .add("command", "shop_add")
                            .add("name", name)
                            .add("content", content)
                            .add("money", money)
                            .add("discount", discount)
                            .add("type", type)
                            .add("num", num)
                            .add("unit", castToUnit(selectUnit))
                            .add("end_time", endTime)
                            .add("end_unit", castToUnit(selectEndUnit))
                            .add("goods_num", goodsNum)
                            .add("text", text)
                            .add("title", title)
                            .add("class", shopClass)
                            .build();
                    // An IOException here or a JSONException from parsing skips straight to the
                    // matching catch, so code and msg are only used when both were read.
                    String json = Module.http(URL, formBody);
                    JSONObject jsonObj = new JSONObject(json);
                    final int code = jsonObj.getInt("code");
                    final String msg = jsonObj.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        // code 1 is the success signal: an empty result Intent with RESULT_OK goes
                        // back to the caller, and the activity closes.
                        if (code == 1) {
                            Intent data = new Intent();
                            setResult(RESULT_OK,data);
                            finish();
                        }
                    });
                } catch (IOException e) {
                    // Network failure and malformed response get separate messages, and both fall
                    // through to the restore step below.
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                // Runs after the try on every caught outcome; queued after the result lambda, so
                // on the UI thread it runs second.
                runOnUiThread(() -> {
                    addText.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    /**
     * Closes the form without setting a result.
     */
    public void end(View view) {
        finish();
    }
}
