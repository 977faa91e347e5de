/*
 * Renders a list of chat entries as RecyclerView rows and handles taps on them. Each row layout
 * holds views for both sides of the chat, and binding shows the matching side and kind (text,
 * image, audio, withdrawal notice or service card) and hides the rest. User actions such as
 * resend, long press, avatar tap and image tap are passed to the hosting Chat activity. Audio
 * playback is shared across the adapter: one MediaPlayer, one animator, one playing view and
 * playPosition ensure that at most one clip plays at a time.
 */
package com.BrariLin.project;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Chat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
    /**
     * The caller's list, changed in place by addData, loadData, removeItem and updateItem; each
     * change is followed by the matching notify call so the RecyclerView stays in sync.
     */
    public List<com.BrariLin.project.ChatBean> data;
    private Context context;
    /**
     * Overwritten on every onCreateViewHolder call, so it only ever holds the most recently
     * inflated row.
     */
    private View view;
    /**
     * Caches every child view of one chat_list row; each row has both the own-message side (my*)
     * and the other-side (to*) views, and binding toggles which are visible.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView myContent, toContent, idText, time, state,
                pay, myAudioTime, toAudioTime, cancel, contact, serviceContent;
        private ImageView myHead, sendFail, toHead, myAudioImg, toAudioImg, myImage, toImage;
        private GifImageView sendLoading;
        private RelativeLayout mySpace, myAudioLayout, toAudioLayout;
        private LinearLayout myAudioSpace, toAudioSpace, toSpace;
        public CardView myContentSpace, toContentSpace, myImageSpace, toImageSpace, serviceSpace;
        public TextView teach;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            myContent = itemView.findViewById(R.id.myContent);
            toContent = itemView.findViewById(R.id.toContent);
            mySpace = itemView.findViewById(R.id.mySpace);
            toSpace = itemView.findViewById(R.id.toSpace);
            idText = itemView.findViewById(R.id.id);
            myHead = itemView.findViewById(R.id.myHead);
            sendFail = itemView.findViewById(R.id.sendFail);
            sendLoading = itemView.findViewById(R.id.sendLoading);
            myContentSpace = itemView.findViewById(R.id.myContentSpace);
            toContentSpace = itemView.findViewById(R.id.toContentSpace);
            toHead = itemView.findViewById(R.id.toHead);
            time = itemView.findViewById(R.id.time);
            state = itemView.findViewById(R.id.state);
            myAudioSpace = itemView.findViewById(R.id.myAudioSpace);
            myAudioImg = itemView.findViewById(R.id.myAudioImg);
            myAudioTime = itemView.findViewById(R.id.myAudioTime);
            myAudioLayout = itemView.findViewById(R.id.myAudioLayout);
            toAudioSpace = itemView.findViewById(R.id.toAudioSpace);
            toAudioImg = itemView.findViewById(R.id.toAudioImg);
            toAudioTime = itemView.findViewById(R.id.toAudioTime);
            toAudioLayout = itemView.findViewById(R.id.toAudioLayout);
            myImage = itemView.findViewById(R.id.myImage);
            myImageSpace = itemView.findViewById(R.id.myImageSpace);
            toImageSpace = itemView.findViewById(R.id.toImageSpace);
            toImage = itemView.findViewById(R.id.toImage);
            cancel = itemView.findViewById(R.id.cancel);
            serviceSpace = itemView.findViewById(R.id.serviceSpace);
            teach = itemView.findViewById(R.id.teach);
            pay = itemView.findViewById(R.id.pay);
            contact = itemView.findViewById(R.id.contact);
            serviceContent = itemView.findViewById(R.id.serviceContent);
        }
    }
    public ChatAdapter(List<com.BrariLin.project.ChatBean> data, Context context){
        this.data = data;
        this.context = context;
    }
    @Override
    public ChatAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with no parent, so the root's layout params come from the RecyclerView's
        // defaults rather than from the parent.
        view = View.inflate(context, R.layout.chat_list, null);
        return new ChatAdapter.MyViewHolder(view);
    }
    /**
     * Appends to the end; start is taken before addAll, so with 5 items and 3 new ones it notifies
     * inserts at positions 5 to 7.
     */
    public void addData(List<com.BrariLin.project.ChatBean> list) {
        int start = data.size();
        data.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }
    /**
     * Prepends older entries. Every existing row moves down by list.size(), so positions captured
     * by their listeners at bind time become stale.
     */
    public void loadData(List<ChatBean> list) {
        data.addAll(0, list);
        notifyItemRangeInserted(0, list.size());
        // Rebinds the shifted rows so their listeners capture the new positions; with 3 prepended
        // into a list now sized 10, this covers positions 3 to 9.
        notifyItemRangeChanged(list.size(), data.size() - list.size());
    }
    /**
     * Also rebinds from position onward, because rows after the removed one still hold their old
     * positions in click listeners.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }
    @Override
    public void onBindViewHolder(@NonNull ChatAdapter.MyViewHolder holder, final int position) {
        // These values are read once per bind; listeners below read data.get(position) again when
        // they fire, so they see any later change to the bean.
        String type = data.get(position).type, content = data.get(position).content,
                head = data.get(position).head, user = data.get(position).user,
                id = data.get(position).id;
        // Holders are recycled, so the service-card state left by a previous bind is reset here
        // before the type switch.
        holder.toContentSpace.setVisibility(View.VISIBLE);
        holder.serviceSpace.setVisibility(View.GONE);
        // A type outside these four cases changes no side or content visibility, so the row keeps
        // whatever the recycled holder last showed.
        switch (type) {
            case "audio": {
                holder.cancel.setVisibility(View.GONE);
                // id "-1" means sending, "-2" means sending failed
                if (id.equals("-1") || id.equals("-2")) {
                    // An audio clip that is still sending or failed is always drawn on the own
                    // side, whatever user holds, and its duration text is not set.
                    holder.mySpace.setVisibility(View.VISIBLE);
                    holder.toSpace.setVisibility(View.GONE);
                    holder.myContent.setVisibility(View.GONE);
                    holder.myAudioSpace.setVisibility(View.VISIBLE);
                    holder.myImageSpace.setVisibility(View.GONE);
                    Glide.with(context).load(head).into(holder.myHead);
                } else {
                    // Sent audio is placed by comparing the sender with My.user; content holds the
                    // duration text shown next to the icon.
                    if (user.equals(My.user)) {
                        holder.mySpace.setVisibility(View.VISIBLE);
                        holder.toSpace.setVisibility(View.GONE);
                        holder.myContent.setVisibility(View.GONE);
                        Glide.with(context).load(head).into(holder.myHead);
                        // myAudioImg here is the String field holding the own-side icon URL, not
                        // the holder's ImageView of the same name.
                        Glide.with(context).load(myAudioImg).into(holder.myAudioImg);
                        holder.myAudioTime.setText(content);
                        holder.myAudioSpace.setVisibility(View.VISIBLE);
                        holder.myImageSpace.setVisibility(View.GONE);
                    } else {
                        holder.mySpace.setVisibility(View.GONE);
                        holder.toSpace.setVisibility(View.VISIBLE);
                        holder.toContent.setVisibility(View.GONE);
                        Glide.with(context).load(head).into(holder.toHead);
                        Glide.with(context).load(audioImage).into(holder.toAudioImg);
                        holder.toAudioTime.setText(content);
                        holder.toAudioSpace.setVisibility(View.VISIBLE);
                        holder.toImageSpace.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Text and image entries share this branch; image() then shows or hides the picture
            // card depending on whether the type is "image".
            case "message":
            case "image": {
                holder.myAudioSpace.setVisibility(View.GONE);
                holder.toAudioSpace.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                if (user.equals(My.user)) {
                    holder.mySpace.setVisibility(View.VISIBLE);
                    holder.toSpace.setVisibility(View.GONE);
                    holder.myContent.setText(content);
                    holder.myContent.setVisibility(View.VISIBLE);
                    Glide.with(context).load(head).into(holder.myHead);
                    // Own bubbles use light_blue and the other side uses white; image() applies
                    // that color once the picture loads, or a neutral color when there is no
                    // caption.
                    image(position, holder.myImageSpace, holder.myImage, holder.myContent, content, R.color.light_blue);
                } else {
                    holder.mySpace.setVisibility(View.GONE);
                    holder.toSpace.setVisibility(View.VISIBLE);
                    holder.toContent.setText(content);
                    holder.toContent.setVisibility(View.VISIBLE);
                    Glide.with(context).load(head).into(holder.toHead);
                    image(position, holder.toImageSpace, holder.toImage, holder.toContent, content, R.color.white);
                }
                break;
            }
            // A withdrawn message hides both bubbles and shows only a centered notice, worded
            // differently for the user's own withdrawals.
            case "cancel": {
                holder.mySpace.setVisibility(View.GONE);
                holder.toSpace.setVisibility(View.GONE);
                String message = user.equals(My.user) ? "撤回了一条消息" : "对方撤回了一条消息";
                holder.cancel.setText(message);
                holder.cancel.setVisibility(View.VISIBLE);
                break;
            }
            // Service cards always appear on the other side with the normal bubble hidden.
            case "service": {
                holder.mySpace.setVisibility(View.GONE);
                holder.toSpace.setVisibility(View.VISIBLE);
                holder.toContentSpace.setVisibility(View.GONE);
                holder.serviceSpace.setVisibility(View.VISIBLE);
                holder.serviceContent.setText(data.get(position).content);
                Glide.with(context).load(head).into(holder.toHead);
                // Each of the three buttons sends its own label text through the Chat activity, so
                // changing a label also changes what gets sent.
                holder.teach.setOnClickListener(v -> ((Chat) v.getContext()).adapterSend(((TextView) v).getText().toString()));
                holder.pay.setOnClickListener(v -> ((Chat) v.getContext()).adapterSend(((TextView) v).getText().toString()));
                holder.contact.setOnClickListener(v -> ((Chat) v.getContext()).adapterSend(((TextView) v).getText().toString()));
                break;
            }
        }
        // The status icons depend only on id, whatever the type: "-1" shows the loading GIF, "-2"
        // the failure icon, and any other id hides both.
        if (Objects.equals(id, "-1")) {
            holder.sendLoading.setImageResource(R.drawable.loading);
            holder.sendLoading.setVisibility(View.VISIBLE);
            holder.sendFail.setVisibility(View.GONE);
        } else if (Objects.equals(id, "-2")) {
            holder.sendLoading.setVisibility(View.GONE);
            holder.sendFail.setVisibility(View.VISIBLE);
        } else {
            holder.sendLoading.setVisibility(View.GONE);
            holder.sendFail.setVisibility(View.GONE);
        }
        // A time header needs isBreak and is never shown on the first row, even when that row is
        // flagged.
        if (data.get(position).isBreak && position > 0) {
            holder.time.setText(data.get(position).time);
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }
        // Read or delivered wording appears only on the user's own message flagged isBottom; state
        // "1" means read and any other value means delivered.
        if (data.get(position).isBottom && user.equals(My.user)) {
            if (data.get(position).state.equals("1"))
                holder.state.setText("已读");
            else holder.state.setText("已送达");
            holder.state.setVisibility(View.VISIBLE);
        } else {
           holder.state.setVisibility(View.GONE);
        }
        // The hidden id text is read back by the long-click handlers, which copy it to the Chat
        // activity.
        holder.idText.setText(id);
        // Resend covers only text and image entries. The image path also passes the stored file,
        // and the failed row is removed at once because the resend supplies a new entry.
        holder.sendFail.setOnClickListener(view -> {
            if (data.get(position).type.equals("message") || data.get(position).type.equals("image")) {
                String file = data.get(position).file;
                Chat chat = (Chat)holder.itemView.getContext();
                if (type.equals("image"))
                    chat.restartSend(data.get(position).content, this, chat, file);
                else
                    chat.restartSend(data.get(position).content, this, chat);
                removeItem(position);
            }
        });
        // Tapping an audio bubble toggles playback. A second tap on the same clip stops it, and
        // tapping another clip first stops the one at playPosition.
        holder.myContentSpace.setOnClickListener(v -> {
            if (data.get(position).type.equals("audio")) {
                if (data.get(position).isPlay) {
                    data.get(position).isPlay = false;
                    stopAudio();
                    stopAnimation();
                } else {
                    if (playPosition != -1) {
                        data.get(playPosition).isPlay = false;
                        stopAudio();
                        stopAnimation();
                    }
                    data.get(position).isPlay = true;
                    playPosition = position;
                    Chat chat = (Chat)holder.itemView.getContext();
                    // Pivot 0 makes the own-side wave shrink toward its left edge.
                    playAudio(data.get(position).file, chat, holder.myAudioLayout, 0);
                }
            }
        });
        holder.toContentSpace.setOnClickListener(v -> {
            if (data.get(position).type.equals("audio")) {
                if (data.get(position).isPlay) {
                    data.get(position).isPlay = false;
                    stopAudio();
                    stopAnimation();
                } else {
                    if (playPosition != -1) {
                        data.get(playPosition).isPlay = false;
                        stopAudio();
                        stopAnimation();
                    }
                    data.get(position).isPlay = true;
                    playPosition = position;
                    Chat chat = (Chat)holder.itemView.getContext();
                    // The other side pivots at the icon width, so its wave shrinks toward that
                    // point instead of toward the left edge.
                    playAudio(data.get(position).file, chat, holder.toAudioLayout, holder.toAudioImg.getWidth());
                }
            }
        });
        // Long press is ignored while the clip is playing. Otherwise the id and visible text are
        // stored on the Chat activity before chatOperate is called, so chatOperate can read them.
        holder.myContentSpace.setOnLongClickListener(view -> {
            if (!data.get(position).isPlay) {
                Chat chat = (Chat)holder.itemView.getContext();
                chat.messageId = holder.idText.getText().toString();
                chat.messageContent = holder.myContent.getText().toString();
                chat.chatOperate(data.get(position), position);
            }
            return true;
        });
        holder.toContentSpace.setOnLongClickListener(view -> {
            if (!data.get(position).isPlay) {
                Chat chat = (Chat)holder.itemView.getContext();
                chat.messageId = holder.idText.getText().toString();
                chat.messageContent = holder.toContent.getText().toString();
                chat.chatOperate(data.get(position), position);
            }
            return true;
        });
        holder.toHead.setOnClickListener(view -> {
            Chat chat = (Chat)holder.itemView.getContext();
            chat.userHome(data.get(position).user);
        });
        holder.myHead.setOnClickListener(view -> {
            Chat chat = (Chat)holder.itemView.getContext();
            chat.userHome(data.get(position).user);
        });
        // Image long presses skip the isPlay check and always open the operation menu.
        holder.myImageSpace.setOnLongClickListener(view -> {
            Chat chat = (Chat)holder.itemView.getContext();
            chat.messageId = holder.idText.getText().toString();
            chat.messageContent = holder.myContent.getText().toString();
            chat.chatOperate(data.get(position), position);
            return true;
        });
        holder.toImageSpace.setOnLongClickListener(view -> {
            Chat chat = (Chat)holder.itemView.getContext();
            chat.messageId = holder.idText.getText().toString();
            chat.messageContent = holder.toContent.getText().toString();
            chat.chatOperate(data.get(position), position);
            return true;
        });
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before data arrives.
        return data == null ? 0 : data.size();
    }
    /**
     * Records the outcome of a send: id becomes the server id, or "-2" on failure. Only a
     * successful send becomes the bottom entry, and state "1" marks it read.
     */
    public void updateItem(int position, String id, int lastPosition, boolean state) {
        // A position equal to the size is moved back to the last index; with 8 items, position 8
        // becomes 7.
        if (position == data.size()) position = data.size() - 1;
        ChatBean chatBean = data.get(position);
        chatBean.id = id;
        chatBean.isBottom = !id.equals("-2");
        if (state) chatBean.state = "1";
        notifyItemChanged(position);
        // The previous bottom row loses its flag only after success, and position 0 is never
        // cleared.
        if (lastPosition > 0 && !id.equals("-2")) {
            data.get(lastPosition).isBottom = false;
            notifyItemChanged(lastPosition);
        }
    }
    /**
     * Image variant, with no clamping of position; the uploaded file path replaces file only when
     * the send did not fail.
     */
    public void updateItem(int position, String id, int lastPosition, boolean state, String file) {
        ChatBean chatBean = data.get(position);
        chatBean.id = id;
        chatBean.isBottom = !id.equals("-2");
        if (chatBean.isBottom)
            chatBean.file = file;
        if (state) chatBean.state = "1";
        notifyItemChanged(position);
        if (lastPosition > 0 && !id.equals("-2")) {
            data.get(lastPosition).isBottom = false;
            notifyItemChanged(lastPosition);
        }
    }
    /**
     * Clears the bottom flag at one row; position 0 and below are left untouched.
     */
    public void updateItem(int position) {
        if (position > 0) {
            data.get(position).isBottom = false;
            notifyItemChanged(position);
        }
    }
    /**
     * Icon URLs built on My.url; audioImage is used for the other side's audio bubbles and
     * myAudioImg for the user's own.
     */
    private final String audioImage = My.url + "file/public/sound_play.png";
    private final String myAudioImg = My.url + "file/public/my_sound.png";
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no clip is playing; otherwise it is the index of the bean whose isPlay is true.
     */
    private int playPosition = -1;
    /**
     * Set by each playAudio call and hidden by stopAnimation, so stopAnimation relies on playAudio
     * having run first.
     */
    private View playView;
    private ObjectAnimator animator;
    /**
     * Creates a fresh player for each clip and prepares it without blocking the UI thread.
     * Playback and the wave animation start only in the prepared callback, so nothing animates
     * until the audio is ready.
     */
    public void playAudio(String file, Activity activity, View v, int pivot) {
        playView = v;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(file);
            mediaPlayer.setOnPreparedListener(mediaPlay -> {
               mediaPlayer.start();
               startAnimation(v, pivot);
            });
            // On natural completion, clears the playing flag, stops the animation, releases the
            // player and resets playPosition, so the next tap starts cleanly.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (data.size() > 0)
                    data.get(playPosition).isPlay = false;
                stopAnimation();
                stopAudio();
                playPosition = -1;
            });
            mediaPlayer.prepareAsync();
        } catch (IOException ignored) {
            Module.ta(activity, "播放失败");
        }
    }
    /**
     * Releases the native player and nulls the field, so a second call does nothing.
     */
    public void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Makes the wave layout visible and shrinks it horizontally from full width to zero,
     * repeating.
     */
    public void startAnimation(View view, int pivot) {
        view.setVisibility(View.VISIBLE);
        // The pivot sets the x point the scale collapses toward, measured in pixels from the
        // view's left edge.
        view.setPivotX(pivot);
        animator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f);
        animator.setDuration(800);
        // The animation repeats until stopAnimation calls end().
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }
    public void stopAnimation() {
        playView.setVisibility(View.GONE);
        if (animator != null) animator.end();
    }
    /**
     * Shows or hides the picture card for one row, sizes the ImageView, loads the file, sets card
     * margins from the caption and makes a tap open the image through the Chat activity.
     */
    private void image(final int position, CardView holder, ImageView imageView, TextView textView, String text, int color) {
        if (data.get(position).type.equals("image")) {
            holder.setVisibility(View.VISIBLE);
            String size = data.get(position).size;
            // With no stored size the bitmap is decoded first, so its real dimensions can size the
            // view before display.
            if (size.equals("")) {
                Glide.with(context).asBitmap().load(data.get(position).file).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // scale the image into the allowed display bounds
                        int width = bitmap.getWidth(), height = bitmap.getHeight();
                        // Only the first matching branch applies, and width checks come first.
                        // Example: 1080x720 gives b=2.0, then 540/2=270 by 360/2=180.
                        if (width > 450) {
                            float b = (float) width / 540;
                            width = (int) ((float) width / b) / 2;
                            height = (int) ((float) height / b) / 2;
                        } else if (width < 150) {
                            float b = (float) width / 150;
                            width = (int) ((float) width / b);
                            height = (int) ((float) height / b);
                        } else if (height > 600) {
                            float b = (float) height / 540;
                            width = (int) ((float) width / b) / 2;
                            height = (int) ((float) height / b) / 2;
                        } else if (height < 150) {
                            float b = (float) height / 150;
                            width = (int) ((float) width / b);
                            height = (int) ((float) height / b);
                        }
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        imageView.setLayoutParams(params);
                        // The decoded bitmap is handed back to Glide so the crossfade from
                        // My.drawableCrossFadeFactory still applies.
                        Glide.with(context).load(bitmap).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(imageView);
                        setLayout(text, holder, color);
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            } else {
                // size is stored as "width:height"
                String[] newSize = size.split(":");
                // For example "1080:720" gives 1080 and 720. A part that is not an integer makes
                // parseInt throw NumberFormatException, and a size with no colon makes the index
                // out of range.
                int width = Integer.parseInt(newSize[0]), height = Integer.parseInt(newSize[1]);
                // Same scaling rules as the decoded-bitmap path, so stored and measured sizes give
                // the same display size.
                if (width > 450) {
                    float b = (float) width / 540;
                    width = (int) ((float) width / b) / 2;
                    height = (int) ((float) height / b) / 2;
                } else if (width < 150) {
                    float b = (float) width / 150;
                    width = (int) ((float) width / b);
                    height = (int) ((float) height / b);
                } else if (height > 600) {
                    float b = (float) height / 540;
                    width = (int) ((float) width / b) / 2;
                    height = (int) ((float) height / b) / 2;
                } else if (height < 150) {
                    float b = (float) height / 150;
                    width = (int) ((float) width / b);
                    height = (int) ((float) height / b);
                }
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = width;
                params.height = height;
                imageView.setLayoutParams(params);
                Glide.with(context).load(data.get(position).file).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its default failure handling;
                        // the card color is then left unchanged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The card is colored only after the picture is ready, matching the
                        // decoded-bitmap path.
                        setLayout(text, holder, color);
                        return false;
                    }
                }).into(imageView);
            }
            // Without a caption the card sits flush in the bubble with zero margins and the text
            // view is hidden; with a caption it gets 10dp left, right and bottom margins.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.getLayoutParams();
            if (text.equals("")) {
                params.leftMargin = dpToPx(0);
                holder.setLayoutParams(params);
                params.rightMargin = dpToPx(0);
                holder.setLayoutParams(params);
                params.bottomMargin = dpToPx(0);
                textView.setVisibility(View.GONE);
            } else {
                params.leftMargin = dpToPx(10);
                holder.setLayoutParams(params);
                params.rightMargin = dpToPx(10);
                holder.setLayoutParams(params);
                params.bottomMargin = dpToPx(10);
                textView.setVisibility(View.VISIBLE);
            }
            holder.setLayoutParams(params);
            // Opens the full image from the file path read when the tap happens.
            holder.setOnClickListener(view -> {
                Chat chat = (Chat)view.getContext();
                chat.loadImage(data.get(position).file);
            });
        } else {
            // Text rows hide the picture card, because a recycled holder may still show an earlier
            // image.
            holder.setVisibility(View.GONE);
        }
    }
    /**
     * An image with no caption gets the neutral de color; otherwise the card takes the bubble
     * color passed in.
     */
    private void setLayout(String content, CardView view, int color) {
        if (content.equals("")) {
            view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.de));
        } else {
            view.setCardBackgroundColor(ContextCompat.getColor(context, color));
        }
    }
    /**
     * Rounds to whole pixels using the screen density; at density 2.0, 10dp becomes 20px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
