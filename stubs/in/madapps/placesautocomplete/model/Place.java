// Stand-in for Places autocomplete's Place: one suggestion, with the id fetchPlaceDetails takes.
package in.madapps.placesautocomplete.model;

public class Place {
    private final String id;
    private final String description;

    public Place(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() { return id; }
    public String getDescription() { return description; }

    @Override
    public String toString() {
        return description;
    }
}
