/*
 * Lists ApiUserFollowBean rows for the ApiUserFollow activity, each with an avatar, name, user
 * string and a delete button. A press hands the row's id and position to the activity's delete,
 * replaces the button text with a loading GIF and marks the row with isLoad so rebinds keep the
 * spinner. updateItem resets that flag and rebinds the row, and removeItem drops the row and
 * rebinds those after it. It mirrors the fans adapter except for its layout, its GIF drawable and
 * the argument passed to Module.loadingStart.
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
import com.BrariLin.api.ApiUserFollow;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ApiUserFollowAdapter extends RecyclerView.Adapter<ApiUserFollowAdapter.MyViewHolder> {

    private View view;
    private Context context;
    /**
     * Caller's list, kept by reference; each element's isLoad survives view recycling, unlike the
     * holder's visibility settings.
     */
    private List<ApiUserFollowBean> data;

    public ApiUserFollowAdapter(List<ApiUserFollowBean> data, Context context){
        this.context = context;
        this.data = data;
    }

    /**
     * Inserted range begins at the old size: 3 existing rows plus 2 new ones announce positions 3
     * and 4.
     */
    public void addData(List<ApiUserFollowBean> data){
        int size = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(size, data.size());
    }

    /**
     * Rows after the removed one are rebound so their listeners hold their new positions.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    /**
     * Ignores any position not below the list size, such as 7 on a 7-row list; otherwise it clears
     * the pending flag and rebinds.
     */
    public void updateItem(int position) {
        if (position < data.size()) {
            data.get(position).isLoad = false;
            notifyItemChanged(position);
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name;
        private TextView user;
        private CardView delete;
        private TextView deleteText;
        private GifImageView loading;

        public MyViewHolder(View view) {
            super(view);

            head = view.findViewById(R.id.head);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            delete = view.findViewById(R.id.delete);
            deleteText = view.findViewById(R.id.deleteText);
            loading = view.findViewById(R.id.loading);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with no parent, so its XML root's layout params are not resolved
        // against the RecyclerView.
        view = View.inflate(context, R.layout.api_user_follow_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String headImage = data.get(position).head;
        Glide.with(view).load(headImage).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);

        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);

        // A row with no delete pending hides the spinner and shows the delete text; a pending row shows the spinner.
        if (!data.get(position).isLoad) {
            holder.loading.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
        } else {
            // A pending row restores its spinner through Module.loadingStart rather than the
            // drawable set in the click handler.
            Module.loadingStart(holder.loading, holder.deleteText, 0);
        }

        holder.delete.setOnClickListener(v -> {
            // The row's id, not the visible user text, is what the activity's delete receives.
            String user = data.get(position).id;
            ApiUserFollow instance = (ApiUserFollow) holder.itemView.getContext();
            instance.delete(user, position);
            holder.loading.setImageResource(R.drawable.loading);
            holder.loading.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.INVISIBLE);
            // Marking the row after updating the views keeps the spinner on any rebind until
            // updateItem or removeItem clears it.
            data.get(position).isLoad = true;
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) return 0;
        return data.size();
    }
}
