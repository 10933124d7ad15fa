package com.belreno.alertstar.smoothmarker;

import com.firebase.geofire.GeoLocation;

/**
 * Told each position a marker reaches while HRMarkerAnimation moves it.
 */
public interface HRUpdateLocationCallBack {
    void onHRUpdatedLocation(GeoLocation location);
}
