/*
 * Binds a list of ad entries to RecyclerView rows, each showing a name, a link and an optional
 * image loaded with Glide. Taps go to the hosting ApiAds activity, which must be every row's
 * context because both click handlers cast to it. A row tap first records the chosen index in the
 * activity, in searchPosition or position depending on its isSearch flag, and then asks it to
 * query that entry. removeItem lets the activity drop a row afterwards.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiAds;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiAdsBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class ApiAdsAdapter extends RecyclerView.Adapter<ApiAdsAdapter.MyViewHolder> {

    /**
     * Shared with the caller. getItemCount treats null as empty, but removeItem needs a non-null
     * list.
     */
    public List<ApiAdsBean> data;
    private Context context;
    private View view;

    public ApiAdsAdapter(List<ApiAdsBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * notifyItemRangeChanged rebinds every row from the removed index onward, so their click
     * handlers, which capture the bound position, point at the shifted entries. For example,
     * removing index 2 of 5 rebinds the rows now at 2 and 3.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CardView space;
        private TextView name;
        private TextView link;
        private ImageView image;
        private CardView imageSpace;

        public MyViewHolder(View view) {
            super(view);
            space = view.findViewById(R.id.space);
            name = view.findViewById(R.id.name);
            link = view.findViewById(R.id.link);
            image = view.findViewById(R.id.image);
            imageSpace = view.findViewById(R.id.imageSpace);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the RecyclerView's layout params are not
        // applied to it. The field is overwritten on each call and keeps only the latest row.
        view = View.inflate(context, R.layout.api_ads_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        String url = data.get(position).image;
        // An empty image, or one equal to My.url, hides the whole image card instead of loading
        // it. The card is made visible again in the other branch because recycled rows keep their
        // old visibility. image must not be null.
        if (url.equals("") || url.equals(My.url)) {
            holder.imageSpace.setVisibility(View.GONE);
        } else {
            Glide.with(context).load(url).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image);
            holder.imageSpace.setVisibility(View.VISIBLE);
        }

        holder.name.setText(data.get(position).name);

        holder.link.setText(data.get(position).link);

        holder.image.setOnClickListener(view -> {
            ApiAds apiAds = (ApiAds) holder.itemView.getContext();
            apiAds.image(data.get(position).image);
        });

        holder.space.setOnClickListener(view -> {
            ApiAds apiAds = (ApiAds) holder.itemView.getContext();
            // The activity is told which index was picked in whichever list it is currently
            // showing, and this is set before adsQuery runs.
            if (apiAds.isSearch)
                apiAds.searchPosition = position;
            else
                apiAds.position = position;
            apiAds.adsQuery(data.get(position));
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        } else {
            //返回Item总条数
            return data.size();
        }
    }
}
