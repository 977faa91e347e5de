/*
 * Hosts three ranking lists as tabbed pages and lets the user add a new custom ranking plate. The
 * adapter gets this activity, and the public fragment fields are what this class reads; fragment3
 * is used with no null check by both add and the result handler. A plate opened through plateQuery
 * comes back through onActivityResult, which removes the row or renames it in fragment3's list at
 * fragment3.position. isDialog records whether the add card is open so Back closes it first.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.ApiRankingFragment1;
import com.BrariLin.fragment.ApiRankingFragment2;
import com.BrariLin.fragment.ApiRankingFragment3;
import com.BrariLin.project.ApiRankingViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRanking extends AppCompatActivity {
    private Activity instance;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Tab labels indexed by page position, so the adapter must supply no more than three pages.
     */
    private final String[] titles=new String[]{"积分排行","经验排行","自定义排行"};
    public ApiRankingFragment1 fragment1;
    public ApiRankingFragment2 fragment2;
    public ApiRankingFragment3 fragment3;
    public final String URL= My.url+"main/backend/ranking/Admin.php";
    /**
     * True while the add card is shown; onBackPressed reads it.
     */
    public boolean isDialog;
    /**
     * Request code for plateQuery, matched in onActivityResult.
     */
    private final int UPDATE_PLATE_CODE=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_ranking);
        instance=this;

        tabLayout=findViewById(R.id.table);
        viewPager=findViewById(R.id.viewPager);
        loadViewPager();
    }

    private void loadViewPager(){
        ApiRankingViewPagerAdapter adapter=new ApiRankingViewPagerAdapter(getSupportFragmentManager(),getLifecycle(),instance);
        viewPager.setAdapter(adapter);
        // attach() links tab selection with page swipes.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position])).attach();
    }

    public void plateQuery(String id,String name){
        Intent intent=new Intent(instance,ApiRankingQuery.class);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        // Opens the plate detail for a result, which may report a delete or a rename.
        startActivityForResult(intent,UPDATE_PLATE_CODE);
    }

    public void dialogStart(View view){
        isDialog=true;
        Module.cardStart(findViewById(R.id.dialogSpace));
    }
    public void dialogEnd(View view){
        isDialog=false;
        Module.cardEnd(findViewById(R.id.dialogSpace));
        // Also ends text input on the name field when the card closes.
        Module.endInput(findViewById(R.id.nameEdit));
    }

    public void add(View view){
        EditText editText=findViewById(R.id.nameEdit);
        String name=editText.getText().toString();
        // A blank name sends nothing.
        if (!name.equals("")){
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody body=new HttpBody()
                                .add("user", My.user)
                                .add("command","plate_add")
                                .add("name",name)
                                .build();
                        String json=Module.http(URL,body);
                        JSONObject jsonObject=new JSONObject(json);
                        int code=jsonObject.getInt("code");
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if (code==1){
                                // Resets fragment3.num to 0 before loadData(false), then closes
                                // the card and clears the field.
                                fragment3.num=0;
                                fragment3.loadData(false);
                                dialogEnd(null);
                                editText.setText("");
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK){
            switch (requestCode){
                case UPDATE_PLATE_CODE:
                    // Delete is checked first, so a result carrying the delete flag is never
                    // treated as a rename.
                    if (data.getBooleanExtra("delete",false))
                        fragment3.delete();
                    else if (data.getBooleanExtra("setName",false)){
                        // Renames the row at fragment3.position in place and redraws only that
                        // item.
                        fragment3.myListAdapter.data.get(fragment3 .position).name=data.getStringExtra("name");
                        fragment3.myListAdapter.notifyItemChanged(fragment3.position);
                    }
                    break;
                default:break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open card rather than leaving the screen.
        if (isDialog) dialogEnd(null);
        else finish();
    }
    public void end(View view){
        finish();
    }
}
