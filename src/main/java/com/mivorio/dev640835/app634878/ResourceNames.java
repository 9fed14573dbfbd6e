package com.mivorio.dev640835.app634878;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Names and theme of a screen, looked up at run time.
 */
public final class ResourceNames {

    private ResourceNames() {
    }

    /**
     * The name of a screen's content: the string id when it is one (-1 = none), else the
     * screen's title, else the app's name.
     */
    public static String getName(Context context, int id) {
        if (id != -1) {
            try {
                return context.getString(id);
            } catch (Resources.NotFoundException e) {
                // Not a string resource: fall back to the title.
            }
        }
        if (context instanceof Activity && ((Activity) context).getTitle() != null) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme resource of the activity (from the manifest), or the app's theme.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's theme.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
