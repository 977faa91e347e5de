/*
 * Builds the home tab: it inflates the layout, pads a top spacer to the status bar height, sizes
 * the banner and fills it from cached ad JSON, loads tile icons from the server with Glide, and
 * wires each tile to start an activity through the shared Home.instance. The host later calls
 * loadMess to show "new" flags, loadWindow to refresh the banner's first page, updateAdvertisement
 * to refetch ads, and musicPlay to toggle playback. Playback state (mediaPlayer, isPlaying,
 * isPaused) is changed on the UI thread. A poller thread reads it once a second and posts a
 * percentage to one or two progress bars. onDestroyView stops the poller and releases the player.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.MyBannerAdapter;
import com.BrariLin.api.Api;
import com.BrariLin.api.Photo;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.BannerBean;
import com.BrariLin.home.Document;
import com.BrariLin.home.Home;
import com.BrariLin.home.Notification;
import com.BrariLin.home.Search;
import com.BrariLin.home.Teach;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment1 extends Fragment {
    /**
     * No method here assigns play or progressBar, yet musicPlay and the poller use them without
     * null checks, so both must be set before music is toggled.
     */
    public ImageView play;
    public Banner banner;
    /**
     * play2 and progressBar2 are looked up inside the banner's page views and may be null, so
     * every use checks them first.
     */
    public ImageView play2;
    public ProgressBar progressBar2;
    public TextView text;
    public ImageView head;
    public ProgressBar progressBar;
    /**
     * Created only in advertisement; loadWindow calls it unguarded, so it needs banner data to
     * have been loaded first.
     */
    public MyBannerAdapter myBannerAdapter;
    private View view;
    private Context context;
    private MediaPlayer mediaPlayer;
    private List<BannerBean> windowData;
    /**
     * isPlaying false means no track has started or the last one completed; true with isPaused
     * false means playing; true with isPaused true means paused.
     */
    private boolean isPlaying = false;
    private boolean isPaused = false;
    /**
     * Volatile because the poller thread reads these while the UI thread writes them; comparing
     * progressThread with the running thread lets a replaced poller notice and exit.
     */
    private volatile boolean progressState;
    private volatile Thread progressThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.view_1, group, false);
        context = view.getContext();
        // Must come after view is assigned, since top looks up its spacer inside view.
        top(Module.getStatusBarHeight(Home.instance));
        loadBack();
        // The banner is set up here only if ad JSON is already cached; otherwise myBannerAdapter
        // stays null until updateAdvertisement delivers data.
        if (My.advertisement != null) advertisement(My.advertisement);
        loadIcon(view);

        CardView search = view.findViewById(R.id.search);
        search.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Search.class);
            Home.instance.startActivity(intent);
        });

        LinearLayout teachLink = view.findViewById(R.id.teachLink);
        teachLink.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Teach.class);
            // Each teaching tile sends a title and type extra to Teach, then hides its own "new"
            // animation, which only loadMess can show again.
            intent.putExtra("title", "对接教学");
            intent.putExtra("type", "link");
            Home.instance.startActivity(intent);
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachLinkNew);
            flag.setVisibility(View.GONE);
        });

        LinearLayout teachIapp = view.findViewById(R.id.teachIapp);
        teachIapp.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Teach.class);
            intent.putExtra("title", "iApp教学");
            intent.putExtra("type", "iApp");
            Home.instance.startActivity(intent);
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachIappNew);
            flag.setVisibility(View.GONE);
        });

        LinearLayout teachProject = view.findViewById(R.id.teachProject);
        teachProject.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Teach.class);
            intent.putExtra("title", "项目实战");
            intent.putExtra("type", "project");
            Home.instance.startActivity(intent);
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachProjectNew);
            flag.setVisibility(View.GONE);
        });

        LinearLayout teachLua = view.findViewById(R.id.teachLua);
        teachLua.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Teach.class);
            intent.putExtra("title", "Lua教学");
            intent.putExtra("type", "lua");
            Home.instance.startActivity(intent);
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachLuaNew);
            flag.setVisibility(View.GONE);
        });

        LinearLayout notification = view.findViewById(R.id.notification);
        notification.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Notification.class);
            Home.instance.startActivity(intent);
            LottieAnimationView flag = view.findViewById(R.id.view_1_messNew);
            flag.setVisibility(View.GONE);
        });

        LinearLayout document = view.findViewById(R.id.document);
        document.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Document.class);
            Home.instance.startActivity(intent);
        });

        CardView backstage = view.findViewById(R.id.view_1_backstageSpace);
        backstage.setOnClickListener(v -> {
            // While My.isLoadStatement is true, tapping runs Home's statement() instead of opening
            // Api.
            if (My.isLoadStatement) ((Home) Home.instance).statement();
            else {
                Intent intent = new Intent(Home.instance, Api.class);
                Home.instance.startActivity(intent);
            }
        });

        CardView photoSpace = view.findViewById(R.id.photoSpace);
        photoSpace.setOnClickListener(v -> {
            Intent intent = new Intent(Home.instance, Photo.class);
            Home.instance.startActivity(intent);
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing progressState and nulling progressThread make the poller's loop test fail on
        // its next pass, so it ends within about a second; nulling mediaPlayer makes the next
        // musicPlay build a fresh player.
        progressState = false;
        progressThread = null;
        isPlaying = false;
        isPaused = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Each icon is fetched from My.url plus "file/public/<name>.png" with the shared request
     * options and cross-fade; Glide.with(this) ties the loads to the fragment's lifecycle.
     */
    private void loadIcon(View view) {
        ImageView search = view.findViewById(R.id.searchImg);
        ImageView backstage = view.findViewById(R.id.view_1_backstage);
        ImageView mess = view.findViewById(R.id.view_1_mess);
        ImageView document = view.findViewById(R.id.view_1_document);
        ImageView teachLink = view.findViewById(R.id.view_1_teachLink);
        ImageView teachProject = view.findViewById(R.id.view_1_teachProject);
        ImageView teachLua = view.findViewById(R.id.view_1_teachLua);
        ImageView photo = view.findViewById(R.id.photo);
        Glide.with(this)
                .load(My.url + "file/public/search.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(search);
        Glide.with(this)
                .load(My.url + "file/public/api.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(backstage);
        Glide.with(this)
                .load(My.url + "file/public/mess.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(mess);
        Glide.with(this)
                .load(My.url + "file/public/document.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(document);
        Glide.with(this)
                .load(My.url + "file/public/link.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(teachLink);
        Glide.with(this)
                .load(My.url + "file/public/project.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(teachProject);
        Glide.with(this)
                .load(My.url + "file/public/lua.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(teachLua);
        Glide.with(this)
                .load(My.url + "file/public/photo.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(photo);
    }

    /**
     * Position 0 is the empty placeholder entry that advertisement puts first, so the first page
     * is rebound before its views are read.
     */
    public void loadWindow() {
        myBannerAdapter.notifyItemChanged(0);
        RecyclerView recyclerView = (RecyclerView) this.banner.getViewPager2().getChildAt(0);
        // This is an index among the RecyclerView's currently attached children, not an adapter
        // position; if fewer than two are attached, child is null and head and text keep their
        // earlier values.
        View child = recyclerView.getChildAt(1);
        if (child != null) {
            head = child.findViewById(R.id.windowHead);
            text = child.findViewById(R.id.windowText);
        }

        Home home = (Home) Home.instance;
        if (head != null) {
            Glide.with(context)
                    .load(home.head)
                    .apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                    .into(head);
        }
        if (text != null) text.setText(home.text);
    }

    /**
     * A flag is shown only when its argument is exactly 1; any other value leaves it as it is, so
     * this never hides a flag; only the click handlers do.
     */
    public void loadMess(int mess, int teachLink, int iapp, int project, int lua) {
        if (mess == 1) {
            LottieAnimationView flag = view.findViewById(R.id.view_1_messNew);
            flag.setVisibility(View.VISIBLE);
        }
        if (teachLink == 1) {
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachLinkNew);
            flag.setVisibility(View.VISIBLE);
        }
        if (iapp == 1) {
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachIappNew);
            flag.setVisibility(View.VISIBLE);
        }
        if (project == 1) {
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachProjectNew);
            flag.setVisibility(View.VISIBLE);
        }
        if (lua == 1) {
            LottieAnimationView flag = view.findViewById(R.id.view_1_teachLuaNew);
            flag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the page's play icon and progress bar on a worker thread, then posts the toggle to
     * the UI thread, where every player call is made.
     */
    public void musicPlay() {
        new Thread() {
            @Override
            public void run() {
                RecyclerView recyclerView = (RecyclerView) banner.getViewPager2().getChildAt(0);
                View child = recyclerView.getChildAt(1);
                if (child != null) {
                    play2 = child.findViewById(R.id.windowPlay);
                    progressBar2 = child.findViewById(R.id.windowProgress);
                }
                Home.instance.runOnUiThread(() -> {
                    // Three cases: paused resumes and starts a new poller; playing pauses and
                    // stops polling; not playing creates the player if needed, starts it and
                    // begins polling from zero.
                    if (isPlaying) {
                        if (isPaused) {
                            mediaPlayer.start();
                            isPaused = false;
                            Glide.with(view)
                                    .load(My.url + "file/public/music_stop.png")
                                    .into(play);
                            if (play2 != null) Glide.with(view)
                                    .load(My.url + "file/public/music_stop.png")
                                    .into(play2);
                            // The poller stopped at pause may still be asleep; because
                            // loadProgress replaces progressThread, that older thread sees it is
                            // no longer current and exits instead of running twice.
                            loadProgress();
                        } else {
                            mediaPlayer.pause();
                            isPaused = true;
                            progressState = false;
                            Glide.with(view)
                                    .load(My.url + "file/public/music_play.png")
                                    .into(play);
                            if (play2 != null) Glide.with(view)
                                    .load(My.url + "file/public/music_play.png")
                                    .into(play2);
                        }
                    } else {
                        if (mediaPlayer == null) {
                            // MediaPlayer.create returns null when the source can't be prepared;
                            // the early return leaves isPlaying false, so the next tap tries
                            // again.
                            mediaPlayer = MediaPlayer.create(Home.instance, Uri.parse(Module.filter(My.music)));
                            if (mediaPlayer == null) {
                                Toast.makeText(Home.instance, "音乐加载失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // On completion the state goes back to not playing and the track is
                            // rewound, so the next tap takes the else branch and restarts the same
                            // player from the start.
                            mediaPlayer.setOnCompletionListener(mp -> {
                                isPlaying = false;
                                isPaused = false;
                                progressState = false;
                                mediaPlayer.seekTo(0);
                                Glide.with(view)
                                        .load(My.url + "file/public/music_play.png")
                                        .into(play);
                                if (play2 != null) Glide.with(view)
                                        .load(My.url + "file/public/music_play.png")
                                        .into(play2);
                            });
                        }
                        mediaPlayer.start();
                        isPlaying = true;
                        Glide.with(view)
                                .load(My.url + "file/public/music_stop.png")
                                .into(play);
                        if (play2 != null) Glide.with(view) 
                                .load(My.url + "file/public/music_stop.png")
                                .into(play2);
                        // Bars are zeroed before polling begins so they don't show the previous
                        // track's position.
                        progressBar.setProgress(0);
                        if (progressBar2 != null) progressBar2.setProgress(0);
                        loadProgress();
                    }
                });
            }
        }.start();
    }

    /**
     * Sets progressState before starting the thread so the new loop's first check passes even
     * right after a pause cleared it.
     */
    private void loadProgress() {
        progressState = true;
        progressThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The loop ends when progressState is cleared or when a newer poller has
                    // replaced this one; the sleep comes first, so the bar updates one second
                    // after start.
                    while (progressState && progressThread == this) {
                        Thread.sleep(1000);
                        if (isPlaying) {
                            // The float division gives a percentage; for example 45000 ms into a
                            // 180000 ms track gives 0.25 × 100 = 25.
                            int currentPosition = (int) ((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100);
                            // currentPosition is a fresh local on each pass, so each posted update
                            // carries its own value.
                            Home.instance.runOnUiThread(() -> {
                                progressBar.setProgress(currentPosition);
                                if (progressBar2 != null) progressBar2.setProgress(currentPosition);
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    // Only an interrupt lands here, and the only effect is a toast.
                    Home.instance.runOnUiThread(() -> Toast.makeText(Home.instance, "进度条加载失败", Toast.LENGTH_SHORT).show());
                }
            }
        };
        progressThread.start();
    }

    /**
     * The cast requires topSpace's parent to be a LinearLayout; height is in pixels, here the
     * status bar height.
     */
    public void top(int height) {
        RelativeLayout space = view.findViewById(R.id.topSpace);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) space.getLayoutParams();
        params.height = height;
        space.setLayoutParams(params);
    }

    private void loadBack() {
        banner = view.findViewById(R.id.banner);
        // Only screens wider than 1400 px are resized, the rest keep the layout's height; for
        // example width 1600 and height 2560 (portrait) gives 1600 × 0.55 = 880.
        if (My.width > 1400) {
            int bannerHeight;
            if (My.width > My.height) bannerHeight = (int) (My.width * 0.35);
            else bannerHeight = (int) (My.width * 0.55);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
            params.height = bannerHeight;
            banner.setLayoutParams(params);
        }
    }

    private void advertisement(String data) {
        this.banner = view.findViewById(R.id.banner);
        // The list and adapter are rebuilt on every call, so a refresh from updateAdvertisement
        // replaces the earlier pages entirely.
        windowData = new ArrayList<>();
        // An entry with empty strings always sits at index 0, ahead of the server's ads, and
        // loadWindow refreshes that position.
        BannerBean empty = new BannerBean();
        empty.image = "";
        empty.url = "";
        empty.id = "";
        empty.isWebView = false;
        windowData.add(empty);
        Gson gson = new Gson();
        String json = data;
        Type listType = new TypeToken<List<Map<String, String>>>(){}.getType();
        // Expects a JSON array of objects with string values; a missing key leaves the matching
        // field null.
        List<Map<String, String>> banners = gson.fromJson(json, listType);
        for (Map<String, String> item : banners) {
            BannerBean bannerBean = new BannerBean();
            bannerBean.image = item.get("image");
            bannerBean.url = item.get("link");
            // Only the exact string "1" turns on web view; a missing key compares as null and
            // gives false.
            bannerBean.isWebView = Objects.equals(item.get("is_web_view"), "1");
            bannerBean.id = item.get("id");
            windowData.add(bannerBean);
        }
        int py;
        // The gallery margin is 10% of width in landscape, for example 2400 → 240, and a fixed 30
        // in portrait; it goes to setBannerGalleryMZ with 0.8f, and pages rotate every 4000 ms.
        if (My.width > My.height) py = (int) (My.width * 0.1);
        else py = 30;
        myBannerAdapter = new MyBannerAdapter(windowData, context);
        // addBannerLifecycleObserver ties the banner's looping to this fragment's lifecycle.
        banner.addBannerLifecycleObserver(this)
                .setAdapter(myBannerAdapter)
                .setIndicator(new CircleIndicator(context))
                .setBannerGalleryMZ(py, 0.8f)
                .setLoopTime(4000);
    }

    /**
     * Runs the request on a background thread and sends the user and an "advertisement" command;
     * only a response with code 1 rebuilds the banner, and that happens on the UI thread because
     * it touches views.
     */
    public void updateAdvertisement() {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(
                            Module.http(
                                    My.url + "main/user/UserOperate.php",
                                    new HttpBody()
                                            .add("user", My.user)
                                            .add("command", "advertisement")
                                            .build()
                            ));
                    if (object.getInt("code") == 1) {
                        String data = object.getString("data");
                        Home.instance.runOnUiThread(() -> advertisement(data));
                    }
                } catch (IOException | JSONException ignored) {
                }
            }
        }.start();
    }
}
