/*
 * Lists groups. Each row shows a shared group icon, the group's name, id and user, and either a
 * muted notice or the group's description. Tapping a row records its position on the hosting
 * ApiGroup activity, in searchPosition while isSearch is set and in position otherwise. It then
 * calls groupQuery with the group's id and name.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiGroup;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiGroupAdapter extends RecyclerView.Adapter<ApiGroupAdapter.MyViewHolder> {
    /**
     * Group rows. Each bean's state and content decide the text in the content line.
     */
    public List<ApiGroupBean> data;

    private Context context;
    private View view;

    /**
     * Every row loads this same icon URL, built from the base URL held in My.
     */
    private final String url = My.url + "file/public/group_icon.png";

    public ApiGroupAdapter(List<ApiGroupBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //追加数据
    public void addData(List<ApiGroupBean> data) {
        // The old size is taken before adding so the insert range starts at the first new row.
        int startPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(startPosition, data.size());
    }

    //移除数据
    public void removeItem(int position) {
        this.data.remove(position);
        // Later rows shift down by one and are rebound so their click listeners capture the new
        // positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.data.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_group_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The icon does not depend on the row, so every bind loads the same image into it.
        Glide.with(view).load(url).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.icon);
        holder.name.setText(data.get(position).name);
        holder.id_2.setText(data.get(position).id);
        holder.user.setText(data.get(position).user);

        // state 1 shows the muted text in red, and any other value shows the description in black.
        // Both branches set the color, so a recycled row never keeps red from an earlier bind.
        if (data.get(position).state == 1) {  //群聊禁言中
            holder.content.setText("群聊禁言中");
            holder.content.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            // An empty description shows a placeholder instead. content must not be null, since
            // equals is called on it.
            if (data.get(position).content.equals("")) {
                holder.content.setText("暂无介绍");
            } else {
                holder.content.setText(data.get(position).content);
            }
            holder.content.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        holder.space.setOnClickListener(v->{
            // The cast assumes the row is hosted by an ApiGroup activity.
            ApiGroup activity = (ApiGroup) holder.itemView.getContext();
            // The position goes to searchPosition when isSearch is set and to position otherwise.
            // It is written before groupQuery so it is already in place when that call runs.
            if (activity.isSearch) {
                activity.searchPosition = position;
            } else {
                activity.position = position;
            }
            activity.groupQuery(data.get(position).id, data.get(position).name);
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView content;
        private TextView user;
        private TextView id_2;

        private CardView space;

        public MyViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            content = itemView.findViewById(R.id.content);
            user = itemView.findViewById(R.id.user);
            // id_2 is the view with id R.id.id, and it shows the group's id string.
            id_2 = itemView.findViewById(R.id.id);

            space = itemView.findViewById(R.id.space);
        }
    }
}
