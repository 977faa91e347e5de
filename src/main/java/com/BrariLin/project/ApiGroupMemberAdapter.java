/*
 * Binds group member entries to RecyclerView rows: avatar, name, user and a colored title badge.
 * The avatar goes through Glide with the shared request options and cross-fade from My. The type
 * string picks the host activity: "member" sends taps to ApiGroupMember, and any other value sends
 * them to ApiGroupGag. A tap writes the row's position into the host's searchPosition or position,
 * depending on the host's isSearch flag, then sets the host's user, and only then calls the host's
 * operation method.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiGroupGag;
import com.BrariLin.api.ApiGroupMember;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiGroupMemberAdapter extends RecyclerView.Adapter<ApiGroupMemberAdapter.MyViewHolder>{

    public List<ApiGroupMemberBean> data;
    private Context context;
    /**
     * Selects the host activity for row taps; it must be non-null because it is compared with
     * equals.
     */
    private String type;
    private View view;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name,user,title;
        private CardView space,titleSpace;

        public MyViewHolder(View view) {
            super(view);
            space=view.findViewById(R.id.space);
            head=view.findViewById(R.id.head);
            name=view.findViewById(R.id.name);
            user=view.findViewById(R.id.user);
            title=view.findViewById(R.id.title);
            titleSpace=view.findViewById(R.id.titleSpace);
        }
    }

    public ApiGroupMemberAdapter(List<ApiGroupMemberBean> data, Context context, String type){
        this.data=data;
        this.context=context;
        this.type=type;
    }
    /**
     * Appends at the end, so existing rows keep their positions and only the new range is
     * notified. Example: 7 rows plus 3 new ones give an insert of 3 items at 7.
     */
    public void addData(List<ApiGroupMemberBean> list){
        int position=data.size();
        data.addAll(list);
        notifyItemRangeInserted(position,list.size());
    }
    /**
     * Rebinds from position onward so later rows' click listeners get their shifted positions.
     */
    public void removeItem(int position){
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,data.size());
    }

    @Override
    public ApiGroupMemberAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_group_member_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ApiGroupMemberAdapter.MyViewHolder holder, final int position) {
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        String title=data.get(position).title;
        holder.title.setText(title);
        // title must not be null; each listed title has its own badge color.
        switch (title) {
            case "管理员":
                holder.titleSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green));
                break;
            case "群主":
                holder.titleSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.yellow));
                break;
            case "成员":
                holder.titleSpace.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
                break;
        }
        holder.space.setOnClickListener(view -> {
            // The row's context is cast to the activity that matches type, so running under the
            // other host throws ClassCastException.
            if(type.equals("member")){
                ApiGroupMember apiGroupMember=(ApiGroupMember) holder.itemView.getContext();
                // Search mode and normal mode keep separate positions in the host; only the one
                // matching isSearch is written.
                if (apiGroupMember.isSearch) apiGroupMember.searchPosition=position;
                else apiGroupMember.position=position;
                apiGroupMember.user=data.get(position).user;
                // Called last, after the position and user are written, so the host acts on the
                // tapped row.
                apiGroupMember.operateStart1();
            }else {
                ApiGroupGag apiGroupGag=(ApiGroupGag) holder.itemView.getContext();
                if (apiGroupGag.isSearch) apiGroupGag.searchPosition=position;
                else apiGroupGag.position=position;
                apiGroupGag.user=data.get(position).user;
                apiGroupGag.operateStart();
            }
        });
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }
}
