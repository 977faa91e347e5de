/*
 * Binds notifications to RecyclerView rows showing title, content and time. A tap writes the row's
 * position into the host ApiNotification activity's searchPosition or position, depending on the
 * host's isSearch flag. It then calls notificationQuery with the entry's id, title and content.
 * addData appends at the end; removeItem deletes one entry and rebinds the rows after it.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiNotification;

import java.util.List;

public class ApiNotificationAdapter extends RecyclerView.Adapter<ApiNotificationAdapter.MyViewHolder>{

    /**
     * Held by reference; it must be non-null for addData and removeItem, although getItemCount
     * treats null as empty.
     */
    public List<ApiNotificationBean> data;
    private Context context;
    private View view;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView title,content,time;
        private CardView space;

        public MyViewHolder(View view) {
            super(view);
            space=view.findViewById(R.id.space);
            title=view.findViewById(R.id.title);
            content=view.findViewById(R.id.content);
            time=view.findViewById(R.id.time);
        }
    }

    public ApiNotificationAdapter(List<ApiNotificationBean> data, Context context){
        this.data=data;
        this.context=context;
    }
    /**
     * Appends at the end. Example: 5 rows plus 2 new ones give an insert of 2 items at 5.
     */
    public void addData(List<ApiNotificationBean> list){
        int position=data.size();
        data.addAll(list);
        notifyItemRangeInserted(position,list.size());
    }
    /**
     * Rebinding from position onward refreshes the positions captured in later rows' click
     * listeners.
     */
    public void removeItem(int position){
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,data.size());
    }

    @Override
    public ApiNotificationAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_notification_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ApiNotificationAdapter.MyViewHolder holder, final int position) {
        String title=data.get(position).title;
        holder.title.setText(title);
        holder.content.setText(data.get(position).content);
        holder.time.setText(data.get(position).time);
        holder.space.setOnClickListener(view -> {
            // The adapter must be shown inside ApiNotification, or this cast throws
            // ClassCastException.
            ApiNotification apiNotification=(ApiNotification)holder.itemView.getContext();
            if (apiNotification.isSearch) apiNotification.searchPosition=position;
            else apiNotification.position=position;
            // Runs after the position is stored, so the host knows which row the query belongs to.
            apiNotification.notificationQuery(data.get(position).id,data.get(position).title,data.get(position).content);
        });
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }
}
