/*
 * Robolectric tests of the launcher and the preferences. The launcher list has one row per entry
 * of activity_000_classes, and a tap opens the chosen screen. Up from a screen starts the launcher
 * and finishes that screen. Choosing a play mode in the preferences stores its value, changes
 * getDefaultPlayMode and shows the label as summary.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Taps the launcher's entry for the class named entry; returns the intent it started. */
    static Intent clickEntry(LauncherActivity launcher, String entry) {
        // Rows follow the order of activity_000_classes, so a class name's index there is its
        // position; an unknown name gives -1.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(entry);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // With a null view, performItemClick still runs the list's item click listener for that
        // position.
        list.performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherListsItsEntriesAndOpensOne() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);

        String[] entries = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(entries.length, list.getAdapter().getCount());
        int web = Arrays.asList(entries).indexOf("Html52852");
        // Rows show labels, not class names: Html52852's row reads About and Market115881's reads
        // More apps.
        assertEquals("About", list.getAdapter().getItem(web));
        assertEquals("More apps", list.getAdapter().getItem(Arrays.asList(entries).indexOf("Market115881")));
        assertEquals(Html52852.class.getName(), clickEntry(launcher, "Html52852").getComponent().getClassName());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Html52852 screen = Robolectric.buildActivity(Html52852.class).setup().get();
        int options = screen.getSupportActionBar().getDisplayOptions();
        // The action bar must show Up for the home item to be offered.
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the item a tap on the Up arrow sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theChosenPlayModeIsTheDefaultPlayMode() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The preferences screen is built from the intent the menu started, as the system would
        // start it.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        playMode.performClick();
        // The choice dialog is shown through the main looper, so the looper is idled before the
        // latest dialog is taken.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = ((AlertDialog) dialog).getListView();
        assertEquals("Stream", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Tapping the first choice closes the dialog once the looper has run.
        assertFalse(dialog.isShowing());

        // The stored value is STREAM and the label is Stream: getDefaultPlayMode maps the value to
        // PlayerType.STREAM, while the summary shows the label.
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Stream", playMode.getSummary());
    }
}
