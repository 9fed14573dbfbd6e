package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screens' controls, read from the theme: an attribute's colour or resource id, a
 * context themed with the toolbar theme, and that theme's main and secondary text colours.
 */
public final class ThemeUtils {
    /** Alpha of the secondary colour when the theme has no secondary text colour (54 %). */
    private static final int SECONDARY_ALPHA = 0x8A;

    private ThemeUtils() {
    }

    /**
     * Colour value of a theme attribute (e.g. R.attr.colorPrimary); 0 when the theme doesn't set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Resource id a theme attribute points at (e.g. R.attr.toolbar_theme); 0 = unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context themed with themeRes on top of the context's own theme.
     */
    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Main (active) control colour of a themed context: its primary text colour, white if unset.
     */
    public static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * Secondary (inactive) colour of a themed context: its secondary text colour, or mainColor at
     * 54 % opacity when the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int mainColor) {
        int fallback = (mainColor & 0x00FFFFFF) | (SECONDARY_ALPHA << 24);
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
