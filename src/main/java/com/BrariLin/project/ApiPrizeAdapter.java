/*
 * Lists ApiPrizeMoneyBean prize rows for one of three tabs of the ApiPrize activity, chosen by the
 * type string given to the constructor. Every row shows the same prize icon plus the name and
 * money, and it also shows the chance line unless the type is "api_prize_customize". A tap stores
 * the row index on the fragment that matches the type, in searchPosition while that fragment is
 * searching and in position otherwise, then calls the activity's prizeQuery. addData appends a
 * batch of rows at the end and removeItem drops one row.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiPrize;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiPrizeAdapter extends RecyclerView.Adapter<ApiPrizeAdapter.MyViewHolder> {

    public List<ApiPrizeMoneyBean> data;

    /**
     * Every row loads this single URL; inside onBindViewHolder the bare name icon means this
     * field, not the holder's ImageView.
     */
    private final String icon = My.url + "file/public/prize.png";//图标链接

    private View view;

    private Context context;

    /**
     * Must not be null, since equals is called on it. "api_prize_customize", "api_prize_vip" and
     * "api_prize_money" each map to one fragment, and any other value makes taps do nothing.
     */
    private String type;

    public ApiPrizeAdapter(List<ApiPrizeMoneyBean> data, Context context, String type){
        this.context = context;
        this.data = data;
        this.type = type;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;

        private TextView name, money, chance;

        private CardView space;

        private LinearLayout chanceSpace;

        public MyViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            money = view.findViewById(R.id.money);
            chance = view.findViewById(R.id.chance);
            space = view.findViewById(R.id.space);
            chanceSpace = view.findViewById(R.id.chanceSpace);

        }
    }

    /**
     * The parameter hides the field, so the notified count is the size of the new batch; e.g. 10
     * rows plus a batch of 5 reports 5 rows inserted starting at index 10.
     */
    public void addData(List<ApiPrizeMoneyBean> data){												//刷新列表
        int mPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(mPosition,data.size());
    }

    /**
     * Rows after the removed one are rebound so their click listeners capture the new indices.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row takes the adapter's context, which must be an ApiPrize because taps cast the
        // row's context to it.
        view = View.inflate(context, R.layout.api_prize_money_list, null);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Glide.with(view)
                .load(icon)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.icon);
        String name = data.get(position).name;
        holder.name.setText(name);
        holder.money.setText(data.get(position).money);
        // The customize tab hides the whole chance row instead of filling in its text.
        if(type.equals("api_prize_customize")) {
            holder.chanceSpace.setVisibility(View.GONE);
        }else {
            holder.chance.setText(data.get(position).chance);
        }
        holder.space.setOnClickListener(v -> {
            ApiPrize context = (ApiPrize) holder.itemView.getContext();
            // customize writes to fragment3, vip to fragment2 and money to fragment1, each
            // choosing searchPosition or position by that fragment's isSearch flag.
            switch (type) {
                // Only this tab passes the name and money along with the id.
                case "api_prize_customize":
                    if(context.fragment3.isSearch){
                        context.fragment3.searchPosition = position;
                    }else {
                        context.fragment3.position = position;
                    }
                    context.prizeQuery(data.get(position).id, data.get(position).name, data.get(position).money);
                    break;
                case "api_prize_vip":
                    if(context.fragment2.isSearch){
                        context.fragment2.searchPosition = position;
                    }else {
                        context.fragment2.position = position;
                    }
                    context.prizeQuery(data.get(position).id);
                    break;
                case "api_prize_money":
                    if(context.fragment1.isSearch){
                        context.fragment1.searchPosition = position;
                    }else {
                        context.fragment1.position = position;
                    }
                    context.prizeQuery(data.get(position).id);
                    break;
            }
        });
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
