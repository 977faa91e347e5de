/*
 * Feeds a RecyclerView with ApiUserBean rows, each showing an avatar loaded through Glide, a name,
 * a user string and a ban label. The adapter keeps the caller's list by reference, so addData and
 * removeItem change that same list and then send the matching RecyclerView notifications. Tapping
 * a row passes its user string to the hosting ApiUser activity's apiUserQuery and then stores the
 * tapped position in that activity's search or normal index field.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiUser;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiUserAdapter extends RecyclerView.Adapter<ApiUserAdapter.MyViewHolder> {

    /**
     * Holds the most recently inflated row view; onBindViewHolder passes it to Glide.with for
     * every row.
     */
    private View view;
    private Context context;
    /**
     * Public and shared with the caller; getItemCount treats null as an empty list, but addData
     * and removeItem dereference it directly.
     */
    public List<ApiUserBean> data;

    public ApiUserAdapter(List<ApiUserBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    /**
     * Appends after the current end, so the inserted range starts at the old size: with 10 rows
     * and 5 new ones, positions 10 to 14 are announced.
     */
    public void addData(List<ApiUserBean> data){
        int size = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(size, data.size());
    }

    /**
     * After removal, rows from this position onward are rebound so each click listener captures
     * its shifted position.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CardView space;
        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView ban;

        public MyViewHolder(View view) {
            super(view);

            head = view.findViewById(R.id.head);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            ban = view.findViewById(R.id.ban);
            space = view.findViewById(R.id.space);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the layout params of the XML root are not resolved against
        // the RecyclerView.
        view = View.inflate(context, R.layout.api_user_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String headImage = data.get(position).head;
        Glide.with(view).load(headImage).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);

        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        int is_ban = data.get(position).ban;
        // Only the value 1 counts as banned and gets the red label; any other integer, including
        // 0, gets the black not-banned label.
        if (is_ban == 1) {
            holder.ban.setText("封禁");
            holder.ban.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            holder.ban.setText("未封禁");
            holder.ban.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        holder.space.setOnClickListener(v -> {

            // The cast requires the row's context to be an ApiUser activity; the query starts
            // before the index field is written.
            ApiUser instance = (ApiUser) holder.itemView.getContext();
            instance.apiUserQuery(data.get(position).user);
            if (instance.isSearch) {
                instance.searchIndex = position;
            } else {
                instance.index = position;
            }
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) return 0;
        return data.size();
    }
}
