/*
 * Shows a paged list of purchase records for one id taken from the launching intent. The records
 * come from a backend script through POST requests that carry user, num, command and id. A first
 * load replaces the list's adapter, and reaching the bottom of the scroll view asks for the next
 * page when the previous page came back full. The num and isLoadMore fields are updated on worker
 * threads and read by the scroll listener and the delete handler. A bottom menu offers clearing
 * every record, and back closes that menu before it closes the screen.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.cardEnd;
import static com.BrariLin.assist.Module.dialog;
import static com.BrariLin.assist.Module.filter;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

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
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiShopRecordAdapter;
import com.BrariLin.project.ApiShopRecordBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiShopRecord extends AppCompatActivity {
    /**
     * Page size that the paging logic compares against: a page of exactly this many rows means
     * more rows may follow.
     */
    private final int PAGE_NUM=20;
    private Activity instance;
    private final String api=My.url+"main/backend/shop/Admin.php";
    private String recordId;
    private ApiShopRecordAdapter myListAdapter;
    private RecyclerView list;
    private LinearLayout emptySpace;
    /**
     * isLoadMore gates paging: it is cleared before a paged request so repeated scroll events at
     * the bottom fire only one request, and set again after a full page or a failed page.
     * isOperate records whether the bottom menu is open.
     */
    private boolean isLoadMore,isOperate;
    /**
     * Count of records loaded so far, sent as the offset of the next request; after two full pages
     * it is 40.
     */
    private int num=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_shop_record);instance=this;
        Context context=getApplicationContext();
        // recordId is null when the intent has no "id" extra, and it is sent unchanged with both
        // the list and delete requests.
        Intent intent=getIntent();recordId=intent.getStringExtra("id");

        ImageView operate=findViewById(R.id.operate);
        Glide.with(context).load(My.url+"file/public/operate.png").apply(My.requestOptions).
                transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operate);
        GifImageView load=findViewById(R.id.load);load.setImageResource(R.drawable.load);
        
        emptySpace=findViewById(R.id.emptySpace);

        list=findViewById(R.id.list);
        
        NestedScrollView scroll=findViewById(R.id.scroll);
        // The cast selects the NestedScrollView listener overload for the lambda.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY)->{
            View childView=v.getChildAt(0);
            // The bottom is reached when scrollY equals content height minus viewport height, so
            // content of 3000 px in an 1800 px view triggers at exactly 1200.
            if(scrollY==(childView.getMeasuredHeight()-v.getMeasuredHeight())&&isLoadMore){
                isLoadMore=false;
                loadData(true);
            }
        });

        loadData(false);
    }

    /**************
     * 加载记录列表 *
     **************/
    private void loadData(boolean isAdd){
        RelativeLayout loadSpace=findViewById(R.id.loadSpace);
        // Only a first load covers the screen with the loading area; an appended page keeps the
        // current list visible.
        if(!isAdd){loadSpace.setVisibility(View.VISIBLE);}
        //请求数据
        new Thread(){
            @Override
            public void run(){
                try{
                    RequestBody body=new HttpBody().add("user",My.user).
                                        add("num",String.valueOf(num)).
                                        add("command","shop_record").
                                        add("id",recordId).build();

                    String h=http(api,body);
                    JSONObject o=new JSONObject(h);
                    int code=o.getInt("code");
                    if(code==1){
                        List<ApiShopRecordBean> recordData=new ArrayList<>();
                        String data=o.getString("data");

                        List<Map<String,String >> listSplit=new Gson().
                                fromJson(data,new TypeToken<List<Map<String,String>>>(){}.getType());
                        // With 20 rows, isLoadMore becomes true and num rises by 20; a following
                        // page of 7 rows clears isLoadMore and leaves num at 27.
                        int size=listSplit.size();
                        if(size==PAGE_NUM){
                            isLoadMore=true;
                        }else{
                            isLoadMore=false;
                        }
                        num+=size;
                        // The empty layout is toggled only on a first load, so an empty appended
                        // page never shows it over rows that are already listed.
                        if(size==0&&!isAdd){
                            runOnUiThread(()->{
                                //显示空记录布局
                                emptySpace.setVisibility(View.VISIBLE);
                            });
                        }else if(size>0&&!isAdd){
                            runOnUiThread(()->{
                                //隐藏空记录布局
                                emptySpace.setVisibility(View.GONE);
                            });
                        }

                        // The end marker shows for a short page that is non-empty or appended. A
                        // full page or an empty page on a first load hides it. A full page during
                        // paging leaves it as it was.
                        if(size<PAGE_NUM&&(size>0||isAdd)){
                            runOnUiThread(()->{
                                //显示底部到达
                                RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }else{
                            if(!isAdd){
                                runOnUiThread(()->{
                                    //隐藏底部到达
                                    RelativeLayout bottomSpace=findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.GONE);
                                });
                            }
                        }

                        // Only head passes through filter; user, name and time are copied as they
                        // are and are null when the key is absent from a row.
                        for(Map<String,String> data1:listSplit){
                            ApiShopRecordBean bean=new ApiShopRecordBean();
                            bean.head=filter(data1.get("head"));
                            bean.user=data1.get("user");
                            bean.name=data1.get("name");
                            bean.time=data1.get("time");
                            recordData.add(bean);
                        }

                        runOnUiThread(()->{
                            // An appended page goes to the existing adapter. Paging starts only
                            // after a successful first load has set isLoadMore, and by then that
                            // load has created the adapter.
                            if(isAdd){
                                myListAdapter.addData(recordData);
                            }else{
                                LinearLayoutManager llm=new LinearLayoutManager(instance);
                                list.setLayoutManager(llm);
                                myListAdapter=new ApiShopRecordAdapter(recordData,instance);
                                list.setAdapter(myListAdapter);

                                NestedScrollView scroll=findViewById(R.id.scroll);
                                // After the adapter is replaced, the view scrolls back to the top
                                // so the new list starts from its first row.
                                scroll.smoothScrollTo(0,0);
                            }
                        });

                    }else{
                        String msg=o.getString("msg");
                        runOnUiThread(()->{
                            ta(instance,msg);
                            // If the server refuses a paged request, the gate is re-armed so the
                            // next scroll to the bottom retries with the same num.
                            if(isAdd){
                                isLoadMore=true;
                            }
                        });
                    }
                }catch(IOException e){
                    runOnUiThread(()->{
                        if(isAdd){
                            ta(instance,"加载失败，请重试");
                            isLoadMore=true;
                        }else{
                            // A network failure on a first load shows an error view whose retry
                            // calls loadData(false) again; num is still unchanged because it only
                            // grows after a successful parse.
                            requestErrorView(findViewById(R.id.contentSpace),()->{loadData(false);});
                        }
                    });
                }catch(JSONException e){
                    runOnUiThread(()->{
                        if(isAdd){
                            ta(instance,"数据解析失败，请重试");
                            isLoadMore=true;
                        }else{
                            // A parse failure on a first load shows the json_error text with an
                            // empty action, so this error view does not reload anything.
                            requestErrorView(findViewById(R.id.contentSpace),()->{},
                                    false,getResources().getString(R.string.json_error));
                        }
                    });
                }

                // The loading area is closed after a success and after either handled failure,
                // including paged loads where it was never shown.
                runOnUiThread(()->{cardEnd(loadSpace);});
            }
        }.start();
    }


    /************
     * 底部菜单区 *
     ************/
    public void operateStart(View v){
        isOperate=true;
        bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View v){
        isOperate=false;
        bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    //清空购买记录
    public void delete(View v){
        // num is 0 when nothing has been loaded or after a successful clear, and in both cases no
        // request is sent.
        if(num==0){
            ta(instance,"暂无可清空的记录");
        }else{
            // The lambda passed to dialog sends record_delete for this id, and the menu is closed
            // straight after the dialog call, whatever the choice.
            dialog(this,"是否确定要清空所有购买记录？",()->{
                new Thread(){
                    @Override
                    public void run(){
                        try{
                            RequestBody body=new HttpBody().add("user",My.user).
                                    add("command","record_delete").add("id",recordId).build();
                            String h=http(api,body);
                            JSONObject o=new JSONObject(h);int code=o.getInt("code");
                            String msg=o.getString("msg");
                            runOnUiThread(()->{
                                ta(instance,msg);
                                // Only on success is num reset and the list hidden, so a later tap
                                // on delete stops at the num check.
                                if(code==1){
                                    //删除成功，隐藏列表显示空记录布局
                                    num=0;list.setVisibility(View.GONE);emptySpace.setVisibility(View.VISIBLE);
                                }
                            });
                        }catch(IOException e){
                            runOnUiThread(()->{ta(instance,"请检查网络连接");});
                        }catch(JSONException e){
                            runOnUiThread(()->{ta(instance,"请求数据加载失败");});
                        }
                    }
                }.start();
            },"清空");operateEnd(null);
        }
    }

    @Override
    public void onBackPressed(){
        // While the bottom menu is open, back only closes the menu and the activity stays.
        if(isOperate){
            operateEnd(null);
        }else{
            finish();
        }
    }

    /**
     * Closes the screen directly, with no menu check, unlike onBackPressed.
     */
    public void end(View v){
        finish();
    }
}
