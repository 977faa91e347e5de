/*
 * Binds plate entries to RecyclerView rows with name, user, id and content, plus an optional image
 * and an optional type badge. The image card shows only when the image string differs from My.url,
 * and the badge only when type is non-empty. Tapping the image asks the host ApiPlate activity to
 * loadImage that string. Tapping the row stores its position in the host's searchPosition or
 * position, depending on isSearch, then calls apiForum with the entry's id and name.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiPlate;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiPlateAdapter extends RecyclerView.Adapter<ApiPlateAdapter.MyViewHolder>{

    public List<ApiPlateBean> data;
    private Context context;
    /**
     * Holds the row view inflated last; onBindViewHolder uses it as Glide's lifecycle anchor.
     */
    private View view;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name,content,user,idText,type;
        private CardView space,imageSpace;
        private LinearLayout typeSpace;

        public MyViewHolder(View view) {
            super(view);
            image=view.findViewById(R.id.image);
            name=view.findViewById(R.id.name);
            content=view.findViewById(R.id.content);
            user=view.findViewById(R.id.user);
            imageSpace=view.findViewById(R.id.imageSpace);
            space=view.findViewById(R.id.space);
            idText=view.findViewById(R.id.id);
            type=view.findViewById(R.id.type);
            typeSpace=view.findViewById(R.id.typeSpace);
        }
    }

    public ApiPlateAdapter(List<ApiPlateBean> data, Context context){
        this.data=data;
        this.context=context;
    }
    /**
     * Appends at the end. Example: 10 rows plus 5 new ones give an insert of 5 items at 10.
     */
    public void addData(List<ApiPlateBean> list){
        int position=data.size();
        data.addAll(list);
        notifyItemRangeInserted(position,list.size());
    }
    /**
     * Rebinds from position onward so later rows' listeners get their new positions.
     */
    public void removeItem(int position){
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,data.size());
    }

    @Override
    public ApiPlateAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_plate_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ApiPlateAdapter.MyViewHolder holder, final int position) {
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.idText.setText(data.get(position).id);
        String image=data.get(position).image;
        String content=data.get(position).content;
        holder.content.setText(content);
        // image must not be null. An image string equal to My.url loads nothing and hides the
        // image card.
        if(!image.equals(My.url)){
            // Uses the shared request options and cross-fade from My, as the member list does.
            Glide.with(view).load(image).apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image);
            holder.imageSpace.setVisibility(View.VISIBLE);
        }else holder.imageSpace.setVisibility(View.GONE);
        String type=data.get(position).type;
        // type must not be null; an empty type hides the badge row, and any other value shows it.
        if(!type.equals("")){
            holder.type.setText(type);
            holder.typeSpace.setVisibility(View.VISIBLE);
        }else holder.typeSpace.setVisibility(View.GONE);
        // Both listeners need the host to be ApiPlate; otherwise the cast throws
        // ClassCastException.
        holder.image.setOnClickListener(view->((ApiPlate) holder.itemView.getContext()).loadImage(data.get(position).image));
        holder.space.setOnClickListener(view->{
            ApiPlate apiPlate=(ApiPlate) holder.itemView.getContext();
            if (apiPlate.isSearch) apiPlate.searchPosition=position;
            else apiPlate.position=position;
            // The position is stored before apiForum runs, and search and normal positions are
            // kept apart.
            apiPlate.apiForum(data.get(position).id,data.get(position).name);});
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }
}
