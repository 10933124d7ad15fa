// Stand-in for Places autocomplete's PlaceAPI: instead of the Google Places web service it looks places up
// through the platform Geocoder (getFromLocationName); the API key is kept but not needed.
package in.madapps.placesautocomplete;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import in.madapps.placesautocomplete.listener.OnPlacesDetailsListener;
import in.madapps.placesautocomplete.model.Place;
import in.madapps.placesautocomplete.model.PlaceDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PlaceAPI {
    private static final int MAX_RESULTS = 5;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Coordinates of every suggestion handed out, by place id (the address text).
    private final Map<String, PlaceDetails> found = new ConcurrentHashMap<>();
    private String apiKey;

    private PlaceAPI(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static class Builder {
        public PlaceAPI build(Context context) {
            return new PlaceAPI(context);
        }
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Stand-in only (used by PlacesAutoCompleteAdapter): up to 5 places matching the typed text. */
    public List<Place> search(String input) throws IOException {
        List<Place> places = new ArrayList<>();
        for (Address address : lookUp(input, MAX_RESULTS)) {
            String description = describe(address);
            if (description == null || !address.hasLatitude() || !address.hasLongitude()) continue;
            // Place ids here are the address text itself, whereas the library hands out the Places
            // service's own place ids; this map lets fetchPlaceDetails answer from coordinates
            // already found by search.
            found.put(description, new PlaceDetails(address.getLatitude(), address.getLongitude()));
            places.add(new Place(description, description));
        }
        return places;
    }

    /** Geocoder's name search; from Android 13 through its listener form, waited for here. */
    private List<Address> lookUp(String name, int max) throws IOException {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<Address> addresses = geocoder.getFromLocationName(name, max);
            return addresses != null ? addresses : new ArrayList<>();
        }
        List<Address> addresses = new ArrayList<>();
        String[] error = {null};
        CountDownLatch done = new CountDownLatch(1);
        geocoder.getFromLocationName(name, max, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) {
                addresses.addAll(found);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                error[0] = message != null ? message : "geocoding failed";
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) throw new IOException("geocoding timed out");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error[0] != null) throw new IOException(error[0]);
        return addresses;
    }

    private static String describe(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (address.getAddressLine(i) == null) continue;
            if (text.length() > 0) text.append(", ");
            text.append(address.getAddressLine(i));
        }
        if (text.length() == 0) return address.getFeatureName();
        return text.toString();
    }

    /** Delivers the place's coordinates (or an error) to the listener on the main looper. */
    public void fetchPlaceDetails(String placeId, OnPlacesDetailsListener listener) {
        PlaceDetails details = found.get(placeId);
        String error = null;
        if (details == null) {
            try {
                // An id that search never handed out is geocoded again as a place name, rather
                // than looked up in the Places details service as the library does.
                List<Address> addresses = lookUp(placeId, 1);
                if (!addresses.isEmpty() && addresses.get(0).hasLatitude()) {
                    details = new PlaceDetails(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                } else {
                    error = "No place found for " + placeId;
                }
            } catch (IOException | IllegalArgumentException e) {
                error = e.getMessage();
            }
        }
        final PlaceDetails result = details;
        final String message = error;
        main.post(() -> {
            if (result != null) listener.onPlaceDetailsFetched(result);
            else listener.onError(message);
        });
    }
}
