/*
 * Renders ApiChatRoomConfigBean rows (avatar, name, user), each with a delete button, and reads
 * and mutates the list passed to the constructor. Tapping delete hands the row's user and index to
 * the hosting ApiChatRoomConfig activity. It also marks the row as loading through its isLoad
 * flag, which onBindViewHolder reads. updateItem clears that flag and rebinds one row, and
 * removeItem drops a row; each mutator pairs its list change with the matching RecyclerView
 * notification.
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
import com.BrariLin.api.ApiChatRoomConfig;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/*api群聊管理面板适配器*/
public class ApiChatRoomConfigAdapter extends RecyclerView.Adapter<ApiChatRoomConfigAdapter.MyViewHolder> {

    /**
     * Kept by reference, so the caller and this adapter share one list; addData and removeItem
     * assume it is not null, while getItemCount treats null as empty.
     */
    public List<ApiChatRoomConfigBean> data;
    private Context context;
    /**
     * Last inflated row view, used as the Glide lifecycle anchor in onBindViewHolder.
     */
    private View view;

    public ApiChatRoomConfigAdapter(List<ApiChatRoomConfigBean> data,Context context) {
        this.data=data;
        this.context=context;
    }

    /*添加数据*/
    public void addData(List<ApiChatRoomConfigBean> newData){
        // The old size is the index of the first new item, e.g. 5 rows plus 3 new gives an insert
        // at 5 of count 3.
        int insertLength=data.size();
        data.addAll(newData);
        notifyItemRangeInserted(insertLength,newData.size());
    }

    /*删除数据*/
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows that shifted up so their click listeners capture their new index.
        notifyItemRangeChanged(position, data.size() );
    }

    /*更新数据*/
    public void updateItem(int position){
        // Positions at or past the end are ignored; clearing isLoad and rebinding hides the
        // spinner and shows the delete label again.
        if (position<data.size()){
            data.get(position).isLoad=false;
            notifyItemChanged(position);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_chat_config_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        // Both states are applied here, so a reused view shows the spinner while isLoad is true.
        if (!data.get(position).isLoad){
            holder.loading.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
        } else {
            Module.loadingStart(holder.loading, holder.deleteText, 1);
        }
        holder.delete.setOnClickListener(view -> {
            // The row's context must be the ApiChatRoomConfig activity, or this cast throws.
            ApiChatRoomConfig apiChatRoomConfig= (ApiChatRoomConfig) holder.itemView.getContext();
            apiChatRoomConfig.delete(data.get(position).user,position);
            holder.loading.setImageResource(R.drawable.loading2);
            holder.loading.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.INVISIBLE);
            // Recorded on the bean so a later rebind keeps showing the spinner.
            data.get(position).isLoad=true;
        });
    }

    @Override
    public int getItemCount() {
        return data==null ? 0:data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        private ImageView head;
        private TextView name;
        private TextView user;
        private CardView delete;
        private GifImageView loading;
        private TextView deleteText;

        public MyViewHolder(View itemView) {
            super(itemView);

            head=itemView.findViewById(R.id.head);
            name=itemView.findViewById(R.id.name);
            user=itemView.findViewById(R.id.user);
            delete=itemView.findViewById(R.id.delete);
            deleteText=itemView.findViewById(R.id.deleteText);
            loading=itemView.findViewById(R.id.loading);
        }
    }
}
