/*
 * Lists entries with avatar, name, user and time, and hands a tapped entry to the hosting
 * ApiUserLogout activity. A tap stores the row index in the activity's public position field and
 * then calls query with the whole entry. That stored index is the one the activity can later pass
 * to removeItem. addData appends pages at the end of the list.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiUserLogout;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiUserLogoutBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiUserLogoutAdapter extends RecyclerView.Adapter<ApiUserLogoutAdapter.MyViewHolder> {

    public List<ApiUserLogoutBean> data;
    private Context context;
    private View view;

    public ApiUserLogoutAdapter(List<ApiUserLogoutBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * The inserted range begins at the old size, e.g. 15 entries plus 15 notifies 15 inserted at
     * index 15. data must not be null.
     */
    public void addData(List<ApiUserLogoutBean> list) {
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    /**
     * Later rows are rebound so the positions captured by their tap handlers follow the shift
     * after the removal.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CardView space;
        private TextView name;
        private TextView user;
        private TextView time;
        private ImageView head;

        public MyViewHolder(View view) {
            super(view);
            space = view.findViewById(R.id.space);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            time = view.findViewById(R.id.time);
            head = view.findViewById(R.id.head);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_user_logout_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        Glide.with(context).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);

        holder.name.setText(data.get(position).name);

        holder.user.setText(data.get(position).user);

        holder.time.setText(data.get(position).time);

        holder.space.setOnClickListener(view -> {
            ApiUserLogout apiUserLogout = (ApiUserLogout) holder.itemView.getContext();
            // The index is written before query so that query, and anything it triggers, can read
            // which row was chosen.
            apiUserLogout.position = position;
            apiUserLogout.query(data.get(position));
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        } else {
            //返回Item总条数
            return data.size();
        }
    }
}
