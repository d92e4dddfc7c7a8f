/*
 * offset, a float counted in items, is the only scroll state: onDraw places item i at centerY + (i
 * - offset) × itemHeight and gives the focus colour to the item at round(offset). A drag changes
 * offset directly, clamped to the item range. On release a Scroller, working in pixels (offset ×
 * itemHeight), either flings to a whole-item position or glides to the nearest item, and the
 * settle runnable re-posts itself each frame until the scroller ends, then snaps and reports the
 * index. setItems and a new touch cancel a running settle through the settling flag.
 */
package com.torsavik.thermometer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Vertical wheel picker: drag or fling it, it settles on the nearest item, which is drawn between
 * the two divider lines, and reports that item's index.
 */
public class WheelView extends View {
    private static final int SETTLE_DURATION = 200;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final Scroller scroller;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnItemSelectListener listener;
    private DividerConfig dividerConfig = new DividerConfig();

    private String[] items = new String[0];
    private int textColorNormal = Color.GRAY;
    private int textColorFocus = Color.BLACK;
    private int visibleItemCount = 5;
    private float lineSpaceMultiplier = 2f;
    /**
     * Scroll position in items: 0 puts the first item in the middle.
     */
    private float offset;
    private float lastY;
    /**
     * Set while the scroller runs towards an item, cleared (and reported) when it gets there.
     */
    private boolean settling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        // The system minimum fling speed in pixels per second; slower releases glide to the
        // nearest item instead of flinging.
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Sets the default 20 sp text size; the conversion needs the resources, which the
        // superclass constructor has already made available.
        setTextSize(20);
    }

    /**
     * Stops any fling or settle and clears settling, so an already posted settle step returns
     * without reporting; the given index becomes offset as is, and the listener is not told.
     */
    public void setItems(String[] items, int selectedIndex) {
        this.items = items;
        scroller.forceFinished(true);
        settling = false;
        offset = selectedIndex;
        invalidate();
    }

    public void setTextColor(int normal, int focus) {
        textColorNormal = normal;
        textColorFocus = focus;
        invalidate();
    }

    /**
     * @param size text size in sp
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        // Text size feeds the measured height, so a new layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        requestLayout();
    }

    /**
     * @param multiplier item height as a multiple of the text size
     */
    public void setLineSpaceMultiplier(float multiplier) {
        lineSpaceMultiplier = multiplier;
        requestLayout();
    }

    public void setDividerConfig(DividerConfig config) {
        dividerConfig = config;
        invalidate();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Row height comes from the laid-out height, not the text size: a 500 px view showing 5 items
     * gives 100 px rows.
     */
    private float itemHeight() {
        return (float) getHeight() / visibleItemCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for rows of text size × multiplier: 20 sp at density 3 is 60 px, × 2 × 5 = 600 px
        // plus padding; resolveSize lets an exact or at-most spec from the parent override this.
        int wanted = (int) Math.ceil(textPaint.getTextSize() * lineSpaceMultiplier * visibleItemCount)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float cx = getWidth() / 2f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so this shift puts the middle of the glyphs,
        // not the baseline, on the row's y.
        float baseline = -(fm.ascent + fm.descent) / 2;
        int selected = Math.round(offset);
        // Draws only rows within half the visible count of offset, plus one partly shown row at
        // each end, clamped to the array: offset 2.4 with 5 visible gives first floor(-0.1) raised
        // to 0 and last ceil(4.9) = 5, capped at the last index.
        int first = Math.max(0, (int) Math.floor(offset - visibleItemCount / 2f));
        int last = Math.min(items.length - 1, (int) Math.ceil(offset + visibleItemCount / 2f));
        for (int i = first; i <= last; i++) {
            textPaint.setColor(i == selected ? textColorFocus : textColorNormal);
            canvas.drawText(items[i], cx, centerY + (i - offset) * itemHeight + baseline, textPaint);
        }

        // ratio is taken from the width at both ends: 0.1 on a 300 px view leaves 30 px free on
        // each side.
        float inset = getWidth() * dividerConfig.ratio;
        dividerPaint.setColor(dividerConfig.color);
        // setAlpha after setColor replaces the alpha that came with the colour.
        dividerPaint.setAlpha(dividerConfig.alpha);
        dividerPaint.setStrokeWidth(dividerConfig.thick);
        // The two lines frame the middle row, one half row above and below the centre.
        float top = centerY - itemHeight / 2;
        float bottom = centerY + itemHeight / 2;
        canvas.drawLine(inset, top, getWidth() - inset, top, dividerPaint);
        canvas.drawLine(inset, bottom, getWidth() - inset, bottom, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the touch is not consumed and no velocity tracker is obtained.
        if (items.length == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling and clears settling, so the settle step already
                // posted returns without reporting.
                scroller.forceFinished(true);
                settling = false;
                lastY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging down (positive dy) lowers offset and brings earlier items to the
                // middle: 150 px down with 100 px rows moves offset by -1.5 before clamping.
                offset -= (event.getY() - lastY) / itemHeight;
                offset = Math.max(0, Math.min(items.length - 1, offset));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second. The tracker is recycled and nulled here, so
                // the next touch obtains a new one.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                int startY = Math.round(offset * itemHeight);
                if (Math.abs(velocity) > minFlingVelocity) {
                    // The velocity is negated because offset grows as the finger moves up; the
                    // fling is bounded between the first and last item's pixel positions.
                    scroller.fling(0, startY, 0, (int) -velocity, 0, 0,
                            0, (int) ((items.length - 1) * itemHeight));
                    // Moves the fling's end onto a whole row: with 100 px rows, a planned end of
                    // 437 becomes 4 × 100 = 400.
                    scroller.setFinalY(Math.round(Math.round(scroller.getFinalY() / itemHeight) * itemHeight));
                } else {
                    // Glides to the nearest item: offset 2.6 with 100 px rows starts at 260 and
                    // moves 40 px to 300.
                    scroller.startScroll(0, startY, 0,
                            Math.round(Math.round(offset) * itemHeight) - startY, SETTLE_DURATION);
                }
                // settling must be true before the post, because the runnable stops at once when
                // it is false.
                settling = true;
                postOnAnimation(settle);
                break;
        }
        return true;
    }

    /**
     * One animation step of the fling or settle; at the end it snaps to the item and reports it.
     */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            // Returns on a stale post left after a new touch or setItems cleared the flag.
            if (!settling) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                // The scroller's y is in pixels, so it is divided back into items.
                offset = scroller.getCurrY() / itemHeight();
                invalidate();
                postOnAnimation(this);
            } else {
                settling = false;
                // Rounding removes any leftover fraction, so the cast gives the exact index of the
                // middle item.
                offset = Math.round(offset);
                invalidate();
                if (listener != null) {
                    listener.onSelected((int) offset);
                }
            }
        }
    };

    /**
     * The two lines around the middle item.
     */
    public static class DividerConfig {
        /**
         * Part of the width left free at each end of a line.
         */
        private float ratio = 0.1f;
        private int color = Color.GRAY;
        private int alpha = 255;
        /**
         * Line thickness in px.
         */
        private float thick = 1;

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setThick(float thick) {
            this.thick = thick;
        }
    }

    /**
     * Called only when a drag or fling has settled, never from setItems.
     */
    public interface OnItemSelectListener {
        void onSelected(int index);
    }
}
