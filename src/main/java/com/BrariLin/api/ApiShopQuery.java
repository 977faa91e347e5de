/*
 * Lets the user view and edit one shop item, chosen by the id in the starting intent, and save
 * each field on its own. loadData posts a shop_query form to the Admin.php endpoint on a worker
 * thread. It stores the reply in fields, then fills the edit fields and three spinners on the UI
 * thread. castToType and castToUnit turn server type and unit codes into Chinese labels, and turn
 * labels back into codes when saving. Each save handler compares the edited text or spinner label
 * with the last stored value and sends a shop_set request only when it differs. On success the
 * stored value is updated, and for most keys a change flag is added to the shared result intent.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;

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

public class ApiShopQuery extends AppCompatActivity {
    /**
     * spinner picks the item type from optionsList; spinner1 and spinner2 pick the unit of the
     * amount and of the duration from dateList.
     */
    private Spinner spinner, spinner1,spinner2;// 创建下拉列表变量
    /**
     * Type labels in spinner order; the index of a label here is what spinner.setSelection uses
     * when the loaded type is restored.
     */
    private final List<String> optionsList = new ArrayList<>();// 创建下拉列表数据源
    /**
     * Unit labels day, hour, minute and second, shared by spinner1 and spinner2; selectSet looks
     * up labels here, so each must be a label castToUnit can map.
     */
    private final List<String> dateList = new ArrayList<>();

    /**
     * Query, set and delete requests all go to this one endpoint; the command field in each form
     * chooses the action.
     */
    private final String URL = My.url + "main/backend/shop/Admin.php";
    /**
     * Activity reference for lambdas inside the anonymous Thread classes, where this would be the
     * Thread rather than the activity.
     */
    private Activity instance;


    /**
     * id_2 is the item id from the launching intent and is sent with every request. name through
     * num hold the last values loaded or accepted by the server, with type, unit and endUnit kept
     * as labels. selectType, selectUnit and selectEndUnit hold the labels currently chosen in the
     * spinners, and the save handlers compare the two sets.
     */
    private String id_2,name,discount,money,content,type,unit,endTime,endUnit,selectType,selectUnit,selectEndUnit,goodsNum,text,title,shopClass,num;

    /**
     * One result intent reused by every successful save, so extras from several edits accumulate
     * and each setResult call returns all of them.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_shop_query);
        instance = this;

        // getStringExtra returns null when the launcher set no id extra.
        id_2 = getIntent().getStringExtra("id");

        intent = new Intent();

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        spinner = findViewById(R.id.spinner);
        spinner1 = findViewById(R.id.spinner1);// 获取下拉列表对象
        spinner2 = findViewById(R.id.spinner2);

        // Filled before the unit spinners build their adapters over this list.
        dateList.add("天");
        dateList.add("时");
        dateList.add("分");
        dateList.add("秒");

        // Spinners get adapters and listeners before loadData starts, so the later setSelection
        // calls in loadData have items to pick.
        loadSpinner();
        loadSpinner(spinner1,"unit");
        loadSpinner(spinner2,"endUnit");

        loadData();
    }

    /**
     * Fills the type spinner and, through its listener, shows only the input area that the chosen
     * type needs.
     */
    private void loadSpinner(){
        //选择商品类型
        //文本、称号或者会员卡密会用到这些
        optionsList.add("无");
        optionsList.add("会员");
        optionsList.add("会员卡密");
        optionsList.add("文本");
        optionsList.add("称号");

        //创建ArrayAdapter---适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, optionsList);
        // 设置适配器显示样式
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(0);// 设置默认使用项
        // 为下拉列表设置选项切换事件监听器
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the label, not the server code; saveType converts it with castToType
                // before sending.
                selectType = adapterView.getItemAtPosition(i).toString();
                // 根据选中的类型显示对应的输入区域
                LinearLayout numSpace = findViewById(R.id.numSpace);
                LinearLayout endSpace = findViewById(R.id.endSpace);
                LinearLayout textSpace = findViewById(R.id.textSpace);
                LinearLayout titleSpace = findViewById(R.id.titleSpace);

                // Member shows only the amount area, member card key shows the amount and duration
                // areas, text and title each show their own area, and none hides all four.
                switch (selectType){
                    case "无":
                        numSpace.setVisibility(View.GONE);
                        endSpace.setVisibility(View.GONE);
                        textSpace.setVisibility(View.GONE);
                        titleSpace.setVisibility(View.GONE);
                        break;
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
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    /**
     * Binds a unit spinner to dateList. type names the field the listener writes: unit feeds
     * selectUnit, endUnit feeds selectEndUnit, and any other value writes nothing.
     */
    private void loadSpinner(Spinner spinner,String type){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dateList);
        // 设置适配器显示样式
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(0);// 设置默认使用项
        // 为下拉列表设置选项切换事件监听器
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectValue = parent.getItemAtPosition(position).toString();
                // type here is the method parameter, not the field that holds the item type.
                if(type.equals("unit")){
                    selectUnit = selectValue;
                }else if(type.equals("endUnit")){
                    selectEndUnit = selectValue;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * Maps both ways between unit labels and server codes, so one method serves loading and
     * saving: 时 gives hour and hour gives 时. Input matching no case comes back unchanged, and a
     * null input throws because a String switch calls hashCode on it.
     */
    private String castToUnit(String unit){
        String str = unit;
        switch (unit){
            case "天":
                str = "day";
                break;
            case "day":
                str = "天";
                break;
            case "时":
                str = "hour";
                break;
            case "hour":
                str = "时";
                break;
            case "分":
                str = "min";
                break;
            case "min":
                str = "分";
                break;
            case "秒":
                str = "second";
                break;
            case "second":
                str = "秒";
                break;
        }
        return str;
    }
    /**
     * Shows the loading overlay, then queries the item on a new thread, since network work cannot
     * run on the UI thread; every view change is posted back with runOnUiThread.
     */
    private void loadData(){
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);

        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody req = new HttpBody()
                            .add("user", My.user)
                            .add("command", "shop_query")
                            .add("id", id_2)
                            .build();
                    String json = Module.http(URL, req);
                    // The reply is parsed as a JSON object whose code field decides the branch.
                    JSONObject j = new JSONObject(json);
                    // Any code other than 1 passes the reply's msg to Module.ta and leaves the
                    // item fields null.
                    if(j.getInt("code") == 1){
                        // data is read as text and parsed into its own object before its keys are
                        // read.
                        JSONObject data = new JSONObject(j.getString("data"));

                        name = data.getString("name");
                        content = data.getString("content");
                        money = data.getString("money");
                        discount = data.getString("discount");
                        // type, unit and endUnit are stored as labels, e.g. vip becomes 会员 and day
                        // becomes 天, so they can be compared with spinner labels later.
                        type = castToType(data.getString("type"));
                        num = data.getString("num");
                        unit = castToUnit(data.getString("unit"));
                        endTime = data.getString("end_time");
                        endUnit = castToUnit(data.getString("end_unit"));
                        goodsNum = data.getString("goods_num");
                        text = data.getString("text");
                        title = data.getString("title");
                        shopClass = data.getString("class");

                        // All fields are assigned on this worker thread before this block is
                        // posted, so the block reads complete values.
                        runOnUiThread(()->{
                            EditText nameEdit = findViewById(R.id.nameEdit);
                            EditText contentEdit = findViewById(R.id.contentEdit);
                            EditText moneyEdit = findViewById(R.id.moneyEdit);
                            EditText discountEdit = findViewById(R.id.discountEdit);
                            EditText goodsNumEdit = findViewById(R.id.goodsNumEdit);
                            nameEdit.setText(name);
                            contentEdit.setText(content);
                            moneyEdit.setText(money);
                            discountEdit.setText(discount);
                            goodsNumEdit.setText(goodsNum);

                            // 更改默认使用项，使用循环
                            for(int i = 0; i < optionsList.size() ;i++){
                                if(optionsList.get(i).equals(type)){
                                    spinner.setSelection(i);
                                    break;
                                }
                            }
                            // There is no case for 无, so that type changes no visibility here.
                            switch (type){
                                case "会员":
                                    LinearLayout numSpace = findViewById(R.id.numSpace);
                                    numSpace.setVisibility(View.VISIBLE);
                                    break;
                                case "会员卡密":
                                    LinearLayout numSpace1 = findViewById(R.id.numSpace);
                                    numSpace1.setVisibility(View.VISIBLE);

                                    LinearLayout endSpace= findViewById(R.id.endSpace);
                                    endSpace.setVisibility(View.VISIBLE);
                                    break;
                                case "文本":
                                    LinearLayout textSpace = findViewById(R.id.textSpace);
                                    textSpace.setVisibility(View.VISIBLE);
                                    break;
                                case "称号":
                                    LinearLayout titleSpace = findViewById(R.id.titleSpace);
                                    titleSpace.setVisibility(View.VISIBLE);
                                    break;
                            }
                            // All four extra areas are filled whatever the type, so switching the
                            // type later shows the stored values.
                            EditText numEdit = findViewById(R.id.numEdit);
                            numEdit.setText(num);
                            EditText endEdit = findViewById(R.id.endEdit);
                            endEdit.setText(endTime);
                            EditText textEdit = findViewById(R.id.textEdit);
                            textEdit.setText(text);
                            EditText titleEdit = findViewById(R.id.titleEdit);
                            titleEdit.setText(title);
                            EditText classEdit = findViewById(R.id.classEdit);
                            classEdit.setText(shopClass);

                            // The select fields start equal to the loaded labels, so save handlers
                            // see no change until a spinner or field is edited.
                            selectType = type;
                            selectUnit = unit;
                            selectEndUnit = endUnit;
                            //两个下拉框的选中
                            selectSet(spinner1,unit);
                            selectSet(spinner2,endUnit);
                        });
                    }else{
                        String msg = j.getString("msg");
                        runOnUiThread(()-> Module.ta(instance,msg));
                    }
                } catch (IOException e) {
                    // A network failure swaps in the request error view with a callback that runs
                    // loadData again.
                    runOnUiThread(()->{
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        Module.requestErrorView(contentSpace,()->{
                            loadData();
                        });
                    });
                } catch (JSONException e) {
                    // Unparsable JSON or a missing key shows the JSON error text with an empty
                    // callback, so no retry runs from it.
                    runOnUiThread(()->{
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        Module.requestErrorView(contentSpace,()->{},false, getResources().getString(R.string.json_error));
                    });
                }
                // Runs after the success path, the failure-code path and both caught exceptions
                // alike, hiding the loading overlay.
                runOnUiThread(()->{
                    loadSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }
    /**
     * Selects the position of value in dateList on the given spinner. A value not in the list,
     * such as an unknown server unit that castToUnit passed through unchanged, leaves the
     * selection at 0.
     */
    private void selectSet(Spinner spinner,String value){
        for(int i = 0; i < dateList.size() ;i++){
            if(dateList.get(i).equals(value)){
                spinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Same two-way mapping as castToUnit, for item types: 会员卡密 gives vip_kami and vip_kami gives
     * 会员卡密, while 无 and the empty string map to each other. Unmatched input is returned unchanged.
     */
    private String castToType(String str){
        String value = str;
        switch (str){
            case "无":
                value = "";
                break;
            case "":
                value = "无";
                break;
            case "会员":
                value = "vip";
                break;
            case "vip":
                value = "会员";
                break;
            case "会员卡密":
                value = "vip_kami";
                break;
            case "vip_kami":
                value = "会员卡密";
                break;
            case "文本":
                value = "text";
                break;
            case "text":
                value = "文本";
                break;
            case "称号":
                value = "title";
                break;
            case "title":
                value = "称号";
                break;
        }
        return value;

    }
    /**
     * Each save handler takes a View so it can serve as a click handler. Empty or unchanged names
     * are not sent.
     */
    public void saveName(View v){
        EditText nameEdit = findViewById(R.id.nameEdit);
        String nameNow = nameEdit.getText().toString();
        if(!nameNow.equals("") && !nameNow.equals(name)){
            saveData("name",nameNow);
        }
    }
    public void saveContent(View v){
        EditText contentEdit = findViewById(R.id.contentEdit);
        String contentNow = contentEdit.getText().toString();
        // Unlike name, empty content is allowed and is sent.
        if(!contentNow.equals(content)){
            saveData("content",contentNow);
        }
    }
    public void saveMoney(View v){
        EditText moneyEdit = findViewById(R.id.moneyEdit);
        String moneyNow = moneyEdit.getText().toString();
        // Empty or unchanged money is not sent; the text goes as typed, with no numeric check
        // here.
        if(!moneyNow.equals("") && !moneyNow.equals(money)){
            saveData("money",moneyNow);
        }
    }
    public void saveDiscount(View v){
        EditText discountEdit = findViewById(R.id.discountEdit);
        String discountNow = discountEdit.getText().toString();
        if(!discountNow.equals("") && !discountNow.equals(discount)){
            saveData("discount",discountNow);
        }
    }
    public void saveGoodsNum(View v){
        EditText goodsNumEdit = findViewById(R.id.goodsNumEdit);
        String goodsNumNow = goodsNumEdit.getText().toString();
        // An emptied field is sent as -1, e.g. clearing 20 sends goods_num=-1; the comparison with
        // the stored value is made before that substitution.
        if(!goodsNumNow.equals(goodsNum)){
            if(goodsNumNow.equals("")){
                goodsNumNow = "-1";
            }
            saveData("goods_num",goodsNumNow);
        }
    }

    public void saveType(View v){
        // Compares labels, but the server receives the code, e.g. choosing 文本 sends type=text.
        if(!selectType.equals(type)){
            saveData("type",castToType(selectType));
        }
    }
    public void saveText(View v){
        EditText textEdit = findViewById(R.id.textEdit);
        String textNow = textEdit.getText().toString();
        // Empty text is never sent, so this field cannot be cleared from here.
        if(!textNow.equals("") && !textNow.equals(text)){
            saveData("text",textNow);
        }
    }
    public void saveTitle(View v){
        EditText titleEdit = findViewById(R.id.titleEdit);
        String titleNow = titleEdit.getText().toString();
        if(!titleNow.equals("") && !titleNow.equals(title)){
            saveData("title",titleNow);
        }
    }
    public void saveNum(View v){
        EditText numEdit = findViewById(R.id.numEdit);
        String numNow = numEdit.getText().toString();
        //如果为空的话，会提示
        if(numNow.equals("")){
            Module.ta(instance,"请输入完整");
            return;
        }
        //数量或单位有变化才保存
        if(!numNow.equals(num) || !selectUnit.equals(unit)){
            saveData("num",numNow,castToUnit(selectUnit),"unit");

        }
    }
    public void saveEnd(View v){
        EditText endEdit = findViewById(R.id.endEdit);
        String endNow = endEdit.getText().toString();
        //如果为空的话，会提示
        if(endNow.equals("")){
            Module.ta(instance,"请输入完整");
            return;
        }
        //时长或单位有变化才保存
        if(!endNow.equals(endTime) || !selectEndUnit.equals(endUnit)){
            saveData("end_time",endNow,castToUnit(selectEndUnit),"end_unit");

        }
    }
    public void saveClass(View v){
        EditText classEdit = findViewById(R.id.classEdit);
        String classNow = classEdit.getText().toString();
        // Empty class text is allowed and is sent when it differs from the stored value.
        if(!classNow.equals(shopClass)){
            saveData("class",classNow);
        }
    }
    /**
     * Closes the screen; the caller receives whatever result the earlier saves set.
     */
    public void end(View v){
        finish();
    }
    /**
     * Sends one key and value as a shop_set form on a worker thread. The reply's msg is passed to
     * Module.ta in either case, but only code 1 updates the stored field, so a rejected edit still
     * counts as a change on the next save.
     */
    private void saveData(String key,String value){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody req = new HttpBody()
                            .add("user", My.user)
                            .add("command", "shop_set")
                            .add("key",key)
                            .add("value",value)
                            //目标商品的id
                            .add("id", id_2)
                            .build();
                    String json = Module.http(URL, req);
                    JSONObject j = new JSONObject(json);
                    int code = j.getInt("code");
                    String msg = j.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if(code == 1){
                            //如果是修改name，就要修改掉主页的name
                            switch (key){
                                case "name":
                                    name = value;

                                    intent.putExtra("setName",true);
                                    intent.putExtra("name",value);
                                    setResult(RESULT_OK,intent);

                                    break;
                                case "money":
                                    ApiShopQuery.this.money = value;

                                    intent.putExtra("setMoney",true);
                                    intent.putExtra("money",value);
                                    setResult(RESULT_OK,intent);

                                    break;
                                case "discount":
                                    ApiShopQuery.this.discount = value;

                                    intent.putExtra("setVipMoney",true);
                                    intent.putExtra("vipMoney",value);
                                    setResult(RESULT_OK,intent);

                                    break;
                                case "content":
                                    content = value;

                                    intent.putExtra("setContent",true);
                                    intent.putExtra("content",value);
                                    setResult(RESULT_OK,intent);

                                    break;
                                case "type":
                                    // value is the server code here, so it is turned back into the
                                    // label that is stored in type and reported to the caller.
                                    type = castToType(value);

                                    intent.putExtra("setType",true);
                                    intent.putExtra("type",castToType(value));
                                    setResult(RESULT_OK,intent);

                                    break;
                                case "class":
                                    shopClass = value;

                                    intent.putExtra("setClass",true);
                                    intent.putExtra("class",value);
                                    setResult(RESULT_OK,intent);
                                    break;
                                case "goods_num":
                                    goodsNum = value;

                                    intent.putExtra("setNum",true);
                                    intent.putExtra("num",value);
                                    setResult(RESULT_OK,intent);

                                    break;
                                case "title":
                                    title = value;

                                    break;
                                case "text":
                                    text = value;

                                    break;
                            }
                        }
                    });
                } catch (IOException e) {
                    // Failures are only reported; the stored fields keep their old values.
                    runOnUiThread(()->{
                        Module.ta(instance,"请检查网络连接");
                    });
                } catch (JSONException e) {
                    runOnUiThread(()->{
                        Module.ta(instance,"请求数据加载失败");
                    });
                }
            }
        }.start();
    }
    /**
     * Sends a value together with its unit: the form carries key naming the field, then key=value
     * and name=unitValue, e.g. key=num, num=30, unit=hour. The parameter name hides the name field
     * inside this method, and no result extras are set here.
     */
    private void saveData(String key,String value,String unitValue,String name){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody req = new HttpBody()
                            .add("user", My.user)
                            .add("command", "shop_set")
                            .add("key",key)
                            .add(key,value)
                            .add(name,unitValue)
                            //目标商品的id
                            .add("id", id_2)
                            .build();
                    String json = Module.http(URL, req);
                    JSONObject j = new JSONObject(json);
                    int code = j.getInt("code");
                    String msg = j.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if(code == 1){
                            // Stores the sent value and the label of its unit after the server accepts them.
                            if(key.equals("num")){
                                num = value;
                                // unitValue is the server code, so it is converted back to the
                                // label that the save handlers compare with selectUnit or
                                // selectEndUnit.
                                unit = castToUnit(unitValue);
                            }else if(key.equals("end_time")){
                                endTime = value;
                                endUnit = castToUnit(unitValue);
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(()->{
                        Module.ta(instance,"请检查网络连接");
                    });
                } catch (JSONException e) {
                    runOnUiThread(()->{
                        Module.ta(instance,"请求数据加载失败");
                    });
                }
            }
        }.start();
    }
    /**
     * Starts ApiShopRecord with this item's id under the id extra.
     */
    public void buyRecord(View v){
        Intent intent = new Intent(instance, ApiShopRecord.class);
        intent.putExtra("id",id_2);
        startActivity(intent);
    }
    public void delete(View v){
        // The delete request is sent only from the dialog's confirm callback.
        Module.dialog(this,"是否确定要删除该商品？",()->{
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody req = new HttpBody()
                                .add("user", My.user)
                                .add("command", "shop_delete")
                                .add("id",id_2)
                                .build();
                        String json = Module.http(URL, req);
                        JSONObject j = new JSONObject(json);
                        int code = j.getInt("code");
                        String msg = j.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if(code == 1){
                                // A fresh intent is used, so the result holds only the delete flag
                                // and drops extras set by earlier saves in this screen.
                                Intent intent = new Intent();
                                intent.putExtra("delete",true);
                                setResult(RESULT_OK,intent);
                                finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(()->{
                            Module.ta(instance,"请检查网络连接");
                        });
                    } catch (JSONException e) {
                        runOnUiThread(()->{
                            Module.ta(instance,"请求数据加载失败");
                        });
                    }
                }
            }.start();
        },"删除");
    }
}
