/*
 * Shows the signed-in user's own profile page. On create it may resize the header for wide screens
 * or tall status bars, then posts two requests on background threads: one for the profile fields
 * and one for pages of the user's posts. Results are applied on the UI thread. Scrolling fades in
 * a white top bar, and reaching the bottom requests the next page. Clicks open the background,
 * profile-edit and post-detail screens with request codes 1, 2 and 3, and onActivityResult applies
 * their changes and gathers them into one result intent for the caller.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.UserForumBean;
import com.BrariLin.project.UserForumListAdapter;
import com.bumptech.glide.Glide;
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

public class MyHome extends AppCompatActivity {

    /**
     * Offset sent as "num" with each post request. It grows by each page's size and drops by one
     * per deletion in case 3, so it counts the posts now listed. Example: pages of 10 and then 4
     * give 14.
     */
    private int num = 0;

    /**
     * Profile values filled by loadData, replaced field by field in case 2 of onActivityResult,
     * and sent to the edit screen by edit. userID is read from the response's "privacy" field.
     */
    private int userGender;
    private int userID;
    private String headUrl;
    private String backgroundImage;
    private String userSignature;
    private String userLabel;
    private String userName;
    /**
     * True only after a page of exactly 10 posts arrives. The scroll listener clears it before
     * asking for more, so resting at the bottom starts one request. Every load-more failure sets
     * it back to true so the user can retry by scrolling.
     */
    private boolean isLoadMore;
    /**
     * Not assigned in this class; case 3 of onActivityResult removes the adapter item at this
     * index.
     */
    public int position;

    /**
     * Header sizes in pixels; loadBack may replace both before top reads them.
     */
    private int headSpaceTop = 390;
    private int backHeight = 600;

    /**
     * When true, top adds the status bar height to headSpaceTop; loadBack clears it on wide
     * screens.
     */
    private boolean addHeight = true;
    /**
     * True while the top bar has its light-on-transparent look. Lets the scroll listener switch
     * styles once per crossing of alpha 200 instead of on every scroll event.
     */
    private boolean isUpdateText = true;

    private RecyclerView rv;
    private ImageView back;
    private RecyclerView listObj;
    private Context context;
    /**
     * One result intent shared by every onActivityResult call. Extras from background and profile
     * changes pile up here, so the caller receives all changes made during this visit, not just
     * the last one.
     */
    private Intent intent;
    private Activity instance;
    //动态对象
    private UserForumListAdapter userForumListAdapter;
    //动态数据
    private List<UserForumBean> data;
    //解析数组
    private Gson gson;

    /**
     * Both requests go to this endpoint; the "command" field ("data" or "forum") selects the
     * reply.
     */
    private final String URL = My.url + "main/user/UserOperate.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_home);
        instance = this;
        context = getApplicationContext();
        intent = new Intent();

        //兼容
        Module.windowWhite(this);

        //获取控件对象
        back = findViewById(R.id.back);
        ImageView edit = findViewById(R.id.edit);
        rv = findViewById(R.id.rv);
        TextView tUser = findViewById(R.id.user);

        //设置用户
        tUser.setText(My.user);

        //加载背景
        loadBack();

        //兼容手机
        int statusBarHeight = Module.getStatusBarHeight(Home.instance);
        // Runs only when the status bar is taller than 120 or the width exceeds 1400. loadBack has
        // already run, so top sees any widened header values; otherwise the layout's own sizes
        // stay.
        if (statusBarHeight > 120 || My.width > 1400)
            top(statusBarHeight);

        //网络加载本地资源
        Glide.with(context).load(My.url+"file/public/back.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(back);
        Glide.with(context).load(My.url+"file/public/edit_user.png").into(edit);

        //获取动态列表对象
        listObj = findViewById(R.id.forumList);

        //顶部区域
        RelativeLayout topSpace = findViewById(R.id.topSpace);
        TextView endText = findViewById(R.id.endText);
        LinearLayout headTopSpace = findViewById(R.id.headTopSpace);
        NestedScrollView scrollView = findViewById(R.id.ggg);

        // Fades the top bar in as the page scrolls and triggers paging at the bottom.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

            // Example: scrollY 300 gives alpha 150, a half-opaque white bar. From scrollY 512 up,
            // alpha exceeds 255 and the block is skipped, so the bar keeps its last color. scrollY
            // 0 or 1 gives alpha 0 and is also skipped.
            int alpha = scrollY / 2;

            if(alpha > 0 && alpha <= 255) {

                // Scrolling upward with alpha under 50 (scrollY below 100) forces full
                // transparency. Events at scrollY 0 or 1 never reach this block, so without this a
                // faint tint could remain at the top.
                if(alpha < 50 && scrollY < oldScrollY) alpha = 0;

                topSpace.setBackgroundColor(ColorUtils.setAlphaComponent(Color.WHITE, alpha));

                // Above 200 (scrollY 400 or more) text turns black, the head and edit cards swap,
                // and the status bar turns dark on API 23+. Any lower alpha in range reverts all
                // three, once.
                if(alpha > 200) {

                    if(isUpdateText) {

                        isUpdateText = false;

                        endText.setTextColor(ContextCompat.getColor(context, R.color.black));

                        Module.cardStart(headTopSpace);
                        Module.cardEnd(edit);

                        //修改状态栏颜色
                        if(Build.VERSION.SDK_INT >= 23) Module.windowBlack(this);
                    }

                } else if(!isUpdateText) {

                    isUpdateText = true;

                    endText.setTextColor(ContextCompat.getColor(context, R.color.white));

                    Module.cardEnd(headTopSpace);
                    Module.cardStart(edit);

                    Module.windowWhite(this);
                }
            }

            // Equality holds only at the very end of the content. isLoadMore is cleared first so
            // repeated bottom events do not start duplicate requests.
            if (scrollY == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight() && isLoadMore) {
                isLoadMore = false;
                loadForum(true);
            }
        });

        //加载数据
        loadData();

        //加载动态
        loadForum(false);
    }

    /**
     * 加载数据
     */
    private void loadData() {

        // The dialog opened here is closed at the end of run, after success, a server error code,
        // or either caught exception.
        Module.loadDialog(instance);
        new Thread() {
            @Override
            public void run() {
                try {

                    // Reply is JSON with "code"; 1 means success and "data" holds the profile
                    // object, otherwise "msg" holds the text to show.
                    RequestBody post = new HttpBody().add("user", My.user).add("command", "data").build();
                    String result = Module.http(URL, post);
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");

                    if (code == 1) {

                        JSONObject mapLabel = new JSONObject(object.getString("data"));
                        // Views are only touched on the UI thread. A missing profile key there
                        // shows a toast with the JSON error message.
                        runOnUiThread(() -> {

                            try {

                                //用户资料
                                userName = mapLabel.getString("name");
                                userGender = mapLabel.getInt("gender");
                                userLabel = mapLabel.getString("label");
                                userSignature = mapLabel.getString("signature");
                                userID = mapLabel.getInt("privacy");

                                //备注
                                String mark = mapLabel.getString("mark");

                                //加载背景
                                ImageView back = findViewById(R.id.back);
                                Glide.with(context).load(Module.filter(mapLabel.getString("back"))).into(back);
                                // Keeps the raw value, not the Module.filter result used for
                                // display, so back() hands the background screen the server's own
                                // string.
                                backgroundImage = mapLabel.getString("back");

                                //加载头像
                                ImageView head = findViewById(R.id.head);
                                headUrl = mapLabel.getString("head");
                                Glide.with(context).load(Module.filter(headUrl)).into(head);
                                // After both views have loaded, the headUrl check below may
                                // replace the address with a larger-size one built from My.user.
                                // That affects only myHead and edit, not the images already shown.
                                Glide.with(context).load(Module.filter(headUrl)).into((ImageView) findViewById(R.id.headTop));
                                //QQ头像换成大图
                                if (headUrl.contains("http://q1.qlogo.cn/g?b=qq"))
                                    headUrl = "http://q1.qlogo.cn/g?b=qq&nk=" + My.user + "&s=640";

                                //加载性别图标
                                ImageView genderObj = findViewById(R.id.gender);
                                // Gender 0 loads the boy icon; any other value loads the girl
                                // icon.
                                if (userGender == 0)
                                    Glide.with(context).load(My.url + "file/public/boy.png").into(genderObj);
                                else
                                    Glide.with(context).load(My.url + "file/public/girl.png").into(genderObj);

                                //设置个人资料
                                ((TextView) findViewById(R.id.name)).setText(userName);
                                ((TextView) findViewById(R.id.nameTop)).setText(userName);
                                ((TextView) findViewById(R.id.address)).setText(mapLabel.getString("address"));
                                // An empty label or signature leaves the layout's default text in
                                // place.
                                if (!userLabel.equals("")) ((TextView) findViewById(R.id.label)).setText(userLabel);
                                if (!userSignature.equals("")) ((TextView) findViewById(R.id.signature)).setText(userSignature);

                                //加载备注
                                //判断是否存在备注
                                if (!mark.equals("")) {
                                    ((TextView) findViewById(R.id.mark)).setText(mark);
                                    // The mark row appears only for a non-empty mark; otherwise it
                                    // stays as the layout sets it.
                                    findViewById(R.id.markSpace).setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                Toast.makeText(instance, "错误:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {

                        // Any code other than 1 shows the server's own message.
                        String msg = object.getString("msg");

                        //提示
                        runOnUiThread(() -> Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show());
                    }

                } catch (IOException e) {
                    // A network failure and unparsable JSON get different toasts; both still reach
                    // endDialog below.
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                Module.endDialog();
            }
        }.start();
    }

    /**
     * 加载动态
     */
    private void loadForum(boolean loadMore) {

        // loadMore false loads the first page, sets empty or list visibility and installs a new
        // adapter; true appends one page to the existing adapter.
        new Thread() {
            @Override
            public void run() {
                try {

                    //请求POST
                    RequestBody post = new HttpBody().add("user", My.user).add("command", "forum").add("to_user", My.user).add("num", Integer.toString(num)).build();

                    //发送请求
                    String result = Module.http(URL, post);
                    JSONObject object = new JSONObject(result);

                    //获取状态码
                    int code = object.getInt("code");

                    //判断是否请求成功
                    if (code == 1) {

                        //动态数组
                        MyHome.this.data = new ArrayList<>();

                        //获取数据
                        String data = object.getString("data");

                        //创建解析器
                        gson = new Gson();
                        // Every value arrives as a string; time and praise_state are converted to
                        // numbers below.
                        List<Map<String, String>> list = gson.fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());

                        //判断是否有动态
                        int size = list.size();

                        //判断是否还有动态可加载
                        isLoadMore = size == 10;

                        //动态数量
                        num += size;

                        // Page size is taken as 10. isLoadMore, set above, stays true only for a
                        // full page, and num advances by size. bottomSpace is shown for any short
                        // non-empty page, and for an empty load-more page. Examples: a first page
                        // of 4 shows it; a first page of 10 does not; a load-more page of 0 shows
                        // it.
                        runOnUiThread(() -> {

                            //判断是否存在动态
                            if (size > 0 && !loadMore) {
                                findViewById(R.id.emptySpace).setVisibility(View.GONE);
                                listObj.setVisibility(View.VISIBLE);
                            } else if (size == 0 && !loadMore) {
                                findViewById(R.id.emptySpace).setVisibility(View.VISIBLE);
                                listObj.setVisibility(View.GONE);
                            }

                            //加载底部事件
                            if ((size > 0 && size != 10) || (loadMore && size != 10))
                                (findViewById(R.id.bottomSpace)).setVisibility(View.VISIBLE);
                        });

                        //循环添加
                        for (Map<String, String> map : list) {

                            String content = map.get("content");
                            //处理时间
                            String time = Module.strToTime(Long.parseLong(map.get("time")));
                            // praise_state 1 picks the praise_2 image; any other number picks
                            // praise_1.
                            String praiseImg;
                            //点赞
                            int ps = Integer.parseInt(map.get("praise_state"));
                            if(ps == 1)
                                praiseImg = My.url+"file/public/praise_2.png";
                            else
                                praiseImg = My.url+"file/public/praise_1.png";

                            //图片处理
                            String image_1 = Module.filter(map.get("image_1"));
                            // Post images pass through Module.filter like the head and background
                            // addresses.
                            String image_2 = Module.filter(map.get("image_2"));
                            String image_3 = Module.filter(map.get("image_3"));

                            //创建对象保存数据
                            UserForumBean bean = new UserForumBean();
                            bean.content = content;
                            bean.image_1 = image_1;
                            bean.image_2 = image_2;
                            bean.image_3 = image_3;
                            bean.praiseImg = praiseImg;
                            bean.praise = map.get("praise");
                            bean.comment = map.get("comment");
                            bean.time = time;
                            bean.id = map.get("id");

                            // MyHome.this.data is replaced with a new list at the start of each
                            // successful reply, so it holds only this page's posts; addData
                            // appends exactly these.
                            MyHome.this.data.add(bean);
                        }

                        // On the first page the manager and adapter are built on the worker thread
                        // and attached on the UI thread. The adapter is kept in a field for later
                        // addData and removeItem calls.
                        if(!loadMore) {

                            //创建管理器
                            LinearLayoutManager manager = new LinearLayoutManager(instance);
                            runOnUiThread(() -> listObj.setLayoutManager(manager));

                            userForumListAdapter = new UserForumListAdapter(MyHome.this.data, instance, "MyHome");
                            runOnUiThread(() -> listObj.setAdapter(userForumListAdapter));

                        } else {
                            runOnUiThread(() -> userForumListAdapter.addData(MyHome.this.data));
                        }

                    } else {

                        String msg = object.getString("msg");

                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // On a load-more request, re-enables paging so the next scroll to the
                            // bottom retries.
                            if(loadMore) isLoadMore = true;
                        });
                    }

                } catch (IOException e) {

                    // If loading more fails, a toast appears and paging is re-enabled. On a
                    // first-page failure, contentSpace shows an error view whose retry calls
                    // loadForum(false) again.
                    runOnUiThread(() -> {

                        //请求失败
                        if(loadMore) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else
                            Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> loadForum(false));
                    });

                } catch (JSONException e) {

                    // A first-page parse failure shows the json_error text with a retry that does
                    // nothing.
                    runOnUiThread(() -> {

                        //请求失败
                        if(loadMore) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else
                            Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                    });
                }
            }
        }.start();
    }

    /**
     * 回调
     * @param requestCode
     * 1：更换背景
     * 2：资料设置
     * 3：动态查询
     * @param resultCode
     * 状态码
     * @param data
     * 传递数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                // The new background address is shown without Module.filter and forwarded to the
                // caller under backSet and back.
                case 1:
                    //更换背景
                    String share = data.getStringExtra("back");

                    //加载图片
                    Glide.with(context).load(share).into(back);

                    //回传数据
                    intent.putExtra("backSet", true);
                    intent.putExtra("back", share);
                    setResult(RESULT_OK, intent);
                    break;

                // Each flag is checked on its own, so one reply may carry several changes. Only
                // head and name are forwarded to the caller; the rest update local fields and
                // views.
                case 2:
                    //资料设置
                    if (data.getBooleanExtra("headSet", false)) {
                        headUrl = data.getStringExtra("head");
                        ImageView head = findViewById(R.id.head);
                        Glide.with(context).load(headUrl).into(head);
                        Glide.with(context).load(headUrl).into((ImageView) findViewById(R.id.headTop));

                        intent.putExtra("headSet", true);
                        intent.putExtra("head", headUrl);
                    }
                    if (data.getBooleanExtra("nameSet", false)) {
                        userName = data.getStringExtra("name");
                        ((TextView) findViewById(R.id.name)).setText(userName);
                        ((TextView) findViewById(R.id.nameTop)).setText(userName);

                        intent.putExtra("nameSet", true);
                        intent.putExtra("name", userName);
                    }
                    if (data.getBooleanExtra("genderSet", false)) {
                        userGender = data.getIntExtra("gender", 0);
                        ImageView genderObj = findViewById(R.id.gender);
                        if (userGender == 0)
                            Glide.with(instance).load(My.url + "file/public/boy.png").into(genderObj);
                        else
                            Glide.with(instance).load(My.url + "file/public/girl.png").into(genderObj);
                    }
                    if (data.getBooleanExtra("signatureSet", false)) {
                        userSignature = data.getStringExtra("signature");
                        TextView sign = findViewById(R.id.signature);
                        // An empty signature shows placeholder text here, while loadData leaves
                        // the layout default instead.
                        if(Objects.equals(userSignature, "")) sign.setText("这个人很懒，什么都没留下~");
                        else sign.setText(userSignature);
                    }
                    if (data.getBooleanExtra("labelSet", false)) {
                        userLabel = data.getStringExtra("label");
                        TextView label = findViewById(R.id.label);
                        if(Objects.equals(userLabel, "")) label.setText("暂无标签");
                        else label.setText(userLabel);
                    }
                    if (data.getBooleanExtra("IDSet", false)) {
                        // Falls back to 0 when the reply has no "ID" extra.
                        userID = data.getIntExtra("ID", 0);
                    }

                    break;

                // Removes the post at position and lowers num. When num reaches 0, the footer is
                // hidden and the empty placeholder is shown again.
                case 3:

                    //动态查询
                    userForumListAdapter.removeItem(position);

                    //更新动态数量
                    num--;
                    if(num == 0) {
                        (findViewById(R.id.bottomSpace)).setVisibility(View.GONE);
                        (findViewById(R.id.emptySpace)).setVisibility(View.VISIBLE);
                    }
            }

            setResult(RESULT_OK, intent);
        }
    }

    /**
     * 更换背景
     */
    public void back(View v) {
        // Request code 1 routes the reply to the background branch of onActivityResult.
        Intent intent = new Intent(instance, Background.class);
        intent.putExtra("back", backgroundImage);
        startActivityForResult(intent, 1);
    }

    /**
     * Example: status bar 130 with defaults gives toolbar top padding of 8dp plus 130, a head top
     * margin of 520 and a background height of 730.
     */
    private void top(int statusBarHeight) {

        //设置ToolBar空间位置
        RelativeLayout topSpace = findViewById(R.id.topSpace);
        topSpace.setPadding(topSpace.getPaddingLeft(), Module.dpToPx(this, 8.0F) + statusBarHeight, topSpace.getPaddingRight(), topSpace.getPaddingBottom());

        //设置头像位置
        int top;
        if(addHeight) top = statusBarHeight + headSpaceTop;
        else top = headSpaceTop;
        LinearLayout l = findViewById(R.id.headSpace);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) l.getLayoutParams();
        layoutParams.topMargin = top;
        l.setLayoutParams(layoutParams);

        //设置背景高度
        ViewGroup.LayoutParams p = back.getLayoutParams();
        p.height = statusBarHeight + backHeight;
        back.setLayoutParams(p);
    }

    /**
     * 加载背景
     */
    private void loadBack() {

        //判断是否是平板
        if (My.width > 1400) {
            //是平板

            if(My.width > My.height) backHeight = (int) (My.width * 0.3);
            else backHeight = (int) (My.width * 0.55);

            // Example: width 1600, height 2560 gives backHeight 880 and headSpaceTop 704; width
            // 2560, height 1600 gives 768 and 614.
            headSpaceTop = (int) (backHeight * 0.8);
            // With this false, top still adds the status bar height to the background height but
            // not to the head offset.
            addHeight = false;
        }
    }

    /**
     * 查看头像
     */
    public void myHead(View v) {

        //创建ArrayList对象
        ArrayList<String> data = new ArrayList<>();
        // May be the larger-size address set by loadData or one returned by the edit screen; index
        // 0 selects this single entry.
        data.add(headUrl);

        //调用公共方法加载图片
        Module.loadImage(instance, data, 0, rv);
    }

    /**
     * 加载图片
     * @param id
     * 图片编号
     * @param data
     * 图片资源
     */
    public void loadImage(int id, ArrayList<String> data) {
        // Passes the tapped index and the image list through to Module.loadImage, which uses rv as
        // its view.
        Module.loadImage(instance, data, id, rv);
    }

    /**
     * 动态查询
     */
    public void forumQuery(String id) {
        Intent intent = new Intent(instance, ForumQuery.class);
        intent.putExtra("id", id);
        // Request code 3 makes onActivityResult remove the item at position.
        startActivityForResult(intent, 3);
    }

    /**
     * 编辑
     */
    public void edit(View v) {

        //请求编辑
        Intent intent = new Intent(instance, UserSet.class);
        intent.putExtra("head", headUrl);
        intent.putExtra("name", userName);
        // Gender and ID are sent as strings here, while case 2 reads them back with getIntExtra.
        intent.putExtra("gender", String.valueOf(userGender));
        intent.putExtra("signature", userSignature);
        intent.putExtra("label", userLabel);
        intent.putExtra("ID", String.valueOf(userID));
        startActivityForResult(intent, 2);
    }

    /**
     * 关闭
     */
    public void end(View v) {
        // Any result set earlier by onActivityResult goes back to the caller when the activity
        // finishes.
        finish();
    }
}
