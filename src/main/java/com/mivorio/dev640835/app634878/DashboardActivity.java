/*
 * Reads the screen entries from R.array.activity_000_classes, shows one title per entry in a
 * ListView, and turns a chosen position back into a class to open. The titles array is built in
 * entry order, so a list position indexes entries directly in openEntry. A click listener is
 * attached only when the running class implements AdapterView.OnItemClickListener.
 */
package com.mivorio.dev640835.app634878;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The dashboard: lists the screens named in R.array.activity_000_classes (simple or fully
 * qualified class names), each by its R.string.<SimpleName>_activity_title, and opens them.
 */
public class DashboardActivity extends MivorioActivity {
    protected ListView listView;
    private String[] entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entries = getResources().getStringArray(R.array.activity_000_classes);
        // Parallel to entries: titles[i] is the label of entries[i].
        String[] titles = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            titles[i] = getEntryTitle(entries[i]);
        }

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        if (this instanceof AdapterView.OnItemClickListener) {
            listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    private static String getSimpleName(String entry) {
        // With no dot, lastIndexOf gives -1, so the whole entry is kept; "a.b.Foo" gives "Foo".
        return entry.substring(entry.lastIndexOf('.') + 1);
    }

    protected String getEntryTitle(String entry) {
        String name = getSimpleName(entry);
        // For "Foo" this looks up R.string.Foo_activity_title; getIdentifier returns 0 when no
        // such string exists, and the bare name is shown instead.
        int id = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
        return id != 0 ? getString(id) : name;
    }

    /**
     * Opens the entry at position: an activity by intent, the store link through its runIntent.
     */
    protected void openEntry(int position) {
        String entry = entries[position];
        // getClass() is the runtime class, so an unqualified entry resolves in the package of the
        // subclass actually running.
        String className = entry.indexOf('.') < 0 ? getClass().getPackage().getName() + "." + entry : entry;
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A bad array entry fails at click time rather than being silently skipped.
            throw new IllegalStateException("activity_000_classes names a missing class: " + entry, e);
        }

        if (Activity.class.isAssignableFrom(type)) {
            startActivity(new Intent(this, type));
        } else if (type == Market115881.class) {
            new Market115881().runIntent(this);
        }
    }
}
