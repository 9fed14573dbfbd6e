package com.mivorio.dev640835.app634878;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout comes from the setContentView() hook, the layout's toolbar
 * (R.id.toolbar) becomes the action bar, and Up leads back to the parent screen (the launcher).
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up: its parent is declared in the manifest and lists it in
     * getParentClassNamesArray().
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * parentType names the parent's kind ("material": the launcher list); it is the only kind.
         */
        public boolean isReachable(Activity activity, String parentType) {
            if (NavUtils.getParentActivityName(activity) == null) {
                return false;
            }
            if (!(activity instanceof MivorioActivity)) {
                return true;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            Class<?> type = activity.getClass();
            for (String name : names) {
                if (name.equals(type.getName()) || name.equals(type.getSimpleName())) {
                    return true;
                }
            }
            return false;
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses look their views up right after super.onCreate.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass's onCreate has built its views by now.
        if (toolbar != null) {
            onToolbarSwatchReady(getToolbarBackgroundColor(), getToolbarTextColor());
        }
    }

    private int getToolbarBackgroundColor() {
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return -1;
    }

    private int getToolbarTextColor() {
        TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected void setContentView() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar colours are known; -1 = no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Returns parent hierarchy used for Up navigation.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the app's common items; showPreferences adds the Preferences item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences) {
            menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case android.R.id.home:
                if (isParentReachable()) {
                    navigateUp();
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        // isParentReachable() is true only when the manifest names the parent.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(upIntent);
        finish();
    }
}
