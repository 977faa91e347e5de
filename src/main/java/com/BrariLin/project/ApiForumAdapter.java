/*
 * Binds ApiForumBean posts into cards showing author, title, body, view, praise and comment
 * counts, time, VIP, pinned and paid markers, plus up to three images. The isCheck flag set at
 * construction picks the host activity, ApiForumCheck when true and ApiForum otherwise, and every
 * listener casts the row's context to that type. Image URLs equal to My.url count as absent, and
 * the first absent slot decides the layout: no images, one full-size image, or two or three square
 * thumbnails sized from My.width. Tapping an image calls the host's loadImage; tapping the card
 * records the row index and calls forumQuery, and in ApiForum mode a long press calls forumSet.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiForum;
import com.BrariLin.api.ApiForumCheck;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*api帖子适配器*/
public class ApiForumAdapter extends RecyclerView.Adapter<ApiForumAdapter.MyViewHolder> {

    /**
     * Shared with the caller by reference; addData and removeItem assume it is not null.
     */
    public List<ApiForumBean> data;
    private Context context;
    /**
     * Last inflated row view, used as the Glide lifecycle anchor for every load in
     * onBindViewHolder.
     */
    private View view;
    /**
     * True routes every tap to ApiForumCheck and registers no long press; false routes taps to
     * ApiForum.
     */
    private boolean isCheck;

    /**
     * isCheck is fixed for the adapter's life, so switching host type needs a new adapter.
     */
    public ApiForumAdapter(List<ApiForumBean> data,Context context,boolean isCheck) {
        this.data=data;
        this.context=context;
        this.isCheck=isCheck;
    }

    /*添加数据*/
    public void addData(List<ApiForumBean> newData){
        // The old size is the first new index, e.g. 20 posts plus 10 inserts at 20 with count 10.
        int insertLength=data.size();
        data.addAll(newData);
        notifyItemRangeInserted(insertLength,newData.size());
    }

