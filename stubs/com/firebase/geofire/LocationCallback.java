// Stand-in for the GeoFire interface LocationCallback, working in-process (called on the main looper).
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;

public interface LocationCallback {

    /** location is null when nothing is stored under key. */
    void onLocationResult(String key, GeoLocation location);

    void onCancelled(DatabaseError databaseError);
}
