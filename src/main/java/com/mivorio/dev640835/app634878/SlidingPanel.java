/*
 * Linear layout with a fade animation loaded at construction, a listener that hides the panel when
 * an animation ends, and a saved-state class that carries one int.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;

    private boolean collapsed = false;

    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The duration comes from index 0 of the SlidingPanel styleable array and is 300 when the
        // attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.SlidingPanel, 0, 0);

        animationDuration  = a.getInt(0, 300);

        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * When attached to an animation, this sets the panel to GONE at the end, so it leaves the
     * layout as well as the screen.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };


    /**
     * Carries one int across state saving. writeToParcel writes it after the superclass state, and
     * the Parcel constructor must read it back in that same order, or the restored value comes
     * from the wrong bytes.
     */
    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            super(in);

            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
