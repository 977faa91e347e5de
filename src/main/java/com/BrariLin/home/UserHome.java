/*
 * Shows one user's profile page: onCreate sizes the header from screen metrics and sets up a
 * scroll listener, then starts two background requests to the same endpoint, loadData for profile
 * fields and loadForum for paged posts. Both requests run on plain threads and make every view
 * change through runOnUiThread. Paging state is shared by the scroll listener, loadForum and
 * onActivityResult: num is both the count of loaded posts and the offset sent with the next
 * request, and isLoadMore gates the next fetch. A post opened through forumQuery that comes back
 * with RESULT_OK is removed at position. isBottom records whether the action sheet is open, so
 * Back closes the sheet before leaving.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHome extends AppCompatActivity {

    /**
     * The activity itself, used for dialogs, toasts, the adapter and intents, while context holds
     * the application context and is used only for Glide loads.
     */
    private Activity instance;
    private Context context;

    /**
     * user is the id of the profile being shown, read from the "user" extra; userName is filled by
     * loadData and later passed to the chat screen.
     */
    private String user, userName;
    /**
     * isLoadMore starts false, so no paging happens until a first load returns a full page;
     * isBottom is true while the action sheet is open.
     */
    private boolean isLoadMore, isBottom;

    /**
     * backUrl starts as a default image and is replaced by the profile's own value; both URLs are
     * what back and myHead open for full-screen viewing.
     */
    private String headUrl, backUrl;//头像信息

    /**
     * Number of posts currently in the list, sent as the "num" offset so the server returns the
     * next page; it grows by each page's size and shrinks by one on deletion.
     */
    private int num = 0;
    /**
     * Page size: a page of exactly 10 rows means more may follow, and a shorter page means the end
     * has been reached.
     */
    private final int PAGE_NUM = 10;

    private RecyclerView listObj;
    private UserForumListAdapter userForumListAdapter;

    /**
     * Default header sizes in pixels, which loadBack may replace on wide screens before top
     * applies them.
     */
    private int headSpaceTop = 390;
    private int backHeight = 600;
    /**
     * addHeight decides whether top adds the status-bar height to the head margin; isUpdateText is
     * true while the header is in its transparent, white-text style, so each style switch happens
     * once per crossing instead of on every scroll event.
     */
    private boolean addHeight = true, isUpdateText = true;//状态栏用

    private ImageView back;

    /**
     * onActivityResult only acts on results carrying this request code.
     */
    private final int DELETE_FORUM_CODE = 1;//删除动态返回码

    /**
     * onActivityResult removes the adapter item at this index, so it must hold the opened post's
     * index when a delete result arrives.
     */
    public int position;//选中的动态项位置

    /**
     * Passed to Module.loadImage as the container used when viewing images.
     */
    private RecyclerView rv;//多功能展示容器

    /**
     * The single endpoint for both requests; the "command" field selects profile data or the post
     * list.
     */
    private final String URL = My.url + "main/user/UserOperate.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_home);

        this.instance = this;
        context = getApplicationContext();

        Intent intent = getIntent();
        user = intent.getStringExtra("user");

        // Starts with the light status-bar style; the scroll listener swaps it as the header turns
        // opaque.
        Module.windowWhite(this);

        back = findViewById(R.id.back);
        ImageView operate = findViewById(R.id.operate);
        rv = findViewById(R.id.rv);

        // Must run before top, because top reads the header sizes that loadBack may change.
        loadBack();

        // The status-bar height is measured through Home.instance, and the header is resized only
        // for a tall status bar or a screen wider than 1400 px; otherwise the layout's own sizes
        // stay.
        int statusBarHeight = Module.getStatusBarHeight(Home.instance);
        if (statusBarHeight > 120 || My.width > 1400)
            top(statusBarHeight);

        backUrl = My.url + "file/public/back.png";
        Glide.with(context).load(backUrl).apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(back);

        // When the viewer is looking at their own profile, the operate button (report and chat) is
        // hidden.
        if (user.equals(My.user))
            operate.setVisibility(View.GONE);
        else
            Glide.with(context).load(My.url + "file/public/operate2.png").into(operate);

        listObj = findViewById(R.id.forumList);
        RelativeLayout topSpace = findViewById(R.id.topSpace);
        TextView endText = findViewById(R.id.endText);
        LinearLayout headTopSpace = findViewById(R.id.headTopSpace);

        NestedScrollView scrollView = findViewById(R.id.scroll);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // The header alpha is half the scroll offset, so scrollY 300 gives alpha 150;
                    // past scrollY 511 the value exceeds 255, the block is skipped and the header
                    // keeps its last colour.
                    int pixel = scrollY / 2;
                    if (pixel > 0 && pixel <= 255) {
                        // While scrolling back up near the top (alpha under 50), the header snaps
                        // to fully transparent so no faint tint is left behind.
                        if (pixel < 50 && scrollY < oldScrollY)
                            pixel = 0;
                        topSpace.setBackgroundColor(ColorUtils.setAlphaComponent(0xFFFFFFFF, pixel));
                        // Alpha above 200 (scrollY above 401) switches to dark text and the
                        // collapsed head; dropping back switches to white text, each only once
                        // thanks to the isUpdateText flag.
                        if (pixel > 200) {
                            if (isUpdateText) {
                                isUpdateText = false;

                                endText.setTextColor(ContextCompat.getColor(context, R.color.black));
                                Module.cardStart(headTopSpace);
                                Module.cardEnd(operate);
                                // Dark status-bar icons are requested only on API 23 and later.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    Module.windowBlack(this);
                            }
                        } else if (!isUpdateText) {
                            isUpdateText = true;

                            endText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            Module.cardEnd(headTopSpace);
                            Module.cardStart(operate);
                            Module.windowWhite(this);
                        }
                    }

                    // The bottom is reached when scrollY equals the content height minus the
                    // viewport height; the test is exact equality.
                    if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                        // The flag is cleared before the request so repeated scroll events at the
                        // bottom start no duplicate loads; loadForum sets it again when it
                        // finishes.
                        if (isLoadMore) {
                            isLoadMore = false;
                            loadForum(true);
                        }
                    }
                });

        // Both requests run at the same time; loadForum's empty-state check reads the ban view,
        // which loadData may have made visible.
        loadData();
        loadForum(false);
    }

    private void loadData() {
        // The dialog opens before the thread starts and is closed at the end of run, after success
        // and after the caught failures alike.
        Module.loadDialog(instance);

        new Thread() {
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "to_data")
                            .add("to_user", user)
                            .build();

                    String response = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(response);

                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        // The "data" field is itself a JSON string and is parsed a second time.
                        JSONObject to_data = new JSONObject(jsonObject.getString("data"));

                        runOnUiThread(() -> {
                            try {
                                // A banned user (ban 1) gets a placeholder name and the default
                                // avatar, the empty view is swapped for the ban notice, and no
                                // other profile fields are read.
                                int ban = to_data.getInt("ban");
                                if (ban == 1) {
                                    runOnUiThread(() -> {
                                        TextView name = findViewById(R.id.name);
                                        name.setText("违规用户");

                                        ImageView imageView = findViewById(R.id.head);
                                        headUrl = My.url + "file/public/user.png";
                                        Glide.with(context).load(headUrl).into(imageView);

                                        findViewById(R.id.emptySpace).setVisibility(View.GONE);
                                        findViewById(R.id.ban).setVisibility(View.VISIBLE);
                                    });
                                } else {
                                    userName = to_data.getString("name");
                                    int gender = to_data.getInt("gender");
                                    String label = to_data.getString("label");
                                    String signature = to_data.getString("signature");
                                    int privacy = to_data.getInt("privacy");

                                    TextView userObj = findViewById(R.id.user);
                                    // With privacy 1 the id is replaced by a notice and can't be
                                    // selected.
                                    if (privacy == 1) {
                                        userObj.setText("该用户已隐藏ID");
                                        userObj.setTextIsSelectable(false);
                                    } else
                                        userObj.setText(user);

                                    // Server image paths go through Module.filter before loading.
                                    backUrl = Module.filter(to_data.getString("back"));
                                    Glide.with(context).load(backUrl).into((ImageView) findViewById(R.id.back));

                                    headUrl = Module.filter(to_data.getString("head"));

                                    ImageView head = findViewById(R.id.head);
                                    Glide.with(context).load(headUrl).into(head);

                                    ImageView headTop = findViewById(R.id.headTop);
                                    // headTop is the small avatar shown in the collapsed header.
                                    Glide.with(context).load(Module.filter(headUrl)).into(headTop);

                                    // This rewrite runs after the avatar views are loaded, so it
                                    // only changes the larger image that myHead opens, keyed by
                                    // the viewed user's id.
                                    if (headUrl.contains("http://q1.qlogo.cn/g?b=qq"))
                                        headUrl = "http://q1.qlogo.cn/g?b=qq&nk=" + user + "&s=640";

                                    ImageView genderObj = findViewById(R.id.gender);
                                    // Gender 0 shows the boy icon; any other value shows the girl
                                    // icon.
                                    if (gender == 0)
                                        Glide.with(context).load(My.url + "file/public/boy.png").into(genderObj);
                                    else
                                        Glide.with(context).load(My.url + "file/public/girl.png").into(genderObj);

                                    TextView name = findViewById(R.id.name);
                                    name.setText(userName);

                                    TextView nameTop = findViewById(R.id.nameTop);
                                    nameTop.setText(userName);

                                    TextView add = findViewById(R.id.address);
                                    add.setText(to_data.getString("address"));

                                    // An empty label or signature leaves the layout's default text
                                    // in place.
                                    if (!label.equals("")) {
                                        TextView labelObj = findViewById(R.id.label);
                                        labelObj.setText(label);
                                    }

                                    if (!signature.equals("")) {
                                        TextView textSignature = findViewById(R.id.signature);
                                        textSignature.setText(signature);
                                    }

                                    // vip 1 and 2 pick the two member badges; any other value
                                    // leaves the vip views as the layout defines them.
                                    if (to_data.getInt("vip") == 1) {
                                        ((ImageView) findViewById(R.id.vipIcon)).setImageResource(R.drawable.user_vip);
                                        findViewById(R.id.vip).setVisibility(View.GONE);
                                        ((TextView) findViewById(R.id.vipText)).setText("会员用户");
                                        findViewById(R.id.vipSpace).setVisibility(View.VISIBLE);
                                    } else if (to_data.getInt("vip") == 2) {
                                        ((ImageView) findViewById(R.id.vipIcon)).setImageResource(R.drawable.svip);
                                        findViewById(R.id.vip).setVisibility(View.GONE);
                                        ((TextView) findViewById(R.id.vipText)).setText("进阶会员");
                                        findViewById(R.id.vipSpace).setVisibility(View.VISIBLE);
                                    }

                                    String mark = to_data.getString("mark");
                                    if (!mark.equals("")) {
                                        ((TextView) findViewById(R.id.mark)).setText(mark);
                                        findViewById(R.id.markSpace).setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (JSONException e) {
                                // JSON errors thrown inside this UI callback are caught here,
                                // because the thread's outer catch has already finished.
                                Toast.makeText(instance, "错误:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        // Any code other than 1 shows the server's msg as a toast.
                        String str = jsonObject.getString("msg");
                        runOnUiThread(() -> Toast.makeText(instance, str, Toast.LENGTH_SHORT).show());
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                Module.endDialog();
            }
        }.start();
    }

    /**
     * Fetches one page of posts from offset num; isUpdate false builds the list and its empty or
     * error state, while true appends to the existing adapter and restores isLoadMore on every
     * outcome.
     */
    private void loadForum(boolean isUpdate) {
        new Thread() {
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum")
                            .add("to_user", user)
                            .add("num", Integer.toString(num))
                            .build();

                    String response = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(response);

                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        List<UserForumBean> data = new ArrayList<>();

                        String to_data = jsonObject.getString("data");
                        // Gson decodes the rows as string maps, so every field is read as a string
                        // and numbers are parsed below.
                        List<Map<String, String>> list = new Gson().fromJson(to_data, new TypeToken<List<Map<String, String>>>() {}.getType());

                        int len = list.size();//当前页的条数
                        // num advances on the worker thread before the UI updates are posted.
                        num += len;

                        runOnUiThread(() -> {
                            // On the first load a non-empty page shows the list; an empty page
                            // shows the empty view unless the ban notice is already visible.
                            if (len > 0 && !isUpdate) {
                                findViewById(R.id.emptySpace).setVisibility(View.GONE);
                                listObj.setVisibility(View.VISIBLE);
                            } else if (len == 0 && !isUpdate && findViewById(R.id.ban).getVisibility() != View.VISIBLE) {
                                findViewById(R.id.emptySpace).setVisibility(View.VISIBLE);
                                listObj.setVisibility(View.GONE);
                            }

                            // The bottom marker appears when a page comes back short: a first load
                            // of 4 rows shows it, a later load of 0 rows shows it, a full page of
                            // 10 doesn't, and a first load of 0 rows doesn't either.
                            if ((len > 0 && len != PAGE_NUM) || (isUpdate && len != PAGE_NUM))
                                findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE);
                        });

                        for (Map<String, String> map : list) {
                            String content = map.get("content");
                            // The "time" field is parsed as a long and formatted by
                            // Module.strToTime.
                            String time = Module.strToTime(Long.parseLong(map.get("time")));

                            String praiseImg;
                            // praise_state 1 selects the second praise icon; any other value
                            // selects the first.
                            int praiseState = Integer.parseInt(map.get("praise_state"));
                            if (praiseState == 1)
                                praiseImg = My.url + "file/public/praise_2.png";
                            else
                                praiseImg = My.url + "file/public/praise_1.png";

                            String image1 = Module.filter(map.get("image_1"));
                            String image2 = Module.filter(map.get("image_2"));
                            String image3 = Module.filter(map.get("image_3"));

                            UserForumBean userForumBean = new UserForumBean();
                            userForumBean.content = content;
                            userForumBean.image_1 = image1;
                            userForumBean.image_2 = image2;
                            userForumBean.image_3 = image3;

                            userForumBean.praiseImg = praiseImg;
                            userForumBean.praise = map.get("praise");
                            userForumBean.comment = map.get("comment");

                            userForumBean.time = time;
                            userForumBean.id = map.get("id");

                            data.add(userForumBean);
                        }

                        // The first load creates the layout manager and adapter; later loads
                        // append to that adapter, so an update depends on an earlier successful
                        // first load.
                        if (!isUpdate) {
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);

                            runOnUiThread(() -> listObj.setLayoutManager(linearLayoutManager));

                            userForumListAdapter = new UserForumListAdapter(data, instance, "UserForum");
                            runOnUiThread(() -> listObj.setAdapter(userForumListAdapter));
                        } else
                            runOnUiThread(() -> userForumListAdapter.addData(data));

                        // More loading is allowed only after a full page.
                        runOnUiThread(() -> isLoadMore = len == PAGE_NUM);
                    } else if (isUpdate) {
                        runOnUiThread(() -> isLoadMore = true);
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        if (isUpdate) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadForum(false));
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (isUpdate) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                    });
                }

            }
        }.start();
    }

    /**
     * Opens the background image full screen as a one-element list at index 0.
     */
    public void back(View view) {
        ArrayList<String> list = new ArrayList<>();
        list.add(backUrl);

        loadImage(0, list);
    }

    /**
     * Pads the top bar by 8dp plus the status bar, then sets the head margin and the background
     * height; with a status bar of 130 and the defaults, the margin is 520 and the background is
     * 730 px tall.
     */
    private void top(int statusBarHeight) {
        RelativeLayout topSpace = findViewById(R.id.topSpace);
        topSpace.setPadding(topSpace.getPaddingLeft(),
                Module.dpToPx(this, 8.0F) + statusBarHeight,
                topSpace.getPaddingRight(),
                topSpace.getPaddingBottom());

        int margin = addHeight ? headSpaceTop + statusBarHeight : headSpaceTop;
        LinearLayout headSpace = findViewById(R.id.headSpace);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headSpace.getLayoutParams();
        layoutParams.topMargin = margin;
        headSpace.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams back_layout = back.getLayoutParams();
        back_layout.height = statusBarHeight + backHeight;
        back.setLayoutParams(back_layout);
    }

    /**
     * On screens wider than 1400 px the background height follows the width, e.g. width 1600 in
     * portrait gives 880, and headSpaceTop becomes 704; addHeight false keeps top from adding the
     * status bar to that margin.
     */
    private void loadBack() {
        if (My.width > 1400) {
            if (My.width > My.height)
                backHeight = (int) (My.width * 0.3);
            else
                backHeight = (int) (My.width * 0.55);

            headSpaceTop = (int) (backHeight * 0.8);

            addHeight = false;
        }
    }

    /**
     * Opens the avatar full screen, using the possibly rewritten headUrl.
     */
    public void myHead(View view) {
        ArrayList<String> list = new ArrayList<>();
        list.add(headUrl);

        Module.loadImage(instance, list, 0, rv);
    }

    /**
     * 加载并查看图片
     */
    public void loadImage(int position, ArrayList<String> data) {
        Module.loadImage(instance, data, position, rv);
    }

    /**
     * Sets isBottom so that onBackPressed closes the sheet instead of the page.
     */
    public void operateStart(View view) {
        isBottom = true;

        Module.bottomStart((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isBottom = false;

        Module.bottomEnd((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
    }

    /**
     * Opens the report screen for this user, then closes the action sheet.
     */
    public void report(View view) {
        Intent intent = new Intent(instance, Report.class);
        intent.putExtra("user", user);
        startActivity(intent);

        operateEnd(null);
    }

    /**
     * Opens a post's detail screen for a result; a RESULT_OK reply is treated as that post being
     * deleted.
     */
    public void forumQuery(String id) {
        Intent intent = new Intent(instance, ForumQuery.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, DELETE_FORUM_CODE);
    }

    public void chat(View view) {
        Intent intent = new Intent(instance, Chat.class);
        intent.putExtra("user", user);
        intent.putExtra("name", userName);
        startActivity(intent);

        operateEnd(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == DELETE_FORUM_CODE) {
            // Removing the row and decrementing num keeps the next page's offset in line with the
            // server after a deletion; when the count reaches 0, the bottom marker is hidden and
            // the empty view is shown.
            userForumListAdapter.removeItem(position);

            num--;
            if (num == 0) {
                findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                findViewById(R.id.emptySpace).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open action sheet first and leaves the page only when no sheet is open.
        if (isBottom)
            operateEnd(null);
        else
            instance.finish();
    }

    /**
     * View handler that closes the page directly, with no check of the action sheet.
     */
    public void end(View view) {
        finish();
    }
}
