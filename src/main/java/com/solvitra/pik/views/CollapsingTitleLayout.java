package com.solvitra.pik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Square layout around the profile's toolbar, over the avatar backdrop. It draws the title at the
 * foot of the square when the scroll offset is 0 and moves and shrinks it into the toolbar, its
 * first child, as the offset reaches 1.
 */
public class CollapsingTitleLayout extends FrameLayout {

    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String title;
    private float scrollOffset;

    public CollapsingTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setColor(Color.WHITE);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setScrollOffset(float offset) {
        scrollOffset = offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredWidth(), getMeasuredHeight()));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (title == null) {
            return;
        }
        int toolbarHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        titlePaint.setTextSize(density * (32 - 12 * scrollOffset));
        float expandedX = 16 * density;
        float expandedY = getHeight() - 16 * density;
        float collapsedX = 72 * density;
        float collapsedY = (toolbarHeight - titlePaint.ascent() - titlePaint.descent()) / 2;
        canvas.drawText(title, expandedX + (collapsedX - expandedX) * scrollOffset,
                expandedY + (collapsedY - expandedY) * scrollOffset, titlePaint);
    }
}
