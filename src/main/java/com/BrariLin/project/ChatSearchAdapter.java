/*
 * Lists search results as ChatMessBean rows showing avatar, name and user, and appends further
 * results with addData, which reports only the new range. Tapping a row opens a chat through the
 * ChatSearch activity with that row's user and name, so the adapter must be hosted by that
 * activity or the cast fails.
 */
package com.BrariLin.project;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.home.ChatSearch;

import java.util.List;

public class ChatSearchAdapter extends RecyclerView.Adapter<ChatSearchAdapter.MyViewHolder> {
    public List<ChatMessBean> data;
    private android.content.Context context;
    private android.view.View view;
    public ChatSearchAdapter(List<ChatMessBean> data, android.content.Context context){
        this.context=context;
        this.data=data;
    }
    public void addData(List<ChatMessBean> dataAdd){
        int firstAddPos = data.size();//便于更新
        data.addAll(dataAdd);
        // The old size is taken before addAll, so the inserted range starts right after the
        // existing rows, e.g. rows 10 to 14 when 5 join 10.
        notifyItemRangeInserted(firstAddPos, dataAdd.size());
    }
    @Override
    public MyViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        view=android.view.View.inflate(context,R.layout.search_mess_list,null);
        return new MyViewHolder(view);
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Glide is tied to the adapter's context here, so image loads follow that context's
        // lifecycle.
        com.bumptech.glide.Glide.with(context).load(data.get(position).head).apply(My.requestOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.space.setOnClickListener((v)->{
            ((ChatSearch)holder.itemView.getContext()).chat(data.get(position).user,data.get(position).name);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return data==null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        private android.widget.ImageView head;
        private android.widget.TextView name;
        private android.widget.TextView user;
        private android.widget.LinearLayout space;
        public MyViewHolder(android.view.View itemView) {
            super(itemView);
            head=(android.widget.ImageView)itemView.findViewById(R.id.head);
            name=(android.widget.TextView)itemView.findViewById(R.id.name);
            user=(android.widget.TextView)itemView.findViewById(R.id.user);
            space=(android.widget.LinearLayout)itemView.findViewById(R.id.space);
        }
    }
}
