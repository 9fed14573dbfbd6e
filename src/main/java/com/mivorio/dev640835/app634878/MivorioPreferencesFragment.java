package com.mivorio.dev640835.app634878;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base class for preference fragments in Mivorio apps.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final and empty, so subclasses cannot override this hook.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	// Intentionally empty
    }

}
