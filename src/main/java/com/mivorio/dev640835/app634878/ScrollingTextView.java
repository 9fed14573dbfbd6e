/*
 * TextView that always reports itself focused, so focus-dependent behaviour such as a marquee
 * keeps running without real focus.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Answers true whatever the real focus state is.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Only focus gains reach TextView. Losses are dropped, so focus-driven state is never
        // switched off by them.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus losses are filtered the same way.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
