/*
 * Binds ApiVoteBean rows into cards showing a shared vote icon, the vote's name and id, and a
 * state label. Tapping a card writes the position into the hosting ApiVote activity, choosing
 * searchPosition or position according to its isSearch flag, then calls voteQuery with the row's
 * id, name and isStart. addData and removeItem change the caller's list in place and send the
 * matching notifications.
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
import com.BrariLin.api.ApiVote;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiVoteAdapter extends RecyclerView.Adapter<ApiVoteAdapter.MyViewHolder> {

    private View view;
    private Context context;
    /**
     * Every row shows this one icon, whose address is built once per adapter by appending a fixed
     * path to My.url.
     */
    private final String url = My.url+"file/public/vote_icon.png";
    public List<ApiVoteBean> data;

    public ApiVoteAdapter(List<ApiVoteBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    /**
     * Inserted range starts at the old size: 6 rows plus 3 new ones announce positions 6 to 8.
     */
    public void addData(List<ApiVoteBean> data){
        int size = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(size, data.size());
    }

    /**
     * Rows after the removed one are rebound so their listeners capture the shifted positions.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CardView space;
        private TextView name;
        private TextView state;
        private TextView id;
        private ImageView icon;

        public MyViewHolder(View view) {
            super(view);

            space = view.findViewById(R.id.space);
            name = view.findViewById(R.id.name);
            state = view.findViewById(R.id.state);
            id = view.findViewById(R.id.id);
            icon = view.findViewById(R.id.icon);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the row's root layout params are not resolved against the
        // RecyclerView.
        view = View.inflate(context, R.layout.api_vote_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Loads the shared icon for every row rather than any per-vote image.
        Glide.with(view).load(url).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.icon);

        String name = data.get(position).name;
        holder.name.setText(name);
        holder.id.setText(data.get(position).id);
        // A running vote gets the green in-progress label; otherwise the red ended label.
        if (data.get(position).isStart) {
            holder.state.setText("进行中");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            holder.state.setText("已结束");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.red));
        }
        holder.space.setOnClickListener(v -> {

            // The position is stored before voteQuery is called, so voteQuery already sees the
            // tapped index in the field matching isSearch.
            ApiVote instance = (ApiVote) holder.itemView.getContext();
            if (instance.isSearch) {
                instance.searchPosition = position;
            } else {
                instance.position = position;
            }
            instance.voteQuery(data.get(position).id, data.get(position).name, data.get(position).isStart);
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) return 0;
        return data.size();
    }
}
