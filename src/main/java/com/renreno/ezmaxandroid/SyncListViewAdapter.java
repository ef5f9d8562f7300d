package com.renreno.ezmaxandroid;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the progress lines of an SQLite sync, one line a row of the given TextView layout.
 */
public class SyncListViewAdapter extends ArrayAdapter<String> {

    public SyncListViewAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
    }
}
