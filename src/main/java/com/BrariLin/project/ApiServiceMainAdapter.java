/*
 * Renders an online customer-service chat, showing each message either as the user's own bubble or
 * as the other side's, together with its send status. The caller's list is changed in place:
 * addData appends at the end, loadData prepends older messages at index 0, removeItem drops one,
 * and updateItem replaces a message id. The id also carries the send status: "-1" shows a loading
 * spinner, "-2" shows a resend button, and any other value hides both. Taps go to the hosting
 * ApiServiceOnlineMain activity, to which the row context is cast, either to resend failed text or
 * to operate on a message.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiServiceOnlineMain;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

// 在线客服Adapter
public class ApiServiceMainAdapter extends RecyclerView.Adapter<ApiServiceMainAdapter.MyViewHolder> {

    public List<ApiServiceMainBean> data;
    /**
     * One fixed avatar URL built from My.url, used for every message the user sent.
     */
    private final String SELF_HEAD = My.url + "file/api/head/user.png";
    private View view;
    private Context context;

    // 构造函数
    public ApiServiceMainAdapter(List<ApiServiceMainBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_service_main_list, null);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    // 上拉加载
    public void addData(List<ApiServiceMainBean> list){
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    // 下拉加载
    public void loadData(List<ApiServiceMainBean> list) {
        // Prepending shifts every existing row down by list.size(); e.g. 20 messages plus 10 older
        // ones moves the former first message to index 10.
        data.addAll(0, list);
        notifyItemRangeInserted(0, list.size());
    }

    // 删除数据
    public void removeItem(int position) {
        // Rows after the removed one are rebound too. Their click handlers do not rely on that,
        // as they read the position when tapped.
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        String text = data.get(position).content;
        String serviceId = data.get(position).id;

        // Each branch sets the visibility of both bubbles, so a recycled holder never shows the
        // side it had for an earlier message.
        if (data.get(position).isSelf) {
            holder.mySpace.setVisibility(View.VISIBLE);
            holder.toSpace.setVisibility(View.GONE);
            holder.myContent.setText(text);

            // 自己头像
            Glide.with(view)
                    .load(SELF_HEAD)
                    .preload();
            Glide.with(view)
                    .load(SELF_HEAD)
                    .into(holder.myHead);
        } else {
            holder.mySpace.setVisibility(View.GONE);
            holder.toSpace.setVisibility(View.VISIBLE);
            holder.toContent.setText(text);

            // 对方头像
            Glide.with(view)
                    .load(data.get(position).head)
                    .preload();
            Glide.with(view)
                    .load(data.get(position).head)
                    .into(holder.toHead);
        }

        // Objects.equals tolerates a null id, which falls through to the last branch and hides
        // both status icons.
        if (Objects.equals(serviceId, "-1")) {
            // 正在发送
            holder.sendLoading.setImageResource(R.drawable.loading);
            holder.sendLoading.setVisibility(View.VISIBLE);
            holder.sendFail.setVisibility(View.GONE);
        } else if (Objects.equals(serviceId, "-2")) {
            // 重发按钮
            holder.sendLoading.setVisibility(View.GONE);
            holder.sendFail.setVisibility(View.VISIBLE);
        } else {
            holder.sendLoading.setVisibility(View.GONE);
            holder.sendFail.setVisibility(View.GONE);
        }

        // 消息id
        holder.idText.setText(serviceId);

        // 重新发送事件
        holder.sendFail.setOnClickListener(view -> {
            // 删除前取出内容
            int pos = holder.getAdapterPosition();
            // NO_POSITION means the holder no longer maps to a row, e.g. while it is being
            // removed, so the tap is ignored.
            if (pos == RecyclerView.NO_POSITION) return;
            String failedContent = data.get(pos).content;
            // The failed row is dropped first, and restartSend receives only the text, not a
            // position, since this row is gone after the call.
            removeItem(pos);

            ApiServiceOnlineMain apiServiceOnlineMain = (ApiServiceOnlineMain) holder.itemView.getContext();
            apiServiceOnlineMain.restartSend(failedContent);

        });

        // 点击文字事件
        holder.mySpace.setOnClickListener(view -> {
            ApiServiceOnlineMain apiServiceOnlineMain = (ApiServiceOnlineMain) holder.itemView.getContext();
            // The position is read at tap time rather than bind time, so it stays correct after
            // inserts at the top by loadData.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            apiServiceOnlineMain.operate(data.get(pos).id, pos, data.get(pos).content);

        });

        // 点击文字事件
        holder.toSpace.setOnClickListener(view -> {
            ApiServiceOnlineMain apiServiceOnlineMain = (ApiServiceOnlineMain) holder.itemView.getContext();
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // Same call as the own bubble: id, current position and content go to operate.
            apiServiceOnlineMain.operate(data.get(pos).id, pos, data.get(pos).content);

        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Caches both bubble layouts and their status and avatar views; a bind shows one bubble and
     * hides the other.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView myContent;
        private TextView toContent;
        private ImageView sendFail;
        private GifImageView sendLoading;
        private RelativeLayout mySpace;
        private RelativeLayout toSpace;
        private ImageView myHead;
        private ImageView toHead;
        private TextView idText;

        public MyViewHolder(View itemView) {
            super(itemView);
            myContent = itemView.findViewById(R.id.myContent);
            toContent = itemView.findViewById(R.id.toContent);
            mySpace = itemView.findViewById(R.id.mySpace);
            toSpace = itemView.findViewById(R.id.toSpace);
            idText = itemView.findViewById(R.id.id);
            myHead = itemView.findViewById(R.id.myHead);
            sendFail = itemView.findViewById(R.id.sendFail);
            sendLoading = itemView.findViewById(R.id.sendLoading);
            toHead = itemView.findViewById(R.id.toHead);
        }
    }

    // 更新消息
    public void updateItem(int position, String id) {
        // A bind re-reads the id, so changing it switches the status icons; e.g. setting row 4
        // from "-1" to "57" hides the spinner after notifyItemChanged.
        data.get(position).id = id;
        notifyItemChanged(position);
    }
}
