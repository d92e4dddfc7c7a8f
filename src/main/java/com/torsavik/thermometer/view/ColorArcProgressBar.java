/*
 * Draws a round gauge sized to the square inside the padding: a grey 270° track, an orange arc
 * over the same start whose sweep is current over max clamped to 0..1, and three centred lines of
 * text. Each setter stores its values and calls invalidate, so the next onDraw reads them; all
 * drawing sizes are fractions of the square's side, so the gauge scales with the view.
 */
package com.torsavik.thermometer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc gauge: a 270° background arc, an arc for current over max, the value text in the middle,
 * the title (unit) and the set text (time) below it.
 */
public class ColorArcProgressBar extends View {
    /**
     * Canvas angles are degrees clockwise from the positive x axis, so 135 starts at the lower
     * left and a 270 sweep ends at the lower right, leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int BG_ARC_COLOR = 0xFFE6E6E6;
    private static final int ARC_COLOR = 0xFFFF7A1A;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int maxValues = 100;
    private int currentValues;
    private String valueText = "---";
    private String setText = "";
    private String title = "";
    private int valueColor = Color.BLACK;
    private int setColor = Color.GRAY;

    public ColorArcProgressBar(Context context) {
        this(context, null);
    }

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // With centre alignment the x passed to drawText is the middle of the text, so all three
        // lines are centred on cx.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A max of zero or less makes onDraw show only the track, since the ratio then falls back to
     * 0.
     */
    public void setMaxValues(int maxValues) {
        this.maxValues = maxValues;
        invalidate();
    }

    /**
     * @param currentValues arc value, against the max
     * @param value         text in the middle
     * @param set           text below the title
     */
    public void setCurrentValues(int currentValues, String value, String set) {
        this.currentValues = currentValues;
        this.valueText = value;
        this.setText = set;
        invalidate();
    }

    /**
     * @param valueColor color of the value text
     * @param setColor   color of the title and set text
     */
    public void setCurrentValuesColor(int valueColor, int setColor) {
        this.valueColor = valueColor;
        this.setColor = setColor;
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller padded side keeps the gauge circular; a 300 by 200 view with no padding
        // gives 200.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 14;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Taking half a stroke off each side puts the stroke's outer edge exactly at size / 2:
        // size 140 gives stroke 10, r 65 and an outer edge at 70.
        float r = (size - stroke) / 2;
        rect.set(cx - r, cy - r, cx + r, cy + r);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(BG_ARC_COLOR);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // Current is clamped into 0..max before dividing, and max <= 0 gives 0 so there is no
        // division by zero; with max 100, current 25 gives 0.25 (a 67.5° sweep) and current 150
        // gives a full sweep.
        float ratio = maxValues > 0 ? Math.max(0, Math.min(currentValues, maxValues)) / (float) maxValues : 0;
        // The coloured arc is only drawn for a positive ratio, so a zero or negative value shows
        // just the grey track.
        if (ratio > 0) {
            arcPaint.setColor(ARC_COLOR);
            canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * ratio, false, arcPaint);
        }

        textPaint.setColor(valueColor);
        textPaint.setTextSize(size / 5);
        // Baselines are offsets below the centre in fractions of size: the large value text sits
        // just below the middle, then the title at size / 5 and the set text at size / 3.
        canvas.drawText(valueText, cx, cy + size / 14, textPaint);
        textPaint.setColor(setColor);
        textPaint.setTextSize(size / 12);
        canvas.drawText(title, cx, cy + size / 5, textPaint);
        canvas.drawText(setText, cx, cy + size / 3, textPaint);
    }
}
