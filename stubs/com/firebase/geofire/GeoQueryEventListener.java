// Stand-in for the GeoFire interface GeoQueryEventListener, working in-process (called on the main looper).
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {

    void onKeyEntered(String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(String key, GeoLocation location);

    /** After the keys inside the area at the start have been reported. */
    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
