/*
 * Shows wallet ranking rows with a head image, num, name, user and wallet amount. The list is
 * display only: no tap handlers are attached and there is no removal. addData appends each new
 * batch after the existing rows.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiRankingWalletAdapter extends RecyclerView.Adapter<ApiRankingWalletAdapter.MyViewHolder> {

    /**
     * Grown only by addData; getItemCount treats null as empty.
     */
    public List<ApiRankingWalletBean> data;

    /**
     * Most recently inflated row, passed to Glide.with for every bind.
     */
    private View view;

    private Context context;

    public ApiRankingWalletAdapter(List<ApiRankingWalletBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView head;

        private TextView num, name, user, wallet;

        public MyViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.head);
            num = view.findViewById(R.id.num);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            wallet = view.findViewById(R.id.wallet);
        }
    }

    /**
     * The parameter hides the field, so the reported count is the batch size; e.g. 15 rows plus 5
     * new reports 5 inserted from index 15.
     */
    public void addData(List<ApiRankingWalletBean> data){												//刷新列表
        int mPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(mPosition,data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_ranking_wallet_list, null);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Each row loads its own head URL into the recycled holder's image before the text fields
        // are set.
        Glide.with(view)
                .load(data.get(position).head)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.head);
        holder.num.setText(data.get(position).num);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.wallet.setText(data.get(position).wallet);
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
