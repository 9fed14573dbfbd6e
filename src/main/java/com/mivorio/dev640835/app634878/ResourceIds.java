package com.mivorio.dev640835.app634878;

/**
 * Styleable arrays of the app's custom views (src/main/res/values/attrs.xml).
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class StyleableIds {
        /** Also read by ScrimInsetsLinearLayout and ScrimInsetsRelativeLayout. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableIds() {
        }
    }
}
