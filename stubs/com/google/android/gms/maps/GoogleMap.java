// Stand-in for Google Maps' GoogleMap: no tiles are drawn; markers, circles, polylines, the camera, padding,
// flags and listeners are kept so the app's map work can be read back, and clicks can be simulated.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    View view; // the fragment's view; its size is used to fit bounds
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private final int[] padding = new int[4];
    private boolean buildingsEnabled, trafficEnabled, myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean idlePending;

    public GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() { return camera; }

    /** Applies the move at once; OnCameraIdleListener is told on the main looper, as after a real move. */
    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        postIdle(null);
    }

    /** The camera takes its end position at once; the callback and the idle listener follow on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = resolve(update);
        postIdle(callback);
    }

    private void postIdle(CancelableCallback callback) {
        if (callback != null) main.post(callback::onFinish);
        if (idlePending) return;
        idlePending = true;
        main.post(() -> {
            idlePending = false;
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, clampZoom(update.zoom));
        }
        // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double w = Math.max(1, width - padding[0] - padding[2] - 2 * update.padding);
        double h = Math.max(1, height - padding[1] - padding[3] - 2 * update.padding);
        double world = 256 * metrics.density;
        LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
        double east = ne.longitude < sw.longitude ? ne.longitude + 360 : ne.longitude;
        double lngFraction = (east - sw.longitude) / 360.0;
        double ySouth = mercatorY(sw.latitude), yNorth = mercatorY(ne.latitude);
        double latFraction = (yNorth - ySouth) / (2 * Math.PI);
        double zoom = Math.min(log2(w / (world * lngFraction)), log2(h / (world * latFraction)));
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((ySouth + yNorth) / 2))),
                (sw.longitude + east) / 2);
        return new CameraPosition(center, clampZoom((float) zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) { return Math.log(x) / Math.log(2); }

    private static float clampZoom(float zoom) { return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)); }

    // ---- Stand-in only: read the map's state and simulate the user. ----

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    /** left, top, right, bottom */
    public int[] getPadding() { return padding.clone(); }
    public boolean isBuildingsEnabled() { return buildingsEnabled; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }

    /** A tap on the map away from markers: closes the open info window, then tells the click listener. */
    public void performMapClick(LatLng point) {
        for (Marker marker : markers) marker.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /**
     * A tap on a marker. Unless the listener consumes it (returns true), the marker's info window
     * opens and the camera centres on it. Returns whether the listener consumed it.
     */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom), 250, null);
        }
        return consumed;
    }

    /** The user stopped panning or zooming: tells the camera-idle listener now. */
    public void performCameraIdle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }
}
