/*
 * Lists custom ranking plates for the ApiRanking activity, each showing one fixed plate icon and
 * the plate name. A tap stores the row index in the activity's fragment3 and calls plateQuery with
 * the plate's id and name. addData appends a batch at the end and removeItem drops one row.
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
import com.BrariLin.api.ApiRanking;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiRankingCustomizeAdapter extends RecyclerView.Adapter<ApiRankingCustomizeAdapter.MyViewHolder> {

    public List<ApiRankingCustomizeBean> data;

    /**
     * Every row loads this single URL, unlike the per-row head images in the other ranking lists.
     */
    private final String url = My.url + "file/public/ranking_plate.png";//图标链接

    /**
     * Most recently inflated row, passed to Glide.with for every bind.
     */
    private View view;

    private Context context;

    public ApiRankingCustomizeAdapter(List<ApiRankingCustomizeBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;

        private TextView name;

        private CardView space;

        public MyViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            space = view.findViewById(R.id.space);
        }
    }

    /**
     * The parameter hides the field, so the reported count is the batch size; e.g. 4 rows plus 3
     * new reports 3 inserted from index 4.
     */
    public void addData(List<ApiRankingCustomizeBean> data){												//刷新列表
        int mPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(mPosition,data.size());
    }

    /**
     * Rebinding from the removed index refreshes the positions captured by later rows' listeners.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_ranking_customize_list, null);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Glide.with(view)
                .load(url)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.icon);
        holder.name.setText(data.get(position).name);
        // Casting requires an ApiRanking host, and fragment3 must already have been created by the
        // pager before a tap.
        holder.space.setOnClickListener(v -> {
            ApiRanking context = (ApiRanking) holder.itemView.getContext();
            // Unlike the prize lists, no search branch exists here; the plain position field is
            // always set.
            context.fragment3.position = position;
            context.plateQuery(data.get(position).id, data.get(position).name);
        });
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