    /*删除数据*/
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        // Rebinds the shifted rows so their listeners capture their new index.
        notifyItemRangeChanged(position, data.size() );
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view=View.inflate(context, R.layout.api_forum_list,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Avatar loads use the shared My request options and cross-fade, as do all image loads in
        // this bind.
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.title.setText(data.get(position).title);
        holder.content.setText(data.get(position).content);
        holder.watch.setText(data.get(position).watch);
        holder.praise.setText(data.get(position).praise);
        holder.comment.setText(data.get(position).comment);

        // Both branches set visibility because recycled views keep the last post's state.
        if (data.get(position).isVip){
            holder.vipText.setVisibility(View.VISIBLE);
        }else {
            holder.vipText.setVisibility(View.GONE);
        }

        String money=data.get(position).money;
        // Null, "0" and empty all mean a free post and hide the price line.
        if (money==null|| money.equals("0")|| money.equals("")){
            holder.moneyText.setVisibility(View.GONE);
        }else {
            // For money "5" this shows "(付费帖子) 价格：5".
            String showMoney="(付费帖子) 价格："+money;
            holder.moneyText.setText(showMoney);
            holder.moneyText.setVisibility(View.VISIBLE);
        }

        if (data.get(position).isTop){
            holder.top.setVisibility(View.VISIBLE);
        }else {
            holder.top.setVisibility(View.GONE);
        }

        // A slot equal to the bare My.url base holds no image; if image_1 is absent the whole
        // image area is hidden.
        if (Objects.equals(data.get(position).image_1, My.url)){
            holder.imageSpace.setVisibility(View.GONE);
        }else if (!Objects.equals(data.get(position).image_1, My.url) && Objects.equals(data.get(position).image_2, My.url)){
            holder.imageSpace.setVisibility(View.VISIBLE);
            Glide.with(view).load(data.get(position).image_1).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).override(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL).into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
            // The thumbnails are hidden each time because a recycled card may have shown a two- or
            // three-image post.
            holder.image_1.setVisibility(View.GONE);
            holder.image_2.setVisibility(View.GONE);
            holder.image_3.setVisibility(View.GONE);
            // The viewer gets a one-item list starting at index 0.
            holder.image.setOnClickListener(view -> {
                ArrayList<String> imageData=new ArrayList<>();
                imageData.add(data.get(position).image_1);
                if (isCheck){
                    // This cast matches isCheck; a host of another type would throw here.
                    ApiForumCheck apiForum= (ApiForumCheck) holder.itemView.getContext();
                    apiForum.loadImage(0,imageData);
                }else {
                    ApiForum apiForum= (ApiForum) holder.itemView.getContext();
                    apiForum.loadImage(0,imageData);
                }
            });
        }else if (!Objects.equals(data.get(position).image_2, My.url) && Objects.equals(data.get(position).image_3, My.url)){
            holder.imageSpace.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);
            // image_3 and the large view are hidden so that a reused card from a three-image or
            // single-image post does not leak into this one.
            holder.image_3.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            Glide.with(view).load(data.get(position).image_1).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_1);
            Glide.with(view).load(data.get(position).image_2).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_2);
            int size;
            // Below 900 the side is (My.width-200)/2, e.g. 720 gives 260; from 900 up it is fixed
            // at 400.
            if (My.width<900){
                size=(My.width-200)/2;
            }else {
                size=400;
            }
            // Width and height are written into the existing LayoutParams and set back so the new
            // size takes effect.
            ViewGroup.LayoutParams params = holder.image_1.getLayoutParams();
            params.width = size;
            params.height = size;
            holder.image_1.setLayoutParams(params);
            holder.image_2.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params2 = holder.image_2.getLayoutParams();
            params2.width = size;
            params2.height = size;
            holder.image_2.setLayoutParams(params2);
            // Each thumbnail opens the viewer on the full two-image list at its own index, 0 or 1.
            holder.image_1.setOnClickListener(view -> {
                ArrayList<String> imageData=new ArrayList<>();
                imageData.add(data.get(position).image_1);
                imageData.add(data.get(position).image_2);
                if (isCheck){
                    ApiForumCheck apiForum= (ApiForumCheck) holder.itemView.getContext();
                    apiForum.loadImage(0,imageData);
                }else {
                    ApiForum apiForum= (ApiForum) holder.itemView.getContext();
                    apiForum.loadImage(0,imageData);
                }
            });
            holder.image_2.setOnClickListener(view -> {
                ArrayList<String> imageData=new ArrayList<>();
                imageData.add(data.get(position).image_1);
                imageData.add(data.get(position).image_2);
                if (isCheck){
                    ApiForumCheck apiForum= (ApiForumCheck) holder.itemView.getContext();
                    apiForum.loadImage(1,imageData);
                }else {
                    ApiForum apiForum= (ApiForum) holder.itemView.getContext();
                    apiForum.loadImage(1,imageData);
                }
            });
        }else if (!Objects.equals(data.get(position).image_3, My.url)){
            holder.imageSpace.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);
            holder.image_3.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            Glide.with(view).load(data.get(position).image_1).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_1);
            Glide.with(view).load(data.get(position).image_2).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_2);
            Glide.with(view).load(data.get(position).image_3).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_3);
            int size;
            // Below 1038 the side is (My.width-60)/3, e.g. 720 gives 220; from 1038 up it is fixed
            // at 300.
            if (My.width<1038){
                size=(My.width-60)/3;
            }else {
                size=300;
            }
            // All three thumbnails get the same side, so a width of 720 yields three 220 by 220
            // squares.
            ViewGroup.LayoutParams params = holder.image_1.getLayoutParams();
            params.width = size;
            params.height = size;
            holder.image_1.setLayoutParams(params);
            ViewGroup.LayoutParams params2 = holder.image_2.getLayoutParams();
            params2.width = size;
            params2.height = size;
            holder.image_2.setLayoutParams(params2);
            ViewGroup.LayoutParams params3 = holder.image_3.getLayoutParams();
            params3.width = size;
            params3.height = size;
            holder.image_3.setLayoutParams(params3);
            // Each thumbnail passes the three-URL list and its own index, 0, 1 or 2, to loadImage.
            holder.image_1.setOnClickListener(view -> {
                ArrayList<String> imageData=new ArrayList<>();
                imageData.add(data.get(position).image_1);
                imageData.add(data.get(position).image_2);
                imageData.add(data.get(position).image_3);
                if (isCheck){
                    ApiForumCheck apiForum= (ApiForumCheck) holder.itemView.getContext();
                    apiForum.loadImage(0,imageData);
                }else {
                    ApiForum apiForum= (ApiForum) holder.itemView.getContext();
                    apiForum.loadImage(0,imageData);
                }
            });
            holder.image_2.setOnClickListener(view -> {
                ArrayList<String> imageData=new ArrayList<>();
                imageData.add(data.get(position).image_1);
                imageData.add(data.get(position).image_2);
                imageData.add(data.get(position).image_3);
                if (isCheck){
                    ApiForumCheck apiForum= (ApiForumCheck) holder.itemView.getContext();
                    apiForum.loadImage(1,imageData);
                }else {
                    ApiForum apiForum= (ApiForum) holder.itemView.getContext();
                    apiForum.loadImage(1,imageData);
                }
            });
            holder.image_3.setOnClickListener(view -> {
                ArrayList<String> imageData=new ArrayList<>();
                imageData.add(data.get(position).image_1);
                imageData.add(data.get(position).image_2);
                imageData.add(data.get(position).image_3);
                if (isCheck){
                    ApiForumCheck apiForum= (ApiForumCheck) holder.itemView.getContext();
                    apiForum.loadImage(2,imageData);
                }else {
                    ApiForum apiForum= (ApiForum) holder.itemView.getContext();
                    apiForum.loadImage(2,imageData);
                }
            });
        }

        holder.time.setText(data.get(position).time);

        // The index is stored before the query runs: in check mode always into position, otherwise
        // into searchPosition while ApiForum.isSearch is set and into position if not.
        holder.space.setOnClickListener(view -> {
            if (isCheck){
                ApiForumCheck apiForumCheck= (ApiForumCheck) holder.itemView.getContext();
                apiForumCheck.position=position;
                apiForumCheck.forumQuery(data.get(position).id);
            }else {
                ApiForum apiForum= (ApiForum) holder.itemView.getContext();
                if (apiForum.isSearch){
                    apiForum.searchPosition=position;
                }else {
                    apiForum.position=position;
                }
                apiForum.forumQuery(data.get(position).id);
            }
        });
        // Only ApiForum mode gets a long press; it records the index the same way and passes id,
        // money and isVip to forumSet.
        if (!isCheck) holder.space.setOnLongClickListener(view -> {
            ApiForum apiForum= (ApiForum) holder.itemView.getContext();
            if (apiForum.isSearch){
                apiForum.searchPosition=position;
            }else {
                apiForum.position=position;
            }
            apiForum.forumSet(data.get(position).id, data.get(position).money, data.get(position).isVip);
            // Returning true consumes the long press so it is not also handled as a click.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data==null ? 0:data.size();
    }

    /**
     * Holds the row's subviews, found once per inflated view so that each bind skips repeated
     * lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        private ImageView head;
        private TextView name;
        private TextView title;
        private TextView content;
        private TextView watch;
        private ImageView image;
        private ImageView image_1;
        private ImageView image_2;
        private ImageView image_3;
        private TextView praise;
        private TextView comment;
        private TextView time;
        private CardView imageSpace;
        private LinearLayout space;
        private CardView top;
        private TextView vipText;
        private TextView moneyText;

        public MyViewHolder(View itemView) {
            super(itemView);

            head=itemView.findViewById(R.id.head);
            name=itemView.findViewById(R.id.name);
            title=itemView.findViewById(R.id.title);
            watch=itemView.findViewById(R.id.watch);
            content=itemView.findViewById(R.id.content);
            image=itemView.findViewById(R.id.image);
            image_1=itemView.findViewById(R.id.image_1);
            image_2=itemView.findViewById(R.id.image_2);
            image_3=itemView.findViewById(R.id.image_3);
            praise=itemView.findViewById(R.id.praise);
            comment=itemView.findViewById(R.id.comment);
            time=itemView.findViewById(R.id.time);
            imageSpace=itemView.findViewById(R.id.imageSpace);
            space=itemView.findViewById(R.id.space);
            top=itemView.findViewById(R.id.top);
            vipText=itemView.findViewById(R.id.vipText);
            moneyText=itemView.findViewById(R.id.moneyText);
        }
    }
}
