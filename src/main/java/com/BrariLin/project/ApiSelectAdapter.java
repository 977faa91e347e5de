/*
 * Lists vote options with their vote counts and routes a tap to the hosting ApiVoteQuery activity.
 * The options live in the caller's list, which addData and removeItem change in place and then
 * send the matching notifications. On a tap, the row position and the option id are written to the
 * activity's fields before operateStart1 is called, since that method takes no arguments. The
 * row's context must be an ApiVoteQuery.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiVoteQuery;

import java.util.List;

// 投票选项Adapter
public class ApiSelectAdapter extends RecyclerView.Adapter<ApiSelectAdapter.MyViewHolder> {

    public List<ApiSelectBean> data;
    private View view;
    private Context context;

    // 构造函数
    public ApiSelectAdapter(List<ApiSelectBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    // 上拉加载
    public void addData(List<ApiSelectBean> list){
        // Index of the first appended row; e.g. 8 options plus 4 notifies an insert at 8 with
        // count 4.
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    // 删除数据
    public void removeItem(int position) {
        // Removes one option; the range notice rebinds the rows below so their captured positions
        // move up by one.
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_select_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // 加载数据
        holder.name.setText(data.get(position).name);
        // num is a String, so setText shows it as text; an int passed here would be read as a
        // resource id.
        holder.num.setText(data.get(position).num);

        // 点击事件
        holder.space.setOnClickListener(view -> {
            // operateStart1 has no parameters, so the position and operateId fields are set first
            // to carry this row's data.
            ApiVoteQuery apiVoteQuery = (ApiVoteQuery) holder.itemView.getContext();
            apiVoteQuery.position = position;
            apiVoteQuery.operateId = data.get(position).id;
            apiVoteQuery.operateStart1();

        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CardView space;
        private TextView name;
        private TextView num;

        public MyViewHolder(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            name = itemView.findViewById(R.id.name);
            num = itemView.findViewById(R.id.num);
        }
    }
}
