/*
 * Runs a one-screen anniversary event page. It starts with three tappable intro cards, then shows
 * a page for daily sign-in rewards, prize draws, prize conversion and invite-code help. Every
 * server call posts a form with the user and a command to one endpoint on a background thread,
 * parses the JSON reply and applies view changes through runOnUiThread. loadData, loadRegisterNum
 * and loadBack raise loadState from 0 to 3 as their animations finish, so the first two front
 * cards react only in that order. loadData2 fills num, sigDay, money and inviteCode, and the sign,
 * draw and conversion handlers then update those fields locally to match each successful reply.
 */
package com.BrariLin.fragment;

import static com.BrariLin.assist.Module.cardEnd;
import static com.BrariLin.assist.Module.cardStart;
import static com.BrariLin.assist.Module.dialog;
import static com.BrariLin.assist.Module.endInput;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;
import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class MyFragment5 extends Fragment {
    //组件
    private Home activity;
    /**
     * activity is the hosting screen cast from the view's context. It supplies runOnUiThread, the
     * files directory and the isAnniversary flag that is set after a good reply.
     */
    private Context context;
    /**
     * Root of the inflated layout. Every lookup in this class goes through it, so no handler works
     * before onCreateView has run.
     */
    public View view;
    //URL
    private final String welfare1 = My.url + "file/public/welfare1.png";
    /**
     * welfare1 is shown on reward slots not yet claimed and welfare2 on claimed ones; sigDay and
     * sig choose between them.
     */
    private final String welfare2 = My.url + "file/public/welfare2.png";
    /**
     * Single endpoint for every command: data, load_data, sig, prize, convert and help.
     */
    private final String URL = My.url + "main/anniversary/Load.php";
    //数据
    private JSONObject data;
    //载入阶段
    private int loadState = 0;
    //账户数据
    private int num, sigDay, money;
    /**
     * num is the draw count that open checks, sigDay is the number of claimed days and so the
     * index of the only slot sig accepts, and money is the balance. loadData2 sets them, and the
     * handlers then change them in step with each successful reply.
     */
    private String inviteCode;
    //动画状态
    private boolean isClickSig, isClickOpen, isClickActivity, isClickHelp;

    /**
     * Each isClick flag is set when its overlay opens and is checked and cleared by the matching
     * end handler, so a tap on a backdrop closes an overlay only if it was opened.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout, loads the three front card images and binds clicks; no data is
        // requested here, so loadData or loadData2 has to be called afterwards.
        view = inflater.inflate(R.layout.view_5, container, false);
        context = view.getContext();
        // Throws ClassCastException unless the host activity is Home.
        activity = (Home) view.getContext();

        //正面图片
        GifImageView loadImage = view.findViewById(R.id.load);
        loadImage.setImageResource(R.drawable.load);
        ImageView front1Image = view.findViewById(R.id.front1Image);
        Glide.with(context).load(My.url + "file/public/back.png").into(front1Image);
        ImageView front2Image = view.findViewById(R.id.front2Image);
        Glide.with(context).load(My.url + "file/public/n1.jpeg").into(front2Image);
        ImageView front3Image = view.findViewById(R.id.front3Image);
        Glide.with(context).load(My.url + "file/public/n2.jpeg").into(front3Image);

        //点击事件
        view.findViewById(R.id.front1).setOnClickListener(this::loadFront1);
        view.findViewById(R.id.front2).setOnClickListener(this::loadFront2);
        view.findViewById(R.id.front3).setOnClickListener(this::loadFront3);
        // Tapping a backdrop routes to its end handler, which does nothing unless the matching
        // overlay was opened.
        view.findViewById(R.id.sigSpace).setOnClickListener(this::sigEnd);
        view.findViewById(R.id.openSpace).setOnClickListener(this::openEnd);
        view.findViewById(R.id.activitySpace).setOnClickListener(this::activityEnd);
        view.findViewById(R.id.helpSpace).setOnClickListener(this::helpEnd);
        // Both the help backdrop and its close control call helpEnd.
        view.findViewById(R.id.helpSpaceEnd).setOnClickListener(this::helpEnd);
        view.findViewById(R.id.helpUse).setOnClickListener(this::helpUse);
        // sig derives the slot index from these resource names, so the ids must stay sig1 to sig7.
        view.findViewById(R.id.sig1).setOnClickListener(this::sig);
        view.findViewById(R.id.sig2).setOnClickListener(this::sig);
        view.findViewById(R.id.sig3).setOnClickListener(this::sig);
        view.findViewById(R.id.sig4).setOnClickListener(this::sig);
        view.findViewById(R.id.sig5).setOnClickListener(this::sig);
        view.findViewById(R.id.sig6).setOnClickListener(this::sig);
        view.findViewById(R.id.sig7).setOnClickListener(this::sig);
        view.findViewById(R.id.welfareImage).setOnClickListener(this::open);
        view.findViewById(R.id.activityWelfare).setOnClickListener(this::activityStart);
        view.findViewById(R.id.help).setOnClickListener(this::helpStart);
        // prize sends the digits after "prize" in the id name, so these ids carry the server's
        // prize key.
        view.findViewById(R.id.prize1).setOnClickListener(this::prize);
        view.findViewById(R.id.prize4).setOnClickListener(this::prize);
        view.findViewById(R.id.prize7).setOnClickListener(this::prize);
        view.findViewById(R.id.prize15).setOnClickListener(this::prize);
        return view;
    }

    /**
     * Requests the summary behind the intro cards. On success it reveals the first front card,
     * fades in f1, f2 and f3 one second apart, then shows the t1 hint and sets loadState to 1 so
     * loadFront1 starts accepting taps. The loading overlay is closed whatever the outcome.
     */
    public void loadData() {
        ImageView sigImage = view.findViewById(R.id.sigImage);
        Glide.with(context).load(My.url + "file/public/sig_success.png").into(sigImage);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Command data asks for the intro summary of the current user.
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "data").build();
                    String respond = http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(respond);
                    int code = jsonObject.getInt("code");
                    // Code 1 means success; the data field arrives as a JSON string and is parsed
                    // a second time.
                    if (code == 1) {
                        activity.isAnniversary = true;
                        // Kept in the field because loadRegisterNum later reads register_num from
                        // it.
                        data = new JSONObject(jsonObject.getString("data"));
                        // beta_time is in seconds, so dividing by 86400 gives whole days; 200000
                        // becomes "2".
                        String dayNum = String.valueOf(data.getInt("beta_time") / 86400);
                        // Keeps only the part of the timestamp before its first space.
                        String registerTime = data.getString("register_time").split(" ")[0];
                        activity.runOnUiThread(() -> {
                            ((TextView) view.findViewById(R.id.dayNum)).setText(dayNum);
                            ((TextView) view.findViewById(R.id.registerTime)).setText(registerTime);
                            view.findViewById(R.id.frontSpace).setVisibility(View.VISIBLE);
                            RelativeLayout front1 = view.findViewById(R.id.front1);
                            front1.setVisibility(View.VISIBLE);

                            // A second thread keeps the one-second pauses off the UI thread, and
                            // each card change is posted back to it.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                        LinearLayout f1 = view.findViewById(R.id.f1);
                                        activity.runOnUiThread(() -> cardStart(f1));
                                        Thread.sleep(1000);
                                        LinearLayout f2 = view.findViewById(R.id.f2);
                                        activity.runOnUiThread(() -> cardStart(f2));
                                        Thread.sleep(1000);
                                        LinearLayout f3 = view.findViewById(R.id.f3);
                                        activity.runOnUiThread(() -> cardStart(f3));
                                        Thread.sleep(1000);
                                        activity.runOnUiThread(() -> {
                                            TextView t = view.findViewById(R.id.t1);
                                            t.setVisibility(View.VISIBLE);
                                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(t, "alpha", 0, 1);
                                            objectAnimator.setDuration(1000);
                                            objectAnimator.start();
                                            // Set only at the end of the sequence, so taps on the
                                            // first card during the reveal are ignored.
                                            loadState = 1;
                                        });
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }.start();
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        // Server refusal: shows the server's message with a retry that reruns
                        // loadData.
                        activity.runOnUiThread(() -> requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), MyFragment5.this::loadData, msg));
                    }
                } catch (IOException e) {
                    // Network failure: same retry but without a server message.
                    activity.runOnUiThread(() -> requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), MyFragment5.this::loadData));
                } catch (JSONException e) {
                    // Malformed reply: the retry is a no-op, and the false flag plus the
                    // json_error text are passed instead.
                    activity.runOnUiThread(() -> requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), () -> {
                    }, false, context.getResources().getString(R.string.json_error)));
                }
                // Runs after success and after every caught failure, so the loading overlay is
                // closed once the request ends.
                RelativeLayout loadSpace = view.findViewById(R.id.loadSpace);
                activity.runOnUiThread(() -> cardEnd(loadSpace));
            }
        }.start();
    }

    //第一张正面牌点击事件
    private void loadFront1(View v) {
        // Acts only after loadData has finished its reveal; at any other loadState the tap does
        // nothing.
        if (loadState == 1) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
            objectAnimator1.setDuration(1000);
            LinearLayout f5 = this.view.findViewById(R.id.f5);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(f5, "alpha", 0, 1);
            objectAnimator2.setDuration(1000);
            LinearLayout f6 = this.view.findViewById(R.id.f6);
            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(f6, "alpha", 0, 1);
            objectAnimator3.setDuration(1000);
            LinearLayout f7 = this.view.findViewById(R.id.f7);
            ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(f7, "alpha", 0, 1);
            objectAnimator4.setDuration(1000);
            // Played one after another: the card fades out in the first second, then f5, f6 and f7
            // fade in during the second, third and fourth. loadRegisterNum changes visibility on
            // the same one-second marks.
            animatorSet.playSequentially(objectAnimator1, objectAnimator2, objectAnimator3, objectAnimator4);
            animatorSet.start();
            loadRegisterNum(v, f5, f6, f7);
        }
    }

    //加载注册人数
    private void loadRegisterNum(View v, LinearLayout f5, LinearLayout f6, LinearLayout f7) {
        // Timeline from the tap: at 1 s the card is removed and f5 is shown; at 2 s f6 appears and
        // the count-up starts; at 3 s f7 appears; at 5 s the t2 hint fades in and loadState
        // becomes 2.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    // Removing the card as f5 appears lets f5 take its place once the fade-out is
                    // done.
                    activity.runOnUiThread(() -> v.setVisibility(View.GONE));
                    activity.runOnUiThread(() -> f5.setVisibility(View.VISIBLE));
                    Thread.sleep(1000);
                    activity.runOnUiThread(() -> f6.setVisibility(View.VISIBLE));

                    // Counts from 0 to register_num on its own thread, so the f7 and t2 timing of
                    // the outer thread is not held up by the counting.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                int registerNum = data.getInt("register_num");
                                TextView registerNum_text = view.findViewById(R.id.registerNum);
                                int t = 1;
                                // For counts up to 1000, each step waits 1000 / count ms, so the
                                // run takes about a second; 250 gives 4 ms per step. Above 1000
                                // the wait stays at 1 ms and the run takes longer.
                                if (registerNum <= 1000)
                                    t = 1000 / registerNum;
                                int count = 0;
                                for (int i = 0; i <= registerNum; i++) {
                                    Thread.sleep(t);
                                    // Above 500 only every twentieth step is posted, to limit UI
                                    // messages; with 800 the text shows 19, 39 and so on up to
                                    // 799.
                                    if (registerNum > 500) {
                                        count++;
                                        if (count == 20) {
                                            // Copied to an effectively final local so the posted
                                            // lambda can capture it.
                                            int finalI = i;
                                            activity.runOnUiThread(() -> registerNum_text.setText(String.valueOf(finalI)));
                                            count = 0;
                                        }
                                    } else {
                                        int finalI = i;
                                        activity.runOnUiThread(() -> registerNum_text.setText(String.valueOf(finalI)));
                                    }
                                }
                                // The final value is posted after the loop because thinned updates
                                // can skip the last step, as with 800 in the example above.
                                activity.runOnUiThread(() -> registerNum_text.setText(String.valueOf(registerNum)));
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            } catch (JSONException e) {
                                // A reply without register_num leaves the counter unchanged and
                                // shows a toast.
                                activity.runOnUiThread(() -> ta(activity, "请求数据加载失败"));
                            }
                        }
                    }.start();
                    Thread.sleep(1000);
                    activity.runOnUiThread(() -> f7.setVisibility(View.VISIBLE));
                    Thread.sleep(2000);
                    activity.runOnUiThread(() -> {
                        TextView t = view.findViewById(R.id.t2);
                        t.setVisibility(View.VISIBLE);
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(t, "alpha", 0, 1);
                        objectAnimator.setDuration(1000);
                        objectAnimator.start();
                        loadState = 2;
                    });
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    //第二张正面牌点击事件
    private void loadFront2(View v) {
        // Accepts taps only once loadRegisterNum has set loadState to 2.
        if (loadState == 2) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
            objectAnimator1.setDuration(1000);
            TextView f8 = this.view.findViewById(R.id.f8);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(f8, "alpha", 0, 1);
            objectAnimator2.setDuration(1000);
            TextView f9 = this.view.findViewById(R.id.f9);
            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(f9, "alpha", 0, 1);
            objectAnimator3.setDuration(1000);
            TextView t3 = this.view.findViewById(R.id.t3);
            ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(t3, "alpha", 0, 1);
            // The t3 fade runs for two seconds and the others for one, so the whole set lasts five
            // seconds.
            objectAnimator4.setDuration(2000);
            animatorSet.playSequentially(objectAnimator1, objectAnimator2, objectAnimator3, objectAnimator4);
            animatorSet.start();
            loadBack(v, f8, f9, t3);
        }
    }

    //加载背面
    private void loadBack(View v, TextView f8, TextView f9, TextView t) {
        // Removes the card and shows f8 at 1 s, f9 at 2 s and t at 3 s, the moments when the
        // matching fades in loadFront2 begin.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    activity.runOnUiThread(() -> v.setVisibility(View.GONE));
                    activity.runOnUiThread(() -> f8.setVisibility(View.VISIBLE));
                    Thread.sleep(1000);
                    activity.runOnUiThread(() -> f9.setVisibility(View.VISIBLE));
                    Thread.sleep(1000);
                    activity.runOnUiThread(() -> t.setVisibility(View.VISIBLE));
                    // Assigned on this background thread right after the last visibility change is
                    // posted, not inside the posted block.
                    loadState = 3;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    //第三张正面牌点击事件
    private void loadFront3(View v) {
        // Not gated by loadState: tapping the third card at any time ends the intro and loads the
        // main page.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
        objectAnimator.setDuration(1000);
        objectAnimator.start();
        // The loading overlay fades in while the card fades out, covering the page until
        // loadData2's reply arrives.
        RelativeLayout loadSpace = this.view.findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(loadSpace, "alpha", 0, 1);
        objectAnimator2.setDuration(1000);
        objectAnimator2.start();

        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    // After the one-second fade the card is removed and loadData2 is started from
                    // the UI thread, where its Glide calls run.
                    activity.runOnUiThread(() -> {
                        v.setVisibility(View.GONE);
                        loadData2();
                    });
                    // Writes "2" into anniversary.txt in the app's files directory, replacing any
                    // earlier content. This runs once the load has been posted and does not wait
                    // for its reply.
                    File f = new File(activity.getFilesDir(), "anniversary.txt");
                    FileWriter fw = new FileWriter(f);
                    fw.write("2");
                    fw.close();
                } catch (InterruptedException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    //加载页面
    public void loadData2() {
        // Loads the main page images, then requests the account figures with command load_data. It
        // fills num, sigDay, money and inviteCode and paints each of the seven reward slots
        // through sigDay. Whatever the outcome, the loading overlay is closed and the intro front
        // cards are hidden.
        ImageView welfareImage = view.findViewById(R.id.welfareImage);
        Glide.with(context).load(My.url + "file/public/welfare3.png").apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(welfareImage);
        ImageView openImage = view.findViewById(R.id.openImage);
        Glide.with(context).load(My.url + "file/public/welfare4.png").into(openImage);
        ImageView activityImage = view.findViewById(R.id.activityWelfare);
        Glide.with(context).load(My.url + "file/public/welfare5.png").apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(activityImage);
        ImageView help = view.findViewById(R.id.help);
        Glide.with(context).load(My.url + "file/public/welfare6.png").apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(help);
        ImageView activityTop = view.findViewById(R.id.activityTop);
        Glide.with(context).load(My.url + "file/public/welfare7.png").into(activityTop);
        ImageView sigImage = view.findViewById(R.id.sigImage);
        Glide.with(context).load(My.url + "file/public/sig_success.png").into(sigImage);

        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "load_data").build();
                    String respond = http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(respond);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        // This local shadows the data field, so the intro summary in the field is
                        // left as it was.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        activity.isAnniversary = true;
                        num = data.getInt("num");
                        sigDay = data.getInt("sig_day");
                        money = data.getInt("money");
                        inviteCode = data.getString("invite_code");
                        // All fields are assigned on the background thread before this block is
                        // posted, so the block reads complete values.
                        activity.runOnUiThread(() -> {
                            //信息
                            ((TextView) view.findViewById(R.id.num)).setText(String.valueOf(num));
                            ((TextView) view.findViewById(R.id.code)).setText(inviteCode);
                            ((TextView) view.findViewById(R.id.money)).setText(String.valueOf(money));
                            //welfare
                            ImageView welfare1 = view.findViewById(R.id.welfare1);
                            TextView welfare1_text = view.findViewById(R.id.welfare1Text);
                            // Slots are indexed 0 to 6, and sigDay compares each index with the
                            // claimed-day count.
                            sigDay(0, welfare1, welfare1_text);
                            ImageView welfare2 = view.findViewById(R.id.welfare2);
                            TextView welfare2_text = view.findViewById(R.id.welfare2Text);
                            sigDay(1, welfare2, welfare2_text);
                            ImageView welfare3 = view.findViewById(R.id.welfare3);
                            TextView welfare3_text = view.findViewById(R.id.welfare3Text);
                            sigDay(2, welfare3, welfare3_text);
                            ImageView welfare4 = view.findViewById(R.id.welfare4);
                            TextView welfare4_text = view.findViewById(R.id.welfare4Text);
                            sigDay(3, welfare4, welfare4_text);
                            ImageView welfare5 = view.findViewById(R.id.welfare5);
                            TextView welfare5_text = view.findViewById(R.id.welfare5Text);
                            sigDay(4, welfare5, welfare5_text);
                            ImageView welfare6 = view.findViewById(R.id.welfare6);
                            TextView welfare6_text = view.findViewById(R.id.welfare6Text);
                            sigDay(5, welfare6, welfare6_text);
                            ImageView welfare7 = view.findViewById(R.id.welfare7);
                            TextView welfare7_text = view.findViewById(R.id.welfare7Text);
                            sigDay(6, welfare7, welfare7_text);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        // Server refusal: shows the server's message with a retry that reruns
                        // loadData2.
                        activity.runOnUiThread(() -> requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), MyFragment5.this::loadData2, msg));
                    }
                } catch (IOException e) {
                    activity.runOnUiThread(() -> requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), MyFragment5.this::loadData2));
                } catch (JSONException e) {
                    activity.runOnUiThread(() -> requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), () -> {
                    }, false, context.getResources().getString(R.string.json_error)));
                }
                // Reached after success and after every caught failure, so the intro is removed
                // here in every case.
                RelativeLayout loadSpace = view.findViewById(R.id.loadSpace);
                RelativeLayout frontSpace = view.findViewById(R.id.frontSpace);
                activity.runOnUiThread(() -> {
                    cardEnd(loadSpace);
                    frontSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    //根据签到日期加载页面
    private void sigDay(int num, ImageView image, TextView text) {
        // Picks a slot's image and label by comparing its index with sigDay: earlier slots are
        // claimed, the equal slot can be claimed, and later slots are not open yet. With sigDay 2,
        // slots 0 and 1 show claimed, slot 2 is claimable and slots 3 to 6 are closed. The num
        // parameter shadows the draw count field.
        String url;
        String word;
        if (num < sigDay) {
            url = this.welfare2;
            word = "已领取";
        } else if (num == sigDay) {
            url = welfare1;
            word = "领取";
        } else {
            url = welfare1;
            word = "未开启";
        }
        Glide.with(context).load(url).apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(image);
        text.setText(word);
    }

    //签到点击事件
    public void sig(View v) {
        // The slot index is read from the view's resource name: "sig3" splits on "sig" into "" and
        // "3", giving index 2. Only the slot equal to sigDay reacts; taps on any other slot do
        // nothing.
        String idName = getResources().getResourceEntryName(v.getId());
        String[] strList = idName.split("sig");
        int sig = Integer.parseInt(strList[1]) - 1;
        if (sig == sigDay) {
            // The slot image shakes between -20 and 20 degrees, reversing every 100 ms, until the
            // request below finishes.
            ImageView image = getImage(sig);
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(image, "rotation", -20, 20);
            objectAnimator1.setDuration(100);
            objectAnimator1.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator1.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator1.start();

            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }.start();

            // Snapshot of the root view for the callback below.
            View view = MyFragment5.this.view;

            new Thread() {
                @Override
                public void run() {
                    try {
                        // Command sig claims today's reward for the current user.
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "sig").build();
                        String respond = http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(respond);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 1) {
                            // Lets sigEnd close the result overlay.
                            isClickSig = true;
                            // data holds the number of draws this sign-in granted, which is added
                            // to num and shown in the overlay.
                            int getNum = jsonObject.getInt("data");
                            activity.runOnUiThread(() -> {
                                Glide.with(context).load(MyFragment5.this.welfare2).into(image);
                                TextView text = getTextView(sig);
                                text.setText("已领取");

                                TextView getNumText = view.findViewById(R.id.getNum);
                                getNumText.setText(String.valueOf(getNum));
                                // Raising sigDay moves the claimable slot to the next index for
                                // the next tap; the other slots are not repainted here.
                                num += getNum;
                                sigDay++;
                                ((TextView) view.findViewById(R.id.num)).setText(String.valueOf(num));
                                view.findViewById(R.id.sigSpace).setVisibility(View.VISIBLE);
                                RelativeLayout sigLayout = view.findViewById(R.id.sigLayout);
                                // The result overlay pops in from half size to full size over one
                                // second.
                                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(sigLayout, PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1), PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1));
                                objectAnimator.setDuration(1000);
                                objectAnimator.start();
                            });
                        } else {
                            activity.runOnUiThread(() -> ta(activity, msg));
                        }
                    } catch (IOException e) {
                        activity.runOnUiThread(() -> ta(activity, "请检查网络连接"));
                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> ta(activity, "请求数据加载失败"));
                    }
                    // Runs after success and after every caught failure, so the shake stops and
                    // the image returns upright.
                    activity.runOnUiThread(() -> {
                        objectAnimator1.cancel();
                        image.setRotation(0);
                    });
                }
            }.start();
        }
    }

    /**
     * Maps slot index 0 to 6 to its image; any other index returns null.
     */
    private ImageView getImage(int sig) {
        ImageView image = null;
        switch (sig) {
            case 0:
                image = view.findViewById(R.id.welfare1);
                break;
            case 1:
                image = view.findViewById(R.id.welfare2);
                break;
            case 2:
                image = view.findViewById(R.id.welfare3);
                break;
            case 3:
                image = view.findViewById(R.id.welfare4);
                break;
            case 4:
                image = view.findViewById(R.id.welfare5);
                break;
            case 5:
                image = view.findViewById(R.id.welfare6);
                break;
            case 6:
                image = view.findViewById(R.id.welfare7);
                break;
        }
        return image;
    }

    /**
     * Same mapping as getImage, but for the slot labels.
     */
    private TextView getTextView(int sig) {
        TextView text = null;
        switch (sig) {
            case 0:
                text = view.findViewById(R.id.welfare1Text);
                break;
            case 1:
                text = view.findViewById(R.id.welfare2Text);
                break;
            case 2:
                text = view.findViewById(R.id.welfare3Text);
                break;
            case 3:
                text = view.findViewById(R.id.welfare4Text);
                break;
            case 4:
                text = view.findViewById(R.id.welfare5Text);
                break;
            case 5:
                text = view.findViewById(R.id.welfare6Text);
                break;
            case 6:
                text = view.findViewById(R.id.welfare7Text);
                break;
        }
        return text;
    }

    public void sigEnd(View v) {
        // Closes the overlay only after a successful sign-in opened it.
        if (isClickSig) {
            isClickSig = false;
            cardEnd((RelativeLayout) view.findViewById(R.id.sigSpace));
        }
    }

    //开启（抽奖）点击事件
    public void open(View v) {
        // With no draws left no request is sent. A draw is spent only on success, when num drops
        // by one.
        if (num == 0) {
            ta(activity, "暂无抽奖次数");
        } else {
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(v, "rotation", -20, 20);
            objectAnimator1.setDuration(100);
            objectAnimator1.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator1.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator1.start();
            View view = MyFragment5.this.view;

            new Thread() {
                @Override
                public void run() {
                    try {
                        // Command prize performs one draw on the server.
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "prize").build();
                        String respond = http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(respond);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 1) {
                            isClickOpen = true;
                            JSONObject jsonObject2 = new JSONObject(jsonObject.getString("data"));
                            // Only a money prize changes the balance, by the amount in the reply's
                            // num field; other types leave money as it is. Money is added here on
                            // the background thread, while num is decremented later on the UI
                            // thread.
                            String type = jsonObject2.getString("type");
                            boolean type_boolean = false;
                            if (type.equals("money")) {
                                type_boolean = true;
                                money += jsonObject2.getInt("num");
                            }
                            // Copied to an effectively final local so the posted lambda can read
                            // it.
                            boolean moneyUpdate = type_boolean;
                            activity.runOnUiThread(() -> {
                                // The draw count drops by one, and the reply's msg is shown as the
                                // prize text in the overlay.
                                num--;
                                ((TextView) view.findViewById(R.id.num)).setText(String.valueOf(num));
                                ((TextView) view.findViewById(R.id.prize)).setText(msg);
                                if (moneyUpdate)
                                    ((TextView) view.findViewById(R.id.money)).setText(String.valueOf(money));

                                view.findViewById(R.id.openSpace).setVisibility(View.VISIBLE);
                                RelativeLayout openLayout = view.findViewById(R.id.openLayout);
                                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(openLayout, PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1), PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1));
                                objectAnimator.setDuration(1000);
                                objectAnimator.start();
                            });
                        } else {
                            activity.runOnUiThread(() -> ta(activity, msg));
                        }
                    } catch (IOException e) {
                        activity.runOnUiThread(() -> ta(activity, "请检查网络连接"));
                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> ta(activity, "请求数据加载失败"));
                    }
                    // As in sig, the shake stops and the box returns upright after any outcome.
                    activity.runOnUiThread(() -> {
                        objectAnimator1.cancel();
                        v.setRotation(0);
                    });
                }
            }.start();
        }
    }

    /**
     * Closes the draw result only after a successful draw opened it.
     */
    public void openEnd(View v) {
        if (isClickOpen) {
            isClickOpen = false;
            cardEnd((RelativeLayout) view.findViewById(R.id.openSpace));
        }
    }

    public void activityStart(View v) {
        // Arms activityEnd so a backdrop tap can close this panel.
        isClickActivity = true;
        cardStart((RelativeLayout) view.findViewById(R.id.activitySpace));
    }

    public void activityEnd(View v) {
        if (isClickActivity) {
            isClickActivity = false;
            cardEnd((RelativeLayout) view.findViewById(R.id.activitySpace));
        }
    }

    //奖品兑换
    public void prize(View viewSelf) {
        // Asks for confirmation first. Only on confirm is the conversion sent, with the prize key
        // taken from the view's id name; "prize15" gives "15".
        dialog(activity, "确定要兑换该奖品", () -> new Thread() {
            @Override
            public void run() {
                try {
                    String prizeName = getResources().getResourceEntryName(viewSelf.getId());
                    String prize = prizeName.split("prize")[1];
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "convert").add("prize", prize).build();
                    String respond = http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(respond);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    activity.runOnUiThread(() -> {
                        // The server message is shown whatever the code. On success, data carries
                        // the new balance, which replaces money rather than being added to it.
                        ta(activity, msg);
                        if (code == 1) {
                            try {
                                money = jsonObject.getInt("data");
                                ((TextView) view.findViewById(R.id.money)).setText(String.valueOf(money));
                            } catch (JSONException e) {
                                ta(activity, "请求数据加载失败");
                            }
                        }
                    });
                } catch (IOException e) {
                    activity.runOnUiThread(() -> ta(activity, "请检查网络连接"));
                } catch (JSONException e) {
                    activity.runOnUiThread(() -> ta(activity, "请求数据加载失败"));
                }
            }
        }.start(), "兑换");
    }

    //助力按钮点击事件
    public void helpStart(View v) {
        // Opens the invite-code panel and arms helpEnd, which both helpSpace and helpSpaceEnd
        // call.
        isClickHelp = true;
        cardStart((RelativeLayout) view.findViewById(R.id.helpSpace));
    }

    public void helpEnd(View v) {
        if (isClickHelp) {
            isClickHelp = false;
            cardEnd((RelativeLayout) view.findViewById(R.id.helpSpace));
            // Closing also ends text input on the code field.
            endInput((EditText) view.findViewById(R.id.codeEdit));
        }
    }

    public void helpUse(View v) {
        // An empty field sends nothing; otherwise the typed code is posted with command help.
        EditText editText_code = view.findViewById(R.id.codeEdit);
        String code = editText_code.getText().toString();
        if (!code.equals("")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "help").add("code", code).build();
                        String respond = http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(respond);
                        // This int shadows the captured string code only from here on; the request
                        // above has already sent the typed text.
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        activity.runOnUiThread(() -> {
                            ta(activity, msg);
                            if (code == 1) {
                                // On success, helpEnd closes the panel if helpStart opened it, and
                                // the field is cleared; on failure the typed code stays in the
                                // field.
                                helpEnd(null);
                                editText_code.setText("");
                            }
                        });
                    } catch (IOException e) {
                        activity.runOnUiThread(() -> ta(activity, "请检查网络连接"));
                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> ta(activity, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }
}
