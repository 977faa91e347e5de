/*
 * Lists ApiFeedbackBean entries, showing avatar, name, user, title and time for each row, and
 * mutates the list handed to the constructor. Tapping a row stores its index in the hosting
 * ApiFeedback activity's position field and then calls feedbackQuery with the row's id. addData
 * appends at the end and removeItem drops one row. Each is paired with the matching RecyclerView
 * notification so that displayed positions stay in step with the list.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiFeedback;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

/*api反馈适配器*/
public class ApiFeedbackAdapter extends RecyclerView.Adapter<ApiFeedbackAdapter.MyViewHolder> {

    /**
     * Shared with the caller by reference; addData and removeItem assume it is not null, while
     * getItemCount treats null as empty.
     */
    public List<ApiFeedbackBean> data;
    private Context context;
    /**
     * Last inflated row view, used as the Glide lifecycle anchor.
     */
    private View view;

    public ApiFeedbackAdapter(List<ApiFeedbackBean> data,Context context) {
        this.data=data;
        this.context=context;
    }

    /*添加数据*/
    public void addData(List<ApiFeedbackBean> newData){
        // The old size is the start index of the appended items, e.g. 2 rows plus 5 inserts at 2
        // with count 5.
        int insertLength=data.size();
        data.addAll(newData);
        notifyItemRangeInserted(insertLength,newData.size());
    }

    /*删除数据*/
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        // Rebinds the shifted rows so each click listener captures its new index.
        notifyItemRangeChanged(position, data.size() );
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_feedback_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.title.setText(data.get(position).title);
        holder.time.setText(data.get(position).time);
        holder.space.setOnClickListener(view -> {
            // The row's context must be the ApiFeedback activity, or this cast throws; the index
            // is stored before feedbackQuery runs.
            ApiFeedback apiFeedback= (ApiFeedback) holder.itemView.getContext();
            apiFeedback.position=position;
            apiFeedback.feedbackQuery(data.get(position).id);
        });
    }

    @Override
    public int getItemCount() {
        return data==null ? 0:data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView title;
        private TextView time;
        private CardView space;

        public MyViewHolder(View itemView) {
            super(itemView);

            head=itemView.findViewById(R.id.head);
            name=itemView.findViewById(R.id.name);
            user=itemView.findViewById(R.id.user);
            title=itemView.findViewById(R.id.title);
            time=itemView.findViewById(R.id.time);
            space=itemView.findViewById(R.id.space);
        }
    }
}
