/*
 * Binds forum posts from a list of Bean objects into rows inflated from forum_list. Avatar,
 * gender, like and comment icons and up to three post images are loaded with Glide, using the
 * shared My.requestOptions and a cross-fade. The adapter grows the list with addData and shrinks
 * it with removeItem, and each of these notifies RecyclerView of the changed range.
 * onBindViewHolder fills the text and VIP badge and hands the image block to imageView, which
 * picks a one-, two- or three-image layout and sends taps to the hosting Home activity's
 * loadImage. A tap on the row calls Home.forumQuery with the post id and position.
 */
package com.BrariLin.project;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;
import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.MyViewHolder> {
    /**
     * Holds the last row inflated by onCreateViewHolder. The Glide loads in onBindViewHolder and
     * imageView are tied to this view, not to the holder being bound.
     */
    private View view;
    public List<Bean> data;
    private final Context context;
    /**
     * Side length in pixels of each thumbnail when a post has two images; size2 is used when it
     * has three. Both come from Module.getImageSize at construction.
     */
    private final int size1;
    private final int size2;
    /**
     * Built once from My.url, so the icon URL uses whatever My.url holds when the adapter is
     * constructed.
     */
    private final String COMMENT_ICON = My.url + "file/public/comment.png";//评论图标

    public MyListAdapter(List<Bean> data, Context context) {
        this.data = data;
        this.context = context;
        this.size1 = Module.getImageSize(1, context);
        this.size2 = Module.getImageSize(2, context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the row is not attached to the RecyclerView during
        // inflation.
        view = View.inflate(context, R.layout.forum_list, null);//定义View
        return new MyViewHolder(view);//设置View给holder
    }

    //添加数据
    public void addData(List<Bean> data) {
        // The old size is read before addAll so the insert notification starts at the first new
        // index. For example, 10 existing items plus 5 new gives notifyItemRangeInserted(10, 5).
        int size = this.data.size();//获取已有的数据长度
        this.data.addAll(data);//添加数据
        notifyItemRangeInserted(size, data.size());//刷新数据
    }

    //移除一条数据
    public void removeItem(int position) {
        // remove(int) shifts later items down by one. Notifying the removal and then a range
        // change from position rebinds the following rows with their new indexes; removing index 3
        // of 8 rebinds from 3 onward.
        data.remove(position);//移除数据
        notifyItemRemoved(position);//通知数据与界面重新绑定
        notifyItemRangeChanged(position, data.size());//通知数据与界面重新绑定
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //加载头像
        Glide.with(view)
                .load(data.get(position).head)
                .apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.head);

        holder.name.setText(data.get(position).name);//昵称

        //VIP图标
        int vip = data.get(position).vip;
        // vip 1 and 3 show the vip image with different drawables, 2 shows only the mark view, and
        // any other value hides both. Each branch sets both views because a recycled row keeps the
        // previous row's visibility.
        if (vip == 1) {
            holder.vip.setImageResource(R.drawable.user_vip);
            holder.vip.setVisibility(View.VISIBLE);
            holder.mark.setVisibility(View.GONE);
        } else if (vip == 2) {
            holder.vip.setVisibility(View.GONE);
            holder.mark.setVisibility(View.VISIBLE);
        } else if (vip == 3) {
            holder.vip.setImageResource(R.drawable.svip);
            holder.vip.setVisibility(View.VISIBLE);
            holder.mark.setVisibility(View.GONE);
        } else {
            holder.vip.setVisibility(View.GONE);
            holder.mark.setVisibility(View.GONE);
        }

        //性别
        Glide.with(view)
                .load(data.get(position).gender)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.gender);

        holder.address.setText(data.get(position).address);  //地点

        //标签
        String label = data.get(position).label;
        // label must be non-null, since equals is called on it. An empty string hides the view.
        if (label.equals("")) {
            holder.label.setVisibility(View.GONE);
        } else {
            holder.label.setText(label);
            holder.label.setVisibility(View.VISIBLE);
        }

        //内容
        holder.content.setText(data.get(position).content);

        //图片
        imageView(holder, position);

        //点赞图标
        Glide.with(view)
                .load(data.get(position).praiseImg)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.praiseImg);

        holder.praise.setText(data.get(position).praise);//点赞总数

        //评论图标
        Glide.with(view)
                .load(COMMENT_ICON)
                .apply(My.requestOptions)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.commentImg);

        holder.comment.setText(data.get(position).comment);//评论总数
        holder.time.setText(data.get(position).time);//发布时间
        // The host context must be a Home activity, because it is cast without a check.
        holder.space.setOnClickListener(e -> {//点击跳转
            Home home = (Home) holder.itemView.getContext();
            home.forumQuery(data.get(position).id, position);
        });
    }

    //设置图片
    private void imageView(MyViewHolder holder, int position) {
        // Cases are tested in order, and a URL equal to My.url alone counts as no image. If
        // image_1 is missing or empty, the block is hidden. Otherwise a missing image_2 gives one
        // large image, a missing image_3 gives two, and a present image_3 gives three. For
        // example, image_1 = a, image_2 = b, image_3 = My.url takes the two-image branch.
        if (Objects.equals(
                data.get(position).image_1,
                My.url) ||
                data.get(position).image_1.equals("")) {//不存在，隐藏图片模块
            holder.imageSpace.setVisibility(View.GONE);
        } else if (!Objects.equals(
                data.get(position).image_1,
                My.url) &&
                Objects.equals(
                        data.get(position).image_2,
                        My.url)) {

            // Each visible branch sets all four image views explicitly, because a recycled holder
            // may still carry another post's layout.
            holder.imageSpace.setVisibility(View.VISIBLE);

            // SIZE_ORIGINAL asks Glide for the image at its own pixel size instead of the view's
            // measured size.
            Glide.with(view)
                    .load(data.get(position).image_1)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory))
                    .override(SIZE_ORIGINAL, SIZE_ORIGINAL)//原始尺寸
                    .into(holder.image);

            //显示第1张图片
            holder.image.setVisibility(View.VISIBLE);

            //隐藏其余图片
            holder.image_1.setVisibility(View.GONE);
            holder.image_2.setVisibility(View.GONE);
            holder.image_3.setVisibility(View.GONE);

            //点击事件
            holder.image.setOnClickListener(e -> {
                Home home = (Home) holder.itemView.getContext();
                // A one-item list is passed, so loadImage opens index 0 of just this image.
                ArrayList<String> data_ = new ArrayList<>();
                data_.add(data.get(position).image_1);
                home.loadImage(0, data_);
            });
        } else if (!Objects.equals(
                data.get(position).image_2,
                My.url) &&
                Objects.equals(
                        data.get(position).image_3,
                        My.url)) {

            holder.imageSpace.setVisibility(View.VISIBLE);

            //显示前2张图片
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);

            //隐藏其余图片
            holder.image_3.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);

            // Both thumbnails share this list. Each passes its own index, so a tap opens the
            // viewer at that image with the others reachable.
            ArrayList<String> data_ = new ArrayList<>();
            data_.add(data.get(position).image_1);
            data_.add(data.get(position).image_2);

            setImage(holder.image_1, size1, data.get(position).image_1, data_, 0);
            setImage(holder.image_2, size1, data.get(position).image_2, data_, 1);
        } else if (!Objects.equals(data.get(position).image_3,
                My.url)) {

            holder.imageSpace.setVisibility(View.VISIBLE);

            //显示全部3张图片
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);
            holder.image_3.setVisibility(View.VISIBLE);

            //隐藏其余图片
            holder.image.setVisibility(View.GONE);

            ArrayList<String> data_ = new ArrayList<>();
            data_.add(data.get(position).image_1);
            data_.add(data.get(position).image_2);
            data_.add(data.get(position).image_3);

            // Three-image posts use the size2 side length instead of size1.
            setImage(holder.image_1, size2, data.get(position).image_1, data_, 0);
            setImage(holder.image_2, size2, data.get(position).image_2, data_, 1);
            setImage(holder.image_3, size2, data.get(position).image_3, data_, 2);
        }
    }

    //设置图片
    private void setImage(ImageView imageView, int i, String url, ArrayList<String> data, int position) {
        // Overwrites the view's existing layout params so each thumbnail becomes an i-by-i pixel
        // square before its image loads.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = i;
        layoutParams.height = i;
        imageView.setLayoutParams(layoutParams);

        // Unlike the loads in onBindViewHolder, this one is tied to the adapter's context rather
        // than the row view.
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory))
                .into(imageView);

        // Here position is the index within the image list, not the adapter row.
        imageView.setOnClickListener(e -> {
            Home home = (Home) imageView.getContext();
            home.loadImage(position, data);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty for RecyclerView, but addData and removeItem still need a
        // non-null list.
        return (data == null) ? 0 : data.size();//返回长度
    }

    //定义View
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private ImageView vip;
        private TextView name;
        private ImageView gender;
        private TextView address;
        private TextView label;
        private TextView content;
        private ImageView image;
        private ImageView image_1;
        private ImageView image_2;
        private ImageView image_3;
        private ImageView praiseImg;
        private TextView praise;
        private ImageView commentImg;
        private TextView comment;
        private TextView time;
        private CardView imageSpace;
        private LinearLayout space;
        private ImageView mark;

        /**
         * Looks up each child view once per holder, so binding does not repeat findViewById.
         */
        public MyViewHolder(View itemView) {
            super(itemView);

            head = itemView.findViewById(R.id.head);
            vip = itemView.findViewById(R.id.vip);
            name = itemView.findViewById(R.id.name);
            gender = itemView.findViewById(R.id.gender);
            address = itemView.findViewById(R.id.address);
            label = itemView.findViewById(R.id.label);
            content = itemView.findViewById(R.id.content);
            image = itemView.findViewById(R.id.image);
            image_1 = itemView.findViewById(R.id.image_1);
            image_2 = itemView.findViewById(R.id.image_2);
            image_3 = itemView.findViewById(R.id.image_3);
            praiseImg = itemView.findViewById(R.id.praiseImg);
            praise = itemView.findViewById(R.id.praise);
            commentImg = itemView.findViewById(R.id.commentImg);
            comment = itemView.findViewById(R.id.comment);
            time = itemView.findViewById(R.id.time);
            imageSpace = itemView.findViewById(R.id.imageSpace);
            space = itemView.findViewById(R.id.space);
            mark = itemView.findViewById(R.id.mark);
        }
    }
}
