/*
 * Snapshots a source view into a bitmap, wraps it in a circular drawable and shows it in a new
 * ImageView added to the activity's decor view. The copy is then moved and scaled with four
 * animators played together. startAnimation reads every stored field, so it must run after the
 * activity and both views are set, with both views already laid out. The copy is removed by an
 * internal end listener that is registered before the caller's listener.
 */
package com.quanevo.app.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Flies a round copy of a view to another view (the basket), shrinking it on the way:
 * new CircleAnimationUtil().attachActivity(a).setTargetView(v).setMoveDuration(ms)
 * .setDestView(cart).setAnimationListener(l).startAnimation().
 * The listener gets the animation's events; the copy is gone by the time onAnimationEnd runs.
 */
public class CircleAnimationUtil {
    private Activity activity;
    private View targetView;
    private View destView;
    /**
     * Milliseconds; 1000 unless setMoveDuration is called.
     */
    private int moveDuration = 1000;
    private Animator.AnimatorListener animationListener;

    public CircleAnimationUtil attachActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public CircleAnimationUtil setTargetView(View view) {
        this.targetView = view;
        return this;
    }

    public CircleAnimationUtil setMoveDuration(int duration) {
        this.moveDuration = duration;
        return this;
    }

    public CircleAnimationUtil setDestView(View view) {
        this.destView = view;
        return this;
    }

    public CircleAnimationUtil setAnimationListener(Animator.AnimatorListener listener) {
        this.animationListener = listener;
        return this;
    }

    public void startAnimation() {
        // Bitmap.createBitmap rejects a zero size, so a view that is not laid out (0 by 0) gives a
        // 1 by 1 snapshot instead of an exception.
        int width = Math.max(targetView.getWidth(), 1);
        int height = Math.max(targetView.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        targetView.draw(new Canvas(bitmap));
        RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
        circle.setCircular(true);

        // The copy lives on top of everything, in the window's decor view
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ImageView copy = new ImageView(activity);
        copy.setImageDrawable(circle);
        decorView.addView(copy, new FrameLayout.LayoutParams(width, height));

        int[] decorLocation = new int[2];
        int[] from = new int[2];
        int[] to = new int[2];
        // Window locations are made decor-relative by subtracting the decor's own location,
        // because setX and setY on the copy are relative to its parent, the decor view.
        decorView.getLocationInWindow(decorLocation);
        targetView.getLocationInWindow(from);
        destView.getLocationInWindow(to);
        float startX = from[0] - decorLocation[0];
        float startY = from[1] - decorLocation[1];
        // Centre of the copy onto the centre of the destination
        float endX = to[0] - decorLocation[0] + (destView.getWidth() - width) / 2f;
        float endY = to[1] - decorLocation[1] + (destView.getHeight() - height) / 2f;
        // Only shrinks, never grows: a 200 by 100 copy flying to a 50 by 50 basket gives min(1,
        // min(0.25, 0.5)) = 0.25.
        float endScale = Math.min(1f, Math.min(destView.getWidth() / (float) width, destView.getHeight() / (float) height));
        // Scaling pivots on the view's centre by default, so centring the unscaled copy on the
        // destination also leaves the shrunk copy centred there. For example, width 200 and a
        // destination width of 50 put endX 75 px left of the destination's left edge.
        copy.setX(startX);
        copy.setY(startY);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(copy, View.X, startX, endX),
                ObjectAnimator.ofFloat(copy, View.Y, startY, endY),
                ObjectAnimator.ofFloat(copy, View.SCALE_X, 1f, endScale),
                ObjectAnimator.ofFloat(copy, View.SCALE_Y, 1f, endScale));
        animatorSet.setDuration(moveDuration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                decorView.removeView(copy);
            }
        });
        // Added after the removal listener, so it is notified second.
        animatorSet.addListener(animationListener);
        animatorSet.start();
    }
}
