/*
 * Shows one forum post to an admin, loads its comments and praises page by page, and lets the
 * admin delete the post, a comment, a reply or a praise, or pin and unpin the post. Each server
 * action starts a new Thread that posts a form body to the single URL. The form's "command" field
 * picks the action, and the JSON reply carries a "code" (1 for success) and a "msg". Widget
 * changes go back through runOnUiThread. Comment and praise paging keep their own offsets (num,
 * praiseNum) and their own flags, which let a scroll to the bottom start the next page only after
 * a full page came back. Comment and reply deletes depend on type, operateId, commentPosition and
 * answerPosition being set before operateStart and delete run. Results reach the calling screen
 * through setResult extras named "setComment", "delete" and "setTop".
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.ApiForumPraiseAdapter;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiForumPraiseBean;
import com.BrariLin.project.ApiForumCommentAdapter;
import com.BrariLin.project.ApiForumCommentBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiForumQuery extends AppCompatActivity{

    /**
     * Each flag is true only when the last page of its list came back full, and it gates the
     * scroll-triggered load. Both start false, so nothing loads on scroll until a first full page
     * arrives.
     */
    private boolean isLoadMore,isLoadPraise;
    /**
     * Holds the post's image addresses in display order, so positions 0, 1 and 2 match image1,
     * image2 and image3. Only a successful loadData fills it.
     */
    private final ArrayList<String> imageList = new ArrayList<>();
    /**
     * isTop mirrors the server's pinned state as last read or set. isPraise and isOperate record
     * which overlay is open, so onBackPressed can close it before leaving.
     */
    private boolean isTop,isPraise,isOperate;
    /**
     * Null until the first loadComment(false) succeeds. The appending path of loadComment relies
     * on it already existing.
     */
    private ApiForumCommentAdapter myListAdapter;
    /**
     * comment is the displayed total, replies included, because deleteComment also subtracts the
     * removed comment's reply count. num is the count of comments loaded so far and is sent as the
     * "num" offset of the next page.
     */
    private int comment,num = 0;
    /**
     * Post id taken from the launching Intent's "id" extra. Every post-level request sends it.
     */
    private String id_2;
    /**
     * Indexes into the comment adapter and into that comment's nested reply adapter. They must be
     * set before delete runs.
     */
    public int commentPosition,answerPosition;
    /**
     * type selects the delete path ("comment" or anything else) and the delete button's label.
     * operateId is the id sent with that delete.
     */
    public String type,operateId;
    private RecyclerView list,rv,praiseList;
    private Context context;
    private Activity instance;
    /**
     * Serves as both the paging offset for praise_list and the count of praise rows loaded so far.
     * deletePraise lowers it so later offsets stay in step.
     */
    private int praiseNum = 0;
    /**
     * Page sizes the server is expected to return. A page of exactly this size means more rows may
     * follow.
     */
    private final int PAGE_NUM = 15,PRAISE_PAGE_NUM = 20;
    /**
     * All commands go to this one endpoint.
     */
    public final String URL = My.url + "main/backend/forum/AdminForum.php";
    /**
     * Created by the first loadPraise(false) each time the praise card opens. Appending and
     * deletePraise both use it.
     */
    private ApiForumPraiseAdapter praiseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_forum_query);

        // Kept so the anonymous Thread bodies can pass the Activity itself, since inside them this
        // refers to the Thread.
        instance = this;
        // The application context feeds Glide and the colour lookups, so those calls do not hold a
        // reference to this Activity.
        context = getApplicationContext();
        id_2 = getIntent().getStringExtra("id");

        ((GifImageView)findViewById(R.id.load)).setImageResource(R.drawable.load);
        ((GifImageView)findViewById(R.id.load2)).setImageResource(R.drawable.load);
        list = findViewById(R.id.list);
        rv = findViewById(R.id.rv);
        praiseList = findViewById(R.id.praiseList);

        ((NestedScrollView)findViewById(R.id.scroll)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only when the scroll view sits exactly at its bottom. isLoadMore is cleared
            // before the request so repeated scroll events at the bottom start only one load.
            // loadComment arms it again after a full page or a failed appended page.
            if(scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() && isLoadMore){
                isLoadMore = false;
                loadComment(true);
            }
        });

        // Drives praise paging the same way the NestedScrollView listener drives comment paging,
        // but it fires when scrolling settles.
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is RecyclerView's idle state, and canScrollVertically(1) returning false
                // means the list cannot move further down, so it sits at its end.
                if(newState == 0 && !praiseList.canScrollVertically(1) && isLoadPraise){
                    // Cleared before the request so another idle event at the bottom cannot start
                    // a second load of the same page.
                    isLoadPraise = false;
                    loadPraise(true);
                }
            }
        };
        praiseList.addOnScrollListener(onScrollListener);

        // Post details and the first comment page load on separate threads, and either can finish
        // first. Their results touch different views.
        loadData();
        // false builds a new adapter, so it must come before any appended page can arrive.
        loadComment(false);
    }

    /**
     * With isNewList false, the parsed page replaces the list's adapter. With true, it is appended
     * to the existing myListAdapter. The result feeds num, isLoadMore and the bottom marker.
     */
    private void loadComment(boolean isNewList){
        new Thread(){
            public void run(){
                try {
                    // The offset num tells the server where the next page starts: 0 for the first
                    // page, then the running total.
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("num",String.valueOf(num))
                            .add("command","comment_list")
                            .add("id",id_2)
                            .build();
                    // A blocking network call, which is why it runs on this worker thread and
                    // never on the UI thread.
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    if(code == 1){
                        List<Map<String,String>> jsonData;
                        List<ApiForumCommentBean> data = new ArrayList<>();
                        String getList = jsonObject.getString("data");
                        // The "data" field is itself a JSON array string, and Gson turns it into
                        // maps whose values are all strings.
                        jsonData = new Gson().fromJson(getList, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int size = jsonData.size();
                        // With PAGE_NUM 15: a 15-row first page sets isLoadMore true and num 0→15;
                        // a following 7-row page sets it false and num 15→22, so scrolling loads
                        // no more.
                        isLoadMore = size == PAGE_NUM;
                        num += size;
                        // The bottom marker shows after a partial, non-empty page or an empty
                        // appended page. An empty or full first page hides it. A full appended
                        // page leaves it as it was.
                        if(size < PAGE_NUM && (size > 0 || isNewList)) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        else if(!isNewList) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        for(Map<String, String> map : jsonData) {
                            ApiForumCommentBean bean = new ApiForumCommentBean();
                            bean.id = map.get("id");
                            bean.head = Module.filter(map.get("head"));
                            bean.name = map.get("name");
                            bean.user = map.get("user");
                            bean.content = map.get("content");
                            bean.time = map.get("time");
                            // answer is the comment's reply count as an int. deleteComment later
                            // subtracts it from the total comment count.
                            bean.answer = Integer.parseInt(Objects.requireNonNull(map.get("answer")));
                            data.add(bean);
                        }
                        runOnUiThread(() -> {
                            // Appending depends on myListAdapter having been created by an earlier
                            // successful first-page call.
                            if(isNewList)myListAdapter.addData(data);
                            else{
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                list.setLayoutManager(manager);
                                myListAdapter = new ApiForumCommentAdapter(data,instance);
                                list.setAdapter(myListAdapter);
                            }
                        });
                    }else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            // Re-arms loading only for appended pages, so the next scroll to the
                            // bottom retries the same offset. A failed first page leaves paging
                            // off.
                            if(isNewList) isLoadMore = true;
                        });
                    }
                }catch (IOException e){
                    // Same retry rule as the other failure branches, but the flag is set on the
                    // worker thread rather than in the posted runnable.
                    if(isNewList) isLoadMore = true;
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e2){
                    runOnUiThread(() -> {
                        Module.ta(instance,"请求数据加载失败");
                        if(isNewList) isLoadMore = true;
                    });
                }
            }
        }.start();
    }

    private void loadData(){
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        // The loading overlay shows now and is hidden by the last runOnUiThread in run, whatever
        // the outcome.
        loadSpace.setVisibility(View.VISIBLE);
        new Thread(){
            public void run(){
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command","forum_query")
                            .add("id",id_2)
                            .build();
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    if(code == 1){
                        // "data" holds a nested JSON object encoded as a string, so it is parsed a
                        // second time.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        String head = Module.filter(data.getString("head"));
                        String image_1 = Module.filter(data.getString("image_1"));
                        String image_2 = Module.filter(data.getString("image_2"));
                        String image_3 = Module.filter(data.getString("image_3"));
                        String name = data.getString("name");
                        String title = data.getString("title");
                        String content = data.getString("content");
                        String time = data.getString("time");
                        String watch = data.getString("watch");
                        String praise = data.getString("praise");
                        // Stored in the field so the delete handlers can lower it and report it
                        // back through setResult.
                        comment = data.getInt("comment");
                        // The server marks a pinned post with the string "1". Any other value
                        // counts as unpinned.
                        isTop = data.getString("top").equals("1");

                        runOnUiThread(() -> {
                            ((TextView)findViewById(R.id.name)).setText(name);
                            ((TextView)findViewById(R.id.title)).setText(title);
                            ((TextView)findViewById(R.id.content)).setText(content);
                            ((TextView)findViewById(R.id.watch)).setText(watch);
                            ((TextView)findViewById(R.id.praise)).setText(praise);
                            ((TextView)findViewById(R.id.comment)).setText(String.valueOf(comment));
                            ((TextView)findViewById(R.id.time)).setText(time);

                            // Same pinned/unpinned view toggle that setTop repeats after a
                            // successful change.
                            CardView top = findViewById(R.id.top);
                            TextView topText = findViewById(R.id.topText);
                            if(isTop){
                                top.setVisibility(View.VISIBLE);
                                topText.setText("取消置顶");
                                topText.setTextColor(ContextCompat.getColor(context,R.color.red));
                            }else {
                                top.setVisibility(View.GONE);
                                topText.setText("置顶帖子");
                                topText.setTextColor(ContextCompat.getColor(context,R.color.light_blue));
                            }

                            // Module.getImageSize(1, …) sizes the two-image layout and
                            // getImageSize(2, …) the three-image layout. The single-image case
                            // keeps the view's own size.
                            int size_1 = Module.getImageSize(1,context);
                            int size_2 = Module.getImageSize(2,context);
                            ImageView imageView = findViewById(R.id.head);
                            ImageView imageView1 = findViewById(R.id.image_1);
                            ImageView imageView2 = findViewById(R.id.image_2);
                            ImageView imageView3 = findViewById(R.id.image_3);
                            Glide.with(context)
                                    .load(head)
                                    .apply(My.requestOptions)
                                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                    .into(imageView);
                            // An image slot whose filtered value equals My.url counts as empty.
                            // Example: image_1 set and image_2 empty gives the one-image branch;
                            // image_2 set and image_3 empty gives two; image_3 set gives three. If
                            // all three slots are empty, no branch runs and imageList stays empty.
                            if(!Objects.equals(image_1, My.url) && Objects.equals(image_2, My.url)){
                                Glide.with(context)
                                        .load(image_1)
                                        .apply(My.requestOptions)
                                        .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                        .into(imageView1);
                                // Only the single-image case loads through Glide directly, so this
                                // view keeps its layout size and scale type.
                                imageList.add(image_1);
                            }else if(!Objects.equals(image_2, My.url) && Objects.equals(image_3, My.url)){
                                imageList.add(image_1);
                                imageList.add(image_2);
                                // Center crop lets each picture fill the square that setImage
                                // gives the view.
                                imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView2.setVisibility(View.VISIBLE);
                                setImage(imageView1,size_1,image_1);
                                setImage(imageView2,size_1,image_2);
                            }else if(!Objects.equals(image_3, My.url)){
                                imageList.add(image_1);
                                imageList.add(image_2);
                                imageList.add(image_3);
                                imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView2.setVisibility(View.VISIBLE);
                                imageView3.setVisibility(View.VISIBLE);
                                setImage(imageView1,size_2,image_1);
                                setImage(imageView2,size_2,image_2);
                                setImage(imageView3,size_2,image_3);
                                imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView2.setVisibility(View.VISIBLE);
                                imageView3.setVisibility(View.VISIBLE);
                            }
                        });
                    }else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,msg));
                    }
                }catch (IOException e){
                    // On a network failure the content area shows an error view whose action calls
                    // loadData again.
                    runOnUiThread(() -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> loadData()));
                }catch (JSONException e2){
                    // On a parse failure the error view gets an empty action, so it wires up no
                    // reload.
                    runOnUiThread(() -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error)));
                }
                // The catch blocks do not return, so this always runs and hides the overlay after
                // success, server error or failure.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Resizes the view to a size × size square before loading, so the grid cells match. Glide
     * caches both the source and the transformed image on disk.
     */
    private void setImage(ImageView imageView,int size,String image){
        ViewGroup.LayoutParams layoutParams1 = imageView.getLayoutParams();
        layoutParams1.width = size;
        layoutParams1.height = size;
        imageView.setLayoutParams(layoutParams1);
        Glide.with(context)
                .load(image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(imageView);
    }

    /**
     * The image1, image2 and image3 handlers map to positions 0, 1 and 2 of imageList.
     */
    public void image1(View view){
        loadImage(0);
    }

    public void image2(View view){
        loadImage(1);
    }

    public void image3(View view){
        loadImage(2);
    }

    private void loadImage(int position){
        // Hands the full image list, the tapped index and rv to Module.loadImage.
        Module.loadImage(instance,imageList,position,rv);
    }

    /**
     * type must be set and non-null before this call, because equals is called on it. It labels
     * the delete button and opens the bottom operation panel.
     */
    public void operateStart(){
        isOperate = true;
        TextView delete = findViewById(R.id.delete);
        if(type.equals("comment"))delete.setText("删除评论");
        else if(type.equals("answer"))delete.setText("删除回复");
        Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * The View argument is unused, so the code calls this with null after a delete succeeds and
     * from onBackPressed.
     */
    public void operateEnd(View view){
        isOperate = false;
        Module.bottomEnd(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }

    /**
     * Any type other than "comment" is treated as a reply delete.
     */
    public void delete(View view){
        if(type.equals("comment"))deleteComment();
        else deleteAnswer();
    }

    /**
     * Deletes the comment at operateId, then updates the list and totals at commentPosition.
     */
    private void deleteComment(){
        new Thread(){
            public void run(){
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command","comment_delete")
                            .add("id",operateId)
                            .build();
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    // msg is read before the code is checked, so both success and failure show the
                    // server's message.
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance,msg);
                        if(code == 1){
                            // The reply count is read before removeItem, because afterwards
                            // commentPosition no longer points at this comment. Example: total 10
                            // and the removed comment had 3 replies gives 10 − 1 − 3 = 6.
                            int answer = myListAdapter.data.get(commentPosition).answer;
                            myListAdapter.removeItem(commentPosition);
                            comment--;
                            comment -= answer;
                            ((TextView)findViewById(R.id.comment)).setText(String.valueOf(comment));
                            operateEnd(null);
                            // Each successful delete replaces the pending result, so the caller
                            // receives only the latest count, as a string.
                            Intent intent = new Intent();
                            intent.putExtra("setComment",true);
                            intent.putExtra("comment",String.valueOf(comment));
                            setResult(RESULT_OK,intent);
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Removes one reply. It lowers the parent comment's num and answer, drops the row at
     * answerPosition from that comment's nested adapter, and lowers the total by exactly 1.
     */
    private void deleteAnswer(){
        new Thread(){
            public void run(){
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command","answer_delete")
                            .add("id",operateId)
                            .build();
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance,msg);
                        if(code == 1){
                            myListAdapter.data.get(commentPosition).num--;
                            myListAdapter.data.get(commentPosition).answer--;
                            myListAdapter.data.get(commentPosition).myListAdapter.removeItem(answerPosition);
                            comment--;
                            ((TextView)findViewById(R.id.comment)).setText(String.valueOf(comment));
                            operateEnd(null);
                            Intent intent = new Intent();
                            intent.putExtra("setComment",true);
                            intent.putExtra("comment",String.valueOf(comment));
                            setResult(RESULT_OK,intent);
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * The request thread starts only after the confirmation dialog is accepted. On success the
     * screen returns a "delete" flag and finishes.
     */
    public void deleteForum(View view){
        Module.dialog(this, "确定要删除该帖子？", () -> new Thread(){
            public void run(){
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command","forum_delete")
                            .add("id",id_2)
                            .build();
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance,msg);
                        if(code == 1){
                            Intent intent = new Intent();
                            intent.putExtra("delete",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start(),"删除");

    }

    /**
     * The requested state is the opposite of isTop: a pinned post sends "0" and an unpinned one
     * sends "1". The dialog prompt and button label are chosen to match.
     */
    public void setTop(View view){
        String state,msg,msg2;
        if(isTop){
            msg = "是否确定要取消置顶？";
            state = "0";
            msg2 = "取消置顶";
        }else {
            msg = "是否确定要置顶帖子？";
            state = "1";
            msg2 = "置顶";
        }
        Module.dialog(this, msg, () -> new Thread(){
            public void run(){
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command","top_set")
                            .add("state",state)
                            .add("id",id_2)
                            .build();
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    // This msg is the server's reply. It shadows the dialog prompt of the same
                    // name from the enclosing method.
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance,msg);
                        if(code == 1){
                            // isTop is taken from the requested state only after a successful
                            // reply, not read back from the server.
                            isTop = state.equals("1");
                            Intent intent = new Intent();
                            intent.putExtra("setTop",true);
                            setResult(RESULT_OK,intent);

                            CardView top = findViewById(R.id.top);
                            TextView topText = findViewById(R.id.topText);
                            if(isTop){
                                top.setVisibility(View.VISIBLE);
                                topText.setText("取消置顶");
                                topText.setTextColor(ContextCompat.getColor(context,R.color.red));
                            }else {
                                top.setVisibility(View.GONE);
                                topText.setText("置顶帖子");
                                topText.setTextColor(ContextCompat.getColor(context,R.color.light_blue));
                            }
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start(),msg2);
    }

    /**
     * Opens the praise card. The displayed count decides whether a request is needed: "0" shows
     * the empty view at once.
     */
    public void praise(View view){
        isPraise = true;
        Module.cardStart(findViewById(R.id.praiseSpace));
        // The praise TextView must hold a plain integer string. deletePraise also parses it.
        String myPraise = ((TextView) findViewById(R.id.praise)).getText().toString();
        GifImageView gifImageView = findViewById(R.id.load2);
        LinearLayout emptySpace = findViewById(R.id.emptySpace);
        if(myPraise.equals("0")){
            gifImageView.setVisibility(View.GONE);
            emptySpace.setVisibility(View.VISIBLE);
            praiseList.setVisibility(View.GONE);
        }else{
            gifImageView.setVisibility(View.VISIBLE);
            emptySpace.setVisibility(View.GONE);
            // Resetting the offset and passing false rebuilds the list from the first page each
            // time the card opens.
            praiseNum = 0;
            loadPraise(false);
        }
    }

    /**
     * The View argument is unused. onBackPressed calls this with null.
     */
    public void endPraise(View view){
        isPraise = false;
        Module.cardEnd(findViewById(R.id.praiseSpace));
    }

    /**
     * Pages the post's praises exactly as loadComment pages comments, using praiseNum,
     * isLoadPraise and PRAISE_PAGE_NUM in their place.
     */
    private void loadPraise(boolean isNewList){
        new Thread(){
            public void run(){
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command","praise_list")
                            .add("num",String.valueOf(praiseNum))
                            .add("id",id_2)
                            .build();
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    if(code == 1){
                        String getList = jsonObject.getString("data");
                        List<Map<String,String>> jsonData;
                        List<ApiForumPraiseBean> data = new ArrayList<>();
                        jsonData = new Gson().fromJson(getList, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int size = jsonData.size();
                        // With PRAISE_PAGE_NUM 20: a first page of 20 arms loading and sets
                        // praiseNum to 20; a first page of 4 leaves it off and shows the bottom
                        // marker.
                        isLoadPraise = size == PRAISE_PAGE_NUM;
                        praiseNum += size;
                        LinearLayout emptySpace = findViewById(R.id.emptySpace);
                        // Only a first page switches between the empty view and the list. Appended
                        // pages leave them as they are.
                        if(size == 0 && !isNewList){
                            runOnUiThread(() -> {
                                emptySpace.setVisibility(View.VISIBLE);
                                praiseList.setVisibility(View.GONE);
                            });
                        }else if(size > 0 && !isNewList){
                           runOnUiThread(() -> {
                               emptySpace.setVisibility(View.GONE);
                               praiseList.setVisibility(View.VISIBLE);
                           });
                        }
                        if(size < PRAISE_PAGE_NUM && (size > 0 || isNewList)) runOnUiThread(() -> findViewById(R.id.praiseBottomSpace).setVisibility(View.VISIBLE));
                        else if(!isNewList) runOnUiThread(() -> findViewById(R.id.praiseBottomSpace).setVisibility(View.GONE));
                        for(Map<String, String> map : jsonData) {
                            ApiForumPraiseBean bean = new ApiForumPraiseBean();
                            bean.id = map.get("id");
                            bean.user = map.get("user");
                            // The head value is stored as returned, without the Module.filter step
                            // that comments and the post use.
                            bean.head = map.get("head");
                            bean.name = map.get("name");
                            data.add(bean);
                        }
                        runOnUiThread(() -> {
                            if(isNewList)praiseAdapter.addData(data);
                            else{
                                LinearLayoutManager manager = new LinearLayoutManager(instance);
                                praiseList.setLayoutManager(manager);
                                praiseAdapter = new ApiForumPraiseAdapter(data,instance);
                                praiseList.setAdapter(praiseAdapter);
                            }
                        });
                    }else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            if(isNewList) isLoadPraise = true;
                        });
                    }
                }catch (IOException e){
                    runOnUiThread(() -> {
                        Module.ta(instance,"请检查网络连接");
                        if(isNewList) isLoadPraise = true;
                    });
                }catch (JSONException e2){
                    runOnUiThread(() -> {
                        Module.ta(instance,"请求数据加载失败");
                        if(isNewList) isLoadPraise = true;
                    });
                }
                // Hides the spinner after every outcome, because none of the branches above return
                // early.
                GifImageView gifImageView = findViewById(R.id.load2);
                runOnUiThread(() -> gifImageView.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Deletes praise id, then removes the row at position and lowers both praiseNum and the
     * displayed praise count. Example: after a 20-row page, one delete leaves praiseNum 19, so the
     * next page request asks from offset 19.
     */
    public void deletePraise(String id,int position){
        new Thread(){
            public void run(){
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command","praise_delete")
                            .add("id",id)
                            .build();
                    String getData = Module.http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(getData);
                    int code = jsonObject.getInt("code");
                    if(code == 1){
                        runOnUiThread(() -> {
                            praiseNum--;
                            praiseAdapter.removeItem(position);
                            TextView praiseView = findViewById(R.id.praise);
                            // The displayed total drops by one, parsed from the view's own text.
                            praiseView.setText(String.valueOf(Integer.parseInt(praiseView.getText().toString()) - 1));
                            // The empty view appears when no loaded rows remain, judged by
                            // praiseNum and not by the server total.
                            if(praiseNum == 0){
                                findViewById(R.id.emptySpace).setVisibility(View.VISIBLE);
                                findViewById(R.id.praiseBottomSpace).setVisibility(View.GONE);
                                praiseList.setVisibility(View.GONE);
                            }
                        });
                    }else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,msg));
                    }
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e2){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
                // The adapter's updateItem runs for this position after success, a server error or
                // an exception alike.
                runOnUiThread(() -> praiseAdapter.updateItem(position));
            }
        }.start();
    }

    /**
     * Back first closes the operation panel, then the praise card, and leaves the screen only when
     * neither is open.
     */
    @Override
    public void onBackPressed(){
        if(isOperate)operateEnd(null);
        else if(isPraise)endPraise(null);
        else finish();
    }

    public void end(View view){
        finish();
    }
}
