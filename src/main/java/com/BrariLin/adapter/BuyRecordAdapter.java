/*
 * Shows purchase records as read-only rows of name, amount, type, payment state, pid and time. The
 * state code becomes a coloured label, and every other field is shown as given. Entries only grow
 * through addData, which appends and notifies just the new range.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.bean.BuyRecordBean;

import java.util.List;

public class BuyRecordAdapter extends RecyclerView.Adapter<BuyRecordAdapter.MyViewHolder> {

    public List<BuyRecordBean> data;
    private Context context;
    private View view;

    public BuyRecordAdapter(List<BuyRecordBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * Appends after the last record, e.g. 10 records plus 10 notifies an insert of 10 at index 10.
     * data must not be null.
     */
    public void addData(List<BuyRecordBean> list) {
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView name, money, type, state, pid, time;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            money = view.findViewById(R.id.money);
            type = view.findViewById(R.id.type);
            state = view.findViewById(R.id.state);
            pid = view.findViewById(R.id.pid);
            time = view.findViewById(R.id.time);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.buy_record_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        holder.name.setText(data.get(position).name);

        holder.money.setText(data.get(position).money);

        holder.type.setText(data.get(position).type);

        // Only the string "1" counts as paid and shows a green label. Any other value, including
        // an empty one, shows unpaid in red. state must not be null, and both branches set the
        // colour because rows are recycled.
        if (data.get(position).state.equals("1")) {
            holder.state.setText("已支付");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            holder.state.setText("未支付");
            holder.state.setTextColor(ContextCompat.getColor(context, R.color.red));
        }


        holder.pid.setText(data.get(position).pid);

        holder.time.setText(data.get(position).time);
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
