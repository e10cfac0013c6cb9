/*
 * A custom view that draws a rounded horizontal progress bar, with an optional percentage label
 * riding at the end of the filled part. onMeasure records the view size and the bar's left and
 * right anchor points, and onDraw reads them, so drawing relies on a measure pass having run
 * first. The fill is a two-color gradient or a solid loadingColor over a bgColor track.
 * setProgress stores a percent value and invalidates. A separate isDownloading flag is set by
 * startDownload and cleared by stopDownloading or by a progress of 100.
 */
package com.zenvaro.update;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zenvaro.easyexproom.R;

public class DownloadingView extends View {

    private int startColor = Color.RED;
    private int endColor = Color.MAGENTA;

    /**
     * Built from the field defaults; the two-argument constructor replaces it with the XML colors.
     */
    private int[] colors = {startColor, endColor};
    private boolean showText;
    private int loadingColor = Color.parseColor("#00ffff");
    private int bgColor = Color.parseColor("#ffffff");
    private int textColor = Color.parseColor("#ffffff");
    private float textSize = 30;
    private Context context;

    private int vWidth;
    private int vHeight;
    private Point stopPL;
    private Point stopPR;
    private Paint innerPaint;
    private Path cornerRectPath;
    private Path progressRectPath;
    private int progress = 0;

    private boolean isDownloading = false;

    private float zeroLength = 0;
    private float textPadding = 0;
    private float barHeight = 5;

    public DownloadingView(Context context) {
        super(context);
        init(context);
    }

    public DownloadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads XML attributes. The other constructors leave showText false
        // and textPadding 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DownloadingView);
        textColor = typedArray.getColor(R.styleable.DownloadingView_textColor, textColor);
        loadingColor = typedArray.getColor(R.styleable.DownloadingView_loadingColor, loadingColor);
        bgColor = typedArray.getColor(R.styleable.DownloadingView_bgColor, bgColor);
        startColor = typedArray.getColor(R.styleable.DownloadingView_startColor, Color.RED);
        endColor = typedArray.getColor(R.styleable.DownloadingView_endColor, Color.MAGENTA);
        showText = typedArray.getBoolean(R.styleable.DownloadingView_showText, true);
        colors = new int[2];
        colors[0] = startColor;
        colors[1] = endColor;
        // Falls back to 11sp converted to pixels when the attribute is absent.
        textSize = typedArray.getDimension(R.styleable.DownloadingView_textSize, sp2px(context, 11));
        textPadding = dp2px(context, 10);

