/*
 * Displays a read-only experience ranking, one row per entry with avatar, rank number, name, user,
 * experience and level. Data only grows. addData appends a page at the end and notifies just the
 * inserted range, so earlier rows are not rebound. There is no click handling and no way to remove
 * entries.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiRankingExperienceBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiRankingExperienceAdapter extends RecyclerView.Adapter<ApiRankingExperienceAdapter.MyViewHolder> {

    public List<ApiRankingExperienceBean> data;
    private Context context;
    private View view;

    public ApiRankingExperienceAdapter(List<ApiRankingExperienceBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * The insert starts at the old size: with 50 ranked entries and a page of 50, rows 50 to 99
     * are announced. data must not be null.
     */
    public void addData(List<ApiRankingExperienceBean> list) {
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView head;
        private TextView num;
        private TextView name;
        private TextView user;
        private TextView experience;
        private TextView level;

        public MyViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.head);
            num = view.findViewById(R.id.num);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            experience = view.findViewById(R.id.experience);
            level = view.findViewById(R.id.level);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This field is also Glide's lifecycle anchor in onBindViewHolder, so binding relies on at
        // least one row having been created first. Only the latest inflated row is kept.
        view = View.inflate(context, R.layout.api_ranking_experience_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);

        holder.num.setText(data.get(position).num);

        holder.name.setText(data.get(position).name);

        holder.user.setText(data.get(position).user);

        holder.experience.setText(data.get(position).experience);

        holder.level.setText(data.get(position).level);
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
