/*
 * Builds the profile tab: it inflates the layout, sizes the header for wide screens, loads fixed
 * menu icons from the server with Glide, and wires each row to an action on the hosting Home
 * activity or to a new screen. At the end of view creation it starts a UserLoader thread. That
 * thread later calls back into loadData(back, head, name, ...) on the UI thread to fill in the
 * background, avatar, name and unread count. The unread count appears in two places, this tab's
 * badge and a badge in Home's own layout, and messNum and myMess keep both in step with the mess
 * field.
 */
package com.BrariLin.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.home.Chat;
import com.BrariLin.home.Home;
import com.BrariLin.home.MyMess;
import com.BrariLin.home.Question;
import com.BrariLin.home.Vip;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class MyFragment4 extends Fragment {

    private View rootView;
    public ImageView myBack;
    public ImageView myHead;
    public TextView myName;
    public TextView myUser;
    public TextView messNum;
    /**
     * Unread message count as last received; loadData stores the raw value before capping the
     * display at 99, so 150 is kept here while the badges show 99.
     */
    public int mess=0;
    /**
     * Set to true by UserLoader on its worker thread as soon as the server answers with code 1,
     * before the profile data is parsed.
     */
    public boolean isLoadSuccess=false;
    private CardView messSpace;
    /**
     * Badge text that lives in the Home activity's layout, not in this fragment's view, so it is
     * looked up through Home.instance.
     */
    private TextView totalNumText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView= inflater.inflate(R.layout.view_4, container, false);
        myBack = rootView.findViewById(R.id.myBack);
        myHead = rootView.findViewById(R.id.head);
        myName = rootView.findViewById(R.id.name);
        myUser = rootView.findViewById(R.id.user);
        messNum = rootView.findViewById(R.id.messNum);
        messSpace = rootView.findViewById(R.id.messSpace);
        // Relies on Home.instance already holding the activity whose content view contains
        // totalNum.
        totalNumText = Home.instance.findViewById(R.id.totalNum);
        // Must run after rootView is assigned, since loadBack looks up the header views inside it.
        loadBack();
        ImageView myMess = rootView.findViewById(R.id.myMess);
        ImageView service = rootView.findViewById(R.id.myService);
        ImageView set = rootView.findViewById(R.id.mySet);
        ImageView group = rootView.findViewById(R.id.myGroup);
        ImageView help = rootView.findViewById(R.id.myHelp);
        ImageView vip = rootView.findViewById(R.id.myVip);
        ImageView advertisement = rootView.findViewById(R.id.advertisement);
        // Icons are fetched from fixed paths under My.url; Glide.with(this) ties each request to
        // this fragment's lifecycle, so pending loads stop when the fragment is destroyed.
        Glide.with(this).load(My.url+"file/public/my_mess.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(myMess);
        Glide.with(this).load(My.url+"file/public/service.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(service);
        Glide.with(this).load(My.url+"file/public/set.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(set);
        Glide.with(this).load(My.url+"file/public/group.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(group);
        Glide.with(this).load(My.url+"file/public/question.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(help);
        Glide.with(this).load(My.url+"file/public/vip.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(vip);
        Glide.with(this).load(My.url+"file/public/advertisement.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(advertisement);
        // Captured once and null-checked in each listener, because getActivity() returns null when
        // the fragment is not attached.
        Home home= (Home) getActivity();
        myBack.setOnClickListener(view -> {
            if (home!=null){
                home.myBack();
            }
        });
        LinearLayout set0= rootView.findViewById(R.id.set);
        set0.setOnClickListener(view -> {
            if (home!=null){
                home.set();
            }
        });
        rootView.findViewById(R.id.service).setOnClickListener(view -> service());
        rootView.findViewById(R.id.mess).setOnClickListener(view -> myMess());
        rootView.findViewById(R.id.groupSpace).setOnClickListener(view -> myGroup());
        LinearLayout help0 = rootView.findViewById(R.id.help);
        // Help and VIP screens are started with Home.instance as the intent's context.
        help0.setOnClickListener(view -> startActivity(new Intent(Home.instance,Question.class)));
        LinearLayout vip0 = rootView.findViewById(R.id.vipSpace);
        vip0.setOnClickListener(view -> startActivity(new Intent(Home.instance,Vip.class)));
        LinearLayout advertisement0 = rootView.findViewById(R.id.advertisementSpace);
        advertisement0.setOnClickListener(view -> {
            if (home!=null){
                home.advertisement();
            }
        });
        // Runs last so every view the loader's callback touches is already bound.
        loadData();
        return rootView;
    }
    /**
     * Each call starts a new background request; results arrive through the five-argument loadData
     * on the UI thread, so calling this again while a load is running issues a second request.
     */
    public void loadData() {
        Home home= (Home) Home.instance;
        UserLoader userLoader = new UserLoader(this, home);
        userLoader.start();
    }
    /**
     * Called by UserLoader on the UI thread with the parsed profile. A positive messSum shows both
     * badges, capped at 99; zero or less leaves their visibility as it was.
     */
    public void loadData(String back,String head,String name,int messSum,int music) {
        mess =messSum;
        // Sound plays only when the server flag is 1 and the user setting My.isMusic is on; the
        // player releases itself once playback completes.
        if (music==1&&My.isMusic){
            MediaPlayer mediaPlayer=MediaPlayer.create(getContext(), R.raw.music);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
        // Both image URLs pass through Module.filter before Glide loads them.
        back= com.BrariLin.assist.Module.filter(back);
        head= com.BrariLin.assist.Module.filter(head);
        Glide.with(this).load(back).into(myBack);
        Glide.with(this).load(head).into(myHead);
        myName.setText(name);
        myUser.setText(My.user);
        // Example: messSum 150 is shown as "99", while 7 is shown as "7".
        if (messSum>0){
            if (messSum>99){
                messSum=99;
            }
            messNum.setText(String.valueOf(messSum));
            messSpace.setVisibility(View.VISIBLE);
        }
        //加载消息红点数量
        totalNumText= ((TextView) (Home.instance.findViewById(R.id.totalNum)));
        if (messSum>0){
            if (messSum>99){
                messSum=99;
            }
            ((CardView) (Home.instance.findViewById(R.id.totalNumSpace))).setVisibility(View.VISIBLE);
            totalNumText.setText(String.valueOf(messSum));
        }
    }

    /**
     * 加载背景
     */
    private void loadBack() {
        //宽度不大于1400则不作调整
        if (My.width>1400){
            // Screens 1400 px wide or less keep the layout's sizes. Wider screens get a header
            // height derived from the width, and the card below gets the same value as its top
            // margin so it starts where the header ends.
            if (My.width>My.height){
                //横屏
                int backHeight= (int) ((int)(My.width*0.3)*0.8);
                RelativeLayout backSpace= rootView.findViewById(R.id.view_3_backSpace);
                RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) backSpace.getLayoutParams();
                params.height=backHeight;
                backSpace.setLayoutParams(params);
                CardView stopSpace= rootView.findViewById(R.id.view_3_space);
                RelativeLayout.LayoutParams cardParams= (RelativeLayout.LayoutParams) stopSpace.getLayoutParams();
                cardParams.topMargin=backHeight;
                stopSpace.setLayoutParams(cardParams);
            }else {
                //竖屏
                int backHeight=(int)((int)(My.width*0.55)*0.8);
                RelativeLayout backSpace=rootView.findViewById(R.id.view_3_backSpace);
                RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) backSpace.getLayoutParams();
                params.height=backHeight;
                backSpace.setLayoutParams(params);
                CardView stopSpace= rootView.findViewById(R.id.view_3_space);
                RelativeLayout.LayoutParams cardParams= (RelativeLayout.LayoutParams) stopSpace.getLayoutParams();
                cardParams.topMargin=backHeight;
                stopSpace.setLayoutParams(cardParams);
            }
        }
    }

    /**
     * 客服
     */
    private void service() {
        // Opens the chat screen against a fixed support account id and display name, with the mess
        // extra set to true.
        Intent intent=new Intent(Home.instance,Chat.class);
        intent.putExtra("user","123456");
        intent.putExtra("name","星河网官方");
        intent.putExtra("mess",true);
        startActivity(intent);
    }
    
    /**
     * 消息小红点数量
     */
    public void messNum(String num){
        // Integer.parseInt throws NumberFormatException on a non-decimal string before any view
        // changes. The string "0" hides both badges; any other value is shown exactly as given,
        // with no 99 cap applied here.
        mess =Integer.parseInt(num);
        CardView space= Home.instance.findViewById(R.id.totalNumSpace);
        if (num.equals("0")){
            space.setVisibility(View.GONE);
            messSpace.setVisibility(View.GONE);
        }else {
            totalNumText.setText(num);
            messNum.setText(num);
            space.setVisibility(View.VISIBLE);
            messSpace.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 消息
     */
    private void myMess() {
        // Clears both badges only when the shown count is not "0", then always opens the message
        // list.
        String txt= String.valueOf(messNum.getText());
        if (!txt.equals("0")){
            mess =0;
            messNum.setText("0");
            messNum("0");
        }
        Intent intent=new Intent(Home.instance,MyMess.class);
        startActivity(intent);
    }
    /**
     * 我的群组
     */
    private void myGroup() {
        Intent intent=new Intent();
        // Asks an external app that handles this URI scheme to show a group card; if none is
        // installed, startActivity throws and a toast is shown instead.
        intent.setData(Uri.parse("mqqapi://card/show_pslcard?=internal&version=1&uin=GROUP_UIN&card_type=group&source=qrcode"));
        try {
            startActivity(intent);
        }catch (Exception e){
            com.BrariLin.assist.Module.ta(Home.instance,"未安装手Q或安装的版本不支持");
        }
    }
    /**
     * Shows the advertisement row; UserLoader calls this through Home.fragment4 when the server's
     * mark field is non-empty.
     */
    public void advertisement() {
        LinearLayout advertisementSpace= rootView.findViewById(R.id.advertisementSpace);
        advertisementSpace.setVisibility(View.VISIBLE);
    }
}
