/*
 * RecyclerView decoration that reserves space for a themed list divider in front of selected items
 * and draws it there, with extra padding at the first and last items. getItemOffsets sizes the gap
 * before each item and onDraw paints the divider into the end of that gap. Both ask
 * shouldDrawDivider, which lets a DividerAware view holder decide per item. Orientation chooses
 * whether the gaps run vertically or horizontally.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int mOrientation;
    private int dividerPadding;
    private boolean hasHeader;
    private boolean showAll;
    private int edgePadding;

    /**
     * Reads the theme's android:listDivider drawable and rejects any orientation other than
     * LinearLayoutManager's two constants. Position 0 is treated as a header, and both padding
     * values start at the material_padding dimension.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                new int[] {
                        android.R.attr.listDivider});
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
        hasHeader = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    /**
     * Holders that implement DividerAware decide for themselves. Any other holder falls back to
     * showAll, which starts false.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerAware) {
            return ((DividerAware)holder).showDividerBelow();
        } else {
            return showAll;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        // Positions are layout positions. Example with a header, 5 items, 16px padding and a 1px
        // divider: position 1 gets 16 before it and position 4 gets 16 after it. An item with a
        // divider adds 16 + 1 before, so position 1 with a divider gets a 33px gap. An item that
        // is both first and last gets only the leading edge padding.
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int prePadding = 0;
        int postPadding = 0;
        if (position == (hasHeader ? 1 : 0)) {
            // First item (ignoring header)
            prePadding = edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            // Last item
            postPadding = edgePadding;
        }

        // Position 0 never gets a divider. The divider thickness goes just before the item and
        // dividerPadding goes ahead of it, so the padding lies between the previous item and the
        // line onDraw draws.
        if (position > 0 && shouldDrawDivider(view, parent)) {

            prePadding += dividerPadding;

            if (mOrientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, prePadding + mDivider.getIntrinsicHeight(), 0, postPadding);
            } else {
                outRect.set(mDivider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(prePadding + mDivider.getIntrinsicWidth(), 0, postPadding, 0);
            }
        } else {
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, prePadding, 0, postPadding);
            } else {
                outRect.set(prePadding, 0, postPadding, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = mDivider.getIntrinsicHeight();


            // Starts at child index 1, so the first attached child, whatever its adapter position,
            // never gets a divider drawn above it.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider sits directly above the child's top margin and follows its
                    // translation, adding 0.5 before truncating. Example: top 200, no margin, 2px
                    // divider and translationY 10.4 give bounds 208 to 210.
                    int top = child.getTop() - params.topMargin - dividerHeight + (int)(child.getTranslationY() + 0.5f);
                    mDivider.setBounds(left, top, right, top + dividerHeight);
                    mDivider.draw(c);
                }
            }
        } else {

            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int divideWidth = mDivider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Horizontal counterpart: the divider fills the divideWidth pixels just left
                    // of the child's left margin, shifted by its X translation, across the
                    // parent's padded height.
                    int leftX = child.getLeft() - params.leftMargin - divideWidth + (int) (child.getTranslationX() + 0.5f);
                    mDivider.setBounds(leftX, top, leftX + divideWidth, bottom);
                    mDivider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to choose per item whether a divider appears. Returning false
     * removes both the line and its reserved space, though edge padding still applies.
     */
    public interface DividerAware {
        boolean showDividerBelow();
    }

}
