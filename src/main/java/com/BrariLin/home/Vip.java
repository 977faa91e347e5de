/*
 * Shows the user's membership status and lets them either redeem a code or buy one of six plans.
 * Every server call runs on a plain Thread that posts to URL with a "command" field, and posts its
 * UI changes back through runOnUiThread. Choosing a row sets `type`, vipBuy opens the price sheet,
 * and pay asks the server for an order. pay then either hands a URI to an installed payment app or
 * shows a QR code panel, after which returning to the activity queries the order. The flags
 * isUseDialog, isPay and isPayLayout record which panel is open so that back closes the top one
 * first.
 */
package com.BrariLin.home;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Vip extends AppCompatActivity {
    //继承主体
    private Context context;
    /**
     * Activity reference used for toasts, the loading dialog and intents; context holds the
     * application context and is used only for Glide loads.
     */
    private Activity instance;

    //本地控件
    private LottieAnimationView vipImg;
    /**
     * Card behind each plan row, recoloured by the two setBack overloads to show the selection.
     */
    private CardView moonSpace, seasonSpace, yearSpace, sMoonSpace, sSeasonSpace, sYearSpace;
    /**
     * The six plan rows; their resource id names double as the plan keys stored in `type`.
     */
    private RelativeLayout moon, season, year, sMoon, sSeason, sYear, kamiSpace;

    //本地参数
    private final String URL = My.url + "main/user/UserOperate.php";
    /**
     * `type` is the resource entry name of the selected row, or "" when none is selected, and is
     * sent as "name" in the buy request; orderId stays null until a buy succeeds, and payState
     * does nothing before then.
     */
    private String type = "", orderId;
    /**
     * isPay, isPayLayout and isUseDialog track open panels for onBackPressed; isUseCode blocks a
     * second redemption while one is in flight; isPaying is set once a QR code is shown so that
     * onRestart queries the order.
     */
    private boolean isPay = false, isPayLayout = false, isUseCode, isUseDialog, isPaying = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip);

        //绑定
        instance = this;
        context = getApplicationContext();

        //控件适配
        Module.windowWhite(this);

        //控件获取
        kamiSpace = findViewById(R.id.kamiSpace);
        moon = findViewById(R.id.moon);
        season = findViewById(R.id.season);
        year = findViewById(R.id.year);
        sMoon = findViewById(R.id.sMoon);
        sSeason = findViewById(R.id.sSeason);
        sYear = findViewById(R.id.sYear);

        //控件添加监听器
        moon.setOnClickListener(this::select);
        season.setOnClickListener(this::select);
        year.setOnClickListener(this::select);
        sMoon.setOnClickListener(this::select);
        sSeason.setOnClickListener(this::select);
        sYear.setOnClickListener(this::select);

        //日常控件获取
        moonSpace = findViewById(R.id.moonSpace);
        seasonSpace = findViewById(R.id.seasonSpace);
        yearSpace = findViewById(R.id.yearSpace);
        sMoonSpace = findViewById(R.id.sMoonSpace);
        sSeasonSpace = findViewById(R.id.sSeasonSpace);
        sYearSpace = findViewById(R.id.sYearSpace);
        ImageView vipBack = findViewById(R.id.vipBack);
        // Loaded at original size so that vipBack's measured height follows the image, which the
        // layout listener below depends on.
        Glide.with(context).load(My.url + "file/public/vip_back.png").override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(vipBack);
        vipImg = findViewById(R.id.vipImg);

        //动画
        vipImg.setAnimation(R.raw.vip_amin);

        //渲染
        Glide.with(context).load(My.url + "file/public/zfb.png").into((ImageView) findViewById(R.id.ali));
        Glide.with(context).load(My.url + "file/public/wx.png").into((ImageView) findViewById(R.id.wx));

        //适配顶部
        top(Module.getStatusBarHeight(this));

        //适配会员栏
        vipBack.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout stateSpace = findViewById(R.id.stateSpace);
                ViewGroup.LayoutParams layoutParams = stateSpace.getLayoutParams();
                layoutParams.height = vipBack.getHeight() / 2;
                stateSpace.setLayoutParams(layoutParams);

                if (layoutParams.height > 0) {
                    vipBack.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        //dialog
        Module.loadDialog(instance);

        //数据加载
        loadData();
    }

    /**
     * 数据加载
     */
    public void loadData() {
        // Sends the "vip_state" command and, when the code is 1, writes the vip and svip strings
        // into their text views. Any other code changes nothing and shows no message.
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "vip_state").build();
                    final String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 1) {
                        // The "data" field holds a JSON string, so it is parsed a second time.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        String vipState = data.getString("vip");
                        String sVipState = data.getString("svip");
                        runOnUiThread(() -> {
                            ((TextView) findViewById(R.id.state)).setText(vipState);
                            ((TextView) findViewById(R.id.sVipState)).setText(sVipState);
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // Placed after the try/catch so the dialog closes and the animation plays whether
                // the request succeeded or failed.
                Module.endDialog();
                runOnUiThread(() -> vipImg.playAnimation());
            }
        }.start();
    }

    /**
     * 使用卡密
     *
     * @param view 视图
     */
    public void kamiUseStart(View view) {
        ((EditText) findViewById(R.id.codeText)).setText("");
        // The code field is cleared first so a previous entry doesn't reappear when the panel
        // opens.
        Module.cardStart(kamiSpace);
        isUseDialog = true;
    }

    /**
     * 关闭卡密操作框
     *
     * @param view 视图
     */
    public void kamiUseEnd(View view) {
        Module.cardEnd(kamiSpace);
        EditText use = findViewById(R.id.codeText);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the code field's window token, so closing the panel doesn't
        // leave it on screen.
        imm.hideSoftInputFromWindow(use.getWindowToken(), 0);
        isUseDialog = false;
    }

    /**
     * 使用卡密方法体
     *
     * @param view 视图
     */
    public void useCode(View view) {
        final String code = ((EditText) findViewById(R.id.codeText)).getText().toString();
        // An empty code is ignored. isUseCode stays true until the worker reaches the end of the
        // request after success or a caught error, so repeated taps send only one request.
        if (!code.equals("") && !isUseCode) {
            isUseCode = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "use_code").add("code", code).build();
                        final String result = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(result);
                        final int resultCode = jsonObject.getInt("code");
                        final String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // On success the panel closes and the status is reloaded so that the
                            // new membership shows.
                            if (resultCode == 1) {
                                kamiUseEnd(null);
                                loadData();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    isUseCode = false;
                }
            }.start();
        }
    }

    /**
     * 使用卡密记录
     *
     * @param view 视图
     */
    public void codeUseRecord(View view) {
        startActivity(new Intent(instance, CodeUse.class));
    }

    /**
     * 购买卡密
     *
     * @param view 视图
     */
    public void kamiBuy(View view) {
        startActivity(new Intent(instance, VipBuy.class));
    }

    /**
     * 顶部适配
     *
     * @param statusHeight 状态栏高度
     */
    private void top(int statusHeight) {
        RelativeLayout top = findViewById(R.id.topSpace);
        ViewGroup.LayoutParams layoutParams = top.getLayoutParams();
        ((LinearLayout.LayoutParams) layoutParams).height = statusHeight;
        top.setLayoutParams(layoutParams);
    }

    /**
     * 购买会员
     *
     * @param view 视图
     */
    public void vipBuy(View view) {
        // The prices are display text only: the buy request sends the plan name, and the amount
        // shown later comes from the server's "money" field. If `type` matches no case, such as
        // "", payMoney keeps its previous text.
        isPay = true;
        TextView payMoney = findViewById(R.id.payMoney);
        switch (type) {
            case "moon":
                payMoney.setText("5.00");
                break;
            case "season":
                payMoney.setText("13.00");
                break;
            case "year":
                payMoney.setText("50.00");
                break;
            case "sMoon":
                payMoney.setText("8.00");
                break;
            case "sSeason":
                payMoney.setText("22.00");
                break;
            case "sYear":
                payMoney.setText("80.00");
                break;
        }
        Module.bottomStart((RelativeLayout) findViewById(R.id.payDialog), (CardView) findViewById(R.id.paySpace));
    }

    /**
     * 关闭购买会员页面
     *
     * @param view 视图
     */
    public void endPay(View view) {
        isPay = false;
        Module.bottomEnd((RelativeLayout) findViewById(R.id.payDialog), (CardView) findViewById(R.id.paySpace));
    }

    /**
     * 会员选择
     *
     * @param view 视图
     */
    public void select(View view) {
        // Clears the old highlight before `type` changes, because setBack() reads `type`. Trace:
        // from "" tapping moon shows the buy card and sets "moon"; tapping season then whitens
        // moon and sets "season"; tapping season again sets "" and hides the card.
        if (!type.equals("")) {
            setBack();
        }
        // The view's id name, such as "moon", becomes the plan key, so the row ids must match the
        // case labels used in vipBuy and setBack.
        String btnChoose = getResources().getResourceEntryName(view.getId());
        CardView buySpace = findViewById(R.id.buySpace);
        if (btnChoose.equals(type)) {
            type = "";
            buySpace.setVisibility(View.GONE);
        } else {
            if (type.equals("")) {
                Module.cardStart(buySpace);
            }
            type = btnChoose;
            // Runs after `type` is assigned, since this overload picks the card to colour from
            // `type`.
            setBack((RelativeLayout) view);
        }
    }

    /**
     * 设置背景色
     *
     * @param selected 选中RelativeLayout
     */
    private void setBack(RelativeLayout selected) {
        // Gives the tapped row the vipBack colour and turns the card of the plan now in `type`
        // orange.
        int selectRRL = ContextCompat.getColor(this, R.color.vipBack);
        selected.setBackgroundColor(selectRRL);
        switch (type) {
            case "moon":
                moonSpace.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange));
                break;
            case "season":
                seasonSpace.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange));
                break;
            case "year":
                yearSpace.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange));
                break;
            case "sMoon":
                sMoonSpace.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange));
                break;
            case "sSeason":
                sSeasonSpace.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange));
                break;
            case "sYear":
                sYearSpace.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange));
                break;
        }
    }

    /**
     * 设置背景色
     */
    private void setBack() {
        // Restores white on both the row and the card of the plan currently in `type`; an empty
        // `type` changes nothing.
        int unSelected = ContextCompat.getColor(this, R.color.white);
        switch (type) {
            case "moon":
                moon.setBackgroundColor(unSelected);
                moonSpace.setCardBackgroundColor(unSelected);
                break;
            case "season":
                season.setBackgroundColor(unSelected);
                seasonSpace.setCardBackgroundColor(unSelected);
                break;
            case "year":
                year.setBackgroundColor(unSelected);
                yearSpace.setCardBackgroundColor(unSelected);
                break;
            case "sMoon":
                sMoon.setBackgroundColor(unSelected);
                sMoonSpace.setCardBackgroundColor(unSelected);
                break;
            case "sSeason":
                sSeason.setBackgroundColor(unSelected);
                sSeasonSpace.setCardBackgroundColor(unSelected);
                break;
            case "sYear":
                sYear.setBackgroundColor(unSelected);
                sYearSpace.setCardBackgroundColor(unSelected);
                break;
        }
    }

    /**
     * 购买记录
     *
     * @param view 视图
     */
    public void buyRecord(View view) {
        startActivity(new Intent(this, BuyRecord.class));
    }

    /**
     * 微信支付
     *
     * @param view 视图
     */
    public void wxPay(View view) {
        // "wxpay" is the payment method sent as "type" in the buy request.
        pay("wxpay");
    }

    /**
     * 支付宝支付
     *
     * @param view 视图
     */
    public void aliPay(View view) {
        // "alipay" is the only payment method for which pay tries to open an external app.
        pay("alipay");
    }

    /**
     * 支付
     *
     * @param type 支付方式
     */
    private void pay(String type) {
        // The parameter `type` is the payment method and shadows the plan field, which is why the
        // request reads Vip.this.type.
        Module.loadDialog(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Replaces the shared Module.okHttpClient with longer timeouts for this
                    // request; the default client is put back after the try/catch.
                    Module.okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .build();

                    RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "buy").add("type", type).add("name", Vip.this.type).build();
                    final String result = Module.http(URL, requestBody);
                    System.out.println(result);
                    JSONObject jsonObject = new JSONObject(result);
                    // On code 1, "data" carries "code" (the QR image address), "money", "order_id"
                    // and "qrcode" (a URI for the payment app).
                    if (jsonObject.getInt("code") == 1) {
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        String finalType = type;
                        String code = data.getString("code");
                        String money = data.getString("money");
                        orderId = data.getString("order_id");
                        String qrcode = data.getString("qrcode");
                        runOnUiThread(() -> {
                            endPay(null);
                            // The app is launched only when the method is "alipay", qrcode is
                            // non-empty and isAppInstalled returns true. Every other case,
                            // including ActivityNotFoundException, falls back to the in-app QR
                            // code.
                            if (!qrcode.equals("") && finalType.equals("alipay")) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qrcode));
                                    // Restricting the intent to this package keeps the URI from
                                    // being opened by any other app.
                                    intent.setPackage("com.eg.android.AlipayGphone");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (isAppInstalled()) {
                                        startActivity(intent);
                                    } else {
                                        codePay(finalType, money, code);
                                    }
                                } catch (ActivityNotFoundException e) {
                                    codePay(finalType, money, code);
                                }
                            } else {
                                codePay(finalType, money, code);
                            }
                        });
                    } else {
                        final String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // Reached after success or a caught error, so later requests go back to a default
                // client.
                Module.okHttpClient = new OkHttpClient();
                Module.endDialog();
            }
        }.start();
    }

    /**
     * 支付宝是否安装
     *
     * @return 是否安装
     */
    private boolean isAppInstalled() {
        String packageName = "com.eg.android.AlipayGphone";
        boolean isInstalled = false;

        try {
            PackageManager packageManager = getPackageManager();
            // getPackageInfo throws when the package is absent; any exception is treated as not
            // installed.
            packageManager.getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (Exception e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * 码支付
     *
     * @param type  类型
     * @param money 金额
     * @param code  二维码图片地址
     */
    private void codePay(String type, String money, String code) {
        // The payment method is turned into the label shown above the QR code.
        type = type.equals("alipay") ? "支付宝扫码支付" : "微信扫码支付";
        ((TextView) findViewById(R.id.payType)).setText(type);
        ((TextView) findViewById(R.id.money)).setText(money);
        Glide.with(context).load(code).
                apply(My.requestOptions).
                transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).
                into((ImageView) findViewById(R.id.codeImage));
        ((TextView) findViewById(R.id.pid)).setText("订单号:" + orderId);
        Glide.with(context).load(My.url + "file/public/finish.png").into((ImageView) findViewById(R.id.finish));
        // Opens the payment panel, then sets isPaying so that coming back to the activity checks
        // the order.
        orderQuery(null);
        isPaying = true;
    }

    /**
     * 进入检查方法体
     *
     * @param view 视图
     */
    public void orderQuery(View view) {
        // Opens the payment panel and slides the side tab out, since the tab only matters while
        // the panel is closed.
        isPayLayout = true;
        Module.cardStart((RelativeLayout) findViewById(R.id.payLayout));
        endOrder(null);
    }

    /**
     * 关闭支付详细信息页面
     *
     * @param view 视图
     */
    public void endPayLayout(View view) {
        endPayLayout(true);
    }

    /**
     * 关闭支付详细信息
     *
     * @param isShow 是否显示
     */
    public void endPayLayout(boolean isShow) {
        // With isShow true the side tab slides back from the right so the panel can be reopened.
        // It starts from the tab's width, or 600px if it hasn't been measured yet (width 0 gives
        // 600 → 0). With false, used after payment is confirmed, the tab is hidden and isPaying is
        // cleared.
        isPayLayout = false;
        Module.cardEnd((RelativeLayout) findViewById(R.id.payLayout));
        CardView orderPaySpace = findViewById(R.id.orderPaySpace);
        if (isShow) {
            int translationX = orderPaySpace.getWidth();
            ObjectAnimator animator = ObjectAnimator.ofFloat(orderPaySpace, "translationX", translationX == 0 ? 600 : translationX, 0);
            animator.setDuration(700);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
            orderPaySpace.setVisibility(View.VISIBLE);
        } else {
            isPaying = false;
            orderPaySpace.setVisibility(View.GONE);
        }
    }

    /**
     * 关闭订单方法体
     *
     * @param view 视图
     */
    public void endOrder(View view) {
        animateViewFromLeftToRight(findViewById(R.id.orderPaySpace));
    }

    /**
     * 向右滑出并隐藏
     *
     * @param view 视图
     */
    private void animateViewFromLeftToRight(View view) {
        // Slides the view from its resting position to one full width to the right over 700ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0, view.getWidth());

        animator.setDuration(700);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.start();

        // Sleeps for the same 700ms as the animation before hiding the view, so it stays visible
        // while it slides.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(700);
                    runOnUiThread(() -> view.setVisibility(View.GONE));
                } catch (InterruptedException e) {
                }
            }
        }.start();
    }

    /**
     * 支付状态
     *
     * @param view 视图
     */
    public void payState(View view) {
        // Does nothing until a buy has produced an order id.
        if (orderId != null) {
            Module.loadDialog(Vip.this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "order_query").add("order_id", orderId).build();
                        final String result = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(result);
                        final int resultCode = jsonObject.getInt("code");
                        final String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // Code 1 means the order is paid: the panel closes without the side
                            // tab and the status is reloaded.
                            if (resultCode == 1) {
                                endPayLayout(false);
                                loadData();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    Module.endDialog();
                }
            }.start();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning from the payment app, or from anywhere else while a QR payment is pending,
        // triggers an order check.
        if (isPaying) {
            payState(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the code panel first, then the price sheet, then the payment panel, and only
        // finishes the activity when none is open.
        if (isUseDialog) {
            kamiUseEnd(null);
        } else if (isPay) {
            endPay(null);
        } else if (isPayLayout) {
            // A null argument picks the View overload, so closing from back keeps the side tab
            // available.
            endPayLayout(null);
        } else {
            instance.finish();
        }
    }

    /**
     * 结束方法体
     *
     * @param view 视图
     */
    public void end(View view) {
        finish();
    }
}
