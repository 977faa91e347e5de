/*
 * Lists VerLogBean version-log entries in a RecyclerView, showing time, version and content in
 * each ver_log_list row. It can append more entries later. Tapping a row's space area calls
 * verQuery with that entry's link on the hosting VerLog activity. Each row's context must
 * therefore be a VerLog.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.bean.VerLogBean;
import com.BrariLin.home.VerLog;

import java.util.List;

public class VerLogAdapter extends RecyclerView.Adapter<VerLogAdapter.MyViewHolder>{
    private View view;
    private Context context;
    private List<VerLogBean> data;

    public VerLogAdapter(List<VerLogBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout space;
        private TextView time;
        private TextView ver;
        private TextView content;

        public MyViewHolder(View view) {
            super(view);
            space = view.findViewById(R.id.space);
            time = view.findViewById(R.id.time);
            ver = view.findViewById(R.id.ver);
            content = view.findViewById(R.id.content);
        }
    }

    /**
     * Appends entries and notifies only the new range. The old size is read before addAll: with 10
     * rows and 5 new ones, it notifies 5 insertions starting at index 10. Requires a non-null
     * list.
     */
    public void addData(List<VerLogBean> list){
        int current = data.size();
        data.addAll(list);
        notifyItemRangeInserted(current,list.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent; the RecyclerView attaches the returned holder's view itself.
        view = View.inflate(context, R.layout.ver_log_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.time.setText(data.get(position).time);
        holder.ver.setText(data.get(position).ver);
        holder.content.setText(data.get(position).content);
        // The view's context is cast to VerLog, so this only works when the list sits in that
        // activity.
        holder.space.setOnClickListener(v -> ((VerLog)v.getContext()).verQuery(data.get(position).link));
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return data == null ? 0 : data.size();
    }
}
