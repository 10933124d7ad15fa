// Stand-in for Google Maps' Marker: a pin on a stand-in GoogleMap; it keeps its state so it can be read back.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
    private final GoogleMap map;
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private final BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;
    private View infoWindow;

    /** Made by the stand-in GoogleMap.addMarker, which passes its own marker list. */
    public Marker(GoogleMap map, List<Marker> owner, MarkerOptions options) {
        this.map = map;
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
    }

    /** Opens this marker's info window (closing any other), drawn by the map's InfoWindowAdapter. */
    public void showInfoWindow() {
        if (!visible || !owner.contains(this)) return;
        for (Marker other : owner) other.infoWindowShown = false;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) view = adapter.getInfoContents(this);
        }
        infoWindow = view;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Stand-in only: the view the InfoWindowAdapter gave when the window was last opened. */
    public View getInfoWindowView() { return infoWindow; }
    /** Stand-in only: the icon the marker was added with. */
    public BitmapDescriptor getIcon() { return icon; }
}
