/*
 * Runs a four-tab screen for card codes, with one ApiKamiFragment per ViewPager2 page, and tracks
 * the selected tab through viewPosition and the matching type string. The operate panel and the
 * add, print and delete actions read that pair to choose which fragment to refresh and which type
 * to send. Each network action starts a new Thread that posts a form through Module.http to URL,
 * with a command field naming the action, and reads code and msg from the JSON reply. View work is
 * posted back with runOnUiThread. A code of 1 triggers a reload or clear of the matching fragment,
 * and four boolean flags record which overlay is open so onBackPressed can close them one at a
 * time.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.ApiKamiFragment;
import com.BrariLin.project.ApiKamiViewPagerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method that takes a View is a click target that ignores its argument, so the class
 * also calls several of them with null to reuse their close logic.
 */
public class ApiKami extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Indexed by page position in the TabLayoutMediator callback, so its order must match the
     * adapter's page order and the position-to-type switch in setViewPager.
     */
    private final String[] titles = new String[]{ "会员卡密", "积分卡密", "直登卡密", "IMEI卡密" };
    /**
     * This activity reads num, view, type, loadData and clear on these fields without null checks,
     * so each must be set before its page is selected or any action touches it.
     */
    public ApiKamiFragment apiKamiFragment1, apiKamiFragment2, apiKamiFragment3, apiKamiFragment4;
    /**
     * The same object as this; it is used as the Context for Module calls and Intents.
     */
    private Activity instance;
    /**
     * Index of the selected tab, 0 to 3, written only in onPageSelected together with type.
     */
    private int viewPosition=0;

    private EditText addNumEdit, useNumEdit, timeNumEdit;
    /**
     * useUnit and timeUnit hold the English names from castToUnit and start at "day", which
     * matches index 0 of their spinners. useSortUnit keeps the print spinner's label unconverted
     * and starts as an empty string.
     */
    private String useUnit = "day", timeUnit = "day", useSortUnit = "";

    /**
     * onBackPressed checks these open-state flags: isOperate for the operate panel, isDialog for
     * the add card, isDialog2 for the code list card and isDialog3 for the print filter. Each flag
     * is set by the method that shows its view and cleared by the matching end method.
     */
    private boolean isDialog, isDialog2, isDialog3, isOperate;
    /**
     * Set once per tab in onPageSelected, so the first selection of a tab starts its initial load
     * and later selections do not.
     */
    public boolean isLoadData1, isLoadData2, isLoadData3, isLoadData4;
    /**
     * Set by isEffective(). It is sent as the string "true" or "false" and reset after a
     * successful print.
     */
    private boolean isEffective = false;

    /**
     * Server-side type of the current tab; it starts as the vip type to match position 0 and is
     * rewritten together with viewPosition in onPageSelected.
     */
    private String type = "api_kami_vip";
    /**
     * Every request in this class posts to this single endpoint, and the command field in each
     * body selects the action.
     */
    private final String URL = My.url+"main/backend/kami/Admin.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_kami);
        instance = this;

        ImageView operateImageView = findViewById(R.id.operate);
        // Loads the operate icon by URL through Glide with the shared request options and a
        // cross-fade transition.
        Glide.with(getApplicationContext()).load(My.url+"file/public/operate.png").apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operateImageView);

        tabLayout = findViewById(R.id.table);
        viewPager =findViewById(R.id.viewPager);

        Spinner spinner1 = findViewById(R.id.spinner1);
        Spinner spinner2 = findViewById(R.id.spinner2);
        Spinner spinner3 = findViewById(R.id.spinner3);

        addNumEdit = findViewById(R.id.addNumEdit);
        useNumEdit =findViewById(R.id.useNumEdit);
        timeNumEdit =findViewById(R.id.timeNumEdit);

        // The type tag passed with each spinner decides which field its selections write to.
        loadSpinner(spinner1, "use");
        loadSpinner(spinner2, "time");
        loadSpinner(spinner3, "print");

        // Runs after all views are found because it attaches the tabs and registers the page
        // callback that starts first loads.
        loadViewPager();
    }

    /**
     * The print spinner gets an extra first entry, so its index 0 is that label, while the use and
     * time spinners start on "天". The listener captures the type parameter, which shadows the
     * field of the same name. use and time selections pass through castToUnit; print selections
     * are stored exactly as shown.
     */
    private void loadSpinner(Spinner spinner, String type){
        List<String> list = new ArrayList<>();
        if(type.equals("print")){
           list.add("全部");
        }

        list.add("天");
        list.add("时");
        list.add("分");
        list.add("秒");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String unit = adapterView.getItemAtPosition(i).toString();

                if(type.equals("use")){
                    useUnit = castToUnit(unit);
                }else if(type.equals("time")){
                    timeUnit = castToUnit(unit);
                }else{
                    useSortUnit = unit;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps the four unit labels to day, hour, min and second and returns any other text unchanged.
     * For example, "时" becomes "hour", while "全部" would come back as "全部".
     */
    private String castToUnit(String unit){
        switch (unit){
            case "天":
                unit = "day";
                break;
            case "时":
                unit = "hour";
                break;
            case "分":
                unit = "min";
                break;
            case "秒":
                unit = "second";
                break;
        }
        return unit;
    }

    private void loadViewPager() {
        // The adapter receives the fragment manager, the lifecycle and this activity instance.
        ApiKamiViewPagerAdapter vpAdapter = new ApiKamiViewPagerAdapter(getSupportFragmentManager(), getLifecycle(),instance);
        viewPager.setAdapter(vpAdapter);
        // With four pages, a limit of 4 keeps created pages from being destroyed off screen, so
        // the fragment views used later for scrolling stay alive.
        viewPager.setOffscreenPageLimit(4);

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position]));
        mediator.attach();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Registered after the mediator attaches; its onPageSelected sets viewPosition and type
        // and starts each tab's first load.
        setViewPager();
    }

    /**
     * Relabels the delete button for the current tab: tabs 2 and 3 offer to clear invalid codes
     * only, while tabs 0 and 1 also mention used codes. This matches the commands that
     * deleteUseKami picks for each type.
     */
    public void operateStart(View view){
        isOperate = true;

        TextView deleteEvery= findViewById(R.id.deleteEvery);
        if(viewPosition==2 || viewPosition==3){
            deleteEvery.setText("清空失效卡密");
        }else{
            deleteEvery.setText("清空失效和已使用卡密");
        }

        Module.bottomStart(findViewById(R.id.operateSpace1), findViewById(R.id.operateLayout1));
    }

    public void operateEnd(View view){
        isOperate = false;

        Module.bottomEnd(findViewById(R.id.operateSpace1), findViewById(R.id.operateLayout1));
    }

    /**
     * The panel is closed after starting the config screen, so it is not left open when the user
     * comes back.
     */
    public void kamiConfig(View view){
        startActivity(new Intent(instance, ApiKamiConfig.class));
        operateEnd(null);
    }

    /**
     * Adjusts the shared add card for each tab. Tab 0 shows the use value and its unit, tab 1
     * shows the value without a unit, and tabs 2 and 3 hide the use section. All tabs share the
     * same three EditTexts, and the operate panel is closed once the card is shown.
     */
    public void addKami(View view){
        isDialog = true;

        TextView addTitle = findViewById(R.id.addTitle);

        if(viewPosition==0){
            findViewById(R.id.useSpace).setVisibility(View.VISIBLE);
            findViewById(R.id.useUnitSpace).setVisibility(View.VISIBLE);

            addTitle.setText("添加会员卡密");
        }else if(viewPosition==1){
            findViewById(R.id.useSpace).setVisibility(View.VISIBLE);
            findViewById(R.id.useUnitSpace).setVisibility(View.GONE);

            addTitle.setText("添加积分卡密");
        }else if(viewPosition==2){
            findViewById(R.id.useSpace).setVisibility(View.GONE);

            addTitle.setText("添加直登卡密");
        }else if(viewPosition==3){
            findViewById(R.id.useSpace).setVisibility(View.GONE);

            addTitle.setText("添加IMEI卡密");
        }

        Module.cardStart(findViewById(R.id.dialogSpace1));

        operateEnd(null);
    }

    /**
     * The only check is for non-empty text: tabs 0 and 1 need all three fields, and tabs 2 and 3
     * ignore the use field. Text is passed on as typed with no numeric parsing here, and a
     * viewPosition outside 0 to 3 does nothing.
     */
    public void add(View view){
        String addNum = addNumEdit.getText().toString();
        String useNum = useNumEdit.getText().toString();
        String timeNum = timeNumEdit.getText().toString();
        boolean canAdd = !addNum.equals("") && !useNum.equals("") && !timeNum.equals("");

        if(viewPosition==0){
            if(canAdd){
                addKamiVip(addNum, useNum, timeNum);
            }else{
                Module.ta(instance, "请输入完整");
            }
        }else if(viewPosition==1){
            if(canAdd){
                addKamiMoney(addNum, useNum, timeNum);
            }else{
                Module.ta(instance, "请输入完整");
            }
        }else if(viewPosition==2){
            if(!addNum.equals("") && !timeNum.equals("")){
                addKamiDirect(addNum, timeNum);
            }else{
                Module.ta(instance, "请输入完整");
            }
        }else if(viewPosition==3){
            if(!addNum.equals("") && !timeNum.equals("")){
                addKamiImei(addNum, timeNum);
            }else{
                Module.ta(instance, "请输入完整");
            }
        }
    }

    /**
     * Sends kami_add for the vip type with the count, the use time, the code lifetime and both
     * units. The body is built and the reply parsed on the worker thread; only the view work is
     * posted back.
     */
    private void addKamiVip(String addNum, String useNum, String timeNum){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "kami_add")
                            .add("num", addNum).add("vip_time", useNum).add("code_time", timeNum).add("type", "api_kami_vip")
                            .add("vip_unit", useUnit).add("code_unit", timeUnit)
                            .build();

                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    // On success, num is set back to 0, the value that print and the delete paths
                    // treat as empty, before loadData(false) refreshes the tab. The inputs, both
                    // spinners and both unit fields then return to index 0 and "day", so the
                    // fields agree with what the spinners show.
                    runOnUiThread(()-> {
                        Module.ta(instance, msg);

                        if(code==1){
                            apiKamiFragment1.num = 0;
                            apiKamiFragment1.loadData(false);

                            addNumEdit.setText("");
                            useNumEdit.setText("");
                            timeNumEdit.setText("");

                            ((Spinner)findViewById(R.id.spinner1)).setSelection(0);
                            ((Spinner)findViewById(R.id.spinner2)).setSelection(0);
                            useUnit = "day";
                            timeUnit = "day";

                            dialogEnd1(null);
                            ((NestedScrollView)apiKamiFragment1.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                        }
                    });
                } catch (IOException e) {
                    // Request failures land here, and a reply that is not JSON or lacks code or
                    // msg lands in the next handler. In both cases the add card stays open and the
                    // inputs keep their text.
                    runOnUiThread(()-> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()-> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Follows addKamiVip for the money type, but sends the use field as money_num with no use
     * unit. On success only spinner2 and timeUnit are reset, and useUnit keeps its value.
     */
    private void addKamiMoney(String addNum, String useNum, String timeNum){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "kami_add")
                            .add("num", addNum).add("money_num", useNum).add("code_time", timeNum).add("type", "api_kami_money")
                            .add("code_unit", timeUnit)
                            .build();

                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    runOnUiThread(()-> {
                        Module.ta(instance, msg);

                        if(code==1){
                            apiKamiFragment2.num = 0;
                            apiKamiFragment2.loadData(false);

                            addNumEdit.setText("");
                            useNumEdit.setText("");
                            timeNumEdit.setText("");

                            ((Spinner)findViewById(R.id.spinner2)).setSelection(0);
                            timeUnit = "day";

                            dialogEnd1(null);
                            ((NestedScrollView)apiKamiFragment2.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(()-> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()-> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Direct codes carry only a count and a lifetime, so useNum and useUnit are neither sent nor
     * cleared here.
     */
    private void addKamiDirect(String addNum, String timeNum){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "kami_add")
                            .add("num", addNum).add("code_time", timeNum).add("type", "api_kami_direct")
                            .add("code_unit", timeUnit).build();

                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    runOnUiThread(()-> {
                        Module.ta(instance, msg);

                        if(code==1){
                            apiKamiFragment3.num = 0;
                            apiKamiFragment3.loadData(false);

                            addNumEdit.setText("");
                            timeNumEdit.setText("");

                            ((Spinner)findViewById(R.id.spinner2)).setSelection(0);
                            timeUnit = "day";

                            dialogEnd1(null);
                            ((NestedScrollView)apiKamiFragment3.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(()-> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()-> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Matches addKamiDirect except for the imei type and the fourth fragment being refreshed.
     */
    private void addKamiImei(String addNum, String timeNum){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "kami_add")
                            .add("num", addNum).add("code_time", timeNum).add("type", "api_kami_imei")
                            .add("code_unit", timeUnit).build();

                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    runOnUiThread(()-> {
                        Module.ta(instance, msg);

                        if(code==1){
                            apiKamiFragment4.num = 0;
                            apiKamiFragment4.loadData(false);

                            addNumEdit.setText("");
                            timeNumEdit.setText("");

                            ((Spinner)findViewById(R.id.spinner2)).setSelection(0);
                            timeUnit = "day";

                            dialogEnd1(null);
                            ((NestedScrollView)apiKamiFragment4.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(()-> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()-> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Closes the add card without clearing its EditTexts, so after a failed add, reopening shows
     * the earlier entries.
     */
    public void dialogEnd1(View view){
        isDialog = false;

        Module.cardEnd(findViewById(R.id.dialogSpace1));
        Module.endInput(addNumEdit);
    }

    /**
     * Refuses to open the print filter when the current tab's fragment has num of 0. Tab 1 hides
     * the unit filter row, matching addKami, where tab 1 has no use unit. This overlay opens with
     * Amin.fade, while the cards use Module.cardStart.
     */
    public void print(View view){
        if(viewPosition==0 && apiKamiFragment1.num == 0){
            Module.ta(instance, "暂无可打印的卡密");
        }else if(viewPosition==1&& apiKamiFragment2.num == 0){
            Module.ta(instance, "暂无可打印的卡密");
        }else if(viewPosition==2 && apiKamiFragment3.num == 0){
            Module.ta(instance, "暂无可打印的卡密");
        }else if(viewPosition==3 && apiKamiFragment4.num == 0){
            Module.ta(instance, "暂无可打印的卡密");
        }else{
            operateEnd(null);

            LinearLayout useSortUnitSpace = findViewById(R.id.useUnitSortSpace);
            if(viewPosition==1){
                useSortUnitSpace.setVisibility(View.GONE);
            }else{
                useSortUnitSpace.setVisibility(View.VISIBLE);
            }

            isDialog3 = true;
            Amin.fade(findViewById(R.id.dialogSpace3));     }
    }

    /**
     * First closes the code list card and calls Module.loadDialog, then on the worker thread reads
     * the three filter inputs and posts every_code with the current type.
     */
    public void printCode(View view){
        dialogEnd2(null);

        Module.loadDialog(this);

        new Thread(){
            @Override
            public void run(){
                try{
                    EditText startNumEdit = findViewById(R.id.startNumEdit);
                    String startNum = startNumEdit.getText().toString();
                    EditText loadNumEdit = findViewById(R.id.loadNumEdit);
                    String loadNum = loadNumEdit.getText().toString();
                    EditText useNumEdit = findViewById(R.id.useNumSortEdit);
                    String useNum = useNumEdit.getText().toString();

                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "every_code")
                            .add("type", type).add("num", startNum).add("load_num", loadNum).add("use_num",useNum)
                            .add("use_unit", useSortUnit).add("is_effective", String.valueOf(isEffective))
                            .build();

                    String result = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");

                    // data is read only when code is 1; any other code shows the server msg and
                    // leaves the filter overlay open with its inputs intact.
                    if(code==1){
                        final String data = jsonObject.getString("data");
                        runOnUiThread(()-> {
                            dialogEnd3(null);

                            // data must be a JSON array of objects, and their code values are
                            // joined one per line. For example, [{"code":"A1"},{"code":"B2"}]
                            // gives "A1\nB2\n". An empty array shows the fallback message instead.
                            List<Map<String, String>> keys =  new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>(){}.getType());

                            StringBuilder codes = new StringBuilder();

                            if(keys.size()>0){
                                for (Map<String, String> map : keys) {
                                    String key = map.get("code");
                                    codes.append(key).append("\n");
                                }
                            }else{
                                codes = new StringBuilder("没有符合条件的卡密");
                            }

                            // The filter overlay was faded out just above and the code list card
                            // opens in its place. The filter inputs, the print spinner and the
                            // radio button are then reset for the next print.
                            isDialog2 = true;

                            TextView codeText = findViewById(R.id.codeText);
                            codeText.setText(codes);

                            Module.cardStart(findViewById(R.id.dialogSpace2));

                            startNumEdit.setText("");
                            loadNumEdit.setText("");
                            useNumEdit.setText("");

                            ((Spinner)findViewById(R.id.spinner3)).setSelection(0);
                            ((RadioButton)findViewById(R.id.isEffective)).setChecked(false);
                            isEffective = false;
                        });
                    }else{
                        final String msg = jsonObject.getString("msg");
                        runOnUiThread(()-> Module.ta(instance, msg));
                    }

                }catch(IOException e){
                    runOnUiThread(()-> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(()-> Module.ta(instance, "请求数据加载失败"));
                }
                // Placed after the try/catch, so Module.endDialog is reached after a success, a
                // non-1 code or either handled exception.
                Module.endDialog();
            }
        }.start();
    }

    /**
     * A click leaves the RadioButton checked, so every click turns the flag on.
     */
    public void isEffective(View view){
        isEffective = true;
    }

    public void dialogEnd2(View view){
        isDialog2 = false;
        Module.cardEnd(findViewById(R.id.dialogSpace2));
    }
    /**
     * Closes with a fade to mirror how print opens this overlay, while dialogEnd2 uses the card
     * transition.
     */
    public void dialogEnd3(View view){
        isDialog3 = false;
        Amin.fadeOut(findViewById(R.id.dialogSpace3));
    }

    /**
     * Chooses the delete command from type: direct and imei each have their own command, and vip
     * and money share delete_lose. This matches the button text set in operateStart.
     */
    public void deleteUseKami(View view){
        if(type.equals("api_kami_direct")){
            deleteLose("delete_direct");
        }else if(type.equals("api_kami_imei")){
            deleteLose("delete_imei");
        }else{
            deleteLose("delete_lose");
        }
    }

    /**
     * Rejects a tab whose fragment has num of 0 before sending anything. On success the fragment
     * matching type is reset to num 0, reloaded and scrolled to the top. operateEnd is posted
     * after the try/catch, so the panel closes whatever the outcome.
     */
    private void deleteLose(String command){
        if(viewPosition==0 && apiKamiFragment1.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else if(viewPosition==1&& apiKamiFragment2.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else if(viewPosition==2 && apiKamiFragment3.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else if(viewPosition==3 && apiKamiFragment4.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else{
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", command)
                                .add("type", type).build();

                        String result = Module.http(URL, requestBody);

                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        runOnUiThread(()->{
                            Module.ta(instance, msg);

                            if(code==1){
                                switch (type) {
                                    case "api_kami_vip":
                                        apiKamiFragment1.num = 0;
                                        apiKamiFragment1.loadData(false);
                                        ((NestedScrollView)apiKamiFragment1.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                                        break;
                                    case "api_kami_money":
                                        apiKamiFragment2.num = 0;
                                        apiKamiFragment2.loadData(false);
                                        ((NestedScrollView)apiKamiFragment2.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                                        break;
                                    case "api_kami_direct":
                                        apiKamiFragment3.num = 0;
                                        apiKamiFragment3.loadData(false);
                                        ((NestedScrollView)apiKamiFragment3.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                                        break;
                                    case "api_kami_imei":
                                        apiKamiFragment4.num = 0;
                                        apiKamiFragment4.loadData(false);
                                        ((NestedScrollView)apiKamiFragment4.view.findViewById(R.id.scroll)).smoothScrollTo(0,0);
                                        break;
                                }
                            }
                        });

                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }

                    runOnUiThread(()-> operateEnd(null));
                }
            }.start();
        }
    }

    /**
     * Passes the current type to ApiKamiRecord as the type extra, then closes the operate panel.
     */
    public void useRecord(View view){
        Intent intent = new Intent(instance, ApiKamiRecord.class);
        intent.putExtra("type",type);
        startActivity(intent);
        operateEnd(null);
    }

    /**
     * Uses the same empty-tab check as deleteLose, then asks for confirmation through
     * Module.dialog, and only the confirm callback starts the request thread. operateEnd runs
     * right after the dialog is shown and again when the request finishes. On success the matching
     * fragment is cleared with clear() rather than reloaded.
     */
    public void deleteEvery(View view){
        if(viewPosition==0 && apiKamiFragment1.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else if(viewPosition==1&& apiKamiFragment2.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else if(viewPosition==2 && apiKamiFragment3.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else if(viewPosition==3 && apiKamiFragment4.num == 0){
            Module.ta(instance, "暂无可清空的卡密");
        }else{
            Module.dialog(this, "是否确定要清空所有卡密？", ()-> new Thread(){
                @Override
                public void run(){
                    try{
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "delete_every")
                                .add("type", type).build();

                        String result = Module.http(URL, requestBody);

                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        runOnUiThread(()->{
                            Module.ta(instance, msg);

                            if(code==1){
                                switch (type) {
                                    case "api_kami_vip":
                                        apiKamiFragment1.clear();
                                        break;
                                    case "api_kami_money":
                                        apiKamiFragment2.clear();
                                        break;
                                    case "api_kami_direct":
                                        apiKamiFragment3.clear();
                                        break;
                                    case "api_kami_imei":
                                        apiKamiFragment4.clear();
                                        break;
                                }
                            }
                        });

                    }catch(IOException e){
                        runOnUiThread(()-> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(()-> Module.ta(instance, "请求数据加载失败"));
                    }

                    runOnUiThread(()-> operateEnd(null));
                }
            }.start(), "清空");
            operateEnd(null);
        }
    }

    // Loads each tab's data the first time it is selected
    private void setViewPager(){
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps viewPosition and type in step, with positions 0 to 3 mapping to the vip,
                // money, direct and imei types. The flag is set before loadData() and the
                // fragment's type is assigned just before it, so the first load queries the right
                // type and a repeat selection does not load again.
                viewPosition = position;

                switch (position) {
                    case 0:
                        type = "api_kami_vip";
                        if(!isLoadData1){
                            isLoadData1 = true;
                            apiKamiFragment1.type = type;
                            apiKamiFragment1.loadData();
                        }
                        break;
                    case 1:
                        type = "api_kami_money";
                        if(!isLoadData2){
                            isLoadData2 = true;
                            apiKamiFragment2.type = type;
                            apiKamiFragment2.loadData();
                        }
                        break;
                    case 2:
                        type = "api_kami_direct";
                        if(!isLoadData3){
                            isLoadData3 = true;
                            apiKamiFragment3.type = type;
                            apiKamiFragment3.loadData();
                        }
                        break;
                    case 3:
                        type = "api_kami_imei";
                        if(!isLoadData4){
                            isLoadData4 = true;
                            apiKamiFragment4.type = type;
                            apiKamiFragment4.loadData();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed(){
        if(isOperate){
            operateEnd(null);
        }else if(isDialog){
            dialogEnd1(null);
        }else if(isDialog2){
            dialogEnd2(null);
        }else if(isDialog3){
            dialogEnd3(null);
        }else{
            finish();
        }
    }

    /**
     * Finishes the activity directly, skipping the overlay checks in onBackPressed.
     */
    public void end(View view){
        finish();
    }
}
