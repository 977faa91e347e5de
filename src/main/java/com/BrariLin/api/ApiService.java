/*
 * Hosts a two-page ViewPager2 with tabs and launches the detail, add and config screens for those
 * pages, each add or edit screen under its own request code. onActivityResult routes each OK
 * result back into the pages through the public apiServiceFragment1 and apiServiceFragment2
 * fields. It reads those fields without null checks, so they must be assigned before any result
 * arrives. viewPosition, kept up to date by the page callback, decides which page the bottom
 * operate panel and robotConfig serve. isOperate lets the back key close that panel before it
 * finishes the activity.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.ApiServiceFragment1;
import com.BrariLin.fragment.ApiServiceFragment2;
import com.BrariLin.project.ApServiceViewPagerAdapter;
import com.BrariLin.project.ApiServiceRobotAdapter;
import com.BrariLin.project.ApiServiceRobotBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class ApiService extends AppCompatActivity {
    public ApiServiceFragment1 apiServiceFragment1;
    public ApiServiceFragment2 apiServiceFragment2;
    private final String[] titles
            ={"在线客服","离线客服"};
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private Activity instance;
    /**
     * Index of the selected page; 0 matches the first tab, which is the page shown at start.
     */
    private int viewPosition=0;
    /**
     * True while the bottom operate panel is open; operateStart and operateEnd set it and
     * onBackPressed reads it.
     */
    private boolean isOperate;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * which fragment and list to refresh.
     */
    private final int UPDATE_ONLINE_CODE=1;
    private final int ADD_ONLINE_CODE=2;
    private final int UPDATE_ROBOT_CODE=3;
    private final int ADD_ROBOT_CODE=4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_service);
        instance=this;
        Context global=getApplicationContext();

        ImageView operate=findViewById(R.id.operate);
        Glide.with(global)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        tabLayout=findViewById(R.id.table);
        viewPager=findViewById(R.id.viewPager);
        loadViewPager();
    }

    private void loadViewPager(){
        viewPager.setAdapter(new ApServiceViewPagerAdapter(getSupportFragmentManager(), getLifecycle(),instance));
        // The mediator labels tab N with titles[N], so titles needs one entry per adapter page.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position])).attach();
        setViewPager();
    }

    private void setViewPager(){
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                viewPosition=position;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void onlineQuery(String id,String ask){
        Intent intent=new Intent(instance, ApiServiceOnlineMain.class);
        intent.putExtra("user",id);
        intent.putExtra("name",ask);
        startActivityForResult(intent,UPDATE_ONLINE_CODE);
    }

    /**
     * state picks how the result is handled: true reports back as an addition, which reloads the
     * online list, and false as an edit of the current item.
     */
    public void searchUser(String id,String ask,boolean state){
        Intent intent=new Intent(instance, ApiServiceOnlineMain.class);
        intent.putExtra("user",id);
        intent.putExtra("name",ask);
        if(state){
            startActivityForResult(intent,ADD_ONLINE_CODE);
        }else {
            startActivityForResult(intent,UPDATE_ONLINE_CODE);
        }
    }

    public void robotQuery(String id){
        Intent intent=new Intent(instance, ApiServiceRobotQuery.class);
        intent.putExtra("id",id);
        startActivityForResult(intent,UPDATE_ROBOT_CODE);
    }

    public void operateStart(View v){
        isOperate=true;
        CardView space=findViewById(R.id.askSpace);
        // The ask entry is hidden on the first page and shown on the second before the panel
        // slides in.
        if(viewPosition==0){
            space.setVisibility(View.GONE);
        }else {
            space.setVisibility(View.VISIBLE);
        }
        Module.bottomStart(findViewById(R.id.operateSpace1),findViewById(R.id.operateLayout1));
    }

    public void operateEnd(View v){
        isOperate=false;
        Module.bottomEnd(findViewById(R.id.operateSpace1),findViewById(R.id.operateLayout1));
    }

    public void addAsk(View v){
        startActivityForResult(new Intent(instance,ApiServiceRobotAdd.class),ADD_ROBOT_CODE);
        operateEnd(null);
    }

    public void robotConfig(View v){
        // Page 0 opens ApiServiceConfig and any other page opens ApiServiceRobotConfig; the panel
        // is closed after the launch.
        startActivity(viewPosition == 0 ?  new Intent(instance,ApiServiceConfig.class): new Intent(instance,ApiServiceRobotConfig.class));
        operateEnd(null);
    }

    /**
     * Linear scan for the first bean whose id equals token; returns its index, or -1 when no bean
     * matches, which updateListItem treats as nothing to do.
     */
    private int  searchListPosition(String token,ApiServiceRobotAdapter adapter){
        for(int i=0;i<adapter.data.size();i++){
            ApiServiceRobotBean bean=adapter.data.get(i);
            if(bean.id.equals(token)){
                return i;
            }
        }
        return -1;
    }

    private void updateListItem(ApiServiceRobotAdapter adapter,Intent data,int position){
        // An item that was not found (-1) is neither removed nor edited.
        if(position==-1) return;
        // A delete lowers the counter that belongs to the given adapter, compared by identity, and
        // swaps in the empty view when that counter reaches 0; for example, num going from 1 to 0
        // shows emptySpace and hides bottomSpace.
        if(data.getBooleanExtra("delete",false)){
            if(adapter==apiServiceFragment2.mySearchListAdapter){
                apiServiceFragment2.searchNum--;
                if(apiServiceFragment2.searchNum==0){
                    apiServiceFragment2.searchList.setVisibility(View.GONE);
                    apiServiceFragment2.emptySpace.setVisibility(View.VISIBLE);
                }
            }else {
                apiServiceFragment2.num--;
                if(apiServiceFragment2.num==0){
                    apiServiceFragment2.emptySpace.setVisibility(View.VISIBLE);
                    apiServiceFragment2.bottomSpace.setVisibility(View.GONE);
                }
            }
            adapter.removeItem(position);
        }else {
            // Each field changes only when its flag is set.
            ApiServiceRobotBean bean=adapter.data.get(position);
            if(data.getBooleanExtra("setName",false)){
                bean.name=data.getStringExtra("name");
            }
            if(data.getBooleanExtra("setAsk",false)){
                bean.ask=data.getStringExtra("ask");
            }
            if(data.getBooleanExtra("setAnswer",false)){
                bean.answer=data.getStringExtra("answer");
            }
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Cancelled or failed results leave both fragments untouched.
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case UPDATE_ONLINE_CODE:
                    if(data.getBooleanExtra("delete",false)){
                        apiServiceFragment1.delete();
                    }else {
                        if (data.getBooleanExtra("setContent", false)) {
                            String content=data.getStringExtra("content");
                            String time=data.getStringExtra("time");
                           apiServiceFragment1.updateMess(content,time);
                        }
                    }
                    break;
                // After an addition the counter is reset to 0 before loadData(false) runs.
                case ADD_ONLINE_CODE:
                    apiServiceFragment1.num=0;
                    apiServiceFragment1.loadData(false);
                    break;
                case UPDATE_ROBOT_CODE:
                    // In search mode the edited item's id is read before either list changes, so a
                    // delete cannot remove the item at searchPosition first. Example: the search
                    // item at index 2 has id 17 and is found at index 5 of the full list, so index
                    // 5 and index 2 get the same change. If 17 is absent from the full list,
                    // position becomes -1 and only the search list changes.
                    if(apiServiceFragment2.isSearch){
                        //查询列表处理
                        String key=apiServiceFragment2.mySearchListAdapter.data.get(apiServiceFragment2.searchPosition).id;
                        apiServiceFragment2.position=searchListPosition(key,apiServiceFragment2.myListAdapter);
                        updateListItem(apiServiceFragment2.myListAdapter,data,apiServiceFragment2.position);
                        updateListItem(apiServiceFragment2.mySearchListAdapter,data,apiServiceFragment2.searchPosition);
                    }else {
                        //总列表处理
                        updateListItem(apiServiceFragment2.myListAdapter,data,apiServiceFragment2.position);
                    }
                    break;
                case ADD_ROBOT_CODE:
                    apiServiceFragment2.num=0;
                    apiServiceFragment2.loadData(false);
                    // Search mode is cleared so that a later robot edit goes to the full list
                    // only.
                    apiServiceFragment2.isSearch=false;
                    break;
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back first closes an open operate panel; only a press made while the panel is closed
        // finishes the activity.
        if(isOperate){
            operateEnd(null);
        }else {
            finish();
        }
    }

    public void end(View v){
        finish();
    }

}
