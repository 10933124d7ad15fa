// Stand-in for the GeoFire class GeoQuery, working in-process: watches every entry under the GeoFire
// location and reports keys by their great-circle distance from the centre.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {

    private static final double EARTH_RADIUS_KM = 6371.0088;

    private final GeoFire geoFire;
    private final GeoLocation center;
    private final double radius;
    private final List<ValueEventListener> listeners = new ArrayList<>();

    GeoQuery(GeoFire geoFire, GeoLocation center, double radius) {
        this.geoFire = geoFire;
        this.center = center;
        this.radius = radius;
    }

    public void addGeoQueryEventListener(GeoQueryEventListener listener) {
        // Each listener gets its own database listener on the whole location and its own set of
        // keys inside. Unlike GeoFire, which throws IllegalArgumentException when the same
        // listener is added twice and queries only geohash ranges near the centre, this stub
        // accepts duplicates and rereads every entry on each change.
        listeners.add(geoFire.ref.addValueEventListener(new ValueEventListener() {
            Map<String, GeoLocation> inside = new HashMap<>();
            boolean ready;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Map<String, GeoLocation> now = new LinkedHashMap<>();
                for (DataSnapshot entry : snapshot.getChildren()) {
                    GeoLocation location = GeoFire.locationOf(entry);
                    if (location != null && distanceKm(center, location) <= radius) now.put(entry.getKey(), location);
                }
                for (String key : inside.keySet()) {
                    if (!now.containsKey(key)) listener.onKeyExited(key);
                }
                for (Map.Entry<String, GeoLocation> e : now.entrySet()) {
                    GeoLocation before = inside.get(e.getKey());
                    if (before == null) {
                        listener.onKeyEntered(e.getKey(), e.getValue());
                    } else if (before.latitude != e.getValue().latitude || before.longitude != e.getValue().longitude) {
                        listener.onKeyMoved(e.getKey(), e.getValue());
                    }
                }
                inside = now;
                if (!ready) {
                    ready = true;
                    listener.onGeoQueryReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGeoQueryError(error);
            }
        }));
    }

    /** Stops the query: none of its listeners is told anything more. */
    public void removeAllListeners() {
        for (ValueEventListener l : listeners) geoFire.ref.removeEventListener(l);
        listeners.clear();
    }

    /** Haversine distance. */
    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
