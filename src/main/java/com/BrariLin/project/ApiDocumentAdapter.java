/*
 * Lists ApiDocumentBean entries (name, time, id) under one shared icon, mutating the list handed
 * to the constructor. Tapping a row stores its index in the hosting ApiDocument activity and then
 * asks it to load that document by id. The index goes into searchPosition while isSearch is set
 * and into position otherwise. addData and removeItem pair each list change with the matching
 * RecyclerView notification.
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
import com.BrariLin.api.ApiDocument;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

/*api文档适配器*/
public class ApiDocumentAdapter extends RecyclerView.Adapter<ApiDocumentAdapter.MyViewHolder> {

    /**
     * Shared with the caller by reference; addData and removeItem assume it is not null, while
     * getItemCount treats null as empty.
     */
    public List<ApiDocumentBean> data;
    /**
     * Every row shows this same image, built from the My.url base.
     */
    private final String icon=My.url+"file/public/api_document.png";
    private Context context;
    private View view;

    public ApiDocumentAdapter(List<ApiDocumentBean> data,Context context) {
        this.data=data;
        this.context=context;
    }

    /*添加数据*/
    public void addData(List<ApiDocumentBean> newData){
        // The old size is where the new items start, e.g. 10 rows plus 4 gives an insert at 10 of
        // count 4.
        int insertLength=data.size();
        data.addAll(newData);
        notifyItemRangeInserted(insertLength,newData.size());
    }

    /*删除数据*/
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift up; rebinding them refreshes the index captured by
        // their click listeners.
        notifyItemRangeChanged(position, data.size() );
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_document_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Glide.with(view).load(icon).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.icon);
        holder.name.setText(data.get(position).name);
        holder.time.setText(data.get(position).time);
        holder.id.setText(data.get(position).id);
        holder.space.setOnClickListener(view -> {
            // The row's context must be the ApiDocument activity, or this cast throws.
            ApiDocument apiDocument= (ApiDocument) holder.itemView.getContext();
            // The index is written before documentQuery runs: into searchPosition during a search
            // and into position otherwise.
            if (apiDocument.isSearch){
                apiDocument.searchPosition=position;
            }else {
                apiDocument.position=position;
            }
            apiDocument.documentQuery(data.get(position).id);
        });
    }

    @Override
    public int getItemCount() {
        return data==null ? 0:data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        private ImageView icon;
        private TextView name;
        private TextView time;
        private CardView space;
        private TextView id;

        public MyViewHolder(View itemView) {
            super(itemView);

            icon=itemView.findViewById(R.id.icon);
            name=itemView.findViewById(R.id.name);
            time=itemView.findViewById(R.id.time);
            space=itemView.findViewById(R.id.space);
            id=itemView.findViewById(R.id.id);
        }
    }
}
