/*
 * Binds code entries to RecyclerView rows with copy and delete buttons. The type string styles
 * each row and also picks one of the four fragments on the host ApiKami activity. For
 * api_kami_direct and api_kami_imei the count row is hidden and num shows in the relabelled time
 * field. A delete tap asks the matching fragment to delete by id and position, then sets the
 * bean's isLoad so the row shows a loading gif instead of the delete text until updateItem clears
 * it. Copy puts the code on the system clipboard and shows a toast through Module.ta.
 */
package com.BrariLin.project;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiKami;
import com.BrariLin.assist.Module;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ApiKamiAdapter extends RecyclerView.Adapter<ApiKamiAdapter.MyViewHolder>{

    public List<ApiKamiBean> data;
    private Context context;
    /**
     * The branches below compare it with api_kami_vip, api_kami_money, api_kami_direct and
     * api_kami_imei; it must be non-null because every check calls equals on it.
     */
    private String type;
    private View view;

    /**
     * An inner, non-static class, so the constructor can read the adapter's type.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView code,state,addTimeText,addTime,endTime,num,deleteText;
        private CardView copy,delete;
        private GifImageView loading;
        private LinearLayout numSpace;
        private ColorStateList codeColor,stateColor;

        public MyViewHolder(View view) {
            super(view);
            code=view.findViewById(R.id.code);
            state=view.findViewById(R.id.state);
            // Saves the layout's default text colors once, so each bind can restore them before it
            // applies state colors to a recycled row.
            codeColor=code.getTextColors();
            stateColor=state.getTextColors();
            addTime=view.findViewById(R.id.addTime);
            endTime=view.findViewById(R.id.endTime);
            num=view.findViewById(R.id.num);
            copy=view.findViewById(R.id.copy);
            delete=view.findViewById(R.id.delete);
            deleteText=view.findViewById(R.id.deleteText);
            loading=view.findViewById(R.id.loading);
            // numSpace and addTimeText stay null for other types; onBindViewHolder only uses them
            // for these two types.
            if(type.equals("api_kami_direct")||type.equals("api_kami_imei")){
                numSpace=view.findViewById(R.id.numSpace);
                addTimeText=view.findViewById(R.id.addTimeText);
            }
        }
    }

    public ApiKamiAdapter(List<ApiKamiBean> data, Context context, String type){
        this.data=data;
        this.context=context;
        this.type=type;
    }
    public void addData(List<ApiKamiBean> list){
        int position=data.size();
        data.addAll(list);
        notifyItemRangeInserted(position,list.size());
    }
    public void removeItem(int position){
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,data.size());
    }
    /**
     * Clears the loading flag and rebinds the row so the delete text comes back. A position at or
     * past the end of the list is ignored, for example once that row has been removed.
     */
    public void updateItem(int position){
        if(position<data.size()){
            data.get(position).isLoad=false;
            notifyItemChanged(position);
        }
    }

    @Override
    public ApiKamiAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_kami_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ApiKamiAdapter.MyViewHolder holder, final int position) {
        holder.code.setText(data.get(position).code);
        holder.endTime.setText(data.get(position).endTime);
        holder.num.setText(data.get(position).num);
        String state=data.get(position).state;
        holder.state.setText(state);
        // Reset first, because a recycled holder may still carry red or green from an earlier row.
        holder.code.setTextColor(holder.codeColor);
        holder.state.setTextColor(holder.stateColor);
        // state must not be null. For the direct and imei types a "(已使用)" state only turns the
        // state text green; for other types it greys the code and reddens the state, the same as
        // "(已失效)".
        if(state.equals("(已使用)")){
            if(type.equals("api_kami_direct")||type.equals("api_kami_imei")) holder.state.setTextColor(ContextCompat.getColor(context,R.color.green));
            else{
                holder.code.setTextColor(ContextCompat.getColor(context,R.color.searchText));
                holder.state.setTextColor(ContextCompat.getColor(context,R.color.red));
            }
        }else if(state.equals("(已失效)")){
            holder.code.setTextColor(ContextCompat.getColor(context,R.color.searchText));
            holder.state.setTextColor(ContextCompat.getColor(context,R.color.red));
        }
        // For these types the add-time field shows num under a replaced label, and the separate
        // count row is hidden.
        if(type.equals("api_kami_direct")||type.equals("api_kami_imei")){
            holder.numSpace.setVisibility(View.GONE);
            holder.addTime.setText(data.get(position).num);
            holder.addTimeText.setText("有效时间");
        }else holder.addTime.setText(data.get(position).addTime);
        // isLoad is kept on the bean, so a row that is bound again while its delete is pending
        // still shows the spinner.
        if(!data.get(position).isLoad){
            holder.loading.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
        }else{
            holder.loading.setImageResource(R.drawable.loading2);
            holder.loading.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.GONE);
        }
        holder.copy.setOnClickListener(view->{
            ClipboardManager cmb=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("Label",data.get(position).code));
            Module.ta(context,"复制成功");
        });
        // A type outside the four listed still shows the spinner and sets isLoad, but calls no
        // fragment.
        holder.delete.setOnClickListener(view->{
            ApiKami apiKami=(ApiKami)holder.itemView.getContext();
            // ApiKamiViewPagerAdapter fills these fragment fields as it creates each page.
            if(type.equals("api_kami_vip"))apiKami.apiKamiFragment1.delete(data.get(position).id,position);
            else if(type.equals("api_kami_money"))apiKami.apiKamiFragment2.delete(data.get(position).id,position);
            else if(type.equals("api_kami_direct"))apiKami.apiKamiFragment3.delete(data.get(position).id,position);
            else if(type.equals("api_kami_imei"))apiKami.apiKamiFragment4.delete(data.get(position).id,position);
            holder.loading.setImageResource(R.drawable.loading2);
            holder.loading.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.GONE);
            data.get(position).isLoad=true;
        });
    }

    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }
}
