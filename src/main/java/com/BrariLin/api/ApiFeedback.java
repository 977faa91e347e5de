/*
 * Shows the admin's paged list of feedback entries from one backend endpoint, and lets the admin
 * clear every entry, open the config screen or open one entry's detail screen. loadData sends each
 * request on a background thread, turns the JSON reply into ApiFeedbackBean rows and posts all
 * view changes back through runOnUiThread. num is both the offset sent to the server and the
 * running count of loaded rows. isLoadMore gates the scroll listener so that only one next-page
 * request starts at a time. When the detail screen finishes after a delete, onActivityResult
 * lowers num and removes the row at position.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiFeedbackAdapter;
import com.BrariLin.project.ApiFeedbackBean;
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

public class ApiFeedback extends AppCompatActivity {
    
    /**
     * Activity reference used for the adapter, intents and messages, including from inside the
     * background thread's runnables.
     */
    private Activity instance;
    private LinearLayout emptySpace;
    /**
     * True while the bottom operate panel is open; onBackPressed reads it to close the panel
     * instead of finishing.
     */
    private boolean isOperate;
    /**
     * Set true only when the last page came back with exactly PAGE_NUM rows. It is cleared before
     * a next-page request and set again when that request fails, so scrolling can retry.
     */
    private boolean isLoadMore;
    /**
     * Index of the adapter row that onActivityResult removes when the detail screen reports a
     * delete.
     */
    public int position;
    private ApiFeedbackAdapter myListAdapter;
    private RecyclerView list;
    /**
     * Rows loaded so far, also sent as the "num" offset. For example, after two full pages it is
     * 40, so the next request starts at 40.
     */
    private int num = 0;
    /**
     * A page of exactly this size is read as "there may be more"; any shorter page ends paging.
     */
    private final int PAGE_NUM = 20;
    private final int UPDATE_FEEDBACK_CODE = 1;
    /**
     * One endpoint serves both listing and clearing; the "command" field picks the action.
     */
    private final String URL = My.url + "main/backend/feedback/Admin.php";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_feedback);
        instance = this;
        Context t=getApplicationContext();
        
        
        //加载操作按钮图标
        ImageView operate=findViewById(R.id.operate);
        // With the application context, Glide ties this load to the application's lifecycle rather
        // than the activity's.
        Glide.with(t)
                .load(My.url+"file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);
        
        
        //数据获取
        GifImageView t8=findViewById(R.id.load);
        t8.setImageResource(R.drawable.load);
        emptySpace=findViewById(R.id.emptySpace);
        list=findViewById(R.id.list);
        
        NestedScrollView scroll=findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when scrollY equals the content height minus the viewport
                // height; for example, 3000 - 1800 fires at 1200. Clearing isLoadMore first stops
                // further scroll events from starting duplicate requests while this page is
                // pending.
                if(scrollY==v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight()&&isLoadMore){
                    isLoadMore=false;
                    loadData(true);
                }
            }
        });
        // First load with loadMore false, which builds a fresh adapter rather than appending.
        loadData(false);
    }
    
    //数据获取
    private void loadData(boolean loadMore) {
        // Network work runs off the main thread, and every view change inside goes through
        // runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody=new HttpBody()
                            .add("user", My.user)
                            .add("num",String.valueOf(num))
                            .add("command", "feedback_list")
                            .build();
                    String data= Module.http(URL,requestBody);
                    final JSONObject jsonObject = new JSONObject(data);
                    // Code 1 means success. Any other code shows the server's msg instead.
                    int code = jsonObject.getInt("code");
                    if (code==1){
                        List<ApiFeedbackBean> dataList = new ArrayList<>();
                        // "data" holds a JSON array string. TypeToken supplies the full generic
                        // type so Gson decodes each element as a string-to-string map.
                        String arrayData=jsonObject.getString("data");
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
                        List<Map<String, String>> array = gson.fromJson(arrayData, type);
                        int s=array.size();
                        isLoadMore=s==PAGE_NUM;
                        // The offset advances by the rows just received, so the next request
                        // continues after them.
                        num+=s;
                        // Only the first page decides the empty state; a later page never changes
                        // emptySpace.
                        if (s==0&&!loadMore){
                            runOnUiThread(()->emptySpace.setVisibility(View.VISIBLE));
                        }else if (s>0&&!loadMore){
                            runOnUiThread(()->emptySpace.setVisibility(View.GONE));
                        }
                        // A partial page, or an empty later page, marks the end of the list with
                        // bottomSpace. A first page that is full or empty hides it, while a full
                        // later page leaves it unchanged.
                        if (s<PAGE_NUM&&(s>0||loadMore)){
                            runOnUiThread(()->{
                                RelativeLayout t=findViewById(R.id.bottomSpace);
                                t.setVisibility(View.VISIBLE);
                            });
                        }else if (!loadMore){
                            runOnUiThread(()->{
                                RelativeLayout t=findViewById(R.id.bottomSpace);
                                t.setVisibility(View.GONE);
                            });
                        }
                        // Each map becomes one bean. head passes through Module.filter and the
                        // other fields are copied as they are; a missing key yields null from
                        // Map.get.
                        for(Map<String, String> givenData:array){
                            ApiFeedbackBean givenBean = new ApiFeedbackBean();
                            givenBean.head= Module.filter(givenData.get("head"));
                            givenBean.user=givenData.get("user");
                            givenBean.name=givenData.get("name");
                            givenBean.title=givenData.get("title");
                            givenBean.time=givenData.get("time");
                            givenBean.id=givenData.get("id");
                            dataList.add(givenBean);
                        }
                        // A later page is appended to the existing adapter. A first load replaces
                        // the layout manager and adapter outright and scrolls back to the top, so
                        // a retry or reload starts from a clean list.
                        runOnUiThread(()->{
                            if (loadMore) {
                                myListAdapter.addData(dataList);
                            } else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new ApiFeedbackAdapter(dataList, instance);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll=findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0,0);
                            }
                        });
                    }else{
                        // On a failed later page, isLoadMore is restored so that the next scroll
                        // to the bottom tries again.
                        String msg=jsonObject.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            if (loadMore){
                                isLoadMore=true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // num is untouched here because the failure comes before it is advanced, so a
                    // retry asks for the same offset. On the first page, the content area becomes
                    // an error view whose retry reruns loadData(false).
                    runOnUiThread(()->{
                        if (loadMore){
                            Module.ta(instance,"加载失败，请重试");
                            isLoadMore=true;
                        }else{
                            RelativeLayout t=findViewById(R.id.contentSpace);
                            Module.requestErrorView(t,()->loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // On the first page, the error view gets an empty retry action, so a parse
                    // error offers no reload.
                    runOnUiThread(()->{
                        if (loadMore){
                            Module.ta(instance,"数据解析失败，请重试");
                            isLoadMore=true;
                        }else{
                            RelativeLayout t=findViewById(R.id.contentSpace);
                            Module.requestErrorView(t,()->{},false,getResources().getString(R.string.json_error));
                        }
                    });
                }
                
                // Reached after success and after both caught failures, so the loading card is
                // ended in each of those cases.
                RelativeLayout t11=findViewById(R.id.loadSpace);
                runOnUiThread(()-> Module.cardEnd(t11));
            }
        }.start();
    }
    
    //进入反馈详情界面
    public void feedbackQuery(String id){
        // ApiFeedbackQuery reads the "id" extra. The request code lets onActivityResult recognise
        // this screen's result.
        Intent intent = new Intent(instance, ApiFeedbackQuery.class);
        intent.putExtra("id",id);
        startActivityForResult(intent,UPDATE_FEEDBACK_CODE);
    }
    
    //打开操作界面
    public void operateStart(View view){
        isOperate=true;
        Module.bottomStart((RelativeLayout) findViewById(R.id.operateSpace),(LinearLayout) findViewById(R.id.operateLayout));
    }
    
    //关闭操作界面
    public void operateEnd(View view){
        isOperate=false;
        Module.bottomEnd((RelativeLayout) findViewById(R.id.operateSpace),(LinearLayout) findViewById(R.id.operateLayout));
    }
    
    //清空所有反馈
    public void delete(View view){
        // num of zero means nothing is loaded, so no request is sent.
        if (num==0){
            Module.ta(instance,"暂无可清空的反馈");
        }else {
            // The lambda sends "delete_every"; the list is touched only when the server answers
            // code 1.
            Module.dialog(this,"是否确定要清空所有反馈？",()->{
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            RequestBody requestBody=new HttpBody()
                                    .add("user", My.user)
                                    .add("command", "delete_every")
                                    .build();
                            String data= Module.http(URL,requestBody);
                            final JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.getInt("code");
                            String msg=jsonObject.getString("msg");
                            runOnUiThread(()->{
                                Module.ta(instance,msg);
                                if (code==1){
                                    // On success the count resets and the list view is hidden
                                    // rather than emptied, with the empty state shown in its
                                    // place.
                                    num=0;
                                    list.setVisibility(View.GONE);
                                    emptySpace.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (IOException e) {
                            runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                        } catch (JSONException e) {
                            runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                        }
                    }
                }.start();
            },"清空");
            
            // The panel closes as soon as the dialog is shown, without waiting for the answer.
            operateEnd(null);
        }
    }
    
    //反馈配置
    public void feedbackConfig(View view){
        Intent intent = new Intent(instance, ApiFeedbackConfig.class);
        startActivity(intent);
        
        operateEnd(null);
    }
    
    //一些回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ApiFeedbackQuery sets RESULT_OK only after a successful delete. One entry
        // is then gone on the server, so the count drops by one and the row at position is
        // removed.
        if (resultCode==RESULT_OK&&requestCode==UPDATE_FEEDBACK_CODE){
            // For example, num 25 becomes 24. The next page's offset then drops by one, which
            // matches a server list that is now one row shorter.
            num--;
            myListAdapter.removeItem(position);
            // Once the last loaded row is deleted, the empty state is shown.
            if (num==0){
                emptySpace.setVisibility(View.VISIBLE);
            }
        }
    }
    
    //返回按钮逻辑
    @Override
    public void onBackPressed() {
        // Back closes the operate panel first and only finishes the screen when the panel is
        // already closed.
        if (isOperate){
            operateEnd(null);
        }else {
            finish();
        }
    }
    
    //退出界面
    public void end(View view) {
        finish();
    }
}
