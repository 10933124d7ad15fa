package com.belreno.alertstar.Utils;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

/**
 * Result of the MyUtils.Load*Marker tasks, delivered on the main thread. Geofence and threat
 * markers come with their radius circle; friend markers come alone.
 */
public interface OnMarkerLoadResult {
    void onMarkerLoadedSuccess(Marker marker);

    void onMarkerCircleLoadedSuccess(Marker marker, Circle circle);

    void onMarkerLoadedError(String errorMessage);
}
