/*
 * Draws three brand drawables in a 160 by 160 unit space scaled to the view, each offset, rotated
 * and faded by one shared progress value. assemble animates progress from 0 to 1 and disperse
 * animates it from 1 to 0, with the departing flag switching the stagger and adding a shrink. The
 * tiles are staggered so they move in sequence rather than together.
 */
package com.quarivik.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

final class BrandMotion extends View {
    private final Drawable[] tiles;
    /**
     * Offsets in 160-unit space that each tile starts from when assembling or ends at when
     * departing: crown up, the left tile down-left, the right tile down-right.
     */
    private final float[] dx = {0, -42, 42};
    private final float[] dy = {-40, 26, 26};
    private boolean departing;
    /**
     * Starts at 1 so the logo is drawn fully assembled before any animation runs.
     */
    private float progress = 1;
    private ValueAnimator animation;

    BrandMotion(MainActivity activity) {
        super(activity);
        tiles = new Drawable[]{
                activity.getDrawable(R.drawable.brand_crown).mutate(),
                activity.getDrawable(R.drawable.brand_left).mutate(),
                activity.getDrawable(R.drawable.brand_right).mutate()
        };
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void disperse(long duration) {
        if (animation != null) animation.cancel();
        departing = true;
        animation = ValueAnimator.ofFloat(1, 0).setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.addUpdateListener(value -> {
            progress = (float) value.getAnimatedValue();
            invalidate();
        });
        animation.start();
    }

    void assemble() {
        progress = 0;
        animation = ValueAnimator.ofFloat(0, 1).setDuration(1000);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(value -> {
            progress = (float) value.getAnimatedValue();
            invalidate();
        });
        animation.start();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(getWidth() / 160f, getHeight() / 160f);
        for (int index = 0; index < tiles.length; index++) {
            // Staggers each tile: when departing, index 2 is fully shown at progress 1 but only
            // (0.5 - 0.34) / 0.66 ≈ 0.24 at progress 0.5, so higher tiles leave first; when
            // assembling, index 0 completes at progress 0.87 and index 2 at 0.99.
            float local = departing
                    ? Math.max(0, Math.min(1, (progress - index * 0.17f) / 0.66f))
                    : Math.max(0, Math.min(1, (progress - index * 0.06f) / 0.87f));
            float distance = 1 - local;
            canvas.save();
            canvas.translate(dx[index] * distance, dy[index] * distance);
            if (departing) {
                // Departing tiles shrink about the center down to 78% of their size.
                float scale = 1 - 0.22f * distance;
                canvas.scale(scale, scale, 80, 80);
            }
            // Tilt grows with distance: at full distance the left tile turns -42 × 0.38 ≈ -16
            // degrees.
            canvas.rotate(dx[index] * distance * 0.38f, 80, 80);
            tiles[index].setBounds(-10, -10, 170, 170);
            // Alpha follows the square of local, so tiles stay faint until they are close to
            // place.
            tiles[index].setAlpha((int) (255 * local * local));
            tiles[index].draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the animator so its update listener no longer invalidates a detached view.
        if (animation != null) animation.cancel();
        super.onDetachedFromWindow();
    }
}
