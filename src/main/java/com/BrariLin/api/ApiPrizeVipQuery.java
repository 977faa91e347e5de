/*
 * Shows one prize record of type api_prize_vip for editing, loading it from the prize admin
 * endpoint by the "id" extra and saving each field separately. Each request runs on a new
 * background thread and posts its UI work back with runOnUiThread. The cached name, money, max,
 * min and chance fields hold the last values the server accepted; the save handlers compare
 * against them to skip unchanged input, and max and min validate against each other. Successful
 * edits to name, money and chance pile up in one shared result Intent, while a deletion returns
 * its own Intent and closes the screen.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

public class ApiPrizeVipQuery extends AppCompatActivity {
    private Activity instance;
    private final String TYPE = "api_prize_vip";
    /**
     * Every request in this screen posts to this one endpoint, with "command" selecting query, set
     * or delete.
     */
    private final String URL = My.url + "main/backend/prize/Admin.php";
    /**
     * Last known server values used to detect edits; unit is instead written by the spinner
     * listener, not by a save.
     */
    private String id,name,money,max,min,chance,unit;
    /**
     * Reused across saves so that several successful edits all reach the caller in one result.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_prize_vip_query);
        instance=this;

        Intent intent=getIntent();
        id=intent.getStringExtra("id");
        this.intent=new Intent();

        // The spinner is filled before loadData runs, so the server's unit can be applied as a
        // selection index.
        loadSpinner(findViewById(R.id.spinner));
        loadData();
    }

    private void loadData(){
        RelativeLayout loadSpace=findViewById(R.id.loadSpace);
        // Stays visible until the final runOnUiThread in the worker hides it, whatever the
        // outcome.
        loadSpace.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","prize_query")
                            .add("type",TYPE)
                            .add("id",id)
                            .build();
                    String json= Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(json);
                    int code=jsonObject.getInt("code");
                    if (code==1){
                        // "data" is read as a string and parsed again as its own JSON object.
                        JSONObject data=new JSONObject(jsonObject.getString("data"));
                        name=data.getString("name");
                        money=data.getString("money");
                        max=data.getString("max");
                        min=data.getString("min");
                        // Shown as the server value divided by 100, e.g. 2500 becomes "25.0"; this
                        // string is what saveChance later compares input against.
                        chance=String.valueOf(data.getDouble("chance") /100);
                        // This local shadows the unit field; the field changes only when the
                        // selection below fires the spinner listener.
                        String unit=data.getString("unit");
                        runOnUiThread(()->{
                            ((EditText)findViewById(R.id.nameEdit)).setText(name);
                            ((EditText)findViewById(R.id.moneyEdit)).setText(money);
                            ((EditText)findViewById(R.id.maxEdit)).setText(max);
                            ((EditText)findViewById(R.id.minEdit)).setText(min);
                            ((EditText)findViewById(R.id.chanceEdit)).setText(chance);
                            Spinner spinner=findViewById(R.id.spinner);
                            // Indexes follow the list order in loadSpinner; any other value,
                            // including "day", leaves index 0 (天) from loadSpinner.
                            switch (unit){
                                case "second":spinner.setSelection(3);
                                    break;
                                case "min":spinner.setSelection(2);
                                    break;
                                case "hour":spinner.setSelection(1);
                                    break;
                                default:break;
                            }
                        });
                    }else {
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()-> Module.ta(instance,msg));
                    }
                }catch (IOException e){
                    // A network failure offers a retry that reruns the whole load.
                    runOnUiThread(()-> Module.requestErrorView(findViewById(R.id.contentSpace), ApiPrizeVipQuery.this::loadData));
                }catch (JSONException e){
                    // A malformed reply shows the error with a no-op action and false, unlike the
                    // retryable network case.
                    runOnUiThread(()-> Module.requestErrorView(findViewById(R.id.contentSpace),()->{},false,getResources().getString(R.string.json_error)));
                }
                // Runs after both success and either caught failure, so the loading overlay never
                // stays up.
                runOnUiThread(()->loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    private void loadSpinner(Spinner spinner){
        // Order matters: positions 0 to 3 are the indexes used when loadData selects the server
        // unit.
        List<String> spinnerData=new ArrayList<>();
        spinnerData.add("天");
        spinnerData.add("时");
        spinnerData.add("分");
        spinnerData.add("秒");
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,spinnerData);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String text=parent.getItemAtPosition(position).toString();
                // Keeps the unit field as the server keyword for the current choice, ready for
                // saveUnit.
                unit=castToUnit(text);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }
    /**
     * Maps a spinner label to its server keyword, e.g. "分" gives "min"; any other text comes back
     * unchanged.
     */
    private String castToUnit(String unit){
        switch (unit){
            case "天":unit="day";
                break;
            case "时":unit="hour";
                break;
            case "分":unit="min";
                break;
            case "秒":unit="second";
                break;
            default:break;
        }
        return unit;
    }

    public void saveName(View view){
        String text=((EditText)findViewById(R.id.nameEdit)).getText().toString();
        // Empty input and input equal to the cached value send no request.
        if (!text.equals("") && !text.equals(name))
            saveData("name",text);
    }
    public void saveMoney(View view){
        String text=((EditText)findViewById(R.id.moneyEdit)).getText().toString();
        if (!text.equals("") && !text.equals(money))
            saveData("money",text);
    }
    public void saveMax(View view){
        String text=((EditText)findViewById(R.id.maxEdit)).getText().toString();
        if (!text.equals("") && !text.equals(max)){
            // Max must be strictly above the cached min: with min "5", entering 5 shows a message
            // and 6 is saved.
            if (Integer.parseInt(text)<=Integer.parseInt(min))
                Module.ta(instance,"最大获得不能小于或等于最小获得");
            else saveData("max",text);
        }
    }
    public void saveMin(View view){
        String text=((EditText)findViewById(R.id.minEdit)).getText().toString();
        if (!text.equals("") && !text.equals(min)){
            // The mirror rule: with max "10", entering 10 is refused and 9 is saved.
            if (Integer.parseInt(text)>=Integer.parseInt(max))
                Module.ta(instance,"最小获得不能大于或等于最大获得");
            else saveData("min",text);
        }
    }
    public void saveChance(View view){
        String text=((EditText)findViewById(R.id.chanceEdit)).getText().toString();
        if (!text.equals("") && !text.equals(chance)) {
            // Cuts, without rounding, to two decimals: "12.345" becomes "12.34", while "12.3" and
            // "12" pass as typed.
            if (text.contains(".") && text.matches("\\d+\\.\\d{2,}")){
                int index = text.indexOf('.');
                text=text.substring(0,index+3);
            }
            saveData("chance", text);
        }
    }
    public void saveUnit(View view){
        // Sends the current spinner unit on every call, with no check against the loaded value.
        saveData("unit",unit);
    }
    /**
     * Sends one key/value change; the server's msg is shown either way, and only code 1 updates
     * the cache.
     */
    private void saveData(String key,String value){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","prize_set")
                            .add("type",TYPE)
                            .add("id",id)
                            .add("key",key)
                            .add("value",value)
                            .build();
                    String json=Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(json);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if (code==1){
                            switch (key){
                                // Name, money and chance are marked with a set flag and the new
                                // value in the shared Intent and RESULT_OK is set again; max and
                                // min only update the cache that the bound checks read.
                                case "name":name=value;
                                    intent.putExtra("setName",true);
                                    intent.putExtra("name",value);
                                    setResult(RESULT_OK,intent);
                                    break;
                                case "money":money=value;
                                    intent.putExtra("setMoney",true);
                                    intent.putExtra("money",value);
                                    setResult(RESULT_OK,intent);
                                    break;
                                case "max":max=value;
                                    break;
                                case "min":min=value;
                                    break;
                                case "chance":chance=value;
                                    intent.putExtra("setChance",true);
                                    intent.putExtra("chance",value);
                                    setResult(RESULT_OK,intent);
                                    break;
                                default:break;
                            }
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(()-> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start();
    }

    public void delete(View view){
        // The request starts only after the user confirms in the dialog.
        Module.dialog(this, "是否确定要删除该抽奖？", () -> new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","prize_delete")
                            .add("type",TYPE)
                            .add("id",id)
                            .build();
                    String json=Module.http(URL,body);
                    JSONObject jsonObject=new JSONObject(json);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if (code==1){
                            // A new Intent, so the caller sees only the delete flag and none of
                            // the extras collected by saveData.
                            Intent intent=new Intent();
                            intent.putExtra("delete",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(()-> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start(),"删除");

    }
    public void end(View view){
        finish();
    }
}
