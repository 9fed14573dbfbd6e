/*
 * Linear layout that paints a scrim drawable over the edge strips covered by system window insets,
 * while its children lay out as usual. fitSystemWindows copies the insets, enables self-drawing
 * only if a scrim was loaded and queues a redraw. draw then overlays the top, bottom, left and
 * right strips on the rendered children. The scrim comes from layout attributes at construction
 * and acts as a drawable callback only while the view is attached.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect tempBounds = new Rect();

    private Rect insets;

    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs, defStyle);
    }

    public void setOnInsetsCallback(InsetsCallback insets) {
        insetsCallback = insets;
    }

    /**
     * Reads the scrim from index 0 of the same styleable array the frame-layout variant declares.
     * The TypedArray is recycled right after that single read.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (a != null) {
            scrimDrawable = a.getDrawable(
                    0);
            a.recycle();
            // No self-drawing until insets arrive. fitSystemWindows later enables it only when a
            // scrim exists.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Skipped until both insets and a drawable exist. Example: on an 800x1280 view with insets
        // left 0, top 50, right 0, bottom 100, the strips are y 0–50 and y 1180–1280 across the
        // full width. The side strips lie between them and are empty at zero inset, so no corner
        // is covered twice.
        if (insets != null && scrimDrawable != null) {
            int restoreCount = canvas.save();

            // Translating by the scroll offset pins the strips to the visible edges. The saved
            // count lets restoreToCount drop the translation afterwards.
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
        // Stores an independent copy of the insets. Skipping super means they are not applied as
        // padding, and returning true reports them consumed.
        this.insets = new Rect(insets);
        // Self-drawing turns on only with a scrim. The redraw is posted for the next animation
        // frame.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // While attached, the drawable can invalidate this view through the callback.
        // onDetachedFromWindow removes the reference again.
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
}
