/*
 * Shows a fixed set of five web templates in a two-column staggered grid. Each entry is built from
 * literal values plus an image URL under the shared file/api/web/ path, and ApiWebAdapter renders
 * them; nothing is requested from the server here.
 */
package com.BrariLin.api;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiWebAdapter;
import com.BrariLin.project.ApiWebBean;

import java.util.ArrayList;
import java.util.List;

public class ApiWeb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.api_web);
        RecyclerView list=findViewById(R.id.list);
        String url=My.url+"file/api/web/";
        List<ApiWebBean> data=new ArrayList<>();
        data.add(new ApiWebBean("模板1",url+"m1_icon.jpg","经典科技","m1","1",false));
        data.add(new ApiWebBean("模板2",url+"m2_icon.jpg","简洁风格","m2","2",false));
        data.add(new ApiWebBean("模板3",url+"m3_img.jpg","星河入梦","m3","3",true));
        data.add(new ApiWebBean("模板4",url+"m4_img.jpg","数据时代","m4","4",true));
        data.add(new ApiWebBean("模板5",url+"img/m5_img.jpg","浅色质感","m5","5",true));
        // Two spans in vertical orientation, so the five entries are spread over two columns.
        StaggeredGridLayoutManager layoutManager=new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        ApiWebAdapter myListAdapter=new ApiWebAdapter(data,this);
        list.setAdapter(myListAdapter);
    }

    public void end(View view){
        finish();
    }
}
