/*
 * Shows the replies under one forum comment in a RecyclerView, binding each ApiForumAnswerBean's
 * avatar, name, user, content and time into a row inflated from the answer list layout.
 * ApiForumCommentAdapter builds this adapter and passes in the index of the parent comment, and
 * every tap carries that index along. Tapping a row's space area writes the type "answer", the
 * reply id, the comment position and the reply position into the hosting ApiForumQuery activity,
 * then calls its operateStart. addData and removeItem change the list and send the matching
 * RecyclerView notifications.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiForumQuery;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiForumAnswerAdapter extends RecyclerView.Adapter<ApiForumAnswerAdapter.MyViewHolder> {
    /**
     * At construction this is the parent comment bean's own reply list.
     */
    public List<ApiForumAnswerBean> data;

    private Context context;
    private View view;

    /**
     * Index of the parent comment in the comment list. It is fixed when the adapter is built and
     * is handed to the activity on every reply tap.
     */
    private int commentPosition;

    public ApiForumAnswerAdapter(List<ApiForumAnswerBean> data, Context context, int commentPosition) {
        this.data = data;
        this.context = context;
        this.commentPosition = commentPosition;
    }

    //追加数据
    public void addData(List<ApiForumAnswerBean> data) {
        // The old size is taken before adding so the insert notification starts at the first new
        // row. For example, 10 existing rows and 5 new ones give rows 10 through 14.
        int startPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(startPosition, data.size());
    }

    //移除数据
    public void removeItem(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift down by one. Rebinding from that index on lets later
        // rows pick up the new positions that their click listeners capture.
        notifyItemRangeChanged(position, this.data.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, and the last inflated row is kept in the view
        // field, which onBindViewHolder passes to Glide.with.
        view = View.inflate(context, R.layout.api_forum_answer_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Loads the avatar URL with the shared request options and cross-fade from My.
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.content.setText(data.get(position).content);
        holder.time.setText(data.get(position).time);
        holder.space.setOnClickListener(v->{
            // The cast assumes the row sits inside an ApiForumQuery activity. Any other host
            // context makes it throw ClassCastException.
            ApiForumQuery query = (ApiForumQuery)holder.itemView.getContext();
            // All of these activity fields are set before operateStart reads them. The position
            // used is the one captured at bind time.
            query.type = "answer";
            query.operateId = data.get(position).id;
            query.commentPosition = commentPosition;
            query.answerPosition = position;
            query.operateStart();
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView content;
        private TextView time;

        private LinearLayout space;

        public MyViewHolder(View itemView) {
            super(itemView);

            head = itemView.findViewById(R.id.head);
            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            content = itemView.findViewById(R.id.content);
            time = itemView.findViewById(R.id.time);

            space = itemView.findViewById(R.id.space);
        }
    }
}
