// Stand-in for the littlefluffy location library (no periodic location alarms here).
// forceLocationUpdate reads the platform LocationManager's last known location and broadcasts it
// to this app as "<prefix>.littlefluffylocationlibrary.LOCATION_CHANGED" with a LocationInfo.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class LocationLibrary {

    private static final String TAG = "LocationLibrary";
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };

    private static String broadcastPrefix;

    /**
     * Only the prefix is kept: alarmFrequency and locationMaximumAge are ignored in this stub,
     * whereas the library uses them to schedule periodic location updates and limit how old a
     * location may be.
     */
    public static void initialiseLibrary(Context context, long alarmFrequency, int locationMaximumAge,
                                         String broadcastPrefix) {
        LocationLibrary.broadcastPrefix = broadcastPrefix;
    }

    public static void forceLocationUpdate(Context context) {
        if (broadcastPrefix == null) {
            Log.w(TAG, "forceLocationUpdate before initialiseLibrary; ignored");
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : PROVIDERS) {
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No location from " + provider + ": " + e);
            }
            if (location != null) {
                break;
            }
        }
        if (location == null) {
            Log.i(TAG, "No last known location");
            return;
        }
        LocationInfo info = new LocationInfo();
        info.lastLat = (float) location.getLatitude();
        info.lastLong = (float) location.getLongitude();
        Intent intent = new Intent(broadcastPrefix + ".littlefluffylocationlibrary.LOCATION_CHANGED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo", info);
        context.sendBroadcast(intent);
    }
}
