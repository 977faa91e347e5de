/*
 * Lists chat messages (ApiChatMainBean) for either a room or a private chat. The type string
 * decides which host activity handles taps. Tapping a row asks that activity to start deleting the
 * message, passing its id and current position. Avatars load through Glide with default options,
 * while text fields are copied directly from the bean.
 */
package com.BrariLin.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiChatPrivateMain;
import com.BrariLin.api.ApiChatRoomMain;
import com.bumptech.glide.Glide;

import java.util.List;

public class ApiChatMainAdapter extends RecyclerView.Adapter<ApiChatMainAdapter.MyViewHolder> {
    private Context context;
    /**
     * The most recently inflated item view, used as the Glide owner when binding.
     */
    private View view;
    public List<ApiChatMainBean> data;
    /**
     * "chat_room" routes taps to ApiChatRoomMain and "chat_private" to ApiChatPrivateMain; any
     * other value makes taps do nothing.
     */
    private String type;

    public ApiChatMainAdapter(List<ApiChatMainBean> l, Context c, String t) {
        data = l;
        context = c;
        type = t;
    }

    /**
     * Inserts at the front rather than appending. With 2 existing items and 3 new ones, the new
     * ones take positions 0 to 2, and the old ones shift to 3 to 4 without being rebound.
     */
    public void addData(List<ApiChatMainBean> l) {
        data.addAll(0, l);
        notifyItemRangeInserted(0, l.size());
    }

    /**
     * Rebinding from position onward keeps the shown rows consistent after the list shrinks.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup p, int type) {
        view = View.inflate(context, R.layout.api_chat_room_message_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder h, int p) {
        Glide.with(view).load(data.get(p).head).into(h.head);
        h.name.setText(data.get(p).name);
        h.user.setText(data.get(p).user);
        h.content.setText(data.get(p).content);
        h.time.setText(data.get(p).time);
        h.space.setOnClickListener(v -> {
            // Reads the position at tap time rather than using the bind-time p. It therefore stays
            // correct after front insertions, which do not rebind the shifted rows. NO_POSITION,
            // returned while a row is being removed, aborts the tap.
            int pos = h.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (type.equals("chat_room"))
                ((ApiChatRoomMain) h.itemView.getContext()).deleteStart(data.get(pos).id, pos);
            else if (type.equals("chat_private"))
                ((ApiChatPrivateMain) h.itemView.getContext()).deleteStart(data.get(pos).id, pos);
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name, user, content, time;
        private LinearLayout space;

        @SuppressLint("WrongViewCast")
        public MyViewHolder(View v) {
            super(v);
            head = v.findViewById(R.id.head);
            name = v.findViewById(R.id.name);
            user = v.findViewById(R.id.user);
            content = v.findViewById(R.id.content);
            time = v.findViewById(R.id.time);
            space = v.findViewById(R.id.space);
        }
    }
}
