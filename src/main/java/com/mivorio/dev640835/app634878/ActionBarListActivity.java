/*
 * Abstract base activity built on MivorioActivity; concrete subclasses must implement onItemClick
 * to handle list item clicks.
 */
package com.mivorio.dev640835.app634878;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
