/*
 * A flipper of promo slides that advances itself every five seconds and can also be swiped.
 * schedule keeps at most one pending advance and posts it only while the view is attached, its
 * window has focus, no finger is down, animations are on and touch exploration is off; attaching,
 * focus changes and lifting a finger all call it. Touches are watched in dispatchTouchEvent so the
 * down position is known even when a child takes the gesture, and a horizontal drag past the touch
 * slop is taken over and turned into a slide on release.
 */
package com.quarivik.app;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

final class PromoCarousel extends ViewFlipper implements Runnable {
    private final int slop;
    private float downX, downY;
    private boolean touching;

    PromoCarousel(MainActivity activity) {
        super(activity);
        // Distance a finger must move before a drag can count as a swipe.
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Every slide is measured, not only the shown one, so the carousel's size stays the same
        // as slides flip.
        setMeasureAllChildren(true);
    }

    private void advance(boolean toNext) {
        if (ValueAnimator.areAnimatorsEnabled()) {
            // The next slide comes in from the left and the current one leaves to the right; going
            // back mirrors this.
            setInAnimation(slide(toNext ? -1f : 1f, 0f));
            setOutAnimation(slide(0f, toNext ? 1f : -1f));
        } else {
            // With the animator scale at zero the slides switch at once.
            setInAnimation(null);
            setOutAnimation(null);
        }
        if (toNext) showNext();
        else showPrevious();
    }

    private Animation slide(float from, float to) {
        // Offsets are fractions of the parent's width, so -1 is one full width to the left.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from,
                Animation.RELATIVE_TO_PARENT, to, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        animation.setDuration(360);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    private void schedule() {
        // Cleared first so repeated calls leave a single pending run.
        removeCallbacks(this);
        AccessibilityManager accessibility = getContext().getSystemService(AccessibilityManager.class);
        if (isAttachedToWindow() && hasWindowFocus() && !touching && ValueAnimator.areAnimatorsEnabled()
                && !accessibility.isTouchExplorationEnabled()) postDelayed(this, 5000);
    }

    @Override public void run() {
        // While hidden the slide stays put, but the timer keeps going.
        if (isShown()) advance(true);
        schedule();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touching = true;
                // A finger down stops the timer until UP or CANCEL reschedules it.
                removeCallbacks(this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                schedule();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean horizontal(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
        // Example: with a slop of 8, moving 20 across and 10 down is a swipe, while 20 across and
        // 30 down is not.
        return dx > slop && dx > dy;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking over a horizontal MOVE sends CANCEL to the child and the rest of the gesture to
        // onTouchEvent.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && horizontal(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // A rightward release shows the next slide, so the slides travel with the finger.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && horizontal(event))
            advance(event.getX() > downX);
        // Returning true keeps the gesture coming even when the down landed on the carousel
        // itself.
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        schedule();
    }

    @Override protected void onDetachedFromWindow() {
        // Drops the pending advance so no run is left posted for a detached view.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
