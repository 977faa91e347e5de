/*
 * Shows complaint and report records as cards in a RecyclerView and hands taps back to the hosting
 * ApiReport activity. The adapter keeps the list the caller passes in and changes it in place:
 * addData appends a page and removeItem drops one row, and each is followed by the matching
 * RecyclerView notification. onBindViewHolder loads both avatars with the shared Glide options
 * from My, fills the text fields and colours the state label. A tap stores the row position on the
 * activity and asks it to query the record by id, so the row's context must be an ApiReport.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiReport;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

// 举报投诉Adapter
public class ApiReportAdapter extends RecyclerView.Adapter<ApiReportAdapter.MyViewHolder> {

    /**
     * Public list owned by the caller; getItemCount reports a null list as zero rows, but addData
     * and removeItem need a non-null list.
     */
    public List<ApiReportBean> data;
    /**
     * Row view from the latest onCreateViewHolder call; onBindViewHolder passes it to Glide.with
     * as the request scope.
     */
    private View view;
    private Context context;

    // 构造函数
    public ApiReportAdapter(List<ApiReportBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    // 删除数据
    public void removeItem(int position) {
        // position must be between 0 and size-1. The range-changed notice makes the rows that
        // shifted up bind again, so the position each click handler captured is refreshed.
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent; RecyclerView attaches the returned row itself.
        view = View.inflate(context, R.layout.api_report_list, null);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    // 上拉加载
    public void addData(List<ApiReportBean> list) {
        // Read before addAll so it is the index of the first new row; e.g. 10 rows plus a page of
        // 5 notifies an insert at 10 with count 5, and an empty page notifies count 0.
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // 加载数据
        Glide.with(view)
                .load(data.get(position).head)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.head);
        Glide.with(view)
                .load(data.get(position).toHead)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.toHead);
        holder.user.setText(data.get(position).user);
        holder.name.setText(data.get(position).name);
        holder.toUser.setText(data.get(position).toUser);
        holder.toName.setText(data.get(position).toName);
        holder.content.setText(data.get(position).content);
        holder.time.setText(data.get(position).time);
        holder.result.setText(data.get(position).result);

        // state 1 shows 已受理 (accepted) in blue; any other value, including 0, shows 未受理 (not
        // accepted) in red.
        if (data.get(position).state == 1) {
            holder.state.setText("已受理");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.blue));
        }else {
            holder.state.setText("未受理");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        // 点击事件
        holder.space.setOnClickListener(view -> {
            // The lambda captures the position from bind time, and the activity receives it in its
            // position field before apiReportQuery runs.
            ApiReport apiReport = (ApiReport) holder.itemView.getContext();
            apiReport.position = position;
            apiReport.apiReportQuery(data.get(position).id);

        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }


    /**
     * Caches the row's child views once per inflated row, so binding does not repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private ImageView toHead;
        private TextView user;
        private TextView name;
        private TextView toUser;
        private TextView toName;
        private TextView content;
        private TextView time;
        private TextView state;
        private TextView result;
        private CardView space;

        public MyViewHolder(View itemView) {
            super(itemView);
            head = itemView.findViewById(R.id.head);
            toHead = itemView.findViewById(R.id.toHead);
            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            toName = itemView.findViewById(R.id.toName);
            toUser = itemView.findViewById(R.id.toUser);
            content = itemView.findViewById(R.id.content);
            time = itemView.findViewById(R.id.time);
            state = itemView.findViewById(R.id.state);
            result = itemView.findViewById(R.id.result);
            space = itemView.findViewById(R.id.space);
        }
    }
}
