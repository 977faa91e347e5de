/*
 * Shows one prize record, received through the launching Intent's extras, in editable fields and
 * lets the user save each field to the backend separately. onCreate copies the extras into fields
 * and fills the views. The two spinners then set the reward type and time unit, and their
 * listeners keep the type and unit fields in step with the user's choices. Each save button checks
 * its input and calls saveData, which posts one key and value on a background thread. On success
 * it updates the matching field and adds the change to a result Intent shared across saves. delete
 * asks for confirmation, posts a delete command, and on success returns a separate Intent flagged
 * delete and closes.
 */
package com.BrariLin.api;

import android.annotation.SuppressLint;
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

public class ApiPrizeCustomizeQuery extends AppCompatActivity {
    private Activity instance;
    /**
     * These fields hold the last known saved values. The save methods compare input against them
     * to skip unchanged input, and saveData overwrites them after each successful save. The
     * defaults "money" and "day" are replaced in onCreate by the values read from the extras.
     */
    private String id, name, num, type = "money", unit = "day", chance, title, content;
    /**
     * Every request from this screen, for edits and for deletion, is posted to this one endpoint
     * built from My.url.
     */
    private final String URL = My.url + "main/backend/prize/Admin.php";
    /**
     * Reused as the result Intent: each successful save adds its extras to it, so the caller
     * receives all changes saved before the screen closes.
     */
    private Intent intent;

