/*
 * Shows shop purchase records: the buyer's avatar loaded with the shared Glide options, followed
 * by name, user and time. It has no click handling and no removal; addData only appends a page to
 * the caller's list. The list's contents decide the row count, and a null list counts as empty.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

// 商城购买Adapter
public class ApiShopRecordAdapter extends RecyclerView.Adapter<ApiShopRecordAdapter.MyViewHolder> {

    public List<ApiShopRecordBean> data;
    private View view;
    private Context context;

    // 构造函数
    public ApiShopRecordAdapter(List<ApiShopRecordBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    // 上拉加载
    public void addData(List<ApiShopRecordBean> list) {
        // Index of the first appended record; e.g. 20 records plus 10 notifies an insert at 20
        // with count 10.
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent; RecyclerView attaches the row.
        view = View.inflate(context, R.layout.api_shop_record_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // 加载数据
        Glide.with(view)
                .load(data.get(position).head)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.time.setText(data.get(position).time);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CardView space;
        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView time;

        public MyViewHolder(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            head = itemView.findViewById(R.id.head);
            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            time = itemView.findViewById(R.id.time);
        }
    }
}
