/*
 * Lists friends with avatar, name, user, time and whether the friend request was accepted, and
 * gives each row a delete button. Deleting first asks for confirmation in an AlertDialog. It then
 * calls delete on the hosting ApiFriends activity with the friend id and row position, and marks
 * the row busy by setting the bean's isLoad and showing a spinner. Because isLoad lives in the
 * bean rather than the holder, a recycled row rebinds with the right spinner state. updateItem
 * clears the flag and rebinds one row, and removeItem drops a row.
 */
package com.BrariLin.project;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiFriends;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ApiFriendsAdapter extends RecyclerView.Adapter<ApiFriendsAdapter.MyViewHolder> {
    /**
     * Rows to show. isLoad on each bean marks a delete that has not finished.
     */
    public List<ApiFriendsBean> data;

    private Context context;
    private View view;

    public ApiFriendsAdapter(List<ApiFriendsBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //追加数据
    public void addData(List<ApiFriendsBean> data) {
        // The old size is taken before adding so the insert range starts at the first new row.
        int startPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(startPosition, data.size());
    }

    //移除数据
    public void removeItem(int position) {
        this.data.remove(position);
        // Later rows shift down by one and are rebound so their listeners capture the new
        // positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.data.size());
    }

    //修改数据
    public void updateItem(int position) {
        // Clears the busy flag and rebinds that row so it shows the delete text again. Positions
        // at or past the size are ignored, for example 5 in a list of 5.
        if (position < data.size()) {
            data.get(position).isLoad = false;
            notifyItemChanged(position);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_friends_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Loads the avatar with the shared request options and cross-fade from My.
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.time.setText(data.get(position).time);

        // Only a row that is not busy switches back to the delete text. A busy row shows the
        // spinner.
        if (!data.get(position).isLoad) {
            holder.loading.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
        } else {
            holder.loading.setImageResource(R.drawable.loading2);
            holder.loading.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.GONE);
        }

        // Only state 1 counts as accepted. Every other value, including 0, gets the not-accepted
        // text. Both branches set a color, so a recycled row never keeps the old one.
        if (data.get(position).state == 1) {  //已通过
            holder.state.setText("已通过");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {  //未通过
            holder.state.setText("未通过");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        holder.delete.setOnClickListener(v -> {
            //创建消息提醒框
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("是否确定要删除该好友？")
                    .setPositiveButton("删除", (dialog, which) -> {
                        ((ApiFriends) holder.itemView.getContext()).delete(data.get(position).id, position);
                        // The spinner appears at once and isLoad is set, so a rebind before the
                        // delete ends keeps the busy look.
                        holder.loading.setImageResource(R.drawable.loading2);
                        holder.loading.setVisibility(View.VISIBLE);
                        holder.deleteText.setVisibility(View.GONE);
                        data.get(position).isLoad = true;
                    })
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            // show() comes before getButton, because the dialog's buttons are only available once
            // it is shown.
            AlertDialog dialog = builder.create();
            dialog.show();

            //修改按钮颜色
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#ffff0000"));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#CCCCCC"));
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
        private TextView time;
        private TextView state;
        private GifImageView loading;
        private TextView deleteText;

        private CardView delete;
        private CardView space;

        public MyViewHolder(View itemView) {
            super(itemView);

            // space is looked up here but is given no listener in this adapter.
            space = itemView.findViewById(R.id.space);
            delete = itemView.findViewById(R.id.delete);

            head = itemView.findViewById(R.id.head);
            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            time = itemView.findViewById(R.id.time);
            state = itemView.findViewById(R.id.state);
            loading = itemView.findViewById(R.id.loading);
            deleteText = itemView.findViewById(R.id.deleteText);
        }
    }
}
