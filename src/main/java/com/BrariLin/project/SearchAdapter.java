/*
 * Lists user search results from SearchBean entries in rows inflated from search_list. Each row
 * shows an avatar, a nickname, the account and a gender icon, all loaded with Glide. addData
 * appends results and notifies only the inserted range. Tapping a row starts UserHome with the
 * entry's user value as the "user" extra.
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
import com.BrariLin.home.UserHome;
import com.bumptech.glide.Glide;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyHolderView> {
    /**
     * The last inflated row, used as the Glide lifecycle anchor when binding.
     */
    private View view;
    private List<SearchBean> data;
    private Context context;

    public SearchAdapter(List<SearchBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //添加数据
    public void addData(List<SearchBean> data) {
        // The old size is captured before addAll. For example, 20 existing plus 10 new results
        // notify an insert of 10 at index 20.
        int size = this.data.size();//获取已有的数据长度
        this.data.addAll(data);//添加数据
        notifyItemRangeInserted(size, data.size());//刷新数据
    }

    @Override
    public MyHolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.search_list, null);//定义View
        return new MyHolderView(view);//设置View给holder
    }

    @Override
    public void onBindViewHolder(MyHolderView holder, int position) {
        //加载用户头像
        Glide.with(view)
                .load(data.get(position).head)
                .apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.head);

        holder.name.setText(data.get(position).name);//用户昵称
        holder.id_2.setText(data.get(position).user);//用户账号

        //账号隐私
        if (data.get(position).idPrivate == 1) {
            holder.id_2.setVisibility(View.GONE);
            holder.idPrivate.setVisibility(View.VISIBLE);
        } else {
            holder.id_2.setVisibility(View.VISIBLE);
            holder.idPrivate.setVisibility(View.GONE);
        }

        //加载用户性别
        if (data.get(position).gender == 1) {
            Glide.with(view)
                    .load(My.url + "file/public/girl.png")
                    .apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.gender);
        } else {
            Glide.with(view)
                    .load(My.url + "file/public/boy.png")
                    .apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.gender);
        }

        //跳转
        holder.space.setOnClickListener(e -> {
            // The user value is read when the tap happens, using the position captured when the
            // row was bound.
            String user = data.get(position).user;
            Intent intent = new Intent(context, UserHome.class);
            intent.putExtra("user", user);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (data == null) ? 0 : data.size();//返回长度
    }

    //定义View
    public class MyHolderView extends RecyclerView.ViewHolder {
        private ImageView head;
        private ImageView gender;
        private TextView name;
        private TextView id_2;
        private TextView idPrivate;
        private LinearLayout space;

        public MyHolderView(View itemView) {
            super(itemView);
            head = itemView.findViewById(R.id.head);
            gender = itemView.findViewById(R.id.gender);
            name = itemView.findViewById(R.id.name);
            // The account TextView has layout id R.id.id but is held in the field id_2.
            id_2 = itemView.findViewById(R.id.id);
            idPrivate = itemView.findViewById(R.id.idPrivate);
            space = itemView.findViewById(R.id.space);
        }
    }
}
