/*
 * Shows a list of DocumentBean rows as cards, each name colored by its type, and opens a screen
 * for the tapped row. onCreateViewHolder inflates a card, and MyViewHolder keeps its name text and
 * card view. onBindViewHolder fills these in and sets the card's click listener. That listener
 * starts All for type "all" and starts DocumentType, carrying the name and type, for any other
 * type.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.home.All;
import com.BrariLin.home.DocumentType;

import java.util.List;
import java.util.Objects;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.MyViewHolder> {
    /**
     * Kept by reference, not copied, so the caller's later edits show up after a notify; a null
     * list gives zero rows.
     */
    private List<DocumentBean> data;
    private Context context;
    /**
     * Holds the most recently inflated card; each onCreateViewHolder call overwrites it.
     */
    private View view;

    public DocumentAdapter(List<DocumentBean> data, Context context){
        this.data=data;
        this.context=context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.document_project_list,null);
        return new MyViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.name.setText(data.get(position).name);
        // Objects.equals lets a null type through without an exception; such a row gets black text
        // and opens DocumentType with a null type extra.
        if(Objects.equals(data.get(position).type, "all")||Objects.equals(data.get(position).type, "photo")){
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.red));
        }else{
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        //扩大点击范围
        Module.expansion(holder.space);
        // The listener looks the item up by the position given at bind time, so after the list
        // changes the adapter must be notified so rows are rebound.
        holder.space.setOnClickListener(v -> {
            Intent intent;
            if (Objects.equals(data.get(position).type, "all")){
                intent=new Intent(context, All.class);
            }else{
                intent=new Intent(context, DocumentType.class);
                intent.putExtra("name",data.get(position).name);
                intent.putExtra("type",data.get(position).type);
            }
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private CardView space;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            name=itemView.findViewById(R.id.name);
            space=itemView.findViewById(R.id.space);
        }
    }
}
