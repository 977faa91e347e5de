/*
 * Lists the current user's code usage records page by page and can clear them all. onCreate shows
 * the loading overlay and starts loadRecord(false). loadRecord posts code_list with the page
 * counter num to the user endpoint on a worker thread, maps each row's type code to a label,
 * builds CodeUseBean items, and either creates the adapter or appends to it. A scroll listener on
 * the NestedScrollView calls loadRecord(true) when the bottom is reached and isLoadMore shows the
 * last page was full. isDelete is set from the first page's row count and gates deleteRecord. That
 * action sits in a panel opened by deleteStart and closed by deleteEnd, and bottomState lets the
 * back button close the panel first.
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
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.CodeUseAdapter;
import com.BrariLin.project.CodeUseBean;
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

public class CodeUse extends AppCompatActivity{
    private Activity instance;
    private final String URL = My.url + "main/user/UserOperate.php";
    private RecyclerView list;
    private CodeUseAdapter myListAdapter;
    private LinearLayout emptySpace;
    /**
     * Panel views passed to Module.bottomStart and Module.bottomEnd whenever the delete panel
     * opens or closes.
     */
    public RelativeLayout deleteSpace;
    public LinearLayout deleteLayout;
    private RelativeLayout loadSpace;

    private List<CodeUseBean> data;
    /**
     * Page counter sent as "num"; it rises after each code 1 reply, whatever its row count.
     */
    private int num=0;
    /**
     * Starts false and is first set by the initial load; it is true only after a reply with
     * exactly 10 rows.
     */
    private boolean isLoadMore;
    /**
     * True only while the first page showed rows and no clear has succeeded since; deleteRecord
     * sends nothing when it is false.
     */
    private boolean isDelete;
    private NestedScrollView nestedScrollView;
    /**
     * True while the delete panel is open, so onBackPressed closes the panel instead of the
     * screen.
     */
    public boolean bottomState=false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.code_use);

        instance=this;
        Context context=getApplicationContext();

        list=findViewById(R.id.list);
        emptySpace=findViewById(R.id.emptySpace);
        loadSpace=findViewById(R.id.loadSpace);
        deleteSpace=findViewById(R.id.deleteSpace);
        deleteLayout=findViewById(R.id.deleteLayout);

        ImageView operate=findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url+"file/public/operate.png")
                .into(operate);

        GifImageView load=findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadSpace.setVisibility(View.VISIBLE);

        nestedScrollView=findViewById(R.id.ggg);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v,int x,int y,int ox,int oy) {
                // The bottom is reached when the scroll offset equals content height minus view
                // height, e.g. 1500 - 900 = 600. Clearing isLoadMore before loading keeps repeated
                // callbacks at that offset from starting more requests.
                if(y == v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight()){
                    if(isLoadMore){
                        isLoadMore=false;
                        loadRecord(true);
                    }
                }
            }
        });
        loadRecord(false);
    }

    private void loadRecord(boolean isNewList){
        new Thread(){
            public void run(){
                try{
                    RequestBody body=new HttpBody()
                            .add("user",My.user)
                            .add("command","code_list")
                            .add("num",String.valueOf(num))
                            .build();

                    String result=Module.http(URL,body);
                    JSONObject json=new JSONObject(result);
                    int code=json.getInt("code");

                    if(code==1){
                        data=new ArrayList<>();

                        String dataList=json.getString("data");
                        Gson gson=new Gson();
                        List<Map<String,String>> listMap=gson.fromJson(dataList,new TypeToken<List<Map<String, String>>>(){}.getType());

                        // Local row count that shadows the page counter; the field itself is
                        // raised through CodeUse.this below.
                        int num=listMap.size();
                        if(num==10){
                            isLoadMore=true;
                        }else{
                            isLoadMore=false;
                        }
                        CodeUse.this.num++;

                        // Only the first load switches between the empty view and the list. A
                        // later empty page changes neither, and isDelete stays as the first page
                        // set it.
                        if(num==0 && !isNewList){
                            runOnUiThread(()->{
                                isDelete=false;
                                emptySpace.setVisibility(View.VISIBLE);
                                nestedScrollView.setVisibility(View.GONE);
                            });
                        }else if(num>0 && !isNewList){
                            runOnUiThread(()->{
                                isDelete=true;
                                emptySpace.setVisibility(View.GONE);
                                nestedScrollView.setVisibility(View.VISIBLE);
                            });
                        }

                        // The footer appears once the last page is known: on any load with 1 to 9
                        // rows, or on a later load with 0 rows. Example: a first page of 0 rows
                        // shows the empty view but no footer, and a first page of 10 rows shows
                        // neither and waits for more.
                        if(num>0 && num<10){
                            runOnUiThread(()->{
                                RelativeLayout bottom=findViewById(R.id.bottomSpace);
                                bottom.setVisibility(View.VISIBLE);
                            });
                        }else if(isNewList && num!=10){
                            runOnUiThread(()->{
                                RelativeLayout bottom=findViewById(R.id.bottomSpace);
                                bottom.setVisibility(View.VISIBLE);
                            });
                        }

                        // The six known type codes become display labels; any other value,
                        // including null, is stored unchanged.
                        for (Map<String,String> cols:listMap){
                            String type=cols.get("type");
                            if(Objects.equals(type,"moon")){
                                type="月卡";
                            }else if(Objects.equals(type,"season")){
                                type="季卡";
                            }else if(Objects.equals(type,"year")){
                                type="年卡";
                            }else if(Objects.equals(type,"s_moon")){
                                type="进阶月卡";
                            }else if(Objects.equals(type,"s_season")){
                                type="进阶季卡";
                            }else if(Objects.equals(type,"s_year")){
                                type="进阶年卡";
                            }

                            CodeUseBean bean=new CodeUseBean();
                            bean.code=cols.get("code");
                            bean.type=type;
                            bean.time=cols.get("time");
                            data.add(bean);
                        }

                        // A first load replaces the layout manager and adapter; later pages are
                        // appended through addData.
                        runOnUiThread(()->{
                            if(isNewList){
                                myListAdapter.addData(data);
                            }else{
                                LinearLayoutManager layoutManager=new LinearLayoutManager(instance);//线性
                                list.setLayoutManager(layoutManager);
                                myListAdapter=new CodeUseAdapter(data,instance);//给数据
                                list.setAdapter(myListAdapter);//适配器
                            }
                        });
                    }else{
                        String msg=json.getString("msg");
                        runOnUiThread(()->{
                            Module.ta(instance,msg);
                            // A later page that gets a non-1 code re-arms isLoadMore. Because num
                            // was not raised, reaching the bottom again requests the same page.
                            if(isNewList){
                                isLoadMore=true;
                            }
                        });
                    }
                }catch(IOException e){
                    runOnUiThread(()->{
                        if(isNewList){
                            Module.ta(instance,"加载失败，请重试");
                            isLoadMore=true;
                        }else{
                            // A first-load network failure shows the error view with a retry that
                            // restarts loadRecord(false). Parse failures below get a no-op action
                            // and the json_error text instead.
                            Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace),
                                    ()->loadRecord(false));
                        }
                    });
                }catch(JSONException e){
                    runOnUiThread(()->{
                        if(isNewList){
                            Module.ta(instance,"数据解析失败，请重试");
                            isLoadMore=true;
                        }else{
                            Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace),
                                    ()->{},
                                    false,
                                    getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after success and after both caught failures, so the overlay made visible
                // in onCreate gets hidden.
                runOnUiThread(()->loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    public void deleteRecord(View view){
        // isDelete false means there is nothing to clear, so no request is sent and the panel
        // closes at once.
        if(isDelete){
            new Thread(){
                public void run() {
                    try {
                        RequestBody body=new HttpBody()
                                .add("user",My.user)
                                .add("command","use_delete")
                                .build();

                        String result=Module.http(URL,body);
                        JSONObject json=new JSONObject(result);
                        int code=json.getInt("code");
                        // msg is read before the code is checked, so a reply without it ends in
                        // the JSONException branch.
                        String msg=json.getString("msg");

                        runOnUiThread(()->{
                            Module.ta(instance,msg);

                            if(code==1){
                                isDelete=false;
                                // A successful clear hides the list and shows the empty view,
                                // leaving the adapter's rows in place.
                                list.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        });
                    }catch(IOException e){
                        runOnUiThread(()-> Module.ta(instance,"请检查网络连接"));
                    }catch(JSONException e){
                        runOnUiThread(()-> Module.ta(instance,"请求数据加载失败"));
                    }
                    // The panel closes after every outcome, failures included.
                    runOnUiThread(()->deleteEnd(null));
                }
            }.start();
        }else{
            Module.ta(instance,"暂无可清除的记录");
            deleteEnd(null);
        }
    }

    public void deleteStart(View view){//删除开始
        bottomState=true;
        Module.bottomStart(deleteSpace,deleteLayout);
    }

    public void deleteEnd(View view){//删除结束
        bottomState=false;
        Module.bottomEnd(deleteSpace,deleteLayout);
    }

    @Override
    public void onBackPressed(){//系统返回
        if(bottomState){//底层动画
            deleteEnd(null);
        }else{
            finish();
        }
    }

    public void end(View view){
        finish();
    }
}
