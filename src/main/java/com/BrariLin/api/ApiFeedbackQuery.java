/*
 * Shows one feedback entry whose id arrives in the launching intent, opens its image in a viewer,
 * and can delete it. loadData fetches the entry on a background thread and fills the views on the
 * UI thread. It keeps the image address in a field for loadImage. delete sends "feedback_delete";
 * on code 1 it sets RESULT_OK and finishes, and ApiFeedback's onActivityResult uses that to drop
 * the row.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiFeedbackQuery extends AppCompatActivity {
    
    private Activity instance;
    /**
     * Application context used for Glide loads.
     */
    private Context context;
    /**
     * Read from the "id" extra; getStringExtra yields null when the extra is absent.
     */
    private String feedbackId;
    /**
     * Filtered image address from the last successful load, read later by loadImage.
     */
    private String image;
    private final String URL=My.url+"main/backend/feedback/Admin.php";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_feedback_query);
        instance = this;
        context = getApplicationContext();
        
        Intent intent1=getIntent();
        feedbackId=intent1.getStringExtra("id");
    
        
        GifImageView t=findViewById(R.id.load);
        t.setImageResource(R.drawable.load);
        loadData();
    }
    
    private void loadData() {
        // The loading view is shown before the request and hidden after any caught outcome.
        RelativeLayout loading=findViewById(R.id.loadSpace);
        loading.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "feedback_query")
                            .add("id", feedbackId)
                            .build();
                    String data = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        JSONObject object = new JSONObject(jsonObject.getString("data"));
                        // head and image pass through Module.filter before use; the other fields
                        // are shown as they come.
                        String head = Module.filter(object.getString("head"));
                        image = Module.filter(object.getString("image"));
                        String name = object.getString("name");
                        String user = object.getString("user");
                        String title = object.getString("title");
                        String content = object.getString("content");
                        String time = object.getString("time");
                        runOnUiThread(() -> {
                            ImageView t1 = findViewById(R.id.head);
                            Glide.with(context)
                                    .load(head)
                                    .apply(My.requestOptions)
                                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                    .into(t1);
                            // When the filtered image equals My.url alone, the prefix every
                            // endpoint is built on, nothing is loaded into the image view.
                            if (!image.equals(My.url)){
                                ImageView t3 = findViewById(R.id.image);
                                Glide.with(context)
                                        .load(image)
                                        .apply(My.requestOptions)
                                        .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                        .into(t3);
                            }
                            TextView t4 = findViewById(R.id.name);
                            t4.setText(name);
                            TextView t5 = findViewById(R.id.user);
                            t5.setText(user);
                            TextView t6 = findViewById(R.id.title);
                            t6.setText(title);
                            TextView t7 = findViewById(R.id.content);
                            t7.setText(content);
                            TextView t8 = findViewById(R.id.time);
                            t8.setText(time);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        RelativeLayout t = findViewById(R.id.contentSpace);
                        // Retry reruns loadData, which refetches the same feedbackId.
                        Module.requestErrorView(t, ApiFeedbackQuery.this::loadData);
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        RelativeLayout t = findViewById(R.id.contentSpace);
                        // A parse error gets an empty retry action, so no reload is offered.
                        Module.requestErrorView(t, () -> {
                        }, false, getResources().getString(R.string.json_error));
                    });
                }
                runOnUiThread(()->loading.setVisibility(View.GONE));
            }
        }.start();
    }
    
    /**
     * Passes a single-item list starting at index 0, so the viewer holds only this entry's image.
     */
    public void loadImage(View view){
        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(image);
        RecyclerView recyclerView = findViewById(R.id.rv);
        Module.loadImage(instance,imageList,0,recyclerView);
    }
    
    //删除
    public void delete(View view){
        Module.dialog(this,"是否确定要删除该反馈？",()->{
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody requestBody=new HttpBody()
                                .add("user", My.user)
                                .add("command", "feedback_delete")
                                .add("id",feedbackId)
                                .build();
                        String data= Module.http(URL,requestBody);
                        final JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            // Only code 1 sets RESULT_OK and closes the screen. Otherwise the
                            // screen stays open after showing msg.
                            if (code==1) {
                                Intent intent = new Intent();
                                // The empty intent carries no data; the caller relies only on the
                                // result code and its own stored row index.
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
                    }
                }
            }.start();
        },"删除");
    }
    
    //退出界面
    public void end(View view) {
        // Finishing without setResult leaves the default RESULT_CANCELED, so the list keeps its
        // row.
        finish();
    }
}
