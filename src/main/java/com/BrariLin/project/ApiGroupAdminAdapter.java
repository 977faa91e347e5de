/*
 * Lists the admins of a group with avatar, name and user, and gives each row a delete button.
 * Tapping delete calls delete on the hosting ApiGroupAdmin activity with the admin's user and the
 * row position. It also shows a spinner in place of the delete text and sets the bean's isLoad. On
 * rebind, a busy row goes through Module.loadingStart and an idle row shows the delete text.
 * updateItem clears isLoad for one row, and removeItem drops a row.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiGroupAdmin;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ApiGroupAdminAdapter extends RecyclerView.Adapter<ApiGroupAdminAdapter.MyViewHolder> {
    /**
     * Admin rows. isLoad on each bean marks a delete that has not finished.
     */
    public List<ApiGroupAdminBean> data;

    private Context context;
    private View view;

    public ApiGroupAdminAdapter(List<ApiGroupAdminBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //移除数据
    public void removeItem(int position) {
        this.data.remove(position);
        // Later rows shift down by one and are rebound so their click listeners capture the new
        // positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.data.size());
    }

    //修改数据
    public void updateItem(int position) {
        // Positions at or past the end are ignored. Otherwise the row is marked idle and rebound,
        // for example after a delete that leaves the row in place.
        if (position < data.size()) {
            data.get(position).isLoad = false;
            notifyItemChanged(position);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_group_admin_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Loads the admin's avatar with the shared request options and cross-fade from My.
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);

        if (!data.get(position).isLoad) {
            holder.loading.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
        } else {
            // A busy row's spinner is restored through Module.loadingStart, given the spinner, the
            // delete text and 1.
            Module.loadingStart(holder.loading, holder.deleteText, 1);
        }

        holder.delete.setOnClickListener(v -> {
            ((ApiGroupAdmin) holder.itemView.getContext()).delete(data.get(position).user, position);
            holder.loading.setImageResource(R.drawable.loading2);
            holder.loading.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the delete text's space in the layout while the spinner shows. The
            // rebind path for idle rows switches it back to VISIBLE.
            holder.deleteText.setVisibility(View.INVISIBLE);
            // The flag is stored in the bean so a rebind before the delete finishes still shows
            // the spinner.
            data.get(position).isLoad = true;
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView deleteText;
        private GifImageView loading;

        private CardView delete;

        public MyViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            deleteText = itemView.findViewById(R.id.deleteText);
            loading = itemView.findViewById(R.id.loading);

            head = itemView.findViewById(R.id.head);

            delete = itemView.findViewById(R.id.delete);
        }
    }
}
