/*
 * Binds ApiWebBean rows into cards with an image, title, name and a membership badge. It has no
 * add or remove methods, so its rows change only through the public data list. A tap starts the
 * ApiWebQuery activity from the constructor's context, passing the row's id and type as the string
 * extras "id" and "type".
 */
package com.BrariLin.project;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiWebQuery;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiWebAdapter extends RecyclerView.Adapter<ApiWebAdapter.MyViewHolder> {

    private View view;
    private Context context;

    /**
     * Public and held by reference; getItemCount reports zero when it is null.
     */
    public List<ApiWebBean> data;

    public ApiWebAdapter(List<ApiWebBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        private CardView space;
        private CardView vipSpace;
        private ImageView image;
        private TextView title;
        private TextView name;
        private TextView vipText;

        public MyViewHolder(View view) {
            super(view);

            space = view.findViewById(R.id.space);
            vipSpace = view.findViewById(R.id.vipSpace);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            name = view.findViewById(R.id.name);
            vipText = view.findViewById(R.id.vipText);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the root layout params are not resolved against the
        // RecyclerView.
        view = View.inflate(context, R.layout.api_web_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Each row loads its own image address, unlike the vote list's shared icon.
        Glide.with(view).load(data.get(position).image).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image);
        holder.title.setText(data.get(position).title);
        holder.name.setText(data.get(position).name);
        // VIP rows get the advanced-member text on a yellow card; the rest get the free text on
        // green.
        if (data.get(position).isVip) {
            holder.vipText.setText("进阶会员");
            holder.vipSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.yellow));
        } else {
            holder.vipText.setText("免费");
            holder.vipSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green));
        }
        holder.space.setOnClickListener(v -> {

            // Only id and type reach ApiWebQuery; title, image and name stay in this list.
            Intent intent = new Intent(context, ApiWebQuery.class);
            intent.putExtra("id", data.get(position).id);
            intent.putExtra("type", data.get(position).type);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) return 0;
        return data.size();
    }
}
