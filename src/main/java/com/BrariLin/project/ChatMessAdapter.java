/*
 * Shows a mutable list of ChatMessBean conversations in a RecyclerView, each row with avatar,
 * name, a one-line preview, time, an unread badge and an online dot. The caller's list is edited
 * in place by removeItem, addData and addDataTop, and each edit is paired with the matching change
 * notice. Tapping a row passes the peer and its unread count to the Home activity, then zeroes the
 * count and rebinds that row.
 */
package com.BrariLin.project;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ChatMessAdapter extends RecyclerView.Adapter<ChatMessAdapter.MyViewHolder> {
    public List<ChatMessBean> data;
    private android.content.Context context;
    private View view;
    public ChatMessAdapter(List<ChatMessBean> data, android.content.Context context){
        this.data=data;
        this.context=context;
    }
    /**
     * Rows from position onward are rebound because each row's click listener captures its bound
     * index. Without this, later rows would keep acting on their old index.
     */
    public void removeItem(int position) {
        data.remove(position);
        //通知数据与界面重新绑定
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }
    public void addData(List<ChatMessBean> dataAdd){
        int firstAddPos = data.size();//便于更新
        data.addAll(dataAdd);
        // The start index must be read before addAll. With 5 rows and 3 added, rows 5 to 7 are
        // reported as inserted.
        notifyItemRangeInserted(firstAddPos, dataAdd.size());
    }
    public void addDataTop(List<ChatMessBean> dataAdd){
        // Inserting at the front shifts every existing index, so the whole set is rebound rather
        // than a range.
        data.addAll(0,dataAdd);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view=View.inflate(context,R.layout.chat_mess_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        String content=data.get(position).content;
        // Line breaks are dropped so the preview stays on one line, e.g. "hi\nthere" shows as
        // "hithere".
        if(content.contains("\n")){
            content=content.replace("\n","");
        }
        holder.content.setText(content);
        holder.time.setText(data.get(position).time);
        String mess=data.get(position).mess;
        // mess is the unread count as text. "0" hides the badge with INVISIBLE, which keeps its
        // space, while the online dot below uses GONE, which frees it.
        if(!mess.equals("0")){
            holder.mess.setText(mess);
            holder.messSpace.setVisibility(View.VISIBLE);
        }else{
            holder.messSpace.setVisibility(View.INVISIBLE);
        }
        if(data.get(position).isOnline){
            holder.online.setVisibility(View.VISIBLE);
        }else{
            holder.online.setVisibility(View.GONE);
        }
        // The context must be a Home activity and mess must parse as an int, or the cast or
        // parseInt throws. After the hand-off the count becomes "0" and only this row is rebound,
        // which hides the badge.
        holder.space.setOnClickListener((v)->{
            ((Home)holder.itemView.getContext()).chat(data.get(position).user,data.get(position).name,Integer.parseInt(data.get(position).mess));
            data.get(position).mess="0";
            notifyItemChanged(position);
        });
    }

    @Override
    public int getItemCount() {
        return data==null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        private android.widget.LinearLayout space;
        private android.widget.ImageView head;
        private androidx.cardview.widget.CardView online,messSpace;
        private android.widget.TextView name,content,time,mess;
        public MyViewHolder(@androidx.annotation.NonNull View itemView) {
            super(itemView);
            space=(android.widget.LinearLayout)itemView.findViewById(R.id.space);
            head=(android.widget.ImageView)itemView.findViewById(R.id.head);
            online=(androidx.cardview.widget.CardView)itemView.findViewById(R.id.online);
            messSpace=(androidx.cardview.widget.CardView)itemView.findViewById(R.id.messNumSpace);
            name=(android.widget.TextView)itemView.findViewById(R.id.name);
            content=(android.widget.TextView)itemView.findViewById(R.id.content);
            time=(android.widget.TextView)itemView.findViewById(R.id.time);
            mess=(android.widget.TextView)itemView.findViewById(R.id.messNum);
        }
    }

}
