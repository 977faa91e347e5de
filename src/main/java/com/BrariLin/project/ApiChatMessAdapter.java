/*
 * Shows conversations between two users. Each row carries both avatars, names and user fields,
 * plus content and time. Tapping a row passes its bind-time position and both user values to
 * ApiChat.chatPrivate, so the item context must be an ApiChat activity. addData appends and
 * removeItem rebinds later rows, keeping the captured positions aligned with the list.
 */
package com.BrariLin.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiChat;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiChatMessAdapter extends RecyclerView.Adapter<ApiChatMessAdapter.MyViewHolder> {
    private Context context;
    /**
     * The most recently inflated item view, used as the Glide owner when binding.
     */
    private View view;
    public List<ApiChatMessBean> data;

    public ApiChatMessAdapter(List<ApiChatMessBean> l, Context c) {
        data = l;
        context = c;
    }

    /**
     * Appends and notifies from the old size. With 4 existing items and 2 new ones, positions 4 to
     * 5 are inserted.
     */
    public void addData(List<ApiChatMessBean> l) {
        int len = data.size();
        data.addAll(l);
        notifyItemRangeInserted(len, l.size());
    }

    /**
     * Rebinding the following rows refreshes the index p captured by their click lambdas after the
     * shift.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup p, int type) {
        view = View.inflate(context, R.layout.api_chat_mess_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder h, int p) {
        // Both avatars share My's request options and cross-fade factory, so placeholders and
        // transitions match the other lists.
        Glide.with(view)
                .load(data.get(p).head1)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(h.head1);
        Glide.with(view)
                .load(data.get(p).head2)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(h.head2);
        h.name1.setText(data.get(p).name1);
        h.name2.setText(data.get(p).name2);
        h.user1.setText(data.get(p).user1);
        h.user2.setText(data.get(p).user2);
        h.content.setText(data.get(p).content);
        h.time.setText(data.get(p).time);
        // Uses the bind-time p, which stays valid because this adapter only appends or removes
        // with a rebind of the rows after it.
        h.space.setOnClickListener(v ->
                ((ApiChat) h.itemView.getContext()).chatPrivate(p, data.get(p).user1, data.get(p).user2));
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Caches the two-user row's views once per inflated item.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name1, name2, user1, user2, content, time;
        private ImageView head1, head2;
        private CardView space;

        @SuppressLint("WrongViewCast")
        public MyViewHolder(View v) {
            super(v);
            space = v.findViewById(R.id.space);
            head1 = v.findViewById(R.id.head1);
            head2 = v.findViewById(R.id.head2);
            name1 = v.findViewById(R.id.name1);
            name2 = v.findViewById(R.id.name2);
            user1 = v.findViewById(R.id.user1);
            user2 = v.findViewById(R.id.user2);
            content = v.findViewById(R.id.content);
            time = v.findViewById(R.id.time);
        }
    }
}
