/*
 * Answers Geocoder calls under Robolectric from the fixed PLACES table. A reverse lookup returns
 * the single nearest place closer than 3000 metres, measured with Location.distanceBetween. A name
 * lookup returns, up to max, the places whose lowercased name contains the lowercased, trimmed
 * query. The listener forms call the list forms and pass the result to onGeocode at once, on the
 * calling thread. Every hit is turned into an Address by address().
 */
package com.belreno.alertstar.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder: the device's geocoding service, answering from a small list of places of
 * Abidjan. An address is the nearest place within 3 km; a name search finds the places whose name
 * holds the words asked for.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    /**
     * Each row is {"Sub, City", latitude, longitude}; address() splits the name at ", " and reads
     * parts[1], so every name needs that separator.
     */
    static final Object[][] PLACES = {
            {"Plateau, Abidjan", 5.3237, -4.0195},
            {"Adjamé, Abidjan", 5.3599, -4.0232},
            {"Cocody, Abidjan", 5.3601, -4.0083},
            {"Treichville, Abidjan", 5.2955, -4.0052},
            {"Marcory, Abidjan", 5.3034, -3.9829},
            {"Yopougon, Abidjan", 5.3364, -4.0892},
            {"Abobo, Abidjan", 5.4194, -4.0204},
            {"Port-Bouët, Abidjan", 5.2557, -3.9259},
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> found = new ArrayList<>();
        Object[] best = null;
        // Starting at 3000 metres means a place counts only when strictly closer; with none in
        // reach the list stays empty, and at most one address is returned whatever max is.
        float bestDistance = 3000;
        for (Object[] p : PLACES) {
            float[] d = new float[1];
            // distanceBetween writes the distance in metres into d[0].
            android.location.Location.distanceBetween(lat, lng, (double) p[1], (double) p[2], d);
            if (d[0] < bestDistance) { bestDistance = d[0]; best = p; }
        }
        // The Address carries the coordinates that were asked for, not the place's own.
        if (best != null) found.add(address(best, lat, lng));
        return found;
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocation(lat, lng, max));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        String asked = name.toLowerCase(Locale.ROOT).trim();
        for (Object[] p : PLACES) {
            // A blank query matches nothing; for example "  COCODY " becomes "cocody" and finds
            // "Cocody, Abidjan", while "abidjan" matches every row until max is reached.
            if (found.size() < max && !asked.isEmpty() && ((String) p[0]).toLowerCase(Locale.ROOT).contains(asked)) {
                found.add(address(p, (double) p[1], (double) p[2]));
            }
        }
        return found;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(name, max));
    }

    static Address address(Object[] place, double lat, double lng) {
        Address a = new Address(Locale.getDefault());
        String[] parts = ((String) place[0]).split(", ");
        a.setAddressLine(0, (String) place[0]);
        a.setSubLocality(parts[0]);
        a.setLocality(parts[1]);
        a.setCountryName("Côte d'Ivoire");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }
}
