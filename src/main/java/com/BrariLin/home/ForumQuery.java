/*
 * Displays one forum post with a paged list of its comments, and lets the viewer like the post,
 * comment, reply, copy, delete entries and delete the post itself. onCreate reads the post id and
 * an optional target comment from the Intent. It then starts loadData for the post header and
 * loadComment(false) for the first page of comments, and later scrolls to the bottom append pages
 * with loadComment(true). Each server call runs on its own Thread, posts fields built with
 * HttpBody to the forum, comment or answer endpoint, and hands view changes back through
 * runOnUiThread. CommentAdapter and AnswerAdapter call public methods such as inAnswer, inDelete,
 * inAnswersAnswer and inAnswerDelete, which fill shared fields (answerObjId, answerType, holder,
 * positions, copyText) that send, copy and delete read afterwards. The path field carries an
 * optional picked image that comment and answer attach as a multipart file.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.interent.GlideEngine;
import com.BrariLin.project.AnswerAdapter;
import com.BrariLin.project.AnswerBean;
import com.BrariLin.project.CommentAdapter;
import com.BrariLin.project.CommentBean;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumQuery extends AppCompatActivity {
    /**
     * Application context rather than the activity; Glide loads started with it follow the
     * application lifecycle instead of this screen's.
     */
    private Context context;
    /**
     * This activity as an Activity, used as the toast target and cast back to ForumQuery when
     * handing itself to the comment adapter.
     */
    private Activity instance;
    /**
     * Post id from the "id" extra; sent as "id" or "forum_id" by every request about this post.
     */
    public String forumId;
    /**
     * Author of the post as returned by loadData; null until that request succeeds. Compared with
     * My.user to show the operate icon and to let the author delete any comment.
     */
    public String user;
    private RecyclerView list, rv;
    /**
     * Number of comments loaded so far, sent as the "num" offset of the next page. It grows by
     * each page size, returns to 0 after a new comment is sent and drops by one when a comment is
     * deleted.
     */
    private int num;
    /**
     * Size of a full page; a page of exactly this many items means more may follow.
     */
    private final int PAGE_NUM = 10;
    private CommentAdapter myListAdapter;
    /**
     * Gate for the scroll listener: it is false while an append is in flight or after a short
     * page, and is set true again on a full page or on a failed append.
     */
    private boolean isLoadMore;
    private LinearLayout emptySpace;
    /**
     * Post image URLs in display order; image1, image2 and image3 open the viewer at index 0, 1
     * and 2 of this list.
     */
    private final ArrayList<String> imageList = new ArrayList<>();
    /**
     * Whether the comment action sheet or the post action sheet is open, so onBackPressed can
     * close it before leaving.
     */
    private boolean isBottom, isForumBottom;
    private CardView cardView;
    public EditText editText;
    /**
     * Routes send to answer when true and to comment when false; set by inAnswer and
     * inAnswersAnswer, cleared by answerEnd.
     */
    public boolean isAnswer = false;
    /**
     * Text of the last send, put back into the input when the request fails with an IOException.
     */
    private String commentContent;
    public RelativeLayout answerLayout;
    private RelativeLayout imgSpace;
    /**
     * View holder of the comment being replied to; answer takes a copy and clears this field
     * before its request starts.
     */
    public CommentAdapter.MyViewHolder holder;
    public int commentPosition;
    public AnswerAdapter answerAdapter;
    public int answerPosition;
    /**
     * Total shown in the post's comment counter; seeded from the post's "comment" field and
     * changed by sends and deletes of both comments and replies.
     */
    private int commentNum = 0;
    /**
     * Text of the entry whose action sheet is open, placed on the clipboard by copy.
     */
    public String copyText;
    /**
     * True while the send card is hidden, so the fade-in runs once per hidden-to-shown change
     * instead of on every keystroke.
     */
    private boolean cardState = true;
    /**
     * path is the local file of the picked image and is empty when none is picked; objectId names
     * the comment to locate on first load, empty when the Intent has none.
     */
    private String path = "", objectId = "";
    /**
     * isLoadObjectIdData becomes true once the target comment has been handled, or at once when
     * there is no target; isObjectAnswer comes from the "isAnswer" extra and picks how the target
     * is treated.
     */
    private boolean isLoadObjectIdData = false, isObjectAnswer;
    private ImageView selectImage;
    /**
     * Last seen keyboard state, so the layout listener reacts only when the keyboard opens or
     * closes and not on every layout pass.
     */
    private boolean isKeyboardOpen;
    /**
     * Kept in a field so onDestroy can remove the same listener that loadKeyboard registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Endpoint for post-level commands: forum_query, forum_praise and forum_delete.
     */
    private final String FORUM_URL = My.url + "main/forum/Forum.php";
    /**
     * Endpoint for comment_list, comment_send and comment_delete.
     */
    private final String COMMENT_URL = My.url + "main/forum/Comment.php";
    /**
     * Endpoint for answer_send and answer_delete; public so the adapters can reach it.
     */
    public final String ANSWER_URL = My.url + "main/forum/Answer.php";
    /**
     * answerObjId is the id of the comment or reply being answered or acted on; answerType is
     * "comment" or "answer", sent as "type" by answer and used by delete to choose between
     * deleteComment and deleteAnswer.
     */
    public String answerObjId, answerType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_query);
        instance = this;
        context = getApplicationContext();
        // Shows the loading dialog; loadData closes it with Module.endDialog once its request has
        // finished, whether it succeeded or failed.
        Module.loadDialog(this);
        list = findViewById(R.id.list);
        emptySpace = findViewById(R.id.emptySpace);
        rv = findViewById(R.id.rv);
        cardView = findViewById(R.id.sendSpace);
        editText = findViewById(R.id.commentEdit);
        answerLayout = findViewById(R.id.answerLayout);
        imgSpace = findViewById(R.id.imgSpace);
        selectImage = findViewById(R.id.selectImage);
        Intent intent = getIntent();
        forumId = intent.getStringExtra("id");
        // With no target comment there is nothing to locate, so the flag is set now and
        // loadComment skips its first-item check.
        if (intent.getStringExtra("objectId") != null)
            objectId = intent.getStringExtra("objectId");
        else isLoadObjectIdData = true;
        isObjectAnswer = intent.getBooleanExtra("isAnswer", false);
        loadIcon();
        NestedScrollView nestedScrollView = findViewById(R.id.ggg);
        // Appends the next page when the scroll view reaches its exact bottom, that is when
        // scrollY equals the child's height minus the viewport height.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 检测是否滚动到达底部
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                // 滚动到底部时加载更多数据
                if (isLoadMore) {
                    // Cleared before the request so further scroll events at the bottom cannot
                    // start a second append; loadComment sets it again when it finishes.
                    isLoadMore = false;
                    loadComment(true);
                }
            }
        });
        // Registers the watcher before any text is set, then starts keyboard detection and the two
        // independent loads; the post and the first comment page are fetched in parallel.
        updateText(editText);
        loadKeyboard();
        loadData();
        loadComment(false);
    }

    /**
     * Loads the static icons from the server's file/public folder; the like icon starts as
     * praise_1 and loadData replaces it with praise_2 when the viewer has already liked the post.
     */
    private void loadIcon() {
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context).load(My.url + "file/public/operate.png").into(operate);

        ImageView watch = findViewById(R.id.watchIcon);
        Glide.with(context).load(My.url + "file/public/watch.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(watch);
        ImageView praise = findViewById(R.id.praiseIcon);
        Glide.with(context).load(My.url + "file/public/praise_1.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(praise);

        ImageView image = selectImage;
        Glide.with(context).load(My.url + "file/public/select_image.png").into(image);
        ImageView image2 = findViewById(R.id.deleteImage);
        Glide.with(context).load(My.url + "file/public/delete.png").into(image2);
    }

    /**
     * Detects the soft keyboard by how much of the root view's height lies below the visible
     * window frame, and shows the image-picker button only while the keyboard is open.
     */
    private void loadKeyboard() {
        View rootView = findViewById(android.R.id.content);
        layoutListener = () -> {
            // Example: a root height of 2000 px with r.bottom at 1200 gives 800 px, above the 300
            // px threshold, so the keyboard counts as open; r.bottom at 1950 gives 50 px and
            // counts as closed.
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();
            // r.bottom 是可视区域的底部坐标，screenHeight 是屏幕的总高度
            double keypadHeight = screenHeight - r.bottom;
            // 判断键盘高度是否超过屏幕高度的15%，即键盘是否打开
            if (keypadHeight > screenHeight * 0.15 && !isKeyboardOpen) {
                // The fade-in runs only on this closed-to-open change, because global layout
                // callbacks fire many times while the keyboard stays up.
                isKeyboardOpen = true;
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(500);
                selectImage.setVisibility(View.VISIBLE);
                selectImage.setAnimation(alphaAnimation);
            } else if (keypadHeight <= screenHeight * 0.15 && isKeyboardOpen) {
                isKeyboardOpen = false;
                selectImage.setVisibility(View.GONE);
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Fetches the post with the forum_query command on a background thread, then fills the header
     * views on the UI thread.
     */
    private void loadData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_query")
                            .add("id", forumId)
                            .build();
                    String responseBody = Module.http(FORUM_URL, requestBody);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    if (code == 1) {
                        // The "data" field is read as a string and parsed again as its own JSON
                        // object.
                        JSONObject data = new JSONObject(json.getString("data"));
                        user = data.getString("user");
                        String head = Module.filter(data.getString("head"));
                        String name = data.getString("name");
                        int gender = data.getInt("gender");
                        String label = data.getString("label");
                        String address = data.getString("address");
                        String content = data.getString("content");
                        String praise = data.getString("praise");
                        String watch = data.getString("watch");
                        String comment = data.getString("comment");
                        // The post's comment count seeds commentNum, which later sends and deletes
                        // adjust in place.
                        commentNum = Integer.parseInt(comment);
                        // Image slots are passed through Module.filter; a slot whose filtered
                        // value equals My.url is treated as empty by the layout choice below.
                        String image_1 = Module.filter(data.getString("image_1"));
                        String image_2 = Module.filter(data.getString("image_2"));
                        String image_3 = Module.filter(data.getString("image_3"));
                        long timeSTMP = data.getLong("time_smtp");
                        String time = Module.strToTime(timeSTMP);
                        int praiseState = data.getInt("praise_state");
                        int vip = data.getInt("vip");
                        runOnUiThread(() -> {
                            // The operate icon, which opens the post action sheet, stays visible
                            // only for the post's author.
                            if (!Objects.equals(user, My.user)) {
                                ImageView operate = findViewById(R.id.operate);
                                operate.setVisibility(View.GONE);
                            }
                            ImageView headView = findViewById(R.id.head);
                            Glide.with(context).load(head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(headView);
                            // vip 1 and 3 set different icons on the same view, 2 shows the mark
                            // view instead, and any other value shows neither.
                            if (vip == 1) {
                                ImageView vipIcon = findViewById(R.id.vip);
                                vipIcon.setImageResource(R.drawable.user_vip);
                                vipIcon.setVisibility(View.VISIBLE);
                            } else if (vip == 2)
                                findViewById(R.id.mark).setVisibility(View.VISIBLE);
                            else if (vip == 3) {
                                ImageView vipIcon = findViewById(R.id.vip);
                                vipIcon.setImageResource(R.drawable.svip);
                                vipIcon.setVisibility(View.VISIBLE);
                            }
                            TextView nameView = findViewById(R.id.name);
                            nameView.setText(name);
                            ImageView genderView = findViewById(R.id.gender);
                            // Gender 1 loads girl.png; every other value loads boy.png.
                            if (gender == 1) {
                                Glide.with(context).load(My.url + "file/public/girl.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(genderView);
                            } else {
                                Glide.with(context).load(My.url + "file/public/boy.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(genderView);
                            }
                            TextView labelView = findViewById(R.id.label);
                            // An empty label hides the label view instead of leaving a blank line.
                            if (label.equals("")) {
                                labelView.setVisibility(View.GONE);
                            } else {
                                labelView.setText(label);
                            }
                            TextView addressView = findViewById(R.id.address);
                            addressView.setText(address);
                            TextView contentView = findViewById(R.id.content);
                            contentView.setText(content);
                            // Square side lengths for the two-image and three-image layouts; a
                            // lone image keeps its view's own layout size.
                            int imageSize_2 = Module.getImageSize(1, context);
                            int imageSize_3 = Module.getImageSize(2, context);
                            // Picks a layout by the last filled slot: slot 1 filled and slot 2
                            // empty shows one image, slot 2 filled and slot 3 empty shows two,
                            // slot 3 filled shows three. Example: image_1 set, image_2 set,
                            // image_3 equal to My.url takes the two-image branch and imageList
                            // becomes [image_1, image_2].
                            if (!Objects.equals(image_1, My.url) && Objects.equals(image_2, My.url)) {
                                ImageView imageView_1 = findViewById(R.id.image_1);
                                Glide.with(context).load(image_1).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(imageView_1);
                                // imageList is filled in slot order so the index each image button
                                // passes matches the image it shows.
                                imageList.add(image_1);
                            } else if (!Objects.equals(image_2, My.url) && Objects.equals(image_3, My.url)) {
                                ImageView imageView_1 = findViewById(R.id.image_1);
                                ImageView imageView_2 = findViewById(R.id.image_2);
                                imageList.add(image_1);
                                imageList.add(image_2);
                                imageView_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView_2.setVisibility(View.VISIBLE);
                                setImage(imageView_1, imageSize_2, image_1);
                                setImage(imageView_2, imageSize_2, image_2);
                            } else if (!Objects.equals(image_3, My.url)) {
                                ImageView imageView_1 = findViewById(R.id.image_1);
                                ImageView imageView_2 = findViewById(R.id.image_2);
                                ImageView imageView_3 = findViewById(R.id.image_3);
                                imageList.add(image_1);
                                imageList.add(image_2);
                                imageList.add(image_3);
                                imageView_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView_2.setVisibility(View.VISIBLE);
                                imageView_3.setVisibility(View.VISIBLE);
                                setImage(imageView_1, imageSize_3, image_1);
                                setImage(imageView_2, imageSize_3, image_2);
                                setImage(imageView_3, imageSize_3, image_3);
                            }
                            TextView watchView = findViewById(R.id.watch);
                            watchView.setText(watch);
                            TextView praiseView = findViewById(R.id.praise);
                            praiseView.setText(praise);
                            // Only praise state 1 swaps in the liked icon; otherwise the unliked
                            // icon from loadIcon stays.
                            if (praiseState == 1) {
                                ImageView praiseIcon = findViewById(R.id.praiseIcon);
                                Glide.with(context).load(My.url + "file/public/praise_2.png").into(praiseIcon);
                            }
                            TextView timeView = findViewById(R.id.time);
                            timeView.setText(time);
                            TextView commentView = findViewById(R.id.comment);
                            // A count of "0" leaves the comment counter hidden; comment shows it
                            // when the first comment arrives.
                            if (!comment.equals("0")) {
                                commentView.setText(comment);
                                commentView.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        String msg = json.getString("msg");
                        // Any code other than 1 shows the server's msg and leaves the header
                        // unfilled.
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure replaces the content area with an error view whose retry
                    // calls loadData again.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    // A parse failure shows the same error view with the json_error text and a
                    // retry action that does nothing.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }
                // Runs after either catch as well as after success, so the dialog opened in
                // onCreate is closed on every handled outcome.
                Module.endDialog();
            }
        }.start();
    }

    /**
     * Resizes the view to a square of imageSize before loading, and caches both the original and
     * the transformed image on disk.
     */
    private void setImage(ImageView imageView, int imageSize, String image) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = imageSize;
        layoutParams.height = imageSize;
        imageView.setLayoutParams(layoutParams);
        Glide.with(context).load(image).diskCacheStrategy(DiskCacheStrategy.ALL).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(imageView);
    }

    /**
     * Requests one page of comments starting at offset num; isLoad true appends to the current
     * adapter, false builds a new adapter for a fresh list.
     */
    private void loadComment(boolean isLoad) {
        new Thread() {
            public void run() {
                try {
                    // The boolean field is sent as "1" or "0"; the local name shadows the field,
                    // hence the ForumQuery.this qualifier.
                    String isObjectAnswer = ForumQuery.this.isObjectAnswer ? "1" : "0";
                    // object_id and is_object_answer go with every page, but the result is only
                    // checked for the target on the first item of a non-append load.
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "comment_list")
                            .add("num", String.valueOf(num))
                            .add("object_id", objectId)
                            .add("is_object_answer", isObjectAnswer)
                            .add("id", forumId)
                            .build();
                    String responseBody = Module.http(COMMENT_URL, requestBody);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    if (code == 1) {
                        List<CommentBean> data = new ArrayList<>();
                        String one = json.getString("data");
                        Gson gson = new Gson();
                        // Every value in each item is read as a string; numeric fields are parsed
                        // below with parseInt and parseLong.
                        List<Map<String, String>> list = gson.fromJson(one, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = list.size();
                        // Example: a first page of 10 sets num to 10 and keeps appends enabled; a
                        // following page of 4 sets num to 14 and disables further appends.
                        num += size;
                        isLoadMore = size == PAGE_NUM;
                        runOnUiThread(() -> {
                            if (size == 0 && !isLoad)
                                emptySpace.setVisibility(View.VISIBLE);
                            else if (size > 0 && !isLoad)
                                emptySpace.setVisibility(View.GONE);
                            // The end-of-list footer is shown when a page is short, and for an
                            // append also when it is empty. A non-append load that is full or
                            // empty hides it. An append that returns a full page leaves it as it
                            // was.
                            if (size < PAGE_NUM && (size > 0 || isLoad)) {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            } else if (!isLoad) {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            }
                        });
                        // Builds one CommentBean per returned item; the bean's time is the item's
                        // "time" value formatted by Module.strToTime.
                        for (int i = 0; i < size; i++) {
                            Map<String, String> map = list.get(i);
                            String head = Module.filter(map.get("head"));
                            String image = Module.filter(map.get("image"));
                            String time = Module.strToTime(Long.parseLong(map.get("time")));
                            CommentBean comment = new CommentBean();
                            comment.id = map.get("id");
                            comment.user = map.get("user");
                            comment.name = map.get("name");
                            comment.head = head;
                            comment.content = map.get("content");
                            comment.time = time;
                            comment.address = map.get("address");
                            comment.answer = Integer.parseInt(map.get("answer"));
                            comment.vip = Integer.parseInt(map.get("vip"));
                            comment.image = image;
                            // Target handling runs at most once, on the first item of a non-append
                            // load, and sets the flag so the reload after sending a comment does
                            // not repeat it.
                            if (!isLoadObjectIdData && i == 0 && !isLoad) {
                                isLoadObjectIdData = true;
                                // In answer mode the first comment becomes the target: objectId
                                // takes its id and its answer_data, when present, is attached to
                                // the bean; without answer_data a toast is shown.
                                if (ForumQuery.this.isObjectAnswer) {
                                    objectId = comment.id;
                                    if (map.containsKey("answer_data"))
                                        comment.answerData = map.get("answer_data");
                                    else
                                        runOnUiThread(() -> Module.ta(instance, "回复好像跑丢了~"));
                                } else {
                                    // Otherwise the first comment is marked preloaded when its id
                                    // matches objectId; a mismatch shows a toast unless objectId
                                    // is empty or "-1".
                                    if (Objects.equals(map.get("id"), objectId)) {
                                        comment.isPreloaded = true;
                                    } else if (objectId != null && !objectId.equals("") && !objectId.equals("-1")) {
                                        runOnUiThread(() -> Module.ta(instance, "评论好像跑丢了~"));
                                    }
                                }
                            }
                            data.add(comment);
                        }
                        // The list is handed over on the UI thread only after all beans are built,
                        // so the adapter never sees a half-filled list.
                        runOnUiThread(() -> {
                            if (isLoad) {
                                myListAdapter.addData(data);
                            } else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                ForumQuery.this.list.setLayoutManager(layoutManager);
                                // myListAdapter is created only by a successful non-append load;
                                // addData, loadNewAnswer, removeItem and the reply-count update
                                // all rely on it existing.
                                myListAdapter = new CommentAdapter(data, instance);
                                ForumQuery.this.list.setAdapter(myListAdapter);
                            }
                        });
                    } else {
                        String msg = json.getString("msg");
                        // A refused append re-enables scrolling so the user can try again; a
                        // refused first load only shows the message.
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isLoad) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // A failed append shows a toast and re-enables scrolling; a failed first load
                    // puts an error view over the comment area with a retry that reloads the first
                    // page.
                    runOnUiThread(() -> {
                        if (isLoad) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            Module.requestErrorView(findViewById(R.id.commentContentSpace), () -> loadComment(false));
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure on append behaves like a network failure; on first load the
                    // error view has no working retry.
                    runOnUiThread(() -> {
                        if (isLoad) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            Module.requestErrorView(findViewById(R.id.commentContentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Toggles the viewer's like on the post: code 1 means the like was added, code 2 that it was
     * removed, any other code shows the server's message.
     */
    public void praise(View view) {
        new Thread() {
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_praise")
                            .add("id", forumId)
                            .build();
                    String responseBody = Module.http(FORUM_URL, requestBody);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    // The like icon is a LottieAnimationView so the same view can play the
                    // animation when liked and hold a static image when unliked.
                    LottieAnimationView praiseIcon = findViewById(R.id.praiseIcon);
                    TextView praise = findViewById(R.id.praise);
                    if (code == 1) {
                        // The new count is the shown count plus one, for example "12" becomes 13;
                        // the text is parsed as an integer.
                        int num = Integer.parseInt(praise.getText().toString()) + 1;
                        runOnUiThread(() -> {
                            // Clears the static image and enlarges the view to 65 dp so the
                            // praise_amin animation has room to play.
                            praiseIcon.setImageResource(0);
                            ViewGroup.LayoutParams layoutParams = praiseIcon.getLayoutParams();
                            layoutParams.width = Module.dpToPx(context, 65);
                            layoutParams.height = Module.dpToPx(context, 65);
                            praiseIcon.setLayoutParams(layoutParams);
                            praiseIcon.setAnimation(R.raw.praise_amin);
                            praiseIcon.playAnimation();
                            praise.setText(String.valueOf(num));
                        });
                    } else if (code == 2) {
                        // Removing a like lowers the shown count by one, for example 13 becomes
                        // 12.
                        int num = Integer.parseInt(praise.getText().toString()) - 1;
                        runOnUiThread(() -> {
                            // Returns the view to 22 dp and reloads the static unliked icon over
                            // the finished animation.
                            ViewGroup.LayoutParams layoutParams = praiseIcon.getLayoutParams();
                            layoutParams.width = Module.dpToPx(context, 22);
                            layoutParams.height = Module.dpToPx(context, 22);
                            praiseIcon.setLayoutParams(layoutParams);
                            Glide.with(context).load(My.url + "file/public/praise_1.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(praiseIcon);
                            praise.setText(String.valueOf(num));
                        });
                    } else {
                        String msg = json.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络链接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Keeps the send card in step with the draft: it is shown while there is text or a picked
     * image and hidden when both are empty.
     */
    private void updateText(EditText editText) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "a" into an empty draft with no image fades the card in and
                // clears cardState; typing "b" changes nothing; deleting back to "" with no image
                // hides the card and sets cardState again.
                if (String.valueOf(editText.getText()).equals("") && path.equals("")) {
                    cardView.setVisibility(View.GONE);
                    cardState = true;
                } else if (cardState) {
                    cardState = false;
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(500);
                    cardView.setVisibility(View.VISIBLE);
                    cardView.setAnimation(alphaAnimation);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * Sends the draft as a reply when isAnswer is set, otherwise as a new comment on the post.
     */
    public void send(View view) {
        String content = editText.getText().toString();
        // Clearing the input fires the TextWatcher; with no picked image that hides the send card
        // at once, while a picked image keeps it visible until the request finishes.
        editText.setText("");
        commentContent = content;
        // Only the preview is hidden here; path stays set so the request can attach the image and
        // a failed comment can show it again.
        imgSpace.setVisibility(View.GONE);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (isAnswer)
            answer(content);
        else comment(content);
    }

    /**
     * Posts a new comment as multipart form data, with the picked image attached as "file" when
     * path is set.
     */
    private void comment(String content) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MultipartBody.Builder builder = new HttpBody()
                            .add("user", My.user)
                            .add("command", "comment_send")
                            .add("id", forumId)
                            .add("content", content)
                            .getMultipartBuilder();
                    if (!path.equals("")) {
                        File file = new File(path);
                        // The MIME type follows the file extension, ignoring case: "/x/a.GIF" is
                        // sent as image/gif and every other extension as image/jpg.
                        if (path.toLowerCase().endsWith(".gif")) {
                            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/gif"), file));
                        } else {
                            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                        }
                    }
                    MultipartBody body = builder.build();
                    String responseBody = Module.http(COMMENT_URL, body);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    // The server's message is shown for every code, success or not.
                    runOnUiThread(() -> Module.ta(instance, msg));
                    if (code == 1) {
                        // On success the offset is reset and the first page is reloaded as a fresh
                        // list, so the new comment appears without merging pages.
                        num = 0;
                        loadComment(false);
                        // Clearing path here means the next send goes without the image.
                        path = "";
                        commentNum++;
                        TextView comment = findViewById(R.id.comment);
                        runOnUiThread(() -> {
                            comment.setText(String.valueOf(commentNum));
                            // The counter is hidden at zero, so it is made visible when the count
                            // reaches 1.
                            if (commentNum == 1)
                                comment.setVisibility(View.VISIBLE);
                            NestedScrollView nestedScrollView = findViewById(R.id.ggg);
                            // Scrolls up to the start of the comment list where the reloaded page
                            // begins.
                            nestedScrollView.smoothScrollTo(0, list.getTop());
                            cardView.setVisibility(View.GONE);
                            cardState = true;
                        });
                    }
                } catch (IOException e) {
                    // On a network failure the draft text and the image preview return, and path
                    // still holds the image for a resend.
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络链接");
                        editText.setText(commentContent);
                        imgSpace.setVisibility(View.VISIBLE);
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Sends a reply to a comment or another reply; it leaves reply mode first and snapshots the
     * target fields so a later inAnswer call cannot change where this request goes.
     */
    private void answer(String content) {
        // answerEnd clears the input and isAnswer, which is why send reads the text before calling
        // here.
        answerEnd(null);
        String answerObjIdCache = this.answerObjId;
        CommentAdapter.MyViewHolder holderCache = this.holder;
        int commentPositionCache = this.commentPosition;
        // Cleared so the holder is not reused by a later reply.
        this.holder = null;
        new Thread() {
            @Override
            public void run() {
                try {
                    MultipartBody.Builder builder = new HttpBody()
                            .add("user", My.user)
                            .add("command", "answer_send")
                            .add("id", answerObjIdCache)
                            .add("forum_id", forumId)
                            .add("content", content)
                            .add("type", answerType)
                            .getMultipartBuilder();
                    // Attaches the picked image with the same extension rule as comment.
                    if (!path.equals("")) {
                        File file = new File(path);
                        if (path.toLowerCase().endsWith(".gif")) {
                            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/gif"), file));
                        } else {
                            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                        }
                    }
                    MultipartBody body = builder.build();
                    String responseBody = Module.http(ANSWER_URL, body);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    runOnUiThread(() -> Module.ta(instance, msg));
                    if (code == 1) {
                        // Asks the comment adapter to refresh the replies of the comment at the
                        // snapshotted holder and position.
                        myListAdapter.loadNewAnswer((ForumQuery) instance, answerObjIdCache, holderCache, commentPositionCache);
                        // Replies count toward the post's comment total, so the counter rises by
                        // one here as well.
                        commentNum++;
                        path = "";
                        TextView comment = findViewById(R.id.comment);
                        runOnUiThread(() -> {
                            comment.setText(String.valueOf(commentNum));
                            cardView.setVisibility(View.GONE);
                            cardState = true;
                        });
                    }
                } catch (IOException e) {
                    // A network failure puts the draft text back; path is left as it was.
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络链接");
                        editText.setText(commentContent);
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Opens the image viewer on the first post image; image2 and image3 do the same for indexes 1
     * and 2 of imageList.
     */
    public void image1(View view) {
        loadImage(0);
    }

    public void image2(View view) {
        loadImage(1);
    }

    public void image3(View view) {
        loadImage(2);
    }

    private void loadImage(int position) {
        Module.loadImage(instance, imageList, position, rv);
    }

    /**
     * Opens the viewer for a single URL by wrapping it in a one-item list at index 0.
     */
    public void loadImage(String image) {
        ArrayList<String> list = new ArrayList<>();
        list.add(image);
        Module.loadImage(instance, list, 0, rv);
    }

    /**
     * Leaves reply mode: restores the default hint, empties the input, drops focus and hides the
     * keyboard; also serves as the close button handler, so the view argument is unused.
     */
    public void answerEnd(View view) {
        isAnswer = false;
        answerLayout.setVisibility(View.GONE);
        editText.setHint("评论你的看法");
        editText.setText("");
        editText.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Opens the action sheet for a comment or reply and hides the input card behind it. Delete is
     * offered when the viewer wrote the entry or owns the post; for example, with My.user "u1",
     * insertUser "u2" and post author "u1", the option is shown.
     */
    public void deleteStart(String insertUser) {
        isBottom = true;
        RelativeLayout commentDialogSpace = findViewById(R.id.bottomDialogSpace);
        LinearLayout commentDialogLayout = findViewById(R.id.bottomDialogLayout);
        CardView cardView = findViewById(R.id.editSpace);
        cardView.setVisibility(View.GONE);
        CardView deleteView = findViewById(R.id.commentDelete);
        if (insertUser.equals(My.user) || Objects.equals(user, My.user))
            deleteView.setVisibility(View.VISIBLE);
        else deleteView.setVisibility(View.GONE);
        Module.bottomStart(commentDialogSpace, commentDialogLayout);
    }

    /**
     * Closes the action sheet and brings the input card back; onBackPressed and copy also call it.
     */
    public void deleteEnd(View view) {
        isBottom = false;
        RelativeLayout commentDialogSpace = findViewById(R.id.bottomDialogSpace);
        LinearLayout commentDialogLayout = findViewById(R.id.bottomDialogLayout);
        CardView cardView = findViewById(R.id.editSpace);
        cardView.setVisibility(View.VISIBLE);
        Module.bottomEnd(commentDialogSpace, commentDialogLayout);
    }

    /**
     * Copies the text stored by inDelete or inAnswerDelete, then closes the sheet.
     */
    public void copy(View view) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", copyText);
        cmb.setPrimaryClip(mClipData);
        deleteEnd(null);
        Module.ta(instance, "复制成功");
    }

    /**
     * Chooses the delete request by answerType; any other value sends nothing, and the sheet
     * closes in every case.
     */
    public void delete(View view) {
        if (Objects.equals(answerType, "comment"))
            deleteComment();
        else if (Objects.equals(answerType, "answer"))
            deleteAnswer();
        deleteEnd(null);
    }

    /**
     * Deletes the comment whose id and list position were stored by inDelete, snapshotting both
     * before the thread starts.
     */
    private void deleteComment() {
        String objectId = this.answerObjId;
        int position = this.commentPosition;
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("id", objectId)
                            .add("command", "comment_delete")
                            .add("forum_id", forumId)
                            .build();
                    String responseBody = Module.http(COMMENT_URL, requestBody);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    runOnUiThread(() -> Module.ta(instance, msg));
                    if (code == 1) {
                        // One item fewer on the server, so the offset drops too: with 10 loaded,
                        // deleting one makes the next page start at 9.
                        num--;
                        // The server returns the new total comment count as "data", which becomes
                        // both the shown text and commentNum.
                        String data = json.getString("data");
                        TextView commentView = findViewById(R.id.comment);
                        runOnUiThread(() -> {
                            myListAdapter.removeItem(position);
                            commentView.setText(data);
                            commentNum = Integer.parseInt(data);
                            // When no loaded comments remain, the footer and counter are hidden
                            // and the empty view is shown.
                            if (num == 0) {
                                RelativeLayout commentSpace = findViewById(R.id.bottomSpace);
                                commentSpace.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                                commentView.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络链接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Deletes a reply using the id, position and adapter stored by inAnswerDelete; the adapter
     * field is cleared so it is not reused.
     */
    private void deleteAnswer() {
        String objectId = this.answerObjId;
        int position = this.answerPosition;
        AnswerAdapter adapter = this.answerAdapter;
        this.answerAdapter = null;
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("id", objectId)
                            .add("command", "answer_delete")
                            .build();
                    String responseBody = Module.http(ANSWER_URL, requestBody);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    runOnUiThread(() -> Module.ta(instance, msg));
                    if (code == 1) {
                        runOnUiThread(() -> {
                            // Lowers the reply count held on the parent comment's bean, found
                            // through the reply adapter's commentPosition.
                            myListAdapter.data.get(adapter.commentPosition).num--;
                            adapter.removeItem(position);
                            commentNum--;
                            TextView commentView = findViewById(R.id.comment);
                            // The counter drops by one from its shown value, for example "5"
                            // becomes "4", and commentNum drops with it.
                            commentView.setText(String.valueOf(Integer.parseInt(commentView.getText().toString()) - 1));
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络链接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Opens the post action sheet and hides the input card behind it.
     */
    public void deleteForumStart(View view) {
        isForumBottom = true;
        RelativeLayout forumDialogSpace = findViewById(R.id.forumDialogSpace);
        LinearLayout forumDialogLayout = findViewById(R.id.forumDialogLayout);
        CardView cardView = findViewById(R.id.editSpace);
        cardView.setVisibility(View.GONE);
        Module.bottomStart(forumDialogSpace, forumDialogLayout);
    }

    /**
     * Closes the post action sheet and brings the input card back.
     */
    public void deleteForumEnd(View view) {
        isForumBottom = false;
        RelativeLayout forumDialogSpace = findViewById(R.id.forumDialogSpace);
        LinearLayout forumDialogLayout = findViewById(R.id.forumDialogLayout);
        CardView cardView = findViewById(R.id.editSpace);
        cardView.setVisibility(View.VISIBLE);
        Module.bottomEnd(forumDialogSpace, forumDialogLayout);
    }

    /**
     * Closes the sheet, then asks the server to delete the post; on success it returns RESULT_OK
     * to the caller and finishes this screen.
     */
    public void deleteForum(View view) {
        deleteForumEnd(null);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("id", forumId)
                            .add("command", "forum_delete")
                            .build();
                    String responseBody = Module.http(FORUM_URL, requestBody);
                    JSONObject json = new JSONObject(responseBody);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    runOnUiThread(() -> Module.ta(instance, msg));
                    if (code == 1) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络链接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Opens the post author's profile; user is null until loadData has succeeded.
     */
    public void userHome(View view) {
        Intent intent = new Intent(instance, UserHome.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    /**
     * Lets the user pick one image, GIFs included and at compression quality 100, when storage
     * permission is granted; the chosen file becomes path and shows in the preview.
     */
    public void selectImage(View view) {
        if (Module.checkStoragePermission(context)) {
            EasyPhotos.createAlbum((FragmentActivity) instance, false, new GlideEngine())
                    .setPuzzleMenu(false)
                    .setGif(true)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            // Only the first selected path is used.
                            path = paths.get(0);
                            ImageView imgView = findViewById(R.id.img);
                            Glide.with(context).load(path).into(imgView);
                            ImageView delete = findViewById(R.id.deleteImage);
                            delete.setVisibility(View.VISIBLE);
                            imgSpace.setVisibility(View.VISIBLE);
                            // With an empty draft the TextWatcher will not fire, so the card is
                            // faded in here and cardState cleared to match.
                            if (editText.getText().toString().equals("")) {
                                cardState = false;
                                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                alphaAnimation.setDuration(500);
                                cardView.setVisibility(View.VISIBLE);
                                cardView.setAnimation(alphaAnimation);
                            }
                            // runOnUiThread from another thread posts the focus and keyboard
                            // request, so it runs after this callback has returned.
                            new Thread() {
                                @Override
                                public void run() {
                                    runOnUiThread(() -> {
                                        editText.requestFocus();
                                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                    });
                                }
                            }.start();
                        }
                    });
        } else {
            Module.ta(instance, "未开启存储权限");
        }
    }

    /**
     * Drops the picked image and hides the preview; with an empty draft the card is hidden and
     * cardState reset so the next keystroke fades it in again.
     */
    public void deleteImage(View view) {
        path = "";
        imgSpace.setVisibility(View.GONE);
        ImageView img = findViewById(R.id.deleteImage);
        img.setVisibility(View.GONE);
        if (editText.getText().toString().equals("")) {
            cardView.setVisibility(View.GONE);
            cardState = true;
        }
    }

    /**
     * Opens any user's profile; the adapters call it with the user of a tapped entry.
     */
    public void userHome(String user) {
        Intent intent = new Intent(context, UserHome.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    /**
     * Called by the comment adapter to start a reply to the comment at position: stores the
     * holder, position and id, sets answerType to "comment", puts the author's name in the hint
     * and opens the keyboard.
     */
    public void inAnswer(List<CommentBean> data, CommentAdapter.MyViewHolder holder, int position) {
        this.holder = holder;
        commentPosition = position;
        answerType = "comment";
        String name = data.get(position).name;
        editText.setHint("回复:" + name);
        editText.setText("");
        answerLayout.setVisibility(View.VISIBLE);
        answerObjId = data.get(position).id;
        isAnswer = true;
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called by the comment adapter to open the action sheet for the comment at position, storing
     * its text for copy and its id and position for delete.
     */
    public void inDelete(List<CommentBean> data, CommentAdapter.MyViewHolder holder, int position) {
        this.holder = holder;
        commentPosition = position;
        copyText = data.get(position).content;
        answerObjId = data.get(position).id;
        answerType = "comment";
        deleteStart(data.get(position).user);
    }

    /**
     * Opens the full-screen image viewer, scaling it up from the tapped view's bounds.
     */
    public void commentImageQuery(View view, String image) {
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("image", image);
        startActivity(intent, options.toBundle());

    }

    /**
     * Called to start a reply to another reply: stores answerPosition instead of commentPosition
     * and sets answerType to "answer", so answer sends that type to the server.
     */
    public void inAnswersAnswer(List<AnswerBean> data, CommentAdapter.MyViewHolder holder, int position) {
        this.holder = holder;
        answerPosition = position;
        answerType = "answer";
        String name = data.get(position).name;
        editText.setHint("回复:" + name);
        editText.setText("");
        answerLayout.setVisibility(View.VISIBLE);
        answerObjId = data.get(position).id;
        isAnswer = true;
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called to open the action sheet for a reply; keeps the reply adapter so deleteAnswer can
     * remove the row and reach the parent comment.
     */
    public void inAnswerDelete(List<AnswerBean> data, CommentAdapter.MyViewHolder holder, int position, AnswerAdapter adapter) {
        this.holder = holder;
        answerPosition = position;
        answerAdapter = adapter;
        copyText = data.get(position).content;
        answerObjId = data.get(position).id;
        answerType = "answer";
        deleteStart(data.get(position).user);
    }

    /**
     * Back closes the innermost open state first: reply mode, then the comment sheet, then the
     * post sheet, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (isAnswer) answerEnd(null);
        else if (isBottom) deleteEnd(null);
        else if (isForumBottom) deleteForumEnd(null);
        else instance.finish();
    }

    /**
     * Removes the keyboard listener added in loadKeyboard so the root view's observer no longer
     * holds it after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Handler for the close control; leaves without setting a result.
     */
    public void end(View view) {
        finish();
    }
}
