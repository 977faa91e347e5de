/*
 * Static helpers that start short view animations and return at once: fade in and out, grow from
 * the view's center, flash a background color and revert it, and slide a panel up from or down
 * past the bottom of a RelativeLayout container. Durations are in milliseconds. The one-argument
 * overloads use 400 ms. bottomEnd reverses bottomStart: it slides the same view down and then
 * hides the container that bottomStart showed.
 */
package com.BrariLin.assist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.BrariLin.R;

public class Amin {

    //渐入
    public static void fade(View v,int duration){
        // Alpha goes from fully transparent to opaque, and the view becomes VISIBLE in the same
        // step so it is drawn while the animation is attached.
        AlphaAnimation anim = new AlphaAnimation(0,1);
        anim.setDuration(duration);
        v.setAnimation(anim);
        v.setVisibility(View.VISIBLE);
    }

    public static void fade(View v){
        fade(v,400);
    }

    //渐出
    public static void fadeOut(View v){
        // Visibility becomes GONE right after the animation is attached, and the duration is fixed
        // at 400 ms, unlike fade.
        AlphaAnimation anim = new AlphaAnimation(1,0);
        anim.setDuration(400);
        v.setAnimation(anim);
        v.setVisibility(View.GONE);
    }
    //放大
    public static void scaleFromCenter(View v,int duration) {
        //这个点为放大缩小中心，这里是控件中心
        float scaleX = v.getScaleX();
        // The current scale is read first and used as the target, so a view scaled to 0.8 grows
        // back to 0.8, not 1; a second call while the view is still small takes that smaller scale
        // as its target.
        float scaleY = v.getScaleY();
        v.setScaleX(0);
        v.setScaleY(0);

        // Width and height are 0 until the view has been laid out, and the pivot then falls on the
        // top-left corner.
        v.setPivotX(v.getWidth() / 2f);
        v.setPivotY(v.getHeight() / 2f);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(v, "scaleX", 0, scaleX);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(v, "scaleY", 0, scaleY);

        AnimatorSet animatorSet = new AnimatorSet();
        // Both axes run in one set so they grow in step over the same duration.
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        //时长
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    public static void scaleFromCenter(View v) {
        scaleFromCenter(v,400);
    }

    //控件的背景颜色变化 需要恢复背景色
    public static void animateBackgroundColor(View view, Context context) {
        // 起始颜色
        int startColor = ContextCompat.getColor(context, R.color.white);
        // 结束颜色
        int endColor = ContextCompat.getColor(context, R.color.text_grey);

        // 创建ValueAnimator并设置起始和结束颜色
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        // 设置动画持续时间
        colorAnimator.setDuration(300);
        // 更新监听器，用于更新View的属性
        colorAnimator.addUpdateListener(animator -> {
            // ArgbEvaluator blends each ARGB channel separately and returns a boxed Integer, so
            // the cast yields the color int.
            int animatedValue = (int) animator.getAnimatedValue();
            view.setBackgroundColor(animatedValue);
        });

        // 添加动画执行完成后的回调
        colorAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 延时800毫秒后执行恢复背景色的动画
                new Handler().postDelayed(() -> {
                    // 恢复到初始颜色的动画
                    ValueAnimator revertAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), endColor, startColor);
                    revertAnimator.setDuration(300); // 恢复动画持续时间
                    revertAnimator.addUpdateListener(animator -> {
                        int animatedValue = (int) animator.getAnimatedValue();
                        view.setBackgroundColor(animatedValue);
                    });

                    revertAnimator.start();
                }, 800);
            }
        });

        // 开始颜色变化动画
        colorAnimator.start();
    }


    //底部开启
    public static void bottomStart(RelativeLayout relativeLayout,View view){
        // The container is shown before the slide starts so the moving view is visible from the
        // first frame.
        relativeLayout.setVisibility(View.VISIBLE);

        // 设置起始位置
        view.setTranslationY(1000);

        // 创建动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0);
        animator.setDuration(500); // 设置时长

        // 设置插值器，使动画先加速后减速
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        // 开始动画
        animator.start();
    }
    //底部结束
    public static void bottomEnd(RelativeLayout relativeLayout, View view){

        // 设置起始位置
        view.setTranslationY(0);

        // 创建动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 1500);
        // The view moves from 0 to 1500 px down over 500 ms.
        animator.setDuration(500); // 设置时长

        // 设置插值器，使动画先加速后减速
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        // 开始动画
        animator.start();

        // A background thread waits 400 ms and then hides the container on the UI thread, 100 ms
        // before the 500 ms slide ends. The cast requires the container's context to be an
        // Activity.
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(400);
                    ((Activity)relativeLayout.getContext()).runOnUiThread(() -> relativeLayout.setVisibility(View.GONE));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }
}
