/*
 * Lists a user's forum posts for one of two host activities: a type of "MyHome" casts the context
 * to MyHome, and any other value casts it to UserHome. Binding picks an image layout from which
 * image fields equal My.url, which marks an empty slot. The result is no images, one image at full
 * source size, two squares of size1 or three squares of size2. Tapping an image passes the post's
 * image list and the tapped index to the host's loadImage. Tapping the row stores the position on
 * the host and calls forumQuery with the post id.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.MyHome;
import com.BrariLin.home.UserHome;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserForumListAdapter extends RecyclerView.Adapter<UserForumListAdapter.MyViewHolder> {
    private List<UserForumBean> data;
    private Context context;
    private View view;
    private final String COMMENT_ICON = My.url + "file/public/comment.png";
    /**
     * Square pixel sizes from Module.getImageSize, computed once per adapter: size1 for two-image
     * posts, size2 for three-image posts.
     */
    private int size1;
    private int size2;
    /**
     * Compared with "MyHome" on every click to pick the host activity cast.
     */
    private String type;
    public UserForumListAdapter(List<UserForumBean> data, Context context, String type) {
        this.data = data;
        this.context = context;
        this.type = type;
        size1 = Module.getImageSize(1, context);
        size2 = Module.getImageSize(2, context);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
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
        private TextView id_2;
        private CardView imageSpace;
        private LinearLayout space;
        private RelativeLayout top;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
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
            id_2 = itemView.findViewById(R.id.id);
            imageSpace = itemView.findViewById(R.id.imageSpace);
            space = itemView.findViewById(R.id.space);
            // Every holder looks up top, and each bind sets its visibility, so top is hidden on
            // row 0 only.
            top = itemView.findViewById(R.id.top);
        }
    }

    // 移除指定项
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position); // 通知适配器数据项被移除
        // Click listeners capture position at bind time, so rows after the removed one must rebind
        // or they would act on the wrong index.
        notifyItemRangeChanged(position, data.size()); // 更新剩余项的位置
    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.user_forum_list, null);
        return new MyViewHolder(view);
    }

    // 添加新数据
    public void addData(List<UserForumBean> newData) {
        // New items go after the existing ones, for example 10 posts plus 5 new ones are announced
        // as inserted at positions 10 to 14.
        int insertPosition = data.size();
        data.addAll(newData);
        notifyItemRangeInserted(insertPosition, newData.size());
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.top.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.content.setText(data.get(position).content);
        // If image_1 equals My.url the post has no images and the whole image block is hidden.
        if(Objects.equals(data.get(position).image_1, My.url)){
            holder.imageSpace.setVisibility(View.GONE);
        }else if(!Objects.equals(data.get(position).image_1, My.url) && Objects.equals(data.get(position).image_2, My.url)){
            holder.imageSpace.setVisibility(View.VISIBLE);
            Glide.with(view).load(data.get(position).image_1)
                    .apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.GONE);
            holder.image_2.setVisibility(View.GONE);
            holder.image_3.setVisibility(View.GONE);
            // The viewer gets a one-element list, always opened at index 0.
            holder.image.setOnClickListener(v -> {
                ArrayList<String> list = new ArrayList<>();
                list.add(data.get(position).image_1);
                if(Objects.equals(type, "MyHome")){
                    ((MyHome)holder.itemView.getContext()).loadImage(0, list);
                }else{
                    ((UserHome)holder.itemView.getContext()).loadImage(0, list);
                }
            });
        }else if(!Objects.equals(data.get(position).image_2, My.url) && Objects.equals(data.get(position).image_3, My.url)){
            holder.imageSpace.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);
            holder.image_3.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            ArrayList<String> list = new ArrayList<>();
            list.add(data.get(position).image_1);
            list.add(data.get(position).image_2);
            // For example image_1 = a, image_2 = b and image_3 = My.url give two squares of size1,
            // opened at index 0 or 1 of [a, b].
            setImage(holder.image_1, size1, data.get(position).image_1, list, 0);
            setImage(holder.image_2, size1, data.get(position).image_2, list, 1);
        }else if(!Objects.equals(data.get(position).image_3, My.url)){
            holder.imageSpace.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);
            holder.image_3.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            ArrayList<String> list = new ArrayList<>();
            list.add(data.get(position).image_1);
            list.add(data.get(position).image_2);
            list.add(data.get(position).image_3);
            setImage(holder.image_1, size2, data.get(position).image_1, list, 0);
            setImage(holder.image_2, size2, data.get(position).image_2, list, 1);
            setImage(holder.image_3, size2, data.get(position).image_3, list, 2);
        }
        // The praise icon URL comes from the bean, so each post can show its own icon.
        Glide.with(view).load(data.get(position).praiseImg)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.praiseImg);
        holder.praise.setText(data.get(position).praise);
        Glide.with(view).load(COMMENT_ICON)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.commentImg);
        holder.comment.setText(data.get(position).comment);
        holder.time.setText(data.get(position).time);
        String id = data.get(position).id;
        holder.id_2.setText(id);
        // The host stores the tapped position before forumQuery runs; that position is the one
        // captured at bind.
        holder.space.setOnClickListener(v -> {
            if(Objects.equals(type, "MyHome")){
                MyHome myHome = (MyHome) holder.itemView.getContext();
                myHome.position = position;
                myHome.forumQuery(data.get(position).id);
            }else{
                UserHome userHome = (UserHome) holder.itemView.getContext();
                userHome.position = position;
                userHome.forumQuery(data.get(position).id);
            }
        });
    }

    /**
     * Forces the view to a size by size square, loads data with every Glide disk-cache kind, and
     * makes a tap open the viewer at index i of the post's shared image list.
     */
    private void setImage(ImageView image, int size, String data, ArrayList<String> list, int i){
        // The params are changed in place and then set again so the view lays out at the new size.
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        image.setLayoutParams(layoutParams);
        Glide.with(context).load(data)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(image);
        image.setOnClickListener(v -> {
            if(Objects.equals(type, "MyHome")){
                ((MyHome) image.getContext()).loadImage(i, list);
            }else{
                ((UserHome) image.getContext()).loadImage(i, list);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }
}
