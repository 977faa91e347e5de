package com.BrariLin.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.home.MyMess;
import com.BrariLin.home.UserHome;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Objects;

/**
 * Binds message rows: avatar, text, time, unread marker and optional image. It supports appending
 * pages.
 */
public class MessAdapter extends RecyclerView.Adapter<MessAdapter.MyViewHolder> {
    private List<MessBean> data;
    private Context context;
    private View view;
    /**
     * Placeholder and error colours apply only to the attached image. The avatar uses
     * My.requestOptions.
     */
    private final RequestOptions requestOptions=new RequestOptions()
            .placeholder(R.color.b) //占位图
            .error(R.color.white); //错误图

    public MessAdapter(List<MessBean> data, Context context){
        this.context=context;
        this.data=data;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view=View.inflate(context,R.layout.mess_list,null);
        return new MyViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.content.setText(data.get(position).content);
        holder.time.setText(data.get(position).time);
        // Unread rows show the dot and an f3 background. Both branches are needed because holders
        // are reused.
        if(!data.get(position).isRead){
            holder.read.setVisibility(View.VISIBLE);
            holder.space.setBackgroundColor(ContextCompat.getColor(context, R.color.f3));
        }else{
            holder.read.setVisibility(View.INVISIBLE);
            holder.space.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        String img=data.get(position).image;
        // An image equal to bare My.url is treated as having no image and is not loaded.
        if(!Objects.equals(img, My.url)){
            Glide.with(view).load(img).apply(requestOptions).into(holder.image);
        }
        // The context must be MyMess. The row is marked read locally and restyled at once, with no
        // adapter notify.
        holder.space.setOnClickListener(v -> {
            ((MyMess)v.getContext()).forumQuery(data.get(position).id,data.get(position).objectId,data.get(position).isAnswer);
            data.get(position).isRead=true;
            holder.read.setVisibility(View.INVISIBLE);
            holder.space.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        });
        // Opens the poster's UserHome, identified by the user field.
        holder.head.setOnClickListener(v -> {
            Intent intent=new Intent(context, UserHome.class);
            intent.putExtra("user",data.get(position).user);
            context.startActivity(intent);
        });
    }

    //上滑加载
    public void addData(List<MessBean> list) {
        // Only the new range is announced. For example, 20 existing items plus 10 new ones inserts
        // positions 20 to 29. An empty list inserts nothing.
        int currentSize=data.size();
        data.addAll(list);
        notifyItemRangeInserted(currentSize,list.size());
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty. addData, however, needs a non-null list.
        return data==null?0:data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView head,image;
        private TextView name,content,time;
        private CardView read;
        private RelativeLayout space;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            head=itemView.findViewById(R.id.head);
            name=itemView.findViewById(R.id.name);
            content=itemView.findViewById(R.id.content);
            time=itemView.findViewById(R.id.time);
            image=itemView.findViewById(R.id.image);
            space=itemView.findViewById(R.id.space);
            read=itemView.findViewById(R.id.read);
        }
    }
}
