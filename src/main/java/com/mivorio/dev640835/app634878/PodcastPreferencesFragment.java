package com.mivorio.dev640835.app634878;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * This must run after super.onCreate, or a_4 is still null and it throws. It ends by caching
     * the DEFAULT_PLAY_MODE list preference, which onResume dereferences without a null check.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);
            PreferenceManager manager = this.a_4;

            // Swap in the inflated screen, detaching the previous one
            boolean screenChanged;
            // An identical screen leaves screenChanged false, so no message is posted below.
            if (preferenceScreen != manager.b) {
                if (manager.b != null) {
                    manager.b.l();
                }
                manager.b = preferenceScreen;
                screenChanged = true;
            } else {
                screenChanged = false;
            }

            if (screenChanged && preferenceScreen != null) {
                b = true;
                // Message 1 is queued at most once; it is skipped while one is still pending.
                if (c_3 && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }

        this.playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // This unregisters what onResume registered, so changes are only tracked while the
        // fragment is resumed.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // playModePreference is only set in a(). If the DEFAULT_PLAY_MODE key is absent from the
        // screen, this line throws.
        playModePreference.a(playModePreference.f().toString());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);

        // Only list preferences are refreshed. An unknown key gives null, and null fails
        // instanceof, so it is ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
