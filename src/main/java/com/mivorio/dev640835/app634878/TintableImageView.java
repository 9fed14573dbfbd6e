/*
 * Image view that tints its drawable through a colour filter taken from a ColorStateList for the
 * current drawable state. The list and mode come from layout attributes or from setTintList.
 * drawableStateChanged picks the colour again when the view's state changes, for example when it
 * is pressed.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0 /* defStyleAttr */);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry falls back to the list's default colour.
            int color = tintList.getColorForState(this.getDrawableState(), tintList.getDefaultColor());
            setColorFilter(color, tintMode);
        }
    }

    /**
     * A resource reference at index 0 is resolved through AppCompatResources. Otherwise the
     * attribute is read directly as a colour state list. A missing resource ends loading with no
     * tint set.
     */
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.StyleableIds.TintableImageView, defStyleAttr, 0);

                // First check if a tint is directly set
                int tintId = a.getResourceId(0, 0);
                if (tintId != 0) {
                    // Get the tint from resources
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(0);
                }

                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
        }
    }

    /**
     * A null tint clears any filter. Otherwise the colour for the current state is applied with
     * the given mode, and applyTint uses that mode from then on.
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;


        if (tint != null) {
            int color = tintList.getColorForState(this.getDrawableState(), tintList.getDefaultColor());
            super.setColorFilter(color, mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can give a different colour for the new state, so other lists are
        // skipped.
        if (tintList != null) {
            if (tintList.isStateful())
                applyTint();
        }
    }
}
