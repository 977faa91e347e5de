/*
 * Shows shop goods as cards with one fixed goods image, prices, type, stock and an optional
 * category, and hands taps to the host ApiShop activity. The caller's list is changed in place by
 * addData and removeItem. Binding turns special values into display text: empty content shows a
 * placeholder, num "-1" shows unlimited, and an empty shopClass hides the category block. A tap
 * stores the position in searchPosition or in position depending on ApiShop.isSearch, then calls
 * shopQuery with the goods id. The row's context must be an ApiShop.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiShop;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

// 商城Adapter
public class ApiShopAdapter extends RecyclerView.Adapter<ApiShopAdapter.MyViewHolder> {

    public List<ApiShopBean> data;
    /**
     * The same image URL is used for every goods card, since ApiShopBean has no image field.
     */
    private final String url = My.url + "file/public/goods.png";
    private View view;
    private Context context;

    // 构造函数
    public ApiShopAdapter(List<ApiShopBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    // 上拉加载
    public void addData(List<ApiShopBean> list) {
        // Index of the first appended item; e.g. 12 goods plus 6 notifies an insert at 12 with
        // count 6.
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    // 删除数据
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_shop_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // 加载数据
        Glide.with(view)
                .load(url)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.icon);
        holder.name.setText(data.get(position).name);
        holder.money.setText(data.get(position).money);
        holder.vipMoney.setText(data.get(position).vipMoney);
        holder.type.setText(data.get(position).type);

        String content = data.get(position).content;

        // An empty description shows 暂无介绍 (no description yet).
        if (!data.get(position).content.equals("")) {
            holder.content.setText(content);
        } else {
            holder.content.setText("暂无介绍");
        }

        String num = data.get(position).num;

        // "-1" is shown as 不限 (unlimited); any other value is shown as is, e.g. "5" shows 5.
        if (num.equals("-1")) {
            holder.num.setText("不限");
        } else {
            holder.num.setText(num);
        }

        // 商品分类
        String shopClass = data.get(position).shopClass;

        // Both branches set visibility, so a recycled card that showed a category does not keep it
        // for an item without one.
        if (shopClass.equals("")) {
            holder.classSpace.setVisibility(View.GONE);
        } else {
            holder.shopClass.setText(shopClass);
            // 显示
            holder.classSpace.setVisibility(View.VISIBLE);
        }

        // 点击事件
        holder.space.setOnClickListener(view -> {
            ApiShop apiShop = (ApiShop) holder.itemView.getContext();

            // The index means a different item in search results than in the full list, so it goes
            // to the field that matches the current mode.
            if (apiShop.isSearch) {
                apiShop.searchPosition = position;
            } else {
                apiShop.position = position;
            }

            apiShop.shopQuery(data.get(position).id);

        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView content;
        private TextView money;
        private TextView vipMoney;
        private TextView type;
        private TextView num;
        private CardView space;
        private TextView shopClass;
        private LinearLayout classSpace;

        public MyViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            content = itemView.findViewById(R.id.content);
            money = itemView.findViewById(R.id.money);
            vipMoney = itemView.findViewById(R.id.vipMoney);
            type = itemView.findViewById(R.id.type);
            num = itemView.findViewById(R.id.num);
            space = itemView.findViewById(R.id.space);
            shopClass = itemView.findViewById(R.id.shopClass);
            classSpace = itemView.findViewById(R.id.classSpace);
        }
    }
}
