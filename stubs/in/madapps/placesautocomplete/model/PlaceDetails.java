// Stand-in for Places autocomplete's PlaceDetails: the coordinates of a chosen place.
package in.madapps.placesautocomplete.model;

public class PlaceDetails {
    private final double lat;
    private final double lng;

    public PlaceDetails(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() { return lat; }
    public double getLng() { return lng; }
}
