package com.mivorio.dev640835.app634878;

import android.view.View;
import android.widget.AdapterView;

/**
 * The app's start screen (MAIN/LAUNCHER): the dashboard's list of screens.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openEntry(position);
    }
}
