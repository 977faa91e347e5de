/*
 * Lists custom prizes for the ApiPrizeCustomize activity, showing name, type and chance plus a num
 * and unit pair whose layout depends on the type. The type is compared with four fixed labels: one
 * puts the title into the num field, one blanks num, one shows num alone and one shows num with
 * its unit. A tap stores the row index in the activity's position field and passes all eight bean
 * fields to prizeCustomizeQuery.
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
import com.BrariLin.api.ApiPrizeCustomize;

import java.util.List;

public class ApiPrizeCustomizeAdapter extends RecyclerView.Adapter<ApiPrizeCustomizeAdapter.MyViewHolder> {

    /**
     * Read at bind time and changed in place by removeItem; getItemCount treats null as empty.
     */
    public List<ApiPrizeCustomizeBean> data;

    private Context context;

    public ApiPrizeCustomizeAdapter(List<ApiPrizeCustomizeBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CardView space;

        private TextView name, num, unit, type, chance;

        public MyViewHolder(View view) {
            super(view);
            space = view.findViewById(R.id.space);
            name = view.findViewById(R.id.name);
            num = view.findViewById(R.id.num);
            unit = view.findViewById(R.id.unit);
            type = view.findViewById(R.id.type);
            chance = view.findViewById(R.id.chance);
        }
    }

    /**
     * Rebinding from the removed index lets later rows capture their new positions in click
     * listeners.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row takes the adapter's context, which must be an ApiPrizeCustomize because taps
        // cast the row's context to it.
        View view = View.inflate(context, R.layout.api_prize_customize_list, null);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.name.setText(data.get(position).name);
        String type = data.get(position).type;
        holder.type.setText(type);
        // A switch on a String throws NullPointerException when the value is null, so every bean
        // needs a type.
        switch (type) {
            // A trailing space is appended; with the bean's default empty title the num field
            // shows one space.
            case "\u79f0\u53f7":
                String title = data.get(position).title + " ";
                holder.num.setText(title);
                holder.unit.setVisibility(View.GONE);
                break;
            // num is blanked so a recycled holder does not keep an earlier row's number.
            case "\u6587\u672c":
                holder.unit.setVisibility(View.GONE);
                holder.num.setText("");
                break;
            case "\u79ef\u5206":
                holder.num.setText(data.get(position).num);
                holder.unit.setVisibility(View.GONE);
                break;
            // Only this case makes unit visible again, since the other cases hide it and holders
            // are reused.
            case "\u4f1a\u5458":
                holder.num.setText(data.get(position).num);
                holder.unit.setVisibility(View.VISIBLE);
                holder.unit.setText(data.get(position).unit);
                break;
        }
        holder.chance.setText(data.get(position).chance);
        // The index is fixed at bind time, and removeItem's range rebind refreshes it for rows
        // that moved.
        holder.space.setOnClickListener(v -> {
            ApiPrizeCustomize context = (ApiPrizeCustomize) holder.itemView.getContext();
            context.position = position;
            context.prizeCustomizeQuery(data.get(position).name, data.get(position).num, data.get(position).chance,
                    data.get(position).type, data.get(position).unit, data.get(position).id, data.get(position).title, data.get(position).content);
        });
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
