/*
 * Shows a read-only list of CodeUseBean records, one text row each for code, type and time.
 * addData appends more records and announces only the new range, so existing rows are not rebound.
 */
package com.BrariLin.project;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;

import java.util.List;

public class CodeUseAdapter extends RecyclerView.Adapter<CodeUseAdapter.MyViewHolder> {
    private List<CodeUseBean> data;
    private android.content.Context context;
    private android.view.View view;
    public CodeUseAdapter(List<CodeUseBean> data, android.content.Context context){
        this.data=data;
        this.context=context;
    }
    public void addData(List<CodeUseBean> dataAdd){
        int firstAddPos = data.size();//便于更新
        data.addAll(dataAdd);
        // The size is read before addAll, so 20 rows plus 10 new reports an insertion of 10
        // starting at index 20.
        notifyItemRangeInserted(firstAddPos, dataAdd.size());
    }

    @androidx.annotation.NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@androidx.annotation.NonNull android.view.ViewGroup parent, int viewType) {
        view=android.view.View.inflate(context,R.layout.code_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull MyViewHolder holder, int position) {
        // Values are shown exactly as stored, with no formatting.
        holder.code.setText(data.get(position).code);
        holder.type.setText(data.get(position).type);
        holder.time.setText(data.get(position).time);
    }

    @Override
    public int getItemCount() {
        // The list may be null, in which case nothing is shown instead of throwing.
        return data == null ? 0 : data.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{
        private android.widget.TextView code,type,time;
        public MyViewHolder(@androidx.annotation.NonNull android.view.View itemView) {
            super(itemView);
            code=(android.widget.TextView)itemView.findViewById(R.id.code);
            type=(android.widget.TextView)itemView.findViewById(R.id.type);
            time=(android.widget.TextView)itemView.findViewById(R.id.time);
        }
    }

}
