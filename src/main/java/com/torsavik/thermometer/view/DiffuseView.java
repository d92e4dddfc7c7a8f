/*
 * Shows a pulsing scan effect. A looping two-second linear animator moves phase from 0 to 1, and
 * each frame stores it and invalidates. While the animator is started, onDraw draws three rings
 * spaced a third of a cycle apart that grow from the core radius out to half the shorter side and
 * fade as they grow; the solid core is drawn in every state. stop cancels the animator and redraws
 * so only the core is left.
 */
package com.torsavik.thermometer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Scan animation: while started, circles spread from the centre and fade out; a core circle
 * stays in the middle.
 */
public class DiffuseView extends View {
    private static final int COLOR = 0xFFFF7A1A;
    private static final int CIRCLES = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Repeats forever from 0 to 1 (set up in the constructor), so phase wraps back to 0 every 2000
     * ms.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    /**
     * 0..1, the spread of the first circle.
     */
    private float phase;

    public DiffuseView(Context context) {
        this(context, null);
    }

    public DiffuseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(COLOR);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void start() {
        animator.start();
    }

    public void stop() {
        animator.cancel();
        // A cancelled animator sends no more updates, so this invalidate is what clears the rings
        // from the last frame.
        phase = 0;
        invalidate();
    }

    public boolean isDiffuse() {
        return animator.isStarted();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy);
        // The core takes a quarter of the largest radius; rings spread across the other three
        // quarters.
        float core = max / 4;
        if (isDiffuse()) {
            for (int i = 0; i < CIRCLES; i++) {
                // Each ring lags the previous one by a third of a cycle, wrapped into 0..1: with
                // phase 0.5 the rings are at 0.5, 0.833 and 0.167, and the first gets alpha 255 ×
                // 0.5 × 0.6 = 76.
                float f = (phase + (float) i / CIRCLES) % 1f;
                paint.setAlpha((int) (255 * (1 - f) * 0.6f));
                canvas.drawCircle(cx, cy, core + (max - core) * f, paint);
            }
        }
        // The rings left a lowered alpha on the shared paint, so it is restored to opaque for the
        // core.
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, core, paint);
    }
}
