/*
 * Shows a read-only list of ApiUserTransferBean rows: an avatar through Glide plus name, user,
 * amount and time strings copied straight into text views. No click handling is attached, and rows
 * can only be appended through addData, with no removal or per-row update method.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiUserTransferAdapter extends RecyclerView.Adapter<ApiUserTransferAdapter.MyViewHolder> {

    /**
     * Last inflated row view; every bind passes it to Glide.with.
     */
    private View view;
    private Context context;
    private List<ApiUserTransferBean> data;

    public ApiUserTransferAdapter(List<ApiUserTransferBean> data, Context context){
        this.context = context;
        this.data = data;
    }

    /**
     * Appends after the old end: 20 rows plus 10 new ones announce positions 20 to 29.
     */
    public void addData(List<ApiUserTransferBean> data){
        int size = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(size, data.size());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView money;
        private TextView time;

        public MyViewHolder(View view) {
            super(view);

            head = view.findViewById(R.id.head);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            money = view.findViewById(R.id.money);
            time = view.findViewById(R.id.time);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the root layout params are not resolved against the
        // RecyclerView.
        view = View.inflate(context, R.layout.api_user_transfer_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String headImage = data.get(position).head;
        Glide.with(view).load(headImage).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);

        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        // Amount and time are shown exactly as stored, with no number or date formatting.
        holder.money.setText(data.get(position).money);
        holder.time.setText(data.get(position).time);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of failing.
        if (data == null) return 0;
        return data.size();
    }
}
