/*
 * Keeps the last known location in a static field and saves its latitude and longitude in the
 * "alertstar_prefs" SharedPreferences file, so the value lasts across restarts.
 */
package com.belreno.alertstar.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class MyLocation {
    /**
     * Shared across the app; loadLocation sets it but saveLocation does not, so a caller that
     * saves must update it too if it should stay current.
     */
    public static Location cur_location = null;

    private static final String PREFS_NAME = "alertstar_prefs";
    private static final String KEY_LAT = "last_lat";
    private static final String KEY_LNG = "last_lng";

    // Save location
    public static void saveLocation(Context context, Location location) {
        // A null location is ignored, and any pair saved earlier stays in place.
        if (location == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit
        // pattern in a long, which reads back exactly; apply() writes asynchronously.
        prefs.edit().putLong(KEY_LAT, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(KEY_LNG, Double.doubleToRawLongBits(location.getLongitude()))
                .apply();
    }

    // Load location
    public static Location loadLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both keys must exist, otherwise null is returned and cur_location is left unchanged.
        if (prefs.contains(KEY_LAT) && prefs.contains(KEY_LNG)) {
            double lat = Double.longBitsToDouble(prefs.getLong(KEY_LAT, 0));
            double lng = Double.longBitsToDouble(prefs.getLong(KEY_LNG, 0));
            // The rebuilt Location has only latitude and longitude set, with "prefs" as its
            // provider.
            Location loc = new Location("prefs");
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            cur_location = loc;
            return loc;
        }
        return null; // no saved location
    }

}
