/*
 * Draws a translucent colour wash over whatever SquaredImageView draws. The setters store the
 * overlay alpha or colour and schedule a redraw for the next animation frame. onDraw then paints
 * the parent content and fills the whole canvas with that colour at that alpha.
 */
package com.solvitra.pik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

public class TintedImageView extends SquaredImageView {
    private Paint tintPaint;
    /**
     * A fraction that onDraw scales to 0–255 by truncation, so 0.5 gives alpha 127 and 0 draws
     * nothing visible.
     */
    private float overlayAlpha = 0;
    /**
     * Only the red, green and blue channels are read; any alpha bits here are ignored in favour of
     * overlayAlpha.
     */
    private int overlayColor = 0x000000;

    public TintedImageView(Context context) {
        super(context);
    }

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getOverlayAlpha() {
        return overlayAlpha;
    }

    public void setOverlayAlpha(float overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public int getOverlayColor() {
        return overlayColor;
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is created on the first draw and reused afterwards; only its colour is reset
        // each frame.
        if (tintPaint == null) {
            tintPaint = new Paint();
        }
        tintPaint.setColor(Color.argb((int) (overlayAlpha * 255), Color.red(overlayColor), Color.green(overlayColor), Color.blue(overlayColor)));
        // This runs after super.onDraw, so the tint covers the image rather than sitting beneath
        // it.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), tintPaint);
    }
}