        init(context);
    }

    public DownloadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Adds 0.5 but keeps the float: 10dp at 480 dpi gives 10 * 3 + 0.5 = 30.5.
     */
    public float dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().densityDpi;

        return dp * (density / 160) + 0.5f;
    }

    /**
     * Rounds by adding 0.5 before truncating: 11sp at scaledDensity 3 gives 33.5, then 33.
     */
    public static int sp2px(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }


    /**
     * Shared by all constructors; it creates the paint and reusable paths that onDraw resets each
     * frame.
     */
    private void init(Context context) {
        this.context = context;
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStrokeWidth(5);
        innerPaint.setStyle(Paint.Style.FILL);
        cornerRectPath = new Path();
        progressRectPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLoadingBar(canvas, barHeight);
    }

    private void drawLoadingBar(Canvas canvas, float offsetY) {
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setAntiAlias(true);
        // Stroke width and corner radius are both 60% of the height, which rounds the bar's ends.
        innerPaint.setStrokeWidth((int) (vHeight * 0.6));
        innerPaint.setPathEffect(new CornerPathEffect((int) (vHeight * 0.6)));

        // With barHeight set to vHeight / 2 in onMeasure, the bar spans the full height: for
        // vHeight 40 it runs from y 0 to y 40.
        Point leftTopPoint = new Point(stopPL.x, stopPL.y - offsetY);
        Point rightBottomPoint = new Point(stopPR.x, stopPR.y + offsetY);

        innerPaint.setTextSize(textSize);

        // Measured once, on the first draw. The fill then always reserves room for "0%" plus
        // padding on both sides; with showText false it stays 0.
        if (showText && 0 == zeroLength) {
            Rect textBound = new Rect();
            innerPaint.getTextBounds("0%", 0, 2, textBound);
            zeroLength = textBound.width() + (textPadding * 2);
        }
        // 进度条总长度(不包括0%长度)
        float pgLength = stopPR.x - stopPL.x - zeroLength;

        // draw background
        innerPaint.setShader(null);
        // The shader is cleared first, so the track is not tinted by the previous frame's
        // gradient.
        innerPaint.setColor(bgColor);
        cornerRectPath.reset();
        cornerRectPath.moveTo(leftTopPoint.x, leftTopPoint.y);
        cornerRectPath.lineTo(rightBottomPoint.x, leftTopPoint.y);
        cornerRectPath.lineTo(rightBottomPoint.x, rightBottomPoint.y);
        cornerRectPath.lineTo(leftTopPoint.x, rightBottomPoint.y);
        cornerRectPath.close();
        canvas.drawPath(cornerRectPath, innerPaint);

        // draw progress bar
        if (-1 != colors[0]) {
            LinearGradient gradient = new LinearGradient(0, 0, zeroLength + leftTopPoint.x + progress * 0.01f * pgLength, 0,
                    colors, null, Shader.TileMode.CLAMP);
            innerPaint.setShader(gradient);
        }
        innerPaint.setColor(loadingColor);
        progressRectPath.reset();
        progressRectPath.moveTo(leftTopPoint.x, leftTopPoint.y);
        // Fill edge = zeroLength + left + progress% of pgLength: with the numbers above, 50 gives
        // 40 + 130 = 170 and 0 gives 40.
        progressRectPath.lineTo(zeroLength + leftTopPoint.x + progress * 0.01f * pgLength, leftTopPoint.y);
        progressRectPath.lineTo(zeroLength + leftTopPoint.x + progress * 0.01f * pgLength, rightBottomPoint.y);
        progressRectPath.lineTo(leftTopPoint.x, rightBottomPoint.y);
        progressRectPath.close();
        canvas.drawPath(progressRectPath, innerPaint);

        if (showText) {
            String status = progress + "%";
            // The shader is cleared so the label draws in plain textColor rather than the
            // gradient.
            innerPaint.setShader(null);
            innerPaint.setColor(textColor);
            Rect textBound = new Rect();
            innerPaint.getTextBounds(status, 0, status.length(), textBound);
            // ascent is negative, so this centers the text vertically: ascent -30 and descent 8
            // give -11, putting the baseline 11 pixels below the middle.
            int halfTextHeight = (int) (innerPaint.descent() + innerPaint.ascent()) / 2;
            int txtY = canvas.getHeight() / 2 - halfTextHeight;

            // The label's right edge sits textPadding inside the fill edge, so the text moves
            // along with the fill.
            canvas.drawText(status, zeroLength + leftTopPoint.x + progress * 0.01f * pgLength - textBound.width() -
                    textPadding, txtY, innerPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stored sizes feed the anchor points below; super.onMeasure has already set the
        // measured dimension itself.
        getMeasuredLength(widthMeasureSpec, true);
        getMeasuredLength(heightMeasureSpec, false);
        // Integer division; half the height becomes the vertical offset in drawLoadingBar.
        barHeight = vHeight / 2;
        stopPL = new Point(0, vHeight / 2);
        stopPR = new Point(vWidth, vHeight / 2);
    }

    /**
     * EXACTLY and AT_MOST keep the spec size, while UNSPECIFIED yields 0. The result is written
     * into vWidth or vHeight as a side effect.
     */
    private int getMeasuredLength(int lengthMeasureSpec, boolean isWidth) {
        int mode = View.MeasureSpec.getMode(lengthMeasureSpec);
        int size = View.MeasureSpec.getSize(lengthMeasureSpec);
        if (mode != View.MeasureSpec.EXACTLY) {
            if (mode == View.MeasureSpec.AT_MOST) {
                size = Math.max(0, size);
            } else {
                size = 0;
            }
        }
        if (isWidth) {
            vWidth = size;
        } else {
            vHeight = size;
        }
        return size;
    }

    /**
     * A value of 100 also clears isDownloading, so startDownload can begin again.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progress == 100) {
            isDownloading = false;
        }
        invalidate();
    }

    /**
     * Setting both gradient ends to one color makes the fill solid in that color.
     */
    public void setProgress(int progress, int startColor) {
        this.progress = progress;
        colors[0] = colors[1] = startColor;
        if (progress == 100) {
            isDownloading = false;
        }
        invalidate();
    }

    private class Point {
        float x;
        float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point() {

        }
    }

    /**
     * Returns false and leaves progress untouched if a download is already marked as running.
     */
    public boolean startDownload() {
        if (!isDownloading) {
            this.progress = 0;
            isDownloading = true;
            invalidate();
            return true;
        }
        return false;
    }

    public void stopDownloading() {
        isDownloading = false;
        invalidate();
    }

    public boolean isDownloading() {
        return isDownloading;
    }

}
