/*
 * Draws a horizontal bar clipped to a rounded rectangle: a full-width background, a foreground
 * spanning progress percent of the width, and an optional label centred on top. Callers set values
 * through setProgress or updateProgress, and onDraw reads the fields on every pass.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class LinearProgressBar extends View {
    private Paint progressPaint;
    private Paint backgroundPaint;
    private RectF rect;
    private int progress;
    private final int maxProgress = 100;
    /**
     * Eight values, an x and y radius per corner in Path.addRoundRect order; setRoundRadius gives
     * all of them one value.
     */
    private final float[] roundRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private final Path clipPath = new Path();
    private int backgroundColor = Color.parseColor("#FFFFFFFF");
    private int progressColor = Color.parseColor("#FF000000");
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public LinearProgressBar(Context context) {
        this(context, null);
    }

    public LinearProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPaints();
    }

    public void setRoundRadius(float radius) {
        if (this.roundRadii != null && this.roundRadii.length > 0) {
            for(int i = 0; i < this.roundRadii.length; ++i) {
                this.roundRadii[i] = radius;
            }

        }
    }

    /**
     * Clamps to 0..100; for example 150 becomes 100 and -5 becomes 0. postInvalidate may be called
     * off the UI thread.
     */
    public void setProgress(int progress) {
        if (progress <= 0) {
            this.progress = 0;
        } else if (progress >= maxProgress) {
            this.progress = maxProgress;
        } else {
            this.progress = progress;
        }

        this.postInvalidate();
    }

    /**
     * Sets the progress and the label drawn centred over the bar, in sp and the given colour.
     * The label is the view's content description too, as no TextView carries it.
     */
    public void updateProgress(int progress, String text, int textSizeSp, int color) {
        this.text = text;
        this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics()));
        this.textPaint.setColor(color);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        setContentDescription(text);
        setProgress(progress);
    }

    /**
     * Colours are read in onDraw, so they appear on the next redraw.
     */
    public void setColors(int backgroundColor, int progressColor) {
        this.backgroundColor = backgroundColor;
        this.progressColor = progressColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.rect.set(0.0F, 0.0F, this.getWidth(), this.getHeight());
        // addRoundRect adds to the path; the reset at the end of onDraw keeps exactly one
        // rectangle per pass.
        this.clipPath.addRoundRect(this.rect, this.roundRadii, Path.Direction.CW);
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        if (this.progress >= 0) {
            int width = this.getMeasuredWidth();
            float height = this.getMeasuredHeight();
            // Example: a 300 px wide view at progress 40 draws a 120 px foreground.
            float progressWidth = width * ((float) this.progress / maxProgress);
            this.backgroundPaint.setColor(this.backgroundColor);
            this.drawBar(canvas, 0.0F, 0.0F, width, height, this.backgroundPaint);
            this.progressPaint.setColor(this.progressColor);
            this.drawBar(canvas, 0.0F, 0.0F, progressWidth, height, this.progressPaint);
        }
        if (this.text != null) {
            Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
            // ascent is negative, so this centres the glyphs vertically. Example: ascent -30 and
            // descent 8 put the baseline 11 px below the middle.
            canvas.drawText(this.text, getWidth() / 2.0F, getHeight() / 2.0F - (metrics.ascent + metrics.descent) / 2, this.textPaint);
        }

        this.clipPath.reset();
    }

    private void initPaints() {
        // Older hardware rendering does not support clipPath.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.progressPaint = new Paint();
        this.backgroundPaint = new Paint();
        this.rect = new RectF();
    }

    /**
     * Reuses the shared rect, so this overwrites the bounds set at the start of onDraw.
     */
    private void drawBar(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
        this.rect.set(startX, startY, endX, endY);
        canvas.drawRect(this.rect, paint);
    }
}
