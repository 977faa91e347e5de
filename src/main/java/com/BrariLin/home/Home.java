/*
 * Runs the app's main tabbed screen: a ViewPager2 of fragment pages, with a bottom bar whose
 * icons, labels and status-bar style follow the selected page. Selecting a page can trigger
 * loading in that page's fragment. The static instance and fragment fields are shared with other
 * classes, and onDestroy clears them unless a same-user relaunch is under way. Home data is
 * fetched on a worker thread and handed to fragment1 through public fields. The class also drives
 * several overlays (late-night sleep card, update notice, statement dialog, questionnaire banner,
 * chat badge), handles child-activity results by request code, and restarts MyService when the
 * network changes.
 */
package com.BrariLin.home;

import static com.BrariLin.assist.Module.cardEnd;
import static com.BrariLin.assist.Module.cardStart;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.loadDialog;
import static com.BrariLin.assist.Module.newsView;
import static com.BrariLin.assist.Module.ta;
import static com.BrariLin.assist.Module.windowBlack;
import static com.BrariLin.assist.Module.windowWhite;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.api.Api;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.DownloadService;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.fragment.MyFragment1;
import com.BrariLin.fragment.MyFragment2;
import com.BrariLin.fragment.MyFragment3;
import com.BrariLin.fragment.MyFragment4;
import com.BrariLin.fragment.MyFragment5;
import com.BrariLin.project.MyAdapter;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.wanglu.photoviewerlibrary.PhotoViewer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class Home extends AppCompatActivity {
    /**
     * Set in onCreate and used as the Context for Glide calls, intents and toasts from callbacks.
     * It is nulled in onDestroy, and also in the updateUser branch of onActivityResult just before
     * a new Home is started.
     */
    public static Activity instance;
    /**
     * The static fragment fields are read here but never assigned in this class. They must be set
     * before the page callbacks and result handlers that dereference them run.
     */
    public static MyFragment1 fragment1;
    public static MyFragment2 fragment2;
    public static MyFragment3 fragment3;
    public static MyFragment4 fragment4;
    /**
     * Unlike the other fragments, this one is an instance field, and onDestroy does not clear it.
     */
    public MyFragment5 fragment5;
    private ViewPager2 viewPager;

    //单例点击模拟
    private boolean loadView_2 = true;

    //窗口图片
    private ImageView view_1_img;
    private ImageView view_2_img;
    private ImageView view_3_img;
    private ImageView view_4_img;
    private ImageView view_5_img;
    /**
     * The Lottie icons are used only when My.isUpdateIcon is false.
     */
    private LottieAnimationView view1Amin;
    private LottieAnimationView view2Amin;
    private LottieAnimationView view3Amin;
    private LottieAnimationView view4Amin;
    private LottieAnimationView view5Amin;
    /**
     * Holds whichever Lottie icon was last started, so the next page change can stop it and rewind
     * it to frame 0.
     */
    private LottieAnimationView playAminView;

    //动画
    private ObjectAnimator animator1;
    private ObjectAnimator animator2;
    private ObjectAnimator animator3;
    private ObjectAnimator animator4;
    private ObjectAnimator animator5;

    //窗口文本
    private TextView view_1_text;
    private TextView view_2_text;
    private TextView view_3_text;
    private TextView view_4_text;

    private RelativeLayout space;
    /**
     * Passed to Module.loadImage as its host view.
     */
    private RecyclerView rv;

    private Context context;
    /**
     * Request codes for startActivityForResult. All six values are distinct, and onActivityResult
     * switches on them.
     */
    private final int RESTART_FORUM = 3;
    private final int DELETE_FORUM_CODE = 121;
    private final int END_USER_LOGIN = 0;
    private final int RESTART_MINE_DATA = 1;
    private final int UPDATE_ADVERTISEMENT_CODE = 4;
    private static final int REQUEST_INSTALL_PACKAGES = 122;
    /**
     * Written by loadView_1 on its worker thread before fragment1.loadWindow is posted to the UI
     * thread.
     */
    public String text;
    public String head;
    /**
     * While this is false, every selection of page 4 runs one of fragment5's load methods.
     */
    public boolean isAnniversary;
    /**
     * True while the sleep card is showing. The auto-dismiss thread checks it, so a manual
     * dismissal prevents a second slide-out.
     */
    private boolean isSleep;
    /**
     * True for 1.5 s after the first back press. A second press inside that window finishes the
     * activity.
     */
    private boolean isEnd = false;
    /**
     * Set only when relaunching Home for an updated user, so that onDestroy skips the cleanup that
     * was already done.
     */
    private boolean isReset = false;
    /**
     * Set when the install-permission settings screen is opened. onRestart then retries the
     * install, and a second refusal shows a toast instead of reopening settings.
     */
    private boolean isGetInstallPermission;
    /**
     * The list index saved by forumQuery and used when the DELETE_FORUM_CODE result arrives.
     */
    private int position;
    public ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Unread chat count. The badge shows it capped at "99".
     */
    public int chatMess = 0;
    /**
     * While true, a back press closes the statement dialog instead of exiting.
     */
    private boolean isStatement = false;
    /**
     * Lets endStatement run only once per opening of the statement dialog.
     */
    private boolean isClick = true;
    /**
     * The first updateNetworkType call only sets this flag, so the network callback firing right
     * after registration does not restart the service that onCreate just started.
     */
    private boolean isStart = false;
    /**
     * While true, a back press closes the update notice.
     */
    private boolean isNews = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) windowBlack(this);
        // Assigned before loadIcon and setViewPager, because the page callback and the loaders use
        // instance as their context.
        instance = this;
        context = getApplicationContext();
        // These shared Glide options must exist before loadIcon, which applies them to the fifth
        // icon.
        My.requestOptions = new RequestOptions().placeholder(R.color.b).error(R.color.b);
        My.drawableCrossFadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

        loadDialog(this);
        loadIcon();

        viewPager = findViewById(R.id.viewPager);
        // Raises the offscreen limit to 5 when My.isAnniversary is set, so page fragments are kept
        // alive rather than rebuilt on swipe.
        int page = 4;
        if (My.isAnniversary) page++;
        viewPager.setOffscreenPageLimit(page);
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager(), getLifecycle(), this));
        // Registers the page callback and also starts the home data request.
        setViewPager(viewPager);

        PhotoViewer.INSTANCE.setClickSingleImg("", space);
        // Shows the late-night card if the time and date rules allow it.
        sleep();

        startService(new Intent(this, MyService.class));
        // Runs after startService. The first network callback only sets isStart, so the service
        // started here is not immediately stopped and restarted.
        inter();
    }

    /**
     * Binds the bottom-bar views. In icon mode it hides the Lottie views and uses image icons with
     * scale animators; with My.isAnniversary it also reveals the activity area.
     */
    private void loadIcon() {
        rv = findViewById(R.id.space2);
        space = findViewById(R.id.space);
        view_1_text = findViewById(R.id.view_1_text);
        view_2_text = findViewById(R.id.view_2_text);
        view_3_text = findViewById(R.id.view_3_text);
        view_4_text = findViewById(R.id.view_4_text);
        view1Amin = findViewById(R.id.view1Amin);
        view2Amin = findViewById(R.id.view2Amin);
        view3Amin = findViewById(R.id.view3Amin);
        view4Amin = findViewById(R.id.view4Amin);
        view5Amin = findViewById(R.id.view5Amin);

        if (My.isUpdateIcon) {
            view1Amin.setVisibility(View.GONE);
            view2Amin.setVisibility(View.GONE);
            view3Amin.setVisibility(View.GONE);
            view4Amin.setVisibility(View.GONE);
            view5Amin.setVisibility(View.GONE);

            view_1_img = findViewById(R.id.view_1_img);
            view_2_img = findViewById(R.id.view_2_img);
            view_3_img = findViewById(R.id.view_3_img);
            view_4_img = findViewById(R.id.view_4_img);
            view_5_img = findViewById(R.id.view_5_img);

            // The starting icon set matches what onPageSelected applies for page 0: icon_2 marks
            // the first tab as selected, and the rest show their unselected images.
            Glide.with(this).load(My.icon_2).into(view_1_img);
            Glide.with(this).load(My.icon_3).into(view_2_img);
            Glide.with(this).load(My.icon_5).into(view_3_img);
            Glide.with(this).load(My.icon_7).into(view_4_img);

            // Each animator scales its icon from half size to full size; together with the 300 ms
            // duration this gives a short pop when a tab is tapped.
            animator1 = ObjectAnimator.ofPropertyValuesHolder(view_1_img,
                    PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f));
            animator2 = ObjectAnimator.ofPropertyValuesHolder(view_2_img,
                    PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f));
            animator3 = ObjectAnimator.ofPropertyValuesHolder(view_3_img,
                    PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f));
            animator4 = ObjectAnimator.ofPropertyValuesHolder(view_4_img,
                    PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f));
            animator5 = ObjectAnimator.ofPropertyValuesHolder(view_5_img,
                    PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f));
            //设置动画持续的时间
            animator1.setDuration(300);
            animator2.setDuration(300);
            animator3.setDuration(300);
            animator4.setDuration(300);
            animator5.setDuration(300);

            // Only the fifth icon gets the placeholder/error options and the cross-fade built in
            // onCreate.
            Glide.with(this).load(My.icon_9).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(view_5_img);
            //预加载
            Glide.with(this).load(My.url + "file/public/back.png").preload();
            Glide.with(this).load(My.url + "file/public/n1.jpeg").preload();
            Glide.with(this).load(My.url + "file/public/n2.jpeg").preload();

            view_1_img.setVisibility(View.VISIBLE);
            view_2_img.setVisibility(View.VISIBLE);
            view_3_img.setVisibility(View.VISIBLE);
            view_4_img.setVisibility(View.VISIBLE);
            view_5_img.setVisibility(View.VISIBLE);
        }

        // Reveals the anniversary activity area only when the flag is set.
        if (My.isAnniversary) {
            RelativeLayout activitySpace = findViewById(R.id.activitySpace);
            activitySpace.setVisibility(View.VISIBLE);
        }
    }

    private void setViewPager(ViewPager2 viewPager) {
        // Every case restyles the bar for the chosen page. In icon mode, the selected tab gets its
        // alternate image (page 0 icon_2, 1 icon_4, 2 icon_6, 3 icon_8, 4 icon_10) and the others
        // their base one (icon_1, 3, 5, 7, 9). The selected label turns black and the rest grey.
        // Pages 0–2 use windowBlack on API 23+, and pages 3–4 use windowWhite.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        if (My.isUpdateIcon) {
                            Glide.with(instance).load(My.icon_2).into(view_1_img);
                            Glide.with(instance).load(My.icon_3).into(view_2_img);
                            Glide.with(instance).load(My.icon_5).into(view_3_img);
                            Glide.with(instance).load(My.icon_7).into(view_4_img);
                            Glide.with(instance).load(My.icon_9).into(view_5_img);
                        } else {
                            // Stops and rewinds the previously playing Lottie icon so only the
                            // current tab animates.
                            if (playAminView != null) {
                                playAminView.cancelAnimation();
                                playAminView.setProgress(0f);
                            }
                            view1Amin.playAnimation();
                            playAminView = view1Amin;
                        }
                        view_1_text.setTextColor(Color.parseColor("#ff000000"));
                        view_2_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_3_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_4_text.setTextColor(Color.parseColor("#6F6F6F"));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) windowBlack(instance);
                        break;

                    case 1:
                        if (My.isUpdateIcon) {
                            Glide.with(instance).load(My.icon_1).into(view_1_img);
                            Glide.with(instance).load(My.icon_4).into(view_2_img);
                            Glide.with(instance).load(My.icon_5).into(view_3_img);
                            Glide.with(instance).load(My.icon_7).into(view_4_img);
                            Glide.with(instance).load(My.icon_9).into(view_5_img);
                        } else {
                            if (playAminView != null) {
                                playAminView.cancelAnimation();
                                playAminView.setProgress(0f);
                            }
                            view2Amin.playAnimation();
                            playAminView = view2Amin;
                        }
                        view_1_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_2_text.setTextColor(Color.parseColor("#ff000000"));
                        view_3_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_4_text.setTextColor(Color.parseColor("#6F6F6F"));
                        // On the first visit only, the forum page shows its loading GIF and loads
                        // its list.
                        if (loadView_2) {
                            loadView_2 = false;
                            GifImageView view_2_loadImg = fragment2.view.findViewById(R.id.view_2_loadImg);
                            view_2_loadImg.setImageResource(R.drawable.load);
                            fragment2.loadForum(false);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) windowBlack(instance);
                        break;

                    case 2:
                        // The load is retried on each visit until fragment3 reports success.
                        if (!fragment3.isLoadSuccess) {
                            fragment3.loadData(false, false);
                        }
                        if (My.isUpdateIcon) {
                            Glide.with(instance).load(My.icon_1).into(view_1_img);
                            Glide.with(instance).load(My.icon_3).into(view_2_img);
                            Glide.with(instance).load(My.icon_6).into(view_3_img);
                            Glide.with(instance).load(My.icon_7).into(view_4_img);
                            Glide.with(instance).load(My.icon_9).into(view_5_img);
                        } else {
                            if (playAminView != null) {
                                playAminView.cancelAnimation();
                                playAminView.setProgress(0f);
                            }
                            view3Amin.playAnimation();
                            playAminView = view3Amin;
                        }
                        view_1_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_2_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_3_text.setTextColor(Color.parseColor("#ff000000"));
                        view_4_text.setTextColor(Color.parseColor("#6F6F6F"));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) windowBlack(instance);
                        break;

                    case 3:
                        // As on page 2, the load is retried on every visit until isLoadSuccess is
                        // true.
                        if (!fragment4.isLoadSuccess) {
                            fragment4.loadData();
                        }
                        if (My.isUpdateIcon) {
                            Glide.with(instance).load(My.icon_1).into(view_1_img);
                            Glide.with(instance).load(My.icon_3).into(view_2_img);
                            Glide.with(instance).load(My.icon_5).into(view_3_img);
                            Glide.with(instance).load(My.icon_8).into(view_4_img);
                            Glide.with(instance).load(My.icon_9).into(view_5_img);
                        } else {
                            if (playAminView != null) {
                                playAminView.cancelAnimation();
                                playAminView.setProgress(0f);
                            }
                            view4Amin.playAnimation();
                            playAminView = view4Amin;
                        }
                        view_1_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_2_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_3_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_4_text.setTextColor(Color.parseColor("#ff000000"));
                        windowWhite(instance);
                        break;

                    case 4:
                        if (My.isUpdateIcon) {
                            Glide.with(instance).load(My.icon_1).into(view_1_img);
                            Glide.with(instance).load(My.icon_3).into(view_2_img);
                            Glide.with(instance).load(My.icon_5).into(view_3_img);
                            Glide.with(instance).load(My.icon_7).into(view_4_img);
                            Glide.with(instance).load(My.icon_10).into(view_5_img);
                        } else {
                            // This page has no Lottie icon of its own, so the previous one is only
                            // stopped.
                            if (playAminView != null) {
                                playAminView.cancelAnimation();
                                playAminView.setProgress(0f);
                            }
                        }

                        // Picks fragment5's loader. If My.isYear is false, loadData2 runs. If it
                        // is true, the first line of anniversary.txt decides: "2" gives loadData2,
                        // while any other line, an empty file or a missing file gives loadData.
                        if (!isAnniversary) {
                            if (My.isYear) {
                                File file = new File(getFilesDir(), "anniversary.txt");
                                if (file.exists()) {
                                    String data = "";
                                    try {
                                        // data keeps its empty default if the file has no lines or
                                        // cannot be opened, which leads to loadData.
                                        Scanner scanner = new Scanner(file);
                                        if (scanner.hasNextLine()) {
                                            data = scanner.nextLine();
                                        }
                                        scanner.close();
                                    } catch (FileNotFoundException ignored) {
                                    }

                                    if (data.equals("2")) {
                                        fragment5.loadData2();
                                    } else {
                                        fragment5.loadData();
                                    }
                                } else {
                                    fragment5.loadData();
                                }
                            } else {
                                fragment5.loadData2();
                            }
                        }

                        view_1_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_2_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_3_text.setTextColor(Color.parseColor("#6F6F6F"));
                        view_4_text.setTextColor(Color.parseColor("#6F6F6F"));
                        windowWhite(instance);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Starts the home request only after the page callback is in place.
        loadView_1();
    }

    /**
     * Posts user and command=home to UserOperate.php on a worker thread. On code 1, the "data"
     * field is itself a JSON string and is parsed a second time; head, content and My.music are
     * stored, then fragment1.loadWindow runs on the UI thread. Any other code shows the server's
     * msg. IO and JSON failures each show their own toast.
     */
    private void loadView_1() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String result = http(My.url + "main/user/UserOperate.php", new HttpBody().add("user", My.user).add("command", "home").build());
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        JSONObject jsonData = new JSONObject(jsonObject.getString("data"));
                        head = jsonData.getString("head");
                        My.music = jsonData.getString("music");
                        text = jsonData.getString("content");
                        runOnUiThread(() -> fragment1.loadWindow());
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show());
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }

    /**
     * Acts only when My.newsJsonData is pending. The whole body runs on the UI thread, and the
     * data is cleared once the notice is shown, so it appears only once.
     */
    public void newsLoad() {
        if (My.newsJsonData != null) {
            runOnUiThread(() -> {
                try {
                    isNews = true;
                    String ver = My.newsJsonData.getString("ver");
                    String content = My.newsJsonData.getString("content");
                    String download_link = My.newsJsonData.getString("download_link");
                    // An empty download_link falls back to the package file under My.url.
                    if (download_link.equals("")) {
                        download_link = My.url + "file/趣畅云.apk";
                    }
                    final String finalUrl = download_link;
                    // The confirm action passes the URL to DownloadService, tells the user the
                    // download runs in the background, and closes the notice.
                    newsView(instance, content, ver, () -> {
                        Intent intent = new Intent(instance, DownloadService.class);
                        intent.putExtra("url", finalUrl);
                        startService(intent);
                        ta(instance, "正在为您免打扰下载安装包中，可在通知栏进行查看");
                        endNews(null);
                    });
                    My.newsJsonData = null;
                } catch (JSONException ignored) {
                }
            });
        }
    }

    /**
     * The View parameter lets this serve as a click handler; code here calls it with null.
     */
    public void endNews(View view) {
        isNews = false;
        Amin.fadeOut(findViewById(R.id.newSpace));
    }

    /**
     * Returns early with a toast when the file is absent. Otherwise it either launches the package
     * installer or sends the user once to the unknown-sources settings screen.
     */
    public void install(File file) {
        if (!file.exists()) {
            ta(this, "安装包不存在，安装失败");
            return;
        }
        // Resetting the flag first stops onRestart from retrying after a successful launch.
        if (installState()) {
            isGetInstallPermission = false;
            try {
                // A content URI from FileProvider with read permission lets the installer open a
                // file in app storage. Any failure is silently dropped.
                Uri apkUri = FileProvider.getUriForFile(instance, "com.NarcissusBackstage.provider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            } catch (Exception ignored) {
            }
        } else {
            if (!isGetInstallPermission) {
                isGetInstallPermission = true;
                Intent intent;
                // API 26+ opens the per-app unknown-sources screen; older versions fall back to
                // the general security settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                } else {
                    intent = new Intent("android.settings.SECURITY_SETTINGS");
                }
                // The package: URI points the settings screen at this app.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else {
                runOnUiThread(() -> ta(this, "无法安装应用，请检查安装权限是否开启"));
            }
        }
    }

    /**
     * Before API 26 there is no per-app install permission, so this returns true.
     */
    private boolean installState() {
        boolean isInstall = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInstall = getPackageManager().canRequestPackageInstalls();
        }
        return isInstall;
    }

    public void loadImage(int src, @NonNull ArrayList<String> imgList) {
        // Forwards to Module.loadImage with this activity and rv.
        Module.loadImage(instance, imgList, src, rv);
    }

    public void issue() {
        // An OK result reloads the forum from the start.
        startActivityForResult(new Intent(instance, Issue.class), RESTART_FORUM);
    }

    public void forumQuery(String id, int position) {
        // Remembered so the delete result removes the right item.
        this.position = position;
        Intent intent = new Intent(instance, ForumQuery.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, DELETE_FORUM_CODE);
    }

    /**
     * Shows the sleep card at most once per calendar day, and only before 05:00. time.txt stores
     * the last day it was shown, so the card appears when the stored day differs from today or
     * when the file is missing.
     */
    private void sleep() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        File timeFile = new File(getFilesDir(), "time.txt");
        if (timeFile.exists()) {
            try {
                Scanner scanner = new Scanner(timeFile);
                String time = scanner.nextLine();
                scanner.close();

                // Calendar.MONTH is zero-based, hence +1. Parts are unpadded, so March 7 ends in
                // "-3-7", matching what sleep(Calendar, File) writes.
                String nowTime = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
                if (!time.equals(nowTime)) {
                    if (hour < 5) {
                        sleep(calendar, timeFile);
                    }
                }
            } catch (FileNotFoundException ignored) {
            }
        } else {
            if (hour < 5) {
                sleep(calendar, timeFile);
            }
        }
    }

    /**
     * nextInt(4) yields 0–3. Cases 0–2 and the default (3) each pair one message with one audio
     * path. After recording today's date, it slides the card in after 500 ms and slides it out
     * automatically after 4 s unless the user already dismissed it.
     */
    private void sleep(Calendar calendar, File timeFile) {
        isSleep = true;
        String content;
        final String sleepAudio;
        switch (new Random().nextInt(4)) {
            case 0:
                content = "很晚了，该睡觉哟~";
                sleepAudio = "file/audio/1.mp3";
                break;

            case 1:
                content = "夜深人静，也该休息了";
                sleepAudio = "file/audio/2.mp3";
                break;

            case 2:
                content = "欢迎回来开发者，不过现在该休息哟";
                sleepAudio = "file/audio/3.mp3";
                break;

            default:
                content = "少熬点夜吧，身体最重要";
                sleepAudio = "file/audio/4.mp3";
                break;
        }

        // Audio plays only when My.isRemind is set.
        if (My.isRemind) {
            playAudio(sleepAudio);
        }

        // Fields are zero-padded through getNum, so 3:07:05 reads "03:07:05".
        String time = "现在是北京时间" + getNum(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + getNum(calendar.get(Calendar.MINUTE)) + ":" + getNum(calendar.get(Calendar.SECOND));

        TextView sleepText = findViewById(R.id.sleepContent);
        TextView sleepTime = findViewById(R.id.sleepTime);
        sleepText.setText(content);
        sleepTime.setText(time);

        String newTime = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
        // Writing today's date keeps the card from showing again on the same day.
        try (FileWriter fileWriter = new FileWriter(timeFile)) {
            fileWriter.write(newTime);
        } catch (IOException ignored) {
        }

        CardView sleepSpace = findViewById(R.id.sleepSpace);
        // The card starts 1000 px above its place and slides down to 0 over 500 ms.
        new Handler().postDelayed(() -> {
            sleepSpace.setVisibility(View.VISIBLE);
            sleepSpace.setTranslationY(-1000);
            ObjectAnimator animator = ObjectAnimator.ofFloat(sleepSpace, "translationY", 0f);
            animator.setDuration(500);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }, 500);

        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                    // Skips the slide-out if sleepEnd already ran.
                    if (isSleep) {
                        runOnUiThread(() -> sleepEnd(sleepSpace));
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }.start();
    }

    /**
     * The player streams from My.url plus the path. prepareAsync keeps the UI thread free;
     * playback starts once prepared and the player is released at completion. Setup errors are
     * ignored.
     */
    private void playAudio(String sleepAudio) {
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    try {
                        MediaPlayer player = new MediaPlayer();
                        player.setDataSource(My.url + sleepAudio);
                        player.setOnPreparedListener(MediaPlayer::start);
                        player.setOnCompletionListener(MediaPlayer::release);
                        player.prepareAsync();
                    } catch (IOException ignored) {
                    }
                });
            }
        }.start();
    }

    private String getNum(int num) {
        // Pads single digits: 7 gives "07", while 12 stays "12".
        return num < 10 ? "0" + num : String.valueOf(num);
    }

    /**
     * Clearing isSleep first stops the pending auto-dismiss from running the slide-out again.
     */
    public void sleepEnd(View view) {
        isSleep = false;
        view.setTranslationY(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -1000f);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Opens the conversation, then removes that contact's num unread messages from the badge.
     */
    public void chat(String user, String name, int num) {
        Intent intent = new Intent(this, Chat.class);
        intent.putExtra("user", user);
        intent.putExtra("name", name);
        startActivity(intent);
        updateMess(num);
    }

    public void updateMess(int num) {
        // Subtracts num and shows the result capped at "99" (150 shows "99"). The badge is hidden
        // at zero or below but never shown here.
        chatMess -= num;
        String mess = chatMess > 99 ? "99" : Integer.toString(chatMess);
        TextView chatNum = findViewById(R.id.chatNum);
        chatNum.setText(mess);
        if (chatMess <= 0) {
            CardView chatNumSpace = findViewById(R.id.chatNumSpace);
            chatNumSpace.setVisibility(View.GONE);
        }
    }

    /**
     * Sets an absolute count. Unlike updateMess, it shows the badge again when the count is
     * positive.
     */
    public void setMess(int num) {
        this.chatMess = num;
        String mess = chatMess > 99 ? "99" : Integer.toString(chatMess);
        TextView chatNum = findViewById(R.id.chatNum);
        chatNum.setText(mess);
        CardView chatNumSpace = findViewById(R.id.chatNumSpace);
        if (chatMess <= 0) {
            chatNumSpace.setVisibility(View.GONE);
        } else {
            chatNumSpace.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Retries the profile load whenever the app comes back and it has not succeeded yet.
        if (fragment4 != null && !fragment4.isLoadSuccess) {
            fragment4.loadData();
        }
        // After the user returns from the install-permission screen, the install is attempted
        // again from My.path.
        if (isGetInstallPermission) {
            install(new File(My.path + "/趣畅云.apk"));
        }
    }

    public void myBack() {
        // The result carries which profile fields changed.
        startActivityForResult(new Intent(instance, MyHome.class), RESTART_MINE_DATA);
    }

    public void set() {
        // The result says whether to log out or relaunch for an updated user.
        startActivityForResult(new Intent(instance, Set.class), END_USER_LOGIN);
    }

    public void viewButton1(View view) {
        // The page callback does the restyling; this adds only the icon pop in icon mode.
        viewPager.setCurrentItem(0, true);
        if (My.isUpdateIcon) animator1.start();
    }

    public void viewButton2(View view) {
        viewPager.setCurrentItem(1, true);
        if (My.isUpdateIcon) animator2.start();
    }

    public void viewButton3(View view) {
        viewPager.setCurrentItem(2, true);
        if (My.isUpdateIcon) animator3.start();
    }

    public void viewButton4(View view) {
        viewPager.setCurrentItem(3, true);
        if (My.isUpdateIcon) animator4.start();
    }

    public void viewButton5(View view) {
        viewPager.setCurrentItem(4, true);
        if (My.isUpdateIcon) animator5.start();
    }

    /**
     * Can be called from any thread because the body is posted to the UI thread. A live message
     * (isLoad false) bumps the badge and shows it. Either way, fragment3 receives the message.
     */
    public void chatMess(JSONObject jsonObject, boolean isLoad) {
        runOnUiThread(() -> {
            if (!isLoad) {
                chatMess += 1;
                String mess = chatMess > 99 ? "99" : String.valueOf(chatMess);
                TextView chatNum = findViewById(R.id.chatNum);
                chatNum.setText(mess);
                CardView chatNumSpace = findViewById(R.id.chatNumSpace);
                chatNumSpace.setVisibility(View.VISIBLE);
            }
            fragment3.chatMess(jsonObject, isLoad);
        });
    }

    public void advertisement() {
        startActivityForResult(new Intent(this, Advertisement.class), UPDATE_ADVERTISEMENT_CODE);
    }

    /**
     * Opens the statement dialog and turns each 《…》 title in its text into a link. The non-greedy
     * group keeps adjacent titles apart, so "《A》和《B》" gives two spans, not one that covers both.
     */
    public void statement() {
        isStatement = true;
        isClick = true;
        cardStart(findViewById(R.id.statementDialog));

        TextView textView = findViewById(R.id.content);
        String text = textView.getText().toString();
        SpannableString spannableString = new SpannableString(text);

        String regex = "《(.*?)》";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String matchedString = matcher.group();

            spannableString.setSpan(new NoUnderlineClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Three known titles open the rules page, the agreement page or an external
                    // law page in a browser. Any other title does nothing.
                    switch (matchedString) {
                        case "《平台规则》":
                            Intent intent = new Intent(instance, Rule.class);
                            startActivity(intent);
                            break;

                        case "《用户使用协议与隐私政策》":
                            intent = new Intent(instance, Protocol.class);
                            startActivity(intent);
                            break;

                        case "《中华人民共和国网络安全法》":
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.npc.gov.cn/zgrdw/npc/xinwen/2016-11/07/content_2001605.html"));
                            try {
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                            break;

                        default:
                            break;
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Colors the title light blue so it reads as a link.
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.light_blue)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(Home.this, android.R.color.transparent)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString);
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A ClickableSpan that keeps the default link drawing but turns off the underline. Its own
     * onClick does nothing; the span built in statement overrides it.
     */
    class NoUnderlineClickableSpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View widget) {

        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public void endStatement(View view) {
        // The isClick guard makes repeated taps while the card closes run cardEnd only once.
        if (isClick) {
            isClick = false;
            isStatement = false;
            cardEnd(findViewById(R.id.statementDialog));
        }
    }

    /**
     * Records agreement as "1" in statement.txt. The finally block runs even if the write fails,
     * so the flag is cleared, the dialog closes and the Api activity opens either way.
     */
    public void agree(View view) {
        File file = new File(getFilesDir(), "statement.txt");
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write("1");
        } catch (IOException ignored) {
        } finally {
            My.isLoadStatement = false;
            endStatement(null);
            Intent intent = new Intent(this, Api.class);
            startActivity(intent);
        }
    }

    private void inter() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept in a field so unregisterNetworkCallback can remove this same callback.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                updateNetworkType();
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
            }
        };
        // A default NetworkRequest, so onAvailable fires for any network that comes up.
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    /**
     * Nulling the field makes a second call harmless. This matters because both the logout result
     * and onDestroy call it.
     */
    private void unregisterNetworkCallback() {
        if (networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = null;
        }
    }

    /**
     * Skips the first call (see isStart). After that, on API 23+ it reads the active network's
     * capabilities; with any transport, MyService is stopped and started again. When the
     * capabilities are null, which is always the case below API 23, it shows a toast and stops the
     * service.
     */
    private void updateNetworkType() {
        if (isStart) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            }

            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Intent intent = new Intent(this, MyService.class);
                    stopService(intent);
                    startService(intent);
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Intent intent = new Intent(this, MyService.class);
                    stopService(intent);
                    startService(intent);
                } else {
                    Intent intent = new Intent(this, MyService.class);
                    stopService(intent);
                    startService(intent);
                }
            } else {
                Toast.makeText(instance, "网络连接异常", Toast.LENGTH_SHORT).show();
                stopService(new Intent(this, MyService.class));
            }
        } else {
            isStart = true;
        }
    }

    /**
     * Shows the banner, jumps it 100 px right with a zero-length animation, then slides it back to
     * 0 over 600 ms. playSequentially keeps the jump before the slide.
     */
    public void questionnaires() {
        LinearLayout questionnaires = findViewById(R.id.questionnaires);
        questionnaires.setVisibility(View.VISIBLE);

        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(questionnaires, "translationX", 100f);
        objectAnimator1.setDuration(0);

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(questionnaires, "translationX", 0f);
        objectAnimator2.setDuration(600);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(objectAnimator1, objectAnimator2);
        animatorSet.start();
    }

    public void endQuestionnaires() {
        LinearLayout questionnaires = findViewById(R.id.questionnaires);
        questionnaires.setVisibility(View.GONE);
    }

    public void startQuestionnaires(View view) {
        startActivity(new Intent(this, Questionnaires.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled; cancelled children change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case UPDATE_ADVERTISEMENT_CODE:
                    fragment1.updateAdvertisement();
                    break;

                case RESTART_FORUM:
                    // Resets fragment2.num to 0 before reloading the forum.
                    fragment2.num = 0;
                    fragment2.loadForum(false);
                    break;

                case DELETE_FORUM_CODE:
                    // Removes the item whose index forumQuery saved.
                    fragment2.delete(position);
                    break;

                case RESTART_MINE_DATA:
                    // Each profile field is applied only if its matching "…Set" extra is true.
                    if (data.getBooleanExtra("backSet", false)) {
                        Glide.with(context).load(data.getStringExtra("back")).into(fragment4.myBack);
                    }
                    if (data.getBooleanExtra("headSet", false)) {
                        Glide.with(context).load(data.getStringExtra("head")).into(fragment4.myHead);
                    }
                    if (data.getBooleanExtra("nameSet", false)) {
                        fragment4.myName.setText(data.getStringExtra("name"));
                    }
                    break;

                case END_USER_LOGIN:
                    // Shuts down the connection service and network callback before either leaving
                    // for Login or relaunching Home.
                    MyService.isConnected = false;
                    MyService.isStart = false;
                    unregisterNetworkCallback();
                    stopService(new Intent(this, MyService.class));

                    if (data.getBooleanExtra("endUser", false)) {
                        new File(getFilesDir(), "login.txt").delete();
                        startActivity(new Intent(instance, Login.class));
                    } else if (data.getBooleanExtra("updateUser", false)) {
                        // The statics are cleared here, and isReset tells onDestroy to skip its
                        // own cleanup, which would otherwise null instance after the new Home's
                        // onCreate had set it.
                        isReset = true;
                        instance = null;
                        fragment1 = null;
                        fragment2 = null;
                        fragment3 = null;
                        fragment4 = null;
                        Intent intent = new Intent(getApplicationContext(), Home.class);
                        intent.putExtra("password", data.getStringExtra("password"));
                        startActivity(intent);
                    }
                    finish();
                    break;

                case REQUEST_INSTALL_PACKAGES:
                    // Installs from My.apkPath only when the permission is now granted.
                    if (installState()) {
                        install(new File(My.apkPath));
                    } else {
                        ta(this, "无法安装应用，请检查安装权限是否开启");
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the statement dialog first, then the update notice, and only then counts
        // toward exiting.
        if (isStatement) {
            endStatement(null);
        } else if (isNews) {
            endNews(null);
        } else {
            if (isEnd) {
                finish();
            } else {
                isEnd = true;
                ta(instance, "再按一次退出程序");
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Clears isEnd after 1.5 s, which ends the double-press window.
                            Thread.sleep(1500);
                            isEnd = false;
                        } catch (InterruptedException ignored) {
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNetworkCallback();
        // After a same-user relaunch, the flag is only reset; everything else was already handled
        // in onActivityResult.
        if (isReset) {
            isReset = false;
        } else {
            stopService(new Intent(this, MyService.class));
            MyService.isConnected = false;
            MyService.isStart = false;
            instance = null;
            fragment1 = null;
            fragment2 = null;
            fragment3 = null;
            fragment4 = null;
        }
    }
}
