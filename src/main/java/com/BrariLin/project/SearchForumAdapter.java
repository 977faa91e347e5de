/*
 * Renders forum posts returned by a search as rows in a RecyclerView, filling each row from a Bean
 * in the data list and loading avatars, badges and post images through Glide. onCreateViewHolder
 * inflates the row and stores it in the view field, which onBindViewHolder then uses as the scope
 * for every Glide request; MyViewHolder caches the row's child views. Taps on a picture or on the
 * row call back into the hosting Search activity. addData appends more results to the same list
 * and notifies only the new range.
 */
package com.BrariLin.project;

import static com.BrariLin.assist.Module.dpToPx;
import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;
import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.annotation.SuppressLint;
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
import com.BrariLin.assist.My;
import com.BrariLin.home.Search;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SearchForumAdapter extends RecyclerView.Adapter<SearchForumAdapter.MyViewHolder> {

    /**
     * Held by reference, so addData appends into the very list passed to the constructor and the
     * caller's list grows with it.
     */
    private List<Bean> data;
    private Context context;
    /**
     * Last row view inflated by onCreateViewHolder; every Glide request in onBindViewHolder is
     * tied to it, so binding relies on at least one row having been created first.
     */
    private View view;
    /**
     * The same comment icon is loaded for every row, built from the base address in My.url.
     */
    private String commentIcon = My.url + "file/public/comment.png";


    public SearchForumAdapter(List<Bean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With no parent given, the layout attributes on the row's root element are not applied;
        // the inflated view is also kept in view for the Glide requests in onBindViewHolder.
        view = View.inflate(context, R.layout.forum_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    /**
     * Appends after the current rows and reports only that range: with 10 rows and 5 new beans,
     * positions 10 to 14 are notified as inserted, so existing rows are not rebound.
     */
    public void addData(List<Bean> list) {
        int previousSize = data.size();
        data.addAll(list);
        notifyItemRangeInserted(previousSize, list.size());
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        //获取每个元素并填进item布局
        //Glide
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);

        //根据vip显示不同布局
        if (data.get(position).vip == 1) {
            // Every branch sets both vip and mark visibility because holders are reused across
            // rows; 1 shows the user_vip badge, 3 the svip badge, 2 shows only mark, and any other
            // value hides both.
            holder.vip.setVisibility(View.VISIBLE);
            holder.mark.setVisibility(View.GONE);
            holder.vip.setImageResource(R.drawable.user_vip);
        } else if (data.get(position).vip == 2) {
            holder.vip.setVisibility(View.GONE);
            holder.mark.setVisibility(View.VISIBLE);
        } else if (data.get(position).vip == 3) {
            holder.vip.setVisibility(View.VISIBLE);
            holder.mark.setVisibility(View.GONE);
            holder.vip.setImageResource(R.drawable.svip);
        } else {
            holder.vip.setVisibility(View.GONE);
            holder.mark.setVisibility(View.GONE);
        }

        Glide.with(view).load(data.get(position).gender).apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.gender);
        holder.address.setText(data.get(position).address);

        // An empty label hides the TextView; a non-empty one is set and made visible again, since
        // a recycled row may have hidden it.
        String label = data.get(position).label;
        if (label.equals("")) {
            holder.label.setVisibility(View.GONE);
        } else {
            holder.label.setText(data.get(position).label);
            holder.label.setVisibility(View.VISIBLE);
        }

        holder.content.setText(data.get(position).content);

        //加载图片
        if (Objects.equals(data.get(position).image_1, My.url)) {
            // A slot equal to the bare My.url counts as having no picture, and the first empty
            // slot picks the layout: image_1 empty hides the whole image area, image_2 empty shows
            // one large picture, image_3 empty shows two grid cells, otherwise all three cells are
            // shown.
            holder.imageSpace.setVisibility(View.GONE);
        } else if (!Objects.equals(data.get(position).image_1, My.url) && Objects.equals(data.get(position).image_2, My.url)) {
            holder.imageSpace.setVisibility(View.VISIBLE);
            // The single picture loads at SIZE_ORIGINAL, so Glide keeps its original dimensions
            // instead of fitting it to the view's current size, and the three grid cells are
            // hidden.
            Glide.with(view).load(data.get(position).image_1).apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory)).override(SIZE_ORIGINAL, SIZE_ORIGINAL).into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.GONE);
            holder.image_2.setVisibility(View.GONE);
            holder.image_3.setVisibility(View.GONE);
            // The cast only succeeds when the adapter was given the Search activity as its
            // context, because rows are inflated from that context; a one-element list with start
            // index 0 goes to Search.loadImage.
            holder.image.setOnClickListener(v -> {
                Search activity = (Search) holder.itemView.getContext();
                ArrayList<String> list = new ArrayList<>();
                list.add(data.get(position).image_1);
                activity.loadImage(0, list);
            });
        } else if (!Objects.equals(data.get(position).image_2, My.url) && Objects.equals(data.get(position).image_3, My.url)) {
            holder.imageSpace.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);
            holder.image_3.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);

            Glide.with(view).load(data.get(position).image_1).apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_1);

            Glide.with(view).load(data.get(position).image_2).apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_2);

            // Square cell size in pixels for the two-cell grid: below 900 the width minus a 43dp
            // margin is halved, e.g. My.width 720 with dpToPx returning 129 gives (720 - 129) / 2
            // = 295; above 2000 it is fixed at 483, otherwise at 400.
            int width;
            if (My.width < 900) {
                width = (My.width - dpToPx(context,43f))/2;
            } else if (My.width > 2000) {
                width = 483;
            } else {
                width = 400;
            }
            // Width and height get the same value so each cell is square; the params are changed
            // and then set back with setLayoutParams so the view lays out again at the new size.
            ViewGroup.LayoutParams layoutParams = holder.image_1.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            holder.image_1.setLayoutParams(layoutParams);
            holder.image_2.setVisibility(View.VISIBLE);
            layoutParams = holder.image_2.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            holder.image_2.setLayoutParams(layoutParams);

            // Both cells pass the same ordered list of two URLs; only the start index differs, 0
            // for the first cell and 1 for the second.
            holder.image_1.setOnClickListener(v -> {
                Search activity = (Search) holder.itemView.getContext();
                ArrayList<String> list = new ArrayList<>();
                list.add(data.get(position).image_1);
                list.add(data.get(position).image_2);
                activity.loadImage(0, list);
            });

            holder.image_2.setOnClickListener(v -> {
                Search activity = (Search) holder.itemView.getContext();
                ArrayList<String> list = new ArrayList<>();
                list.add(data.get(position).image_1);
                list.add(data.get(position).image_2);
                activity.loadImage(1, list);
            });
        } else if (!Objects.equals(data.get(position).image_3, My.url)) {
            holder.imageSpace.setVisibility(View.VISIBLE);
            holder.image_1.setVisibility(View.VISIBLE);
            holder.image_2.setVisibility(View.VISIBLE);
            holder.image_3.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);

            Glide.with(view).load(data.get(position).image_1).apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_1);

            Glide.with(view).load(data.get(position).image_2).apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_2);

            Glide.with(view).load(data.get(position).image_3).apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.image_3);

            // Three-cell grid: below 1500 the width minus a 46dp margin is divided by three with
            // integer division, e.g. 1080 with dpToPx returning 138 gives (1080 - 138) / 3 = 314;
            // wider screens use a fixed 400.
            int width;
            if (My.width < 1500) {
                width = (My.width - dpToPx(context, 46f)) / 3;
            } else {
                width = 400;
            }

            ViewGroup.LayoutParams layoutParams = holder.image_1.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            holder.image_1.setLayoutParams(layoutParams);

            layoutParams = holder.image_2.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            holder.image_2.setLayoutParams(layoutParams);

            layoutParams = holder.image_3.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            holder.image_3.setLayoutParams(layoutParams);

            // Each cell sends all three URLs in slot order with its own index, 0, 1 or 2, so the
            // picture opened first matches the one tapped.
            holder.image_1.setOnClickListener(v -> {
                Search activity = (Search) holder.itemView.getContext();
                ArrayList<String> list = new ArrayList<>();
                list.add(data.get(position).image_1);
                list.add(data.get(position).image_2);
                list.add(data.get(position).image_3);
                activity.loadImage(0, list);
            });

            holder.image_2.setOnClickListener(v -> {
                Search activity = (Search) holder.itemView.getContext();
                ArrayList<String> list = new ArrayList<>();
                list.add(data.get(position).image_1);
                list.add(data.get(position).image_2);
                list.add(data.get(position).image_3);
                activity.loadImage(1, list);
            });

            holder.image_3.setOnClickListener(v -> {
                Search activity = (Search) holder.itemView.getContext();
                ArrayList<String> list = new ArrayList<>();
                list.add(data.get(position).image_1);
                list.add(data.get(position).image_2);
                list.add(data.get(position).image_3);
                activity.loadImage(2, list);
            });
        }

        // The praise icon comes from each bean, while the comment icon is the shared commentIcon.
        Glide.with(view).load(data.get(position).praiseImg).apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.praiseImg);
        holder.praise.setText(data.get(position).praise);

        Glide.with(view).load(commentIcon).apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory)).into(holder.commentImg);
        holder.comment.setText(data.get(position).comment);
        holder.time.setText(data.get(position).time);

        // Tapping the row's space area passes the post id to Search.forumQuery; position is the
        // value captured when this row was bound.
        holder.space.setOnClickListener(v -> {
            Search activity = (Search) holder.itemView.getContext();
            activity.forumQuery(data.get(position).id);
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return data == null ? 0 : data.size();
    }

    /**
     * Caches the row's child views, looked up once per inflated row, so binding does not search
     * the hierarchy again. image is the large single-picture view, image_1 to image_3 are the grid
     * cells, imageSpace is the area hidden when a post has no picture, and space is the tappable
     * area that opens the post.
     */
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

        public MyViewHolder(@NonNull View itemView) {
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
