package com.belreno.alertstar.smoothmarker;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Slides a marker from one position to another over a fixed duration. Must be used on the main
 * thread, like every map call.
 */
public class HRMarkerAnimation {
    private final int duration;
    private final HRUpdateLocationCallBack callBack;

    /** The marker moves itself, so the map is not kept. */
    public HRMarkerAnimation(GoogleMap map, int duration, HRUpdateLocationCallBack callBack) {
        this.duration = duration;
        this.callBack = callBack;
    }

    /**
     * Moves the marker along the straight line from start to target. Every frame reports the
     * position reached, so a caller storing it can start the next animation from where the marker
     * is. hiding hides the marker once it arrives. The last flag has no use in the present callers,
     * which always pass false, and is ignored.
     */
    public void animateMarker(GeoLocation target, GeoLocation start, Marker marker, boolean hiding, boolean unused) {
        if (marker == null || target == null || start == null) return;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float t = animation.getAnimatedFraction();
            double lat = start.latitude + (target.latitude - start.latitude) * t;
            double lng = start.longitude + (target.longitude - start.longitude) * t;
            marker.setPosition(new LatLng(lat, lng));
            if (callBack != null) callBack.onHRUpdatedLocation(new GeoLocation(lat, lng));

            if (t >= 1f && hiding) marker.setVisible(false);
        });
        animator.start();
    }
}
