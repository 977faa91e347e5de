/*
 * Lists DocumentTypeBean items as cards showing their name and url, and opens a query screen for
 * the tapped item. The context given to the constructor must be a DocumentType activity, because
 * the click listener casts it to read that activity's type field. The bean's isNew flag picks
 * DocumentQueryNew over DocumentQuery. Both screens get the same name, file, url and type extras.
 */
package com.BrariLin.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.home.DocumentQuery;
import com.BrariLin.home.DocumentQueryNew;
import com.BrariLin.home.DocumentType;

import java.util.List;

public class DocumentTypeAdapter extends RecyclerView.Adapter<DocumentTypeAdapter.MyViewHolder> {
    /**
     * Held by reference, not copied; a null list gives zero rows.
     */
    private List<DocumentTypeBean> data;
    private Context context;
    private View view;

    public DocumentTypeAdapter(List<DocumentTypeBean> data, Context context){
        this.data=data;
        this.context=context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.document_list,null);
        return new MyViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.name.setText(data.get(position).name);
        holder.url.setText(data.get(position).url);
        //扩大点击范围
        Module.expansion(holder.space);
        // Reads the item at the bind-time position, so list changes must be followed by a notify
        // call before rows are tapped.
        holder.space.setOnClickListener(v -> {
            Intent intent;
            if(data.get(position).isNew){
                intent=new Intent(context, DocumentQueryNew.class);
                intent.putExtra("name",data.get(position).name);
                intent.putExtra("file",data.get(position).file);
                intent.putExtra("url",data.get(position).url);
                // The type extra comes from the hosting DocumentType activity, not from the bean's
                // own type field; any other host class throws ClassCastException when a row is
                // tapped.
                intent.putExtra("type",((DocumentType)context).type);
            }else{
                intent=new Intent(context, DocumentQuery.class);
                intent.putExtra("name",data.get(position).name);
                intent.putExtra("file",data.get(position).file);
                intent.putExtra("url",data.get(position).url);
                intent.putExtra("type",((DocumentType)holder.itemView.getContext()).type);
            }
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView name,url;
        private CardView space;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            name=itemView.findViewById(R.id.name);
            url=itemView.findViewById(R.id.url);
            space=itemView.findViewById(R.id.space);
        }
    }
}
