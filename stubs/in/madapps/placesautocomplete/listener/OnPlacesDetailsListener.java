// Stand-in for Places autocomplete's OnPlacesDetailsListener: the result of PlaceAPI.fetchPlaceDetails.
package in.madapps.placesautocomplete.listener;

import in.madapps.placesautocomplete.model.PlaceDetails;

public interface OnPlacesDetailsListener {
    void onPlaceDetailsFetched(PlaceDetails placeDetails);
    void onError(String errorMessage);
}
