// Stand-in for Places autocomplete's PlacesAutoCompleteAdapter: an AutoCompleteTextView adapter whose filter
// asks PlaceAPI for places matching the typed text.
package in.madapps.placesautocomplete.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import in.madapps.placesautocomplete.PlaceAPI;
import in.madapps.placesautocomplete.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> {
    private final PlaceAPI placeAPI;

    public PlacesAutoCompleteAdapter(Context context, PlaceAPI placeAPI) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        this.placeAPI = placeAPI;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Place> places = new ArrayList<>();
            if (constraint != null && constraint.toString().trim().length() > 0) {
                try {
                    places = placeAPI.search(constraint.toString().trim());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FilterResults results = new FilterResults();
            results.values = places;
            results.count = places.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            if (results.values != null) addAll((List<Place>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Place) resultValue).getDescription();
        }
    };
}
