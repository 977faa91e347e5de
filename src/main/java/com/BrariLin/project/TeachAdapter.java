/*
 * Shows a list of TeachBean rows in a RecyclerView, each with a Glide-loaded image, name, text,
 * view count and a member or free tag. addData appends further rows to the same list. Tapping a
 * row opens TeachQuery with that row's id, name, view count and its second content field.
 */
package com.BrariLin.project;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.home.TeachQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class TeachAdapter extends RecyclerView.Adapter<TeachAdapter.MyViewHolder> {
    private Context context;
    private View view;
    private List<TeachBean> data;
    /**
     * Built once per adapter from My.url; every row shows this same icon.
     */
    private String watchIcon=My.url+"file/public/watch.png";

    public TeachAdapter(List<TeachBean> data, Context context){
        this.data=data;
        this.context=context;
    }
    /**
     * The list given to the constructor must be non-null and support addAll. The inserted range
     * starts at the old size and counts the new items: 10 rows plus 5 new ones notify positions 10
     * to 14.
     */
    public void addData(List<TeachBean> data){
        int oldSize=this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(oldSize,data.size());
    }

    @NonNull
    @Override
    public TeachAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent; the last inflated view is kept and used as Glide's lifecycle
        // anchor in onBindViewHolder.
        view=View.inflate(context, R.layout.teach_list,null);
        TeachAdapter.MyViewHolder holder=new TeachAdapter.MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TeachAdapter.MyViewHolder holder, int position) {
        Glide.with(view)
                .load(data.get(position).image)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.image);
        holder.name.setText(data.get(position).name);
        holder.content.setText(data.get(position).content);
        Glide.with(view)
                .load(watchIcon)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.watchIcon);
        holder.watch.setText(data.get(position).watch);

        // A vip of 1 gets the golden "会员" tag; any other value gets the green "免费" tag.
        if(data.get(position).vip==1){
            holder.typeSpace.setCardBackgroundColor(ContextCompat.getColor(context,R.color.golden));
            holder.type.setText("会员");
        }else {
            holder.typeSpace.setCardBackgroundColor(ContextCompat.getColor(context,R.color.green));
            holder.type.setText("免费");
        }

        holder.space.setOnClickListener(v->{
            Intent teachQuery=new Intent(context, TeachQuery.class);
            teachQuery.putExtra("id",data.get(position).id);
            teachQuery.putExtra("title",data.get(position).name);
            // watch is parsed as an int, so it must hold plain integer text or the tap throws
            // NumberFormatException. The detail screen receives content2, while the row itself
            // shows content.
            teachQuery.putExtra("watch",Integer.parseInt(data.get(position).watch));
            teachQuery.putExtra("content",data.get(position).content2);
            context.startActivity(teachQuery);
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return data==null?0:data.size();
    }

    /**
     * Looks up each row view once so binding only sets values.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{
        private ImageView image;
        private ImageView watchIcon;
        private TextView name;
        private TextView content;
        private TextView watch;
        private TextView type;
        private CardView typeSpace;
        private LinearLayout space;

        public MyViewHolder(View itemView){
            super(itemView);
            image=itemView.findViewById(R.id.image);
            watchIcon=itemView.findViewById(R.id.watchIcon);
            name=itemView.findViewById(R.id.name);
            content=itemView.findViewById(R.id.content);
            watch=itemView.findViewById(R.id.watch);
            type=itemView.findViewById(R.id.type);
            typeSpace=itemView.findViewById(R.id.typeSpace);
            space=itemView.findViewById(R.id.sapce);
        }
    }
}
