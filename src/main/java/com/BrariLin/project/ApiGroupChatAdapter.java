/*
 * Binds group chat entries to RecyclerView rows. Each row shows an avatar loaded with Glide, the
 * name, user, content and time, and a title badge whose card color depends on the title text.
 * addData puts new entries at the front and removeItem drops one; each then notifies the rows
 * whose positions moved so they are bound again. A tap on a row's space calls deleteStart on the
 * hosting ApiGroupChat activity with that entry's id and position, so the adapter must be shown
 * inside that activity.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiGroupChat;
import com.bumptech.glide.Glide;

import java.util.List;

public class ApiGroupChatAdapter extends RecyclerView.Adapter<ApiGroupChatAdapter.MyViewHolder>{

    /**
     * The constructor stores the caller's list itself, so addData and removeItem change that list.
     * It must be non-null before those calls, although getItemCount treats null as empty.
     */
    public List<ApiGroupChatBean> data;
    private Context context;
    /**
     * Holds the row view inflated last; onBindViewHolder passes it to Glide.with.
     */
    private View view;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name,user,content,title,time;
        private CardView titleSpace;
        private LinearLayout space;

        public MyViewHolder(View view) {
            super(view);
            head=view.findViewById(R.id.head);
            name=view.findViewById(R.id.name);
            user=view.findViewById(R.id.user);
            content=view.findViewById(R.id.content);
            time=view.findViewById(R.id.time);
            space=view.findViewById(R.id.space);
            title=view.findViewById(R.id.title);
            titleSpace=view.findViewById(R.id.titleSpace);
        }
    }

    public ApiGroupChatAdapter(List<ApiGroupChatBean> data, Context context){
        this.data=data;
        this.context=context;
    }
    /**
     * Prepends the batch, then rebinds every older row, because each moved down by list.size() and
     * its click listener holds its old position. Example: 10 old rows plus 3 new ones give inserts
     * at 0..2 and a change range that starts at 3 and covers 10 rows.
     */
    public void addData(List<ApiGroupChatBean> list){
        data.addAll(0,list);
        notifyItemRangeInserted(0,list.size());
        notifyItemRangeChanged(list.size(),data.size()-list.size());
    }
    /**
     * Rebinding from position onward refreshes the positions captured by later rows' click
     * listeners. Example: removing index 2 of 5 leaves 4 items and rebinds from index 2.
     */
    public void removeItem(int position){
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,data.size());
    }

    @Override
    public ApiGroupChatAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_group_chat_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ApiGroupChatAdapter.MyViewHolder holder, final int position) {
        Glide.with(view).load(data.get(position).head).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.content.setText(data.get(position).content);
        holder.time.setText(data.get(position).time);
        String title=data.get(position).title;
        holder.title.setText(title);
        // title must not be null, since a switch on a null String throws NullPointerException;
        // each of the three listed titles picks its own badge color.
        switch (title) {
            case "管理员":
                holder.titleSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green));
                break;
            case "群主":
                holder.titleSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.yellow));
                break;
            case "成员":
                holder.titleSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
                break;
        }
        // The id and position are fixed when the row is bound, which is why addData and removeItem
        // rebind the rows that shifted.
        holder.space.setOnClickListener(view->((ApiGroupChat)holder.itemView.getContext()).deleteStart(data.get(position).id,position));
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }
}
