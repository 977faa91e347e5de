/*
 * Shows app entries with icon, name and size, and passes a tapped entry's file, name and size to
 * the hosting App activity's select method. The list is set once through the constructor, and
 * there is no method here to add or remove entries. Icons are loaded with Glide's defaults,
 * without the shared options or crossfade used by the other adapters.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.bean.AppBean;
import com.BrariLin.home.App;
import com.bumptech.glide.Glide;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.MyViewHolder> {

    public List<AppBean> data;
    private Context context;
    private View view;

    public AppAdapter(List<AppBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout space;
        private TextView name, size;
        private ImageView icon;

        public MyViewHolder(View view) {
            super(view);
            space = view.findViewById(R.id.space);
            name = view.findViewById(R.id.name);
            size = view.findViewById(R.id.size);
            icon = view.findViewById(R.id.icon);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.app_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        Glide.with(context).load(data.get(position).icon).into(holder.icon);

        holder.name.setText(data.get(position).name);

        holder.size.setText(data.get(position).size);

        holder.space.setOnClickListener(view -> {
            // The row's context must be the App activity. Its select receives the file as well as
            // the name and size that are already displayed.
            App app = (App) holder.itemView.getContext();
            app.select(data.get(position).file, data.get(position).name, data.get(position).size);
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        } else {
            //返回Item总条数
            return data.size();
        }
    }
}
