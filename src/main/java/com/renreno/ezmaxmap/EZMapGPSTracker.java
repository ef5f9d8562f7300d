/*
 * Gives the map a current position from the GPS and network providers. Each getLocation call
 * registers this object for updates on every enabled provider, then compares those providers' last
 * known fixes with the stored one and keeps the newest. The first update delivered to
 * onLocationChanged replaces the stored fix and unregisters the listener, so updates stop until
 * getLocation is called again. When location is off, showSettingsAlert can send the user to the
 * system settings.
 */
package com.renreno.ezmaxmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.renreno.ezmaxandroid.R;

/**
 * Asks the LocationManager for a new fix at each call, keeps the latest fix and stops asking once one
 * comes.
 */
public class EZMapGPSTracker implements LocationListener {

    /**
     * Minimum time between updates, in milliseconds: 60 000, that is one minute.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    /**
     * Minimum movement between updates, in metres.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    /**
     * The newest fix seen so far, kept across calls. It stays null until some provider gives one.
     */
    private Location mLocation;

    public EZMapGPSTracker(Context context) {
        mContext = context;
    }

    /**
     * The newest fix of the GPS or network provider, or null when neither is enabled or has one.
     */
    public Location getLocation() {
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried before network. Only a strictly newer timestamp replaces the stored
            // fix, so with equal times the fix already held wins.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // Updates are delivered on the main looper, so onLocationChanged runs on the UI
                // thread whichever thread called this method.
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                // Example: a GPS fix taken at 1000 ms and a network fix taken at 2000 ms leave the
                // network fix stored.
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                    mLocation = last;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return mLocation;
    }

    /**
     * Asks the user to turn on location services in the system settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.info_title_info)
                .setMessage(R.string.map_device_location_service_off)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings; Cancel only closes the dialog.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // One delivered fix is enough. removeUpdates detaches this listener from every provider it
        // was registered on.
        mLocation = location;
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
