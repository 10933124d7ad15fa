// Stand-in for the GeoFire class GeoFire, working in-process on the Firebase Realtime Database
// stand-in: each key's location is stored as {"g": geohash, "l": [latitude, longitude]} under ref/key.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geohash(location, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        // Unlike GeoFire, which also sets the entry's priority to the geohash, this stub writes
        // only the g and l values, with no priority and no completion listener.
        ref.child(key).setValue(value);
    }

    public void getLocation(String key, LocationCallback callback) {
        ref.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                GeoLocation location = locationOf(snapshot);
                if (snapshot.exists() && location == null) {
                    callback.onCancelled(DatabaseError.fromException(new DatabaseException("Not a GeoFire location: " + snapshot.getValue())));
                } else {
                    callback.onLocationResult(key, location);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onCancelled(error);
            }
        });
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(this, center, radius);
    }

    /** The location stored in an entry, or null when it holds none. */
    static GeoLocation locationOf(DataSnapshot entry) {
        Object lat = entry.child("l/0").getValue();
        Object lng = entry.child("l/1").getValue();
        if (!(lat instanceof Number) || !(lng instanceof Number)) return null;
        return new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue());
    }

    private static String geohash(GeoLocation location, int length) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        int bits = 0;
        int value = 0;
        for (int i = 0; hash.length() < length; i++) {
            double[] range = i % 2 == 0 ? lng : lat;
            double coordinate = i % 2 == 0 ? location.longitude : location.latitude;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            if (coordinate >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return hash.toString();
    }
}