    /**
     * 初始化程序
     *
     * @param savedInstanceState 连接参数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_prize_customize_query);
        // Used as the context for the toasts shown from the request threads.
        instance = this;
        // 获取奖品数据
        intent = getIntent();
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        num = intent.getStringExtra("num");
        type = intent.getStringExtra("type");
        unit = intent.getStringExtra("unit");
        chance = intent.getStringExtra("chance");
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        // The incoming Intent has already been read, so replacing it with an empty one means the
        // result carries only changes saved here, not the original extras.
        intent = new Intent();
        // 指定奖品名称
        EditText nameEdit = findViewById(R.id.nameEdit);
        nameEdit.setText(name);
        // 指定奖品数量
        EditText numEdit = findViewById(R.id.numEdit);
        numEdit.setText(num);
        // 指定奖品等概
        EditText chanceEdit = findViewById(R.id.chanceEdit);
        chanceEdit.setText(chance);
        // 指定奖品标题
        EditText titleEdit = findViewById(R.id.titleEdit);
        titleEdit.setText(title);
        // 指定奖品文本
        EditText contentEdit = findViewById(R.id.contentEdit);
        contentEdit.setText(content);
        // 加载下拉列表
        Spinner spinner1 = findViewById(R.id.spinner1);
        Spinner spinner2 = findViewById(R.id.spinner2);
        loadSpinner1(spinner1);
        loadSpinner2(spinner2);
    }

    /**
     * 加载下拉列表(类型)
     *
     * @param spinner1 下拉列表对象
     */
    @SuppressLint("SetTextI18n")
    private void loadSpinner1(Spinner spinner1) {
        List<String> list = new ArrayList<>();  // 创建集合
        list.add("积分");  // 加入元素
        list.add("会员");  // 加入元素
        list.add("称号");  // 加入元素
        list.add("文本");  // 加入元素
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);  // 定义适配器
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // 设置适配器的下拉样式
        spinner1.setAdapter(adapter);  // 加载适配器
        LinearLayout unitSpace = findViewById(R.id.unitSpace);  // 获取单位栏
        // The incoming type is matched against the Chinese labels added above. Any other value
        // falls to position 0 (积分), and only 会员 makes the unit row visible at this point.
        switch (type) {
            case "会员":
                spinner1.setSelection(1);  // 设置选中值
                unitSpace.setVisibility(View.VISIBLE);  // 设置单位栏可见
                break;
            case "称号":
                spinner1.setSelection(2);  // 设置选中值
                break;
            case "文本":
                spinner1.setSelection(3);  // 设置选中值
                break;
            default:
                spinner1.setSelection(0);  // 设置选中值
                break;
        }
        // The listener assigns the chosen label to type, so after a selection type holds 积分, 会员,
        // 称号 or 文本. saveNum switches on that label and saveType sends it as is. The listener also
        // shows only the input that belongs to that type.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            /**
             * 选择器监听事件
             * @param parent 适配器信息
             * @param view 视图本身
             * @param position 选中位置
             * @param id 选项索引
             */
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                type = parent.getItemAtPosition(position).toString();  // 获取选中内容
                LinearLayout unitSpace = findViewById(R.id.unitSpace);  // 获取单位栏
                EditText numEdit = findViewById(R.id.numEdit);  // 获取数量栏
                EditText titleEdit = findViewById(R.id.titleEdit);  // 获取标题栏
                EditText contentEdit = findViewById(R.id.contentEdit);  // 获取文本栏
                TextView addType = findViewById(R.id.addType);  // 获取类型文本
                // Example: choosing position 2 sets type to 称号. That hides the unit row and the
                // number box, shows the title box, and sets the caption to 获得称号.
                switch (type) {
                    case "会员":
                        unitSpace.setVisibility(View.VISIBLE);  // 设置单位栏可见
                        numEdit.setVisibility(View.VISIBLE);  // 设置数量栏可见
                        titleEdit.setVisibility(View.GONE);  // 设置标题栏不可见
                        contentEdit.setVisibility(View.GONE);  // 设置文本栏不可见
                        addType.setText("获得数量");  // 设置类型为会员
                        break;
                    case "称号":
                        unitSpace.setVisibility(View.GONE);  // 设置单位栏不可见
                        numEdit.setVisibility(View.GONE);  // 设置数量栏不可见
                        titleEdit.setVisibility(View.VISIBLE);  // 设置标题栏可见
                        contentEdit.setVisibility(View.GONE);  // 设置文本栏不可见
                        addType.setText("获得称号");  // 设置类型为称号
                        break;
                    case "文本":
                        unitSpace.setVisibility(View.GONE);  // 设置单位栏不可见
                        numEdit.setVisibility(View.GONE);  // 设置数量栏不可见
                        titleEdit.setVisibility(View.GONE);  // 设置标题栏不可见
                        contentEdit.setVisibility(View.VISIBLE);  // 设置文本栏可见
                        addType.setText("获得文本");  // 设置类型为文本
                        break;
                    default:
                        unitSpace.setVisibility(View.GONE);  // 设置单位栏不可见
                        numEdit.setVisibility(View.VISIBLE);  // 设置数量栏可见
                        titleEdit.setVisibility(View.GONE);  // 设置标题栏不可见
                        contentEdit.setVisibility(View.GONE);  // 设置文本栏不可见
                        addType.setText("获得数量");  // 设置类型为积分
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 加载下拉列表(单位)
     *
     * @param spinner2 下拉列表对象
     */
    @SuppressLint("SetTextI18n")
    private void loadSpinner2(Spinner spinner2) {
        List<String> list = new ArrayList<>();  // 创建集合
        list.add("天");  // 加入元素
        list.add("时");  // 加入元素
        list.add("分");  // 加入元素
        list.add("秒");  // 加入元素
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);  // 定义适配器
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // 设置适配器的下拉样式
        spinner2.setAdapter(adapter);  // 加载适配器
        // Only a Chinese label from 天 to 秒 selects a position. Any other incoming unit, such as an
        // English code, matches no case and leaves the spinner's selection unchanged.
        switch (unit) {
            case "天":
                spinner2.setSelection(0);  // 设置选中值
                break;
            case "时":
                spinner2.setSelection(1);  // 设置选中值
                break;
            case "分":
                spinner2.setSelection(2);  // 设置选中值
                break;
            case "秒":
                spinner2.setSelection(3);  // 设置选中值
                break;
        }
        // The listener converts the chosen label to its English code, so after a selection unit
        // holds day, hour, min or second, which is what saveUnit sends.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            /**
             * 选择器监听事件
             * @param parent 适配器信息
             * @param view 视图本身
             * @param position 选中位置
             * @param id 选项索引
             */
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name1 = parent.getItemAtPosition(position).toString();  // 获取选中名称
                // Example: picking 时 sets unit to "hour".
                unit = castToUnit(name1);  // 获取单位
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 对周期单位名称或单位英文进行逆向转换
     *
     * @param name 周期单位名称或单位英文
     * @return 逆向转换结果
     */
    private String castToUnit(String name) {
        String result;  // 定义返回变量
        // Maps in both directions: a Chinese label gives its English code and a code gives its
        // label, e.g. "分" gives "min" and "min" gives "分". Any other string is returned unchanged.
        switch (name) {
            case "天":
                result = "day";  // 逆向转换
                break;
            case "时":
                result = "hour";  // 逆向转换
                break;
            case "分":
                result = "min";  // 逆向转换
                break;
            case "秒":
                result = "second";  // 逆向转换
                break;
            case "day":
                result = "天";  // 逆向转换
                break;
            case "hour":
                result = "时";  // 逆向转换
                break;
            case "min":
                result = "分";  // 逆向转换
                break;
            case "second":
                result = "秒";  // 逆向转换
                break;
            default:
                result = name;
                break;
        }
        return result;  // 传回结果
    }

    /**
     * 保存名称
     *
     * @param view 按钮对象
     */
    public void saveName(View view) {
        EditText nameEdit = findViewById(R.id.nameEdit);
        String tempName = nameEdit.getText().toString();
        // Empty input, or the same text as the last saved name, sends nothing. After a successful
        // save, name holds the new text, so pressing again without edits does nothing.
        if (tempName.equals("") || tempName.equals(name)) return;  // 结束此函数
        saveData("name", tempName);
    }

    /**
     * 保存数量
     *
     * @param view 按钮对象
     */
    public void saveNum(View view) {
        // The field that is saved depends on the current type label: the number box for 积分 and 会员,
        // the title for 称号, the content for 文本. Any other value of type saves nothing.
        switch (type) {
            case "积分":
            case "会员":
                EditText numEdit = findViewById(R.id.numEdit);  // 获取数量栏
                String tempNum = numEdit.getText().toString();  // 获取数量值
                if (tempNum.equals("") || tempNum.equals(num)) return;  // 结束此函数
                saveData("num", tempNum);  // 保存数量
                break;
            case "称号":
                EditText titleEdit = findViewById(R.id.titleEdit);  // 获取标题栏
                String tempTitle = titleEdit.getText().toString();  // 获取标题值
                if (tempTitle.equals("") || tempTitle.equals(title)) return;  // 结束此函数
                saveData("title", tempTitle);  // 保存标题
                break;
            case "文本":
                EditText contentEdit = findViewById(R.id.contentEdit);  // 获取文本栏
                String tempContent = contentEdit.getText().toString();  // 获取文本值
                if (tempContent.equals("") || tempContent.equals(content)) return;  // 结束此函数
                saveData("content", tempContent);  // 保存文本
                break;
        }
    }

    /**
     * 保存等概
     *
     * @param view 按钮对象
     */
    public void saveChance(View view) {
        EditText chanceEdit = findViewById(R.id.chanceEdit);
        String tempChance = chanceEdit.getText().toString();
        // The skip check compares the untrimmed input. So if "3.14" is already saved, typing
        // "3.14159" still differs, is sent, and reaches the server as "3.14" again.
        if (tempChance.equals("") || tempChance.equals(chance)) return;  // 结束此函数
        // 截取小数并保留两位
        // Input written with more than two decimals is cut to two. Otherwise the input is sent
        // exactly as typed. Example: input "3.14159" becomes "3.14". Input "3.1" stays "3.1".
        if (tempChance.contains(".") && tempChance.matches("\\d+\\.\\d{3,}")) {
            tempChance = tempChance.substring(0, tempChance.indexOf('.') + 3);
        }
        saveData("chance", tempChance);
    }

    /**
     * 保存类型
     *
     * @param view 按钮对象
     */
    public void saveType(View view) {
        // Sends the Chinese label held in type. There is no unchanged check here, so each press
        // sends a request.
        saveData("type", type);  // 保存类型
    }

    /**
     * 保存单位
     *
     * @param view 按钮对象
     */
    public void saveUnit(View view) {
        // Sends the English code held in unit, and saveData puts the Chinese label back into the
        // result via castToUnit. There is no unchanged check, so each press sends a request.
        saveData("unit", unit);  // 保存单位
    }

    /**
     * 保存数据
     *
     * @param key 保存键
     * @param v   保存值
     */
    @SuppressLint("SetTextI18n")
    private void saveData(String key, String v) {
        // The request runs off the main thread, and every toast, field change and result change is
        // posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The server finds the record by the id from the launching extras and the
                    // field by key. The user value comes from My.user.
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "prize_data_set").add("id", id).add("key", key)
                            .add("value", v).build();
                    String result = Module.http(URL, requestBody);
                    JSONObject json = new JSONObject(result);
                    // A reply without code or msg, or one that is not JSON, raises JSONException
                    // and leads to the load-failure toast below.
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        // Only code 1 counts as success. Any other code shows the server's message
                        // and changes nothing locally.
                        if (code == 1) {
                            switch (key) {
                                case "name":
                                    // Updating each field on success makes the later unchanged
                                    // checks compare against the value now stored on the server.
                                    name = v;
                                    // Each set flag tells the caller which field changed.
                                    // setResult is called again after every save with the same
                                    // growing intent.
                                    intent.putExtra("setName", true);
                                    intent.putExtra("name", v);
                                    ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                                    break;
                                case "num":
                                    num = v;
                                    intent.putExtra("setNum", true);
                                    intent.putExtra("num", v);
                                    ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                                    break;
                                case "type":
                                    type = v;
                                    intent.putExtra("setType", true);
                                    intent.putExtra("type", v);
                                    ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                                    break;
                                case "unit":
                                    unit = v;
                                    intent.putExtra("setUnit", true);
                                    // Turns the English code back into its label, e.g. "second"
                                    // becomes "秒", which is the form loadSpinner2 matches on.
                                    intent.putExtra("unit", castToUnit(v));
                                    ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                                    break;
                                case "chance":
                                    chance = v;
                                    intent.putExtra("setChance", true);
                                    intent.putExtra("chance", v);
                                    ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                                    break;
                                case "title":
                                    title = v;
                                    intent.putExtra("setTitle", true);
                                    intent.putExtra("title", v);
                                    ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                                    break;
                                case "content":
                                    content = v;
                                    // Content changes are reported under setText and text, not
                                    // under the key name used in the request.
                                    intent.putExtra("setText", true);
                                    intent.putExtra("text", v);
                                    ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                                    break;
                            }
                        }
                    });
                } catch (IOException e) {
                    // Network failures and unparsable replies each get their own toast. The fields
                    // and the result stay as they were.
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException j) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * 删除奖品
     *
     * @param view 按钮对象
     */
    public void delete(View view) {
        // The request thread is created inside the callback handed to Module.dialog along with the
        // 删除 label, so nothing is sent until that callback runs.
        Module.dialog(this, "是否确定要删除该奖品？", () -> new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "prize_data_delete").add("id", id).build();
                    String result = Module.http(URL, requestBody);
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            // A new Intent is used instead of the shared one, so a deletion result
                            // carries only the delete flag and none of the field changes saved
                            // earlier.
                            Intent intent = new Intent();
                            intent.putExtra("delete", true);
                            ApiPrizeCustomizeQuery.this.setResult(RESULT_OK, intent);
                            // The screen closes only after a successful delete. On failure it
                            // stays open.
                            finish();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException j) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start(), "删除");
    }

    /**
     * 结束程序
     *
     * @param view 按钮对象
     */
    public void end(View view) {
        // Closing here returns the result set by the last successful save, or no result if nothing
        // was saved.
        finish();
    }
}
