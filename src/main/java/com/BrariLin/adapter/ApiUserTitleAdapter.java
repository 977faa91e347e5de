/*
 * Lists titles with their time and a marker for the title in use. Tapping a row calls operateTitle
 * on the hosting ApiUserTitle activity with the row index and the title id. addData appends
 * entries, and removeItem drops one and rebinds the rows after it so their captured indexes stay
 * valid.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiUserTitle;
import com.BrariLin.bean.ApiUserTitleBean;

import java.util.List;

public class ApiUserTitleAdapter extends RecyclerView.Adapter<ApiUserTitleAdapter.MyViewHolder> {

    public List<ApiUserTitleBean> data;
    private Context context;
    private View view;

    public ApiUserTitleAdapter(List<ApiUserTitleBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * Appends at the old size, e.g. 4 titles plus 3 announces an insert of 3 at index 4.
     */
    public void addData(List<ApiUserTitleBean> list) {
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CardView space;
        private TextView title, time, state;

        public MyViewHolder(View view) {
            super(view);
            space = view.findViewById(R.id.space);
            title = view.findViewById(R.id.title);
            time = view.findViewById(R.id.time);
            state = view.findViewById(R.id.state);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_user_title_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        holder.title.setText(data.get(position).title);

        holder.time.setText(data.get(position).time);

        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
        // their title is in use. Both branches set visibility because views are recycled.
        if (data.get(position).isUse) {
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }

        holder.space.setOnClickListener(view -> {
            ApiUserTitle apiUserTitle = (ApiUserTitle) view.getContext();
            // The clicked card's context must be the ApiUserTitle activity. The index is sent
            // first, then the id.
            apiUserTitle.operateTitle(position, data.get(position).id);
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
