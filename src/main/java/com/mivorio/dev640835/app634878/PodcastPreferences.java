/*
 * Hosts the podcast settings screen and exposes the stored default play mode to other code.
 * onCreate inflates the layout, places a PodcastPreferencesFragment in the content container and,
 * when the layout has a toolbar, installs it as the action bar with an up arrow and a title.
 * getDefaultPlayMode reads the DEFAULT_PLAY_MODE string from the default shared preferences, which
 * the fragment's list preference writes, and turns it into a PlayerType.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored and when no preferences object comes back. A
     * stored string that matches no PlayerType constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultType = PlayerType.STREAM;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            String playMode = settings.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            defaultType = PlayerType.valueOf(playMode);
        }

        return defaultType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content of the parent
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();

        switch (itemId_) {
            case android.R.id.home:
                // The up arrow closes this screen. Every item, handled here or not, is still
                // passed to the superclass, and its result is returned.
                finish();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdHelper.onActivityStop(this);
    }
}
