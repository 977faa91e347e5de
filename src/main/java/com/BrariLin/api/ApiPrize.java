/*
 * Runs an admin screen for prize entries, split into three tabs (points, membership, custom) that
 * a ViewPager2 shows as three fragments. The page callback stores the current position and the
 * request type, and it loads the second and third fragments the first time their tab is selected.
 * addPrize adapts one shared dialog to the tab, add checks the input, and one of three add methods
 * posts it on a background thread. When the reply code is 1, that method clears the inputs and
 * reloads the matching fragment. The fragment fields must hold their fragments before a tab
 * switch, a successful add or an activity result reaches them.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.ApiPrizeFragment1;
import com.BrariLin.fragment.ApiPrizeFragment2;
import com.BrariLin.fragment.ApiPrizeFragment3;
import com.BrariLin.project.ApiPrizeViewPagerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPrize extends AppCompatActivity
{
    /**
     * The activity itself, used as the context inside listeners, lambdas and worker threads, where
     * `this` would be the inner object.
     */
    private Activity instance;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Indexed by tab position in the TabLayoutMediator callback, so page 0 gets the first label
     * and page 2 the last.
     */
    private final String[] titles={"积分抽奖","会员抽奖","自定义抽奖"};
    /**
     * Sent as the "type" field of every add request; the page callback rewrites it, and the
     * default matches page 0.
     */
    private String type="api_prize_money";
    /**
     * Current page index; it decides the dialog layout, the validation branch, which add method
     * runs and which fragment receives results.
     */
    private int viewPosition=0;
    /**
     * One request code shared by all three detail screens; onActivityResult checks it before
     * forwarding data.
     */
    private final int UPDATE_PRIZE_CODE=1;
    /**
     * isOperate and isDialog record which overlay is open, so the back key closes it instead of
     * leaving the screen.
     */
    public boolean isOperate;
    public boolean isDialog;
    /**
     * Guards for the lazy first load of pages 1 and 2; each is set to true before loadData, so
     * every page loads only once this way.
     */
    public boolean isLoadData2;
    public boolean isLoadData3;
    /**
     * Request value for the duration unit, only sent by addVip; "day" matches the spinner's first
     * item, which is selected at start.
     */
    private String unit="day";
    /**
     * Single endpoint that every add request here is posted to.
     */
    public final String URL=My.url+"main/backend/prize/Admin.php";
    public ApiPrizeFragment1 fragment1;
    public ApiPrizeFragment2 fragment2;
    public ApiPrizeFragment3 fragment3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_prize);
        instance=this;

        ImageView operate=findViewById(R.id.operate);
        Glide.with(getApplicationContext())
                .load(My.url+"file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        tabLayout=findViewById(R.id.table);
        viewPager=findViewById(R.id.viewPager);
        loadSpinner(findViewById(R.id.spinner));
        loadViewPager();
    }

    private void loadViewPager()
    {
        // The adapter receives the activity, so fragments can reach its public fields and methods.
        viewPager.setAdapter(new ApiPrizeViewPagerAdapter(getSupportFragmentManager(),getLifecycle(),instance));
        new TabLayoutMediator(tabLayout,viewPager,(tab, position) -> tab.setText(titles[position])).attach();
        setViewPager();
    }

    private void setViewPager()
    {
        // With three pages, a limit of 3 keeps every page alive once created instead of rebuilding
        // it on each swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Stored before the switch so addPrize, add, prizeQuery and onActivityResult all
                // see the new tab.
                viewPosition=position;
                switch(position)
                {
                    case 0:
                        type="api_prize_money";
                        break;
                    case 1:
                        type="api_prize_vip";
                        // Page 0 has no lazy load here; pages 1 and 2 call loadData() only on
                        // their first selection.
                        if(!isLoadData2)
                        {
                            isLoadData2=true;
                            fragment2.loadData();
                        }
                        break;
                    case 2:
                        type="api_prize_customize";
                        if(!isLoadData3)
                        {
                            isLoadData3=true;
                            fragment3.loadData();
                        }
                        break;
                }
            }
        });
    }

    private void loadSpinner(Spinner spinner)
    {
        List<String> list=new ArrayList<>();
        list.add("天");
        list.add("时");
        list.add("分");
        list.add("秒");
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Index 0 matches the default unit "day".
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String item=parent.getItemAtPosition(position).toString();
                unit=castToUnit(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private String castToUnit(String content)
    {
        String result=content;
        switch(content)
        {
            case "天":
                result="day";
                break;
            case "时":
                result="hour";
                break;
            case "分":
                result="min";
                break;
            case "秒":
                result="second";
                break;
        }
        return result;
    }

    public void operateStart(View view)
    {
        isOperate=true;
        Module.bottomStart(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view)
    {
        isOperate=false;
        Module.bottomEnd(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }

    public void addPrize(View view)
    {
        isDialog=true;
        TextView title=findViewById(R.id.title);
        LinearLayout unitSpace=findViewById(R.id.unitSpace);
        CardView minSpace=findViewById(R.id.minSpace);
        CardView maxSpace=findViewById(R.id.maxSpace);
        LinearLayout chanceLayout=findViewById(R.id.chanceLin);
        switch(viewPosition)
        {
            case 0:
                title.setText("添加积分抽奖");
                unitSpace.setVisibility(View.GONE);
                minSpace.setVisibility(View.VISIBLE);
                maxSpace.setVisibility(View.VISIBLE);
                chanceLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                title.setText("添加会员抽奖");
                unitSpace.setVisibility(View.VISIBLE);
                minSpace.setVisibility(View.VISIBLE);
                maxSpace.setVisibility(View.VISIBLE);
                chanceLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                title.setText("添加自定义抽奖");
                unitSpace.setVisibility(View.GONE);
                minSpace.setVisibility(View.GONE);
                maxSpace.setVisibility(View.GONE);
                chanceLayout.setVisibility(View.GONE);
                break;
        }
        Module.cardStart(findViewById(R.id.dialogSpace));
        operateEnd(null);
    }

    public void dialogEnd(View view)
    {
        isDialog=false;
        Module.cardEnd(findViewById(R.id.dialogSpace));
        Module.endInput(findViewById(R.id.nameEdit));
    }

    public void add(View view)
    {
        String name=((TextView)findViewById(R.id.nameEdit)).getText().toString();
        String money=((TextView)findViewById(R.id.moneyEdit)).getText().toString();
        String min;
        String max;
        String chance;
        switch(viewPosition)
        {
            case 0:
            case 1:
                min=((TextView)findViewById(R.id.minEdit)).getText().toString();
                max=((TextView)findViewById(R.id.maxEdit)).getText().toString();
                chance=((TextView)findViewById(R.id.chanceEdit)).getText().toString();
                if(name.equals("")||min.equals("")||max.equals("")||money.equals("")||chance.equals(""))
                {
                    Module.ta(instance,"请输入完整");
                    break;
                }
                if(min.equals("0")||max.equals("0"))
                {
                    Module.ta(instance,"最大或最小获得不能为0");
                    break;
                }
                // Min must be strictly below max: min 5 and max 5 is rejected, min 3 and max 10
                // passes.
                if(Integer.parseInt(min)>=Integer.parseInt(max))
                {
                    Module.ta(instance,"最大数量不能等于或小于最小数量");
                    break;
                }
                // Only a chance written as digits, a dot and more than two digits reaches the
                // substring.
                if(chance.contains(".")&&chance.matches("\\d+\\.\\d{3,}"))
                {
                    // Cuts the chance to two decimals without rounding: "12.3456" has its dot at
                    // index 2, so substring(0,5) gives "12.34".
                    chance=chance.substring(0,chance.indexOf('.')+3);
                }
                // Positions 0 and 1 share the checks above and differ only in the method called;
                // type was already set by the page callback.
                if(viewPosition==0)
                {
                    addMoney(name,money,min,max,chance);
                }
                else
                {
                    addVip(name,money,min,max,chance);
                }
                break;
            default:
                // Any other position, in practice the custom tab, needs only name and money.
                if(name.equals("")||money.equals(""))
                {
                    Module.ta(instance,"请输入完整");
                    break;
                }
                addCustomize(name,money);
                break;
        }
    }

    public void addMoney(String name,String money,String min,String max,String chance)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    RequestBody requestBody=new HttpBody()
                            .add("user",My.user)
                            .add("command","prize_add")
                            .add("name",name)
                            .add("money",money)
                            .add("min",min)
                            .add("max",max)
                            .add("type",type)
                            .add("chance",chance)
                            .build();
                    String result=Module.http(URL,requestBody);
                    JSONObject jsonObject=new JSONObject(result);
                    // getInt and getString throw JSONException when a key is absent, which ends up
                    // in the second catch.
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    // The toast and the view changes run through runOnUiThread because this code
                    // is on the worker thread.
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if(code==1)
                        {
                            resetEdit();
                            fragment1.num=0;
                            fragment1.loadData(false);
                            dialogEnd(null);
                        }
                    });
                }
                catch(IOException e)
                {
                    // An IOException from Module.http gets a network message; a reply that is not
                    // valid JSON gets the data-load message below.
                    runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                }
                catch(JSONException e)
                {
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
            };
        }.start();
    }

    public void addVip(String name,String money,String min,String max,String chance)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    RequestBody requestBody=new HttpBody()
                            .add("user",My.user)
                            .add("command","prize_add")
                            .add("name",name)
                            .add("money",money)
                            .add("min",min)
                            .add("max",max)
                            .add("unit",unit)
                            .add("type",type)
                            .add("chance",chance)
                            .build();
                    String result=Module.http(URL,requestBody);
                    JSONObject jsonObject=new JSONObject(result);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if(code==1)
                        {
                            resetEdit();
                            fragment2.num=0;
                            fragment2.loadData(false);
                            dialogEnd(null);
                        }
                    });
                }
                catch(IOException e)
                {
                    runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                }
                catch(JSONException e)
                {
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
            };
        }.start();
    }

    public void addCustomize(String name,String money)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    RequestBody requestBody=new HttpBody()
                            .add("user",My.user)
                            .add("command","prize_add")
                            .add("name",name)
                            .add("money",money)
                            .add("type",type)
                            .build();
                    String result=Module.http(URL,requestBody);
                    JSONObject jsonObject=new JSONObject(result);
                    int code=jsonObject.getInt("code");
                    String msg=jsonObject.getString("msg");
                    runOnUiThread(()->{
                        Module.ta(instance,msg);
                        if(code==1)
                        {
                            resetEdit();
                            fragment3.num=0;
                            fragment3.loadData(false);
                            dialogEnd(null);
                        }
                    });
                }
                catch(IOException e)
                {
                    runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                }
                catch(JSONException e)
                {
                    runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                }
            };
        }.start();
    }

    private void resetEdit()
    {
        ((TextView)findViewById(R.id.nameEdit)).setText("");
        ((TextView)findViewById(R.id.moneyEdit)).setText("");
        ((TextView)findViewById(R.id.minEdit)).setText("");
        ((TextView)findViewById(R.id.maxEdit)).setText("");
        ((TextView)findViewById(R.id.chanceEdit)).setText("");
        ((Spinner)findViewById(R.id.spinner)).setSelection(0);
    }

    public void prizeQuery(String id)
    {
        switch(viewPosition)
        {
            case 0:
                Intent money=new Intent(this,ApiPrizeMoneyQuery.class);
                money.putExtra("id",id);
                startActivityForResult(money,UPDATE_PRIZE_CODE);
                break;
            case 1:
                Intent vip=new Intent(this,ApiPrizeVipQuery.class);
                vip.putExtra("id",id);
                startActivityForResult(vip,UPDATE_PRIZE_CODE);
                break;
        }
    }

    public void prizeQuery(String id,String name,String money)
    {
        Intent intent=new Intent(this,ApiPrizeCustomize.class);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        intent.putExtra("money",money);
        startActivityForResult(intent,UPDATE_PRIZE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        if(resultCode==RESULT_OK&&requestCode==UPDATE_PRIZE_CODE)
        {
            switch(viewPosition)
            {
                case 0:
                    fragment1.updateData(data);
                    break;
                case 1:
                    fragment2.updateData(data);
                    break;
                case 2:
                    fragment3.updateData(data);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if(isOperate)
        {
            operateEnd(null);
            return;
        }
        if(isDialog)
        {
            dialogEnd(null);
            return;
        }
        finish();
    }

    public void end(View view)
    {
        finish();
    }
}
