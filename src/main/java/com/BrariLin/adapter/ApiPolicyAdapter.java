/*
 * Lists policy entries as tappable text rows and hands each tap to the hosting ApiPolicy activity
 * with the entry's id and index. The activity can append pages through addData or drop an entry
 * through removeItem. removeItem also rebinds the later rows so the indexes captured by their
 * click handlers stay current.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiPolicy;
import com.BrariLin.bean.ApiPolicyBean;

import java.util.List;

public class ApiPolicyAdapter extends RecyclerView.Adapter<ApiPolicyAdapter.MyViewHolder> {

    public List<ApiPolicyBean> data;
    private Context context;
    private View view;

    public ApiPolicyAdapter(List<ApiPolicyBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * Appends after the current last entry, e.g. 20 entries plus 10 notifies an insert of 10 at
     * index 20. data must not be null.
     */
    public void addData(List<ApiPolicyBean> list) {
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    /**
     * Rows from the removed index onward are rebound so their captured positions match the
     * shortened list.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CardView space;
        private TextView content;

        public MyViewHolder(View view) {
            super(view);
            space = view.findViewById(R.id.space);
            content = view.findViewById(R.id.content);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_policy_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        holder.content.setText(data.get(position).content);

        holder.space.setOnClickListener(view -> {
            // The context of the clicked card is cast, so this adapter only works inside an
            // ApiPolicy activity.
            ApiPolicy apiPolicy = (ApiPolicy) view.getContext();
            apiPolicy.operate(data.get(position).id, position);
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
