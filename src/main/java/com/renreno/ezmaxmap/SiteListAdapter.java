/*
 * Binds SiteItem rows to a list with a name, a count badge, a progress bar and a switch, and makes
 * the switches a single choice of the offline default site. Turning a switch on turns off every
 * other switched-on site and removes its base layers through the hosting EZMapActivity. It then
 * stores the chosen id in default shared preferences and asks the activity to add layers. Turning
 * a switch off clears the stored id and removes that site's base layers. The context has to be
 * that activity, and the parent has to be a ListView backed by this adapter.
 */
package com.renreno.ezmaxmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.renreno.ezmaxandroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * SiteListAdapter Class
 */
public class SiteListAdapter extends ArrayAdapter<SiteItem> {
    private Context mContext;
    private List<SiteItem> siteList = new ArrayList<>();
    private SharedPreferences mAppPrefs;

    public SiteListAdapter(Context context, ArrayList<SiteItem> list) {
        super(context, 0, list);
        mContext = context;
        siteList = list;
        mAppPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // The recycled row is reused when there is one; every field is set again below, so nothing
        // from the previous item remains.
        View listSite = convertView;
        try {
            if (listSite == null) {
                listSite = LayoutInflater.from(mContext).inflate(R.layout.map_offline_site_list, parent, false);
            }

            SiteItem currentItem = siteList.get(position);

            TextView siteName = listSite.findViewById(R.id.site_name);
            siteName.setText(currentItem.getSiteTitle());

            TextView siteCount = listSite.findViewById(R.id.site_count);
            siteCount.setText(currentItem.getSiteCount());
            // An empty color string clears the badge background (color 0 is transparent) and does
            // not call parseColor, which throws on an empty string.
            if (currentItem.getSiteCountColor().length() > 0) {
                siteCount.setBackgroundColor(Color.parseColor(currentItem.getSiteCountColor()));
            }
            else {
                siteCount.setBackgroundColor(0);
            }

            final Switch siteToggle = listSite.findViewById(R.id.site_toggle);
            siteToggle.setChecked(currentItem.isIsSiteToggle());

            ProgressBar progressBar = listSite.findViewById(R.id.site_progress_bar);
            // The double percentage is cut to int; for example, 99.7 becomes 99.
            progressBar.setProgress((int)currentItem.getProgressPercentage());
            progressBar.setVisibility(currentItem.getProgressVisible());

            // OnClick handler for toggle button
            // OnItemClick handler won't handle click on toggle button event
            setOnClickListener(siteToggle, position, parent);
        }
        catch (Exception e) { e.printStackTrace(); }
        return listSite;

    }

    /**
     * Called on each bind because the switch may come from a row at another position, and the
     * listener captures this position and parent.
     */
    private void setOnClickListener(final View siteToggle, final int position, final View parent) {
        siteToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // When toggle button is clicked

                try {
                    ListView listView = (ListView) parent;
                    SharedPreferences.Editor editor = mAppPrefs.edit();

                    // A switch has already flipped when onClick runs, so isChecked gives the new
                    // state.
                    Switch siteToggle = (Switch) view;
                    SiteItem currentSite = (SiteItem) listView.getItemAtPosition(position);

                    if(!siteToggle.isChecked()) {
                        // Toggle buttom turned off
                        currentSite.setIsSiteToggle(false);
                        editor.putString("OfflineDefaultSite", "");
                        // commit writes synchronously, so the stored default is cleared before the
                        // activity is told to remove layers.
                        editor.commit();

                        ((EZMapActivity) mContext).removeBaseLayers(currentSite.getSiteId());
                    }
                    else {
                        // Toggle button turned on
                        for (SiteItem site : siteList) {
                            // Each other site still switched on is turned off and its base layers
                            // removed, so the click leaves only the chosen site on.
                            if (site.isIsSiteToggle()) {
                                site.setIsSiteToggle(false);

                                // Updates List View to redraw
                                SiteListAdapter siteListAdapter = (SiteListAdapter) listView.getAdapter();
                                // Redraws the rows so the switches of sites cleared here show as
                                // off.
                                siteListAdapter.notifyDataSetChanged();

                                ((EZMapActivity) mContext).removeBaseLayers(site.getSiteId());
                            }
                        }
                        currentSite.setIsSiteToggle(true);
                        // The stored id is what marks this site as the offline default; an empty
                        // string under the same key means none.
                        editor.putString("OfflineDefaultSite", currentSite.getSiteId());
                        editor.commit();

                        ((EZMapActivity) mContext).addOtherLayers(0);
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        });
    }


}
