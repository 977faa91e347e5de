/*
 * Binds used-code records to RecyclerView rows, each with its code, a copy button and, depending
 * on type, a user line. Type api_kami_direct hides that line; api_kami_imei and every other type
 * each set their own caption and show the user. Copy puts the code on the clipboard as plain text
 * and shows a toast through Module.ta. addData appends only.
 */
package com.BrariLin.project;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;

import java.util.List;

public class ApiKamiRecordAdapter extends RecyclerView.Adapter<ApiKamiRecordAdapter.MyViewHolder>{

    public List<ApiKamiRecordBean> data;
    private Context context;
    /**
     * Controls the user line; it must be non-null because it is compared with equals.
     */
    private String type;
    private View view;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView code,useText,user;
        private CardView copy;
        private LinearLayout useSpace;

        public MyViewHolder(View view) {
            super(view);
            code=view.findViewById(R.id.code);
            copy=view.findViewById(R.id.copy);
            useSpace=view.findViewById(R.id.useSpace);
            useText=view.findViewById(R.id.useText);
            user=view.findViewById(R.id.user);
        }
    }

    public ApiKamiRecordAdapter(List<ApiKamiRecordBean> data, Context context, String type){
        this.data=data;
        this.context=context;
        this.type=type;
    }
    /**
     * Appends and notifies only the new range. Example: 4 rows plus 2 new ones give an insert of 2
     * items at 4.
     */
    public void addData(List<ApiKamiRecordBean> list){
        int position=data.size();
        data.addAll(list);
        notifyItemRangeInserted(position,list.size());
    }

    @Override
    public ApiKamiRecordAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_kami_record_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ApiKamiRecordAdapter.MyViewHolder holder, final int position) {
        holder.code.setText(data.get(position).code);
        // type is fixed for the adapter, so every row takes the same branch.
        if(type.equals("api_kami_direct"))holder.useSpace.setVisibility(View.GONE);
        else if(type.equals("api_kami_imei")){
            holder.useText.setText("使用设备:");
            holder.user.setText(data.get(position).user);
        }else{
            holder.useText.setText("使用账号:");
            holder.user.setText(data.get(position).user);
        }
        // The listener reads the code through the position captured when the row was bound.
        holder.copy.setOnClickListener(view->{
            ClipboardManager cmb=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("Label",data.get(position).code));
            Module.ta(context,"复制成功");
        });
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }
}
