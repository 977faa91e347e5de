/*
 * Shows the user's purchase records in pages of 20 fetched from UserOperate.php, and lets the user
 * clear all records through a bottom panel. loadRecord runs on a worker thread, posts command
 * buy_record with the page index num, converts each record map into a BuyRecordBean, and either
 * creates the adapter on the first load or appends to it on later loads. Scrolling to the bottom
 * requests the next page only while isLoadMore is true, which holds after a full page was
 * received. deleteRecord posts buy_delete and on success resets num and shows the empty area, and
 * bottomState lets the back key close the delete panel first.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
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
import com.BrariLin.adapter.BuyRecordAdapter;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.BuyRecordBean;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class BuyRecord extends AppCompatActivity {
    private Activity instance;
    private RecyclerView list;
    private LinearLayout emptySpace;
    private RelativeLayout loadSpace;
    /**
     * Public along with deleteLayout and bottomState; both views are passed to Module.bottomStart
     * and bottomEnd to show or hide the delete panel.
     */
    public RelativeLayout deleteSpace;
    private NestedScrollView nestedScrollView;
    public LinearLayout deleteLayout;
    /**
     * Replaced by a fresh list on each successful page, so it holds only the latest page, which is
     * exactly what addData receives.
     */
    private List<BuyRecordBean> data;
    /**
     * Zero-based page index sent to the server; incremented after each successful response, even
     * an empty one, and reset to 0 after a successful delete.
     */
    private int num=0;
    /**
     * Only used to decide whether more pages may follow and never sent to the server, so it must
     * equal the server's page size for that check to work.
     */
    private final int PAGE_NUM=20;
    private final String URL=My.url+"main/user/UserOperate.php";
    private BuyRecordAdapter myListAdapter;
    /**
     * Prevents duplicate page requests: cleared when a scroll-triggered load starts, then set from
     * the page length, or restored to true when a scroll load fails.
     */
    private boolean isLoadMore;
    public boolean bottomState=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_record);
        instance=this;
        Context context=getApplicationContext();
        list=(RecyclerView)findViewById(R.id.list);
        emptySpace=(LinearLayout)findViewById(R.id.emptySpace);
        loadSpace=(RelativeLayout)findViewById(R.id.loadSpace);
        deleteSpace=(RelativeLayout)findViewById(R.id.deleteSpace);
        deleteLayout=(LinearLayout)findViewById(R.id.deleteLayout);
        ImageView mode=(ImageView)findViewById(R.id.operate);
        Glide.with(context).load(My.url+"file/public/operate.png").into(mode);
        GifImageView load2=(GifImageView)findViewById(R.id.load);
        load2.setImageResource(R.drawable.load);
        //加载框
        loadSpace.setVisibility(View.VISIBLE);
        //滑动事件
        nestedScrollView=(NestedScrollView)findViewById(R.id.scroll);
        // The cast selects the NestedScrollView listener type for the lambda.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Fires only when scrollY equals the content height minus the viewport height, that is
            // at the very bottom; for a 3000 px child in a 1200 px view the next page loads at
            // scrollY 1800.
            if(scrollY==scrollView.getChildAt(0).getMeasuredHeight()-scrollView.getMeasuredHeight() && isLoadMore){
                isLoadMore=false;
                loadRecord(true);
            }
        });
        //初始化加载
        loadRecord(false);
    }
    /**
     * isClick is false for the first load or a retry and true for a scroll-triggered next page; it
     * decides whether the empty and content views are switched, whether the adapter is created or
     * appended to, and how errors are shown.
     */
    private void loadRecord(boolean isClick){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","buy_record")
                            .add("num",String.valueOf(num))
                            .build();
                    String result=Module.http(URL,body);
                    JSONObject json=new JSONObject(result);
                    // Any other code only shows msg; num and isLoadMore stay unchanged, so after a
                    // scroll-triggered request ends here isLoadMore remains false.
                    if(json.getInt("code")==1){
                        data=new ArrayList<>();
                        String array=json.getString("data");
                        List<Map<String,String>> list;
                        Gson gson=new Gson();
                        // The data value is a JSON array string whose objects are parsed into maps
                        // of string values.
                        list=gson.fromJson(array,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int length=list.size();
                        // Example: 20 records sets isLoadMore to true and allows another page,
                        // while 7 or 0 sets it to false.
                        isLoadMore=(length==PAGE_NUM);
                        num++;
                        // The empty and content views are switched only on the first load; an
                        // empty later page leaves the existing list visible.
                        if(length==0&&!isClick){
                            runOnUiThread(() -> {
                                emptySpace.setVisibility(View.VISIBLE);
                                nestedScrollView.setVisibility(View.GONE);
                            });
                        }else if(length>0&&!isClick){
                            runOnUiThread(() -> {
                                emptySpace.setVisibility(View.GONE);
                                nestedScrollView.setVisibility(View.VISIBLE);
                            });
                        }
                        // A short, non-empty page shows the bottom marker; on the first load any
                        // other length hides it, while later full or empty pages leave it as it
                        // was.
                        if(length>0&&length<PAGE_NUM){
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        }else if(!isClick){
                            runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }
                        for(Map<String,String> map:list){
                            BuyRecordBean book=new BuyRecordBean();
                            book.name=map.get("name");
                            book.money=map.get("money");
                            // A type equal to the compared literal gets the first label, and any
                            // other value, including a missing one, gets the second.
                            book.type=Objects.equals(map.get("type"),"alipay")?"支付宝":"微信";
                            book.state=map.get("state");
                            book.pid=map.get("pid");
                            book.time=Module.formatDateTime(map.get("time"));
                            data.add(book);
                        }
                        runOnUiThread(() -> {
                            // The adapter exists only after a successful first load, and a scroll
                            // load can only start after that, because isLoadMore starts false.
                            if(isClick){
                                myListAdapter.addData(data);
                            }else{
                                LinearLayoutManager layoutManager=new LinearLayoutManager(instance);
                                // BuyRecord.this.list names the RecyclerView field, since the
                                // local list declared above shadows it.
                                BuyRecord.this.list.setLayoutManager(layoutManager);
                                myListAdapter=new BuyRecordAdapter(data,instance);
                                BuyRecord.this.list.setAdapter(myListAdapter);
                            }
                        });
                    }else{
                        String msg=json.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,msg));
                    }
                } catch (IOException e) {
                    // A failed scroll load shows a message and re-arms isLoadMore so scrolling can
                    // try again; a failed first load replaces the content with an error view whose
                    // action calls loadRecord(false).
                    runOnUiThread(() -> {
                        if(isClick){
                            Module.ta(instance,"加载失败，请重试");
                            isLoadMore=true;
                        }else{
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadRecord(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if(isClick){
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore=true;
                        }else{
                            // For a parse error on the first load, the error view gets an empty
                            // action, so it offers no reload.
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs on every outcome, since both catches fall through to it, hiding the loading
                // area shown in onCreate.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }
    public void deleteRecord(View view) {
        // num above 0 means at least one load succeeded; otherwise no request is sent and the
        // panel closes at once.
        if(num>0){
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody body=new HttpBody()
                                .add("user",My.user)
                                .add("command","buy_delete")
                                .build();
                        String result=Module.http(URL,body);
                        System.out.println(result);
                        JSONObject json=new JSONObject(result);
                        int code=json.getInt("code");
                        String msg=json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            if(code==1){
                                // After a successful delete, num returns to 0, so a later delete
                                // is refused locally and any later loadRecord would request the
                                // first page again.
                                num=0;
                                list.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                    } catch (JSONException e){
                        runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                    }
                    // The panel closes after every delete request, whether it succeeded or failed.
                    runOnUiThread(() -> deleteEnd(null));
                }
            }.start();
        }else{
            Module.ta(instance,"暂无可清除的记录");
            deleteEnd(null);
        }
    }
    public void deleteStart(View view) {
        bottomState=true;
        Module.bottomStart(deleteSpace,deleteLayout);
    }
    public void deleteEnd(View view) {
        bottomState=false;
        Module.bottomEnd(deleteSpace,deleteLayout);
    }
    public void end(View view) {
        finish();
    }
    /**
     * Back first closes an open delete panel and only otherwise finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(bottomState){
            deleteEnd(null);
        }else{
            finish();
        }
    }
}
