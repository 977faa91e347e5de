/*
 * Lists ranking rows with a head image, num, name and user for the ApiRankingQuery activity. A tap
 * stores the row index in the activity's position field and calls rankingQuery with the row's
 * user, num and id. addData appends a batch at the end and removeItem drops one row.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiRankingQuery;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiRankingAdapter extends RecyclerView.Adapter<ApiRankingAdapter.MyViewHolder> {

    /**
     * Changed in place by addData and removeItem; getItemCount treats null as empty.
     */
    public List<ApiRankingBean> data;

    /**
     * Most recently inflated row, used as the Glide.with argument for every bind.
     */
    private View view;

    private Context context;

    public ApiRankingAdapter(List<ApiRankingBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView head;

        private TextView num, name, user;

        private LinearLayout space;

        public MyViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.head);
            num = view.findViewById(R.id.num);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            space = view.findViewById(R.id.space);
        }
    }

    /**
     * The parameter hides the field, so the notified count is the batch size; e.g. 20 rows plus 10
     * new reports 10 inserted from index 20.
     */
    public void addData(List<ApiRankingBean> data){												//刷新列表
        int mPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(mPosition,data.size());
    }

    /**
     * Rows after the removed one are rebound so their click listeners capture the shifted indices.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_ranking_list, null);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Glide.with(view)
                .load(data.get(position).head)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.head);
        holder.num.setText(data.get(position).num);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        // Casting requires the row's context to be an ApiRankingQuery activity, and the index is
        // the one captured at bind time.
        holder.space.setOnClickListener(v -> {
            ApiRankingQuery context = (ApiRankingQuery) holder.itemView.getContext();
            context.position = position;
            context.rankingQuery(data.get(position).user, data.get(position).num, data.get(position).id);
        });
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
