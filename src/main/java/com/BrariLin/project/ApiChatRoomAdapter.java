/*
 * Lists chat rooms by name and id, with a content line that becomes a red fixed notice when the
 * room has isGag set. Tapping a row stores its index in the ApiChat activity's first fragment, as
 * searchPosition in search mode or position otherwise. It then opens the room through roomQuery
 * with the room's id and name.
 */
package com.BrariLin.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiChat;

import java.util.List;

public class ApiChatRoomAdapter extends RecyclerView.Adapter<ApiChatRoomAdapter.MyViewHolder> {
    private Context context;
    private View view;
    public List<ApiChatRoomBean> data;

    public ApiChatRoomAdapter(List<ApiChatRoomBean> l, Context c) {
        context = c;
        data = l;
    }

    /**
     * Appends and notifies from the old size. With 5 existing items and 3 new ones, positions 5 to
     * 7 are inserted.
     */
    public void addData(List<ApiChatRoomBean> l) {
        int len = data.size();
        data.addAll(l);
        notifyItemRangeInserted(len, l.size());
    }

    /**
     * Rebinding the following rows refreshes the index p captured by their click lambdas.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup p, int type) {
        view = View.inflate(context, R.layout.api_chat_room_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder h, int p) {
        h.name.setText(data.get(p).name);
        h.id.setText(data.get(p).id);
        if (data.get(p).isGag) {
            // The notice text and red color replace the content. The else branch restores both,
            // because holders are reused across rooms.
            h.content.setText("禁言中");
            h.content.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            h.content.setText(data.get(p).content);
            h.content.setTextColor(h.contentColor);
        }
        h.space.setOnClickListener(v -> {
            ApiChat a = (ApiChat) h.itemView.getContext();
            // The index goes into a separate field in search mode, so a search-list position does
            // not overwrite the full-list one.
            if (a.apiChatFragment1.isSearch) a.apiChatFragment1.searchPosition = p;
            else a.apiChatFragment1.position = p;
            a.roomQuery(data.get(p).id, data.get(p).name);
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name, id, content;
        /**
         * The content view's original colors, captured before any bind can turn them red.
         */
        private ColorStateList contentColor;
        private CardView space;

        @SuppressLint("WrongViewCast")
        public MyViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            id = v.findViewById(R.id.id);
            content = v.findViewById(R.id.content);
            contentColor = content.getTextColors();
            space = v.findViewById(R.id.space);
        }
    }
}
