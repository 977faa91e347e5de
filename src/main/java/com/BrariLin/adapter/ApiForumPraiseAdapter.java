/*
 * Shows the users who praised a forum post, each row with avatar, name, user text and a delete
 * button, and forwards deletions to the hosting ApiForumQuery activity. Each entry's isLoad flag
 * holds a per-row busy state. The delete tap sets it and shows a spinner, onBindViewHolder
 * restores the spinner when a recycled row is rebound, and updateItem clears it once the activity
 * is done. addData appends pages at the end, while removeItem drops an entry and rebinds the rows
 * after it.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiForumQuery;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiForumPraiseBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ApiForumPraiseAdapter extends RecyclerView.Adapter<ApiForumPraiseAdapter.MyViewHolder> {

    public List<ApiForumPraiseBean> data;
    private Context context;
    private View view;

    public ApiForumPraiseAdapter(List<ApiForumPraiseBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * New entries start at the old size. For example, 10 existing plus 5 new notifies an insert of
     * 5 at index 10. data must not be null here.
     */
    public void addData(List<ApiForumPraiseBean> list) {
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    /**
     * Rebinding from the removed index onward refreshes the positions captured by the delete
     * handlers of the later rows.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    /**
     * Positions at or past the end are ignored, so a stale index, such as one already removed,
     * does nothing. Clearing isLoad before notifyItemChanged makes the rebind show the delete text
     * again.
     */
    public void updateItem(int position) {
        if (position < data.size()) {
            data.get(position).isLoad = false;
            notifyItemChanged(position);
        }
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView head;
        private CardView delete;
        private TextView user;
        private TextView name;
        private TextView deleteText;
        private GifImageView loading;

        public MyViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.praiseHead);
            delete = view.findViewById(R.id.delete);
            user = view.findViewById(R.id.praiseUser);
            name = view.findViewById(R.id.praiseName);
            deleteText = view.findViewById(R.id.deleteText);
            loading = view.findViewById(R.id.loading);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so no RecyclerView layout params are applied. The
        // field holds only the most recently created row.
        view = View.inflate(context, R.layout.api_forum_praise_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        Glide.with(context).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);

        holder.name.setText(data.get(position).name);

        holder.user.setText(data.get(position).user);

        // When the row is not loading, the spinner is hidden and the delete text is shown;
        // otherwise the spinner replaces the text. The loading flag itself is set only by the
        // delete tap below.
        if (!data.get(position).isLoad) {
            holder.loading.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
        } else {
            Module.loadingStart(holder.loading, holder.deleteText, 1);
        }

        holder.delete.setOnClickListener(view -> {
            ApiForumQuery apiForumQuery = (ApiForumQuery) holder.itemView.getContext();
            // The request is sent first. The row then switches to the spinner by hand, and isLoad
            // is set so that a later rebind keeps the busy state until updateItem clears it.
            apiForumQuery.deletePraise(data.get(position).id, position);
            holder.loading.setImageResource(R.drawable.loading2);
            holder.loading.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.INVISIBLE);
            data.get(position).isLoad = true;
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        } else {
            //返回Item总条数
            return data.size();
        }
    }
}
