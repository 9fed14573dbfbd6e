/*
 * Relative layout that overlays a scrim drawable on the strips along its edges taken up by system
 * window insets. fitSystemWindows keeps a copy of the insets, enables self-drawing when a scrim
 * was loaded and schedules a redraw. Once the children are drawn, draw paints the top, bottom,
 * left and right strips over them. The scrim is read from layout attributes when the view is built
 * and serves as a drawable callback only while attached.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect tempBounds = new Rect();

    private Rect insets;

    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the styleable array shared with the frame-layout variant and reads the scrim at index
     * 0, then recycles the TypedArray.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (a != null) {
            scrimDrawable = a.getDrawable(
                    0);
            a.recycle();
            // Keeps self-drawing off until fitSystemWindows has insets and knows whether there is
            // a scrim to paint.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Both insets and a scrim are needed before anything is painted. Example: with width 720,
        // height 1280, top 48, bottom 96 and zero side insets, the strips cover y 0–48 and
        // 1184–1280. The side strips run only between them, so corners get no double paint.
        if (insets != null && scrimDrawable != null) {
            int restoreCount = canvas.save();

            // The scroll offset is added so the strips follow the visible edges, not the scrolled
            // content. The canvas is restored afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets. Since super is not called they do not become padding,
        // and true tells the caller they are consumed.
        this.insets = new Rect(insets);
        // Drawing is switched on only if a scrim exists, and the redraw waits for the next
        // animation frame.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The callback link lets the drawable request redraws while the view is attached and is
        // cleared on detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback_) {
        insetsCallback = insetsCallback_;
    }
}
