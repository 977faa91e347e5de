/*
 * A RecyclerView adapter for the replies (AnswerBean items) nested under one comment. It keeps the
 * parent comment's CommentAdapter holder and position so it can pass them to the host activity.
 * onBindViewHolder fills the avatar, reply target, names, badges, optional image and text. It
 * plays a one-time highlight for preloaded items and sends taps to the hosting ForumQuery
 * activity, so the item view's context must be a ForumQuery.
 */
package com.BrariLin.project;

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
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.My;
import com.BrariLin.home.ForumQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.MyViewHolder> {
    /**
     * Holds the most recently inflated item view. onBindViewHolder passes it to Glide.with, which
     * relies on onCreateViewHolder having run at least once before any bind.
     */
    private View view;
    private Context context;
    public List<AnswerBean> data;
    /**
     * The parent comment's holder, forwarded unchanged to the ForumQuery reply and delete
     * callbacks.
     */
    public CommentAdapter.MyViewHolder holder;
    public int commentPosition;

    public AnswerAdapter(List<AnswerBean> l, Context c, CommentAdapter.MyViewHolder h, int position) {
        data = l;
        context = c;
        holder = h;
        commentPosition = position;
    }

    /**
     * Appends at the end and notifies from the old size. With 3 existing items and 2 new ones,
     * positions 3 to 4 are inserted.
     */
    public void addData(List<AnswerBean> l) {
        int len = data.size();
        data.addAll(l);
        notifyItemRangeInserted(len, l.size());
    }

    /**
     * Rebinding from position onward matters because the click lambdas capture the bind-time index
     * p. After removing item 1 of 4, the rows now at 1 and 2 are rebound so their captured p
     * matches the shifted list.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup p, int type) {
        // Inflated with no parent, so layout params declared on the XML root are not applied to
        // the item view.
        view = View.inflate(context, R.layout.answer_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder h, int p) {
        Glide.with(view)
                .load(data.get(p).head)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(h.head);
        String content = data.get(p).text;
        // Non-empty text is shown after two spaces and answerText is hidden. Empty text on an
        // answer-type reply shows answerText and toName. Otherwise answerTypeSpace is hidden.
        if (!content.equals("") || data.get(p).isAnswerType) {
            if (!content.equals("")) {
                h.answerText.setVisibility(View.GONE);
                h.answerName.setText("  " + content);
            } else {
                h.answerText.setVisibility(View.VISIBLE);
                h.answerName.setText(data.get(p).toName);
            }
            h.answerTypeSpace.setVisibility(View.VISIBLE);
        } else h.answerTypeSpace.setVisibility(View.GONE);
        h.name.setText(data.get(p).name);
        h.time.setText(data.get(p).time);
        h.address.setText(data.get(p).address);
        // 1 shows the VIP badge, 2 the mark, 3 the SVIP badge. Any other value shows neither.
        int vip = data.get(p).vip;
        // Both badges are hidden first so a recycled holder never keeps the previous row's badge.
        h.vip.setVisibility(View.GONE);
        h.mark.setVisibility(View.GONE);
        if (vip == 1) {
            h.vip.setVisibility(View.VISIBLE);
            h.vip.setImageResource(R.drawable.user_vip);
        } else if (vip == 2) {
            h.mark.setVisibility(View.VISIBLE);
        } else if (vip == 3) {
            h.vip.setVisibility(View.VISIBLE);
            h.vip.setImageResource(R.drawable.svip);
        }
        String image = data.get(p).image;
        // An image equal to My.url counts as no image, and the image card is hidden.
        if (!image.equals(My.url)) {
            Glide.with(view)
                    .load(image)
                    .apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                    .override(Target.SIZE_ORIGINAL)
                    .into(h.image);
            h.imageSpace.setVisibility(View.VISIBLE);
        } else h.imageSpace.setVisibility(View.GONE);
        String con = data.get(p).content;
        // An empty content string hides the view; VISIBLE is set again in the other branch because
        // holders are reused.
        if (con.equals("")) h.content.setVisibility(View.GONE);
        else {
            h.content.setVisibility(View.VISIBLE);
            h.content.setText(con);
        }
        // The flag is cleared before animating, so the highlight plays only on the first bind, not
        // again when the row scrolls back into view.
        if (data.get(p).isPreloaded) {
            data.get(p).isPreloaded = false;
            Amin.animateBackgroundColor(h.space, context);
        }
        h.head.setOnClickListener(v -> ((ForumQuery) v.getContext()).userHome(data.get(p).user));
        h.name.setOnClickListener(v -> ((ForumQuery) v.getContext()).userHome(data.get(p).user));
        // Passes the whole list, the parent comment holder and the bind-time index, so ForumQuery
        // can address this reply within its parent comment.
        h.space.setOnClickListener(v -> ((ForumQuery) v.getContext()).inAnswersAnswer(data, holder, p));
        // Returning true consumes the long press, so no click fires after it.
        h.space.setOnLongClickListener(v -> {
            ((ForumQuery) v.getContext()).inAnswerDelete(data, holder, p, this);
            return true;
        });
        h.image.setOnClickListener(v -> ((ForumQuery) v.getContext()).commentImageQuery(v, data.get(p).image));
        // When toUser is null, a tap on the reply-target name does nothing.
        h.answerName.setOnClickListener(v -> {
            if (data.get(p).toUser != null)
                ((ForumQuery) v.getContext()).userHome(data.get(p).toUser);
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return data == null ? 0 : data.size();
    }

    /**
     * Caches the row's views once per inflated item. The visibility of answerTypeSpace,
     * imageSpace, content and the badges is reset on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout answerTypeSpace, space;
        private ImageView head, vip, image, mark;
        private TextView content, name, time, address, answerName, answerText;
        private CardView imageSpace;

        @SuppressLint("WrongViewCast")
        public MyViewHolder(View v) {
            super(v);
            space = v.findViewById(R.id.space);
            head = v.findViewById(R.id.head);
            name = v.findViewById(R.id.name);
            content = v.findViewById(R.id.content);
            time = v.findViewById(R.id.time);
            address = v.findViewById(R.id.address);
            vip = v.findViewById(R.id.vip);
            image = v.findViewById(R.id.image);
            imageSpace = v.findViewById(R.id.imageSpace);
            mark = v.findViewById(R.id.mark);
            answerTypeSpace = v.findViewById(R.id.answerTypeSpace);
            answerName = v.findViewById(R.id.answerName);
            answerText = v.findViewById(R.id.answerText);
        }
    }
}
