/*
 * Lists robot customer-service entries, each with a name, a question and an answer, and forwards
 * taps to the host ApiService activity. The caller's list is changed in place by addData and
 * removeItem. On a tap the row position is written to searchPosition or to position on
 * apiServiceFragment2, depending on that fragment's isSearch flag, so the same adapter serves both
 * search results and the normal list. robotQuery is then called with the entry id.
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
import com.BrariLin.api.ApiService;

import java.util.List;

// 机器人客服Adapter
public class ApiServiceRobotAdapter extends RecyclerView.Adapter<ApiServiceRobotAdapter.MtViewHolder> {

    public List<ApiServiceRobotBean> data;
    private View view;
    private Context context;

    // 构造函数
    public ApiServiceRobotAdapter(List<ApiServiceRobotBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    // 加载更多
    public void addData(List<ApiServiceRobotBean> list){
        // Index of the first appended entry; e.g. 10 entries plus 10 notifies an insert at 10 with
        // count 10.
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    // 删除数据
    public void removeItem(int position) {
        // Removes one entry; the range notice rebinds the rows below so their captured positions
        // match again.
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_service_robot_list, null);
        MtViewHolder mtViewHolder = new MtViewHolder(view);
        return mtViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MtViewHolder holder, final int position) {
        // 加载数据
        holder.name.setText(data.get(position).name);
        holder.ask.setText(data.get(position).ask);
        holder.answer.setText(data.get(position).answer);

        // 点击事件
        holder.space.setOnClickListener(view -> {
            ApiService apiService = (ApiService) holder.itemView.getContext();

            // The same index names a different entry in the search list than in the full list, so
            // it is stored in the field that matches the current mode.
            if (apiService.apiServiceFragment2.isSearch) {
                apiService.apiServiceFragment2.searchPosition =  position;
            } else {
                apiService.apiServiceFragment2.position =  position;
            }

            apiService.robotQuery(data.get(position).id);

        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MtViewHolder extends RecyclerView.ViewHolder {
        private CardView space;
        private TextView name;
        private TextView ask;
        private TextView answer;

        public MtViewHolder(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            name = itemView.findViewById(R.id.name);
            ask = itemView.findViewById(R.id.ask);
            answer = itemView.findViewById(R.id.answer);
        }
    }
}
