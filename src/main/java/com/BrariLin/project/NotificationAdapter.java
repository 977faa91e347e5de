/*
 * Shows notifications from a list of NotificationBean entries in rows inflated from
 * notification_list, each with an optional image, a title and content. addData appends entries and
 * notifies only the inserted range. Tapping a row starts NotificationQuery from the adapter's
 * context, with the entry's url and id as extras.
 */
package com.BrariLin.project;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.home.NotificationQuery;
import com.bumptech.glide.Glide;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {
    /**
     * The last inflated row, used as the Glide lifecycle anchor for every bind.
     */
    private View view;
    private List<NotificationBean> data;
    private Context context;

    public NotificationAdapter(List<NotificationBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //添加数据
    public void addData(List<NotificationBean> data) {
        // The old size is taken before addAll. For example, 4 existing and 3 new items notify an
        // insert of 3 starting at index 4.
        int size = this.data.size();//获取已有的数据长度
        this.data.addAll(data);//添加数据
        notifyItemRangeInserted(size, data.size());//刷新数据
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.notification_list, null);//定义View
        return new MyViewHolder(view);//设置View给holder
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //加载图片
        String image = data.get(position).image;

        // Two fixed image paths under My.url. An image equal to either of them, or to My.url
        // alone, is treated as having no picture.
        String noticeUrl = My.url + "/file/notification/ver1_0_2_img.png";
        String publicUrl = My.url + "/file/public/ver1_0_2_img.png";

        //隐藏默认图片
        if (image.equals(noticeUrl) || image.equals(publicUrl) || image.equals(My.url)) {
            // image must be non-null because equals is called on it. Both branches set visibility
            // so a recycled row never keeps the previous item's state.
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(view)
                    .load(image)
                    .apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.image);
        }

        holder.title.setText(data.get(position).title); //标题
        holder.content.setText(data.get(position).content); //内容
        holder.space.setOnClickListener(e -> {//点击跳转
            Intent intent = new Intent(context, NotificationQuery.class);
            intent.putExtra("url", data.get(position).url);
            intent.putExtra("id", data.get(position).id);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (data == null) ? 0 : data.size();//返回长度
    }

    //定义View
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView content;
        private LinearLayout space;

        public MyViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.content);
            space = itemView.findViewById(R.id.space);
        }
    }
}
