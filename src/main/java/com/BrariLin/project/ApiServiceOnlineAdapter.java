/*
 * Lists customer-service conversations with avatar, name, user, last content and time, and shows
 * unread content in red. The list belongs to the caller and is changed in place by addData and
 * removeItem. A tap records the position on apiServiceFragment1 of the host ApiService, asks the
 * activity to open the conversation by user and name, and marks the row read locally. The row's
 * context must be an ApiService.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiService;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

// 在线客服列表Adapter
public class ApiServiceOnlineAdapter extends RecyclerView.Adapter<ApiServiceOnlineAdapter.MyViewHolder> {

    /**
     * Caller-owned list; null is reported as zero rows by getItemCount.
     */
    public List<ApiServiceOnlineBean> data;
    private View view;
    private Context context;

    // 构造函数
    public ApiServiceOnlineAdapter(List<ApiServiceOnlineBean> data, Context context) {
        this.context = context;
        this.data = data;
    }

    // 上拉加载
    public void addData(List<ApiServiceOnlineBean> list) {
        // Index of the first appended row; e.g. 15 conversations plus 5 notifies an insert at 15
        // with count 5.
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    // 删除数据
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_service_online_list, null);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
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
        holder.content.setText(data.get(position).content);
        holder.time.setText(data.get(position).time);

        // 消息状态(未读/已读)
        if (data.get(position).state == 1) {
            holder.content.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            holder.content.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        // 点击事件
        holder.space.setOnClickListener(view -> {
            ApiService apiService = (ApiService) holder.itemView.getContext();
            // The position goes to the activity's first fragment, not to the activity itself.
            apiService.apiServiceFragment1.position = position;
            apiService.onlineQuery(data.get(position).user, data.get(position).name);

            // Only the first tap on an unread row changes it: the bean's state becomes 1 so later
            // binds keep it black, and the colour is set directly because no notification is sent.
            if (data.get(position).state == 0) {
                // 已读
                holder.content.setTextColor(ContextCompat.getColor(context, R.color.black));
                data.get(position).state = 1;
            }

        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout space;
        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView content;
        private TextView time;

        public MyViewHolder(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            head = itemView.findViewById(R.id.head);
            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            content = itemView.findViewById(R.id.content);
            time = itemView.findViewById(R.id.time);
        }
    }
}
