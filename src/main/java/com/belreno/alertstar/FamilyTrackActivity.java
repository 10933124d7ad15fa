/*
 * Shows one user's recorded locations on a Google map, one calendar day at a time, together with
 * geofence and threat markers with circles. onCreate reads the user from the intent and asks for
 * the map; onMapReady sets up the map, draws the geofences and threats listed in MyUtils, then
 * calls loadHistory. loadHistory fetches all of that user's history entries from Firebase once,
 * sorts them by timestamp and calls setDate. setDate updates the date labels and calls
 * showDateHistoryMarker, which filters the day's entries and redraws the route markers and
 * polyline. The back and next buttons move sel_date by one day and redraw the same way, and marker
 * info windows fetch an address once per marker and cache it.
 */
package com.belreno.alertstar;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.Utils.OnAddressResult;
import com.belreno.alertstar.Utils.OnMarkerLoadResult;
import com.belreno.alertstar.model.LocationHistory;
import com.belreno.alertstar.model.MyGeofence;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FamilyTrackActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    public SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs; showDateHistoryMarker and moveCamera check it before drawing.
     */
    GoogleMap mMap;

    public ProgressDialog progressDialog;
    public User sel_user;
    public String uid;

    /**
     * Every history entry of sel_user, in ascending timestamp order once loadHistory has finished.
     */
    ArrayList<LocationHistory> arrayList = new ArrayList<>();
    /**
     * The entries of arrayList whose date string matches sel_date, rebuilt on each
     * showDateHistoryMarker call.
     */
    ArrayList<LocationHistory> arraySelDate = new ArrayList<>();
    /**
     * Route markers keyed by the trimmed position, so entries that trim to the same coordinates
     * share one marker.
     */
    Map<LatLng, Marker> markers = new HashMap<>();
    /**
     * Keyed by geofence _id so that a reload replaces the old marker instead of adding a second
     * one; the same holds for the circle and threat maps below.
     */
    Map<String, Marker> geofence_markers = new HashMap<>();
    Map<String, Circle> geofence_circles = new HashMap<>();
    Map<String, Marker> threat_markers = new HashMap<>();
    Map<String, Circle> threat_circles = new HashMap<>();
    /**
     * Distinct date strings across all history, used only to count tracked days.
     */
    ArrayList<String> array_date = new ArrayList<>();
    /**
     * The route currently drawn, or null when the shown day has fewer than two distinct marker
     * positions.
     */
    Polyline polyline;
    ViewGroup mapViewGroup;

    ElasticImageView img_next, img_back;
    TextView txt_date, txt_visited, txt_history, txt_sel_date;
    /**
     * The day being shown; only its date string is compared, so the time of day inside it does not
     * matter.
     */
    Date sel_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_family_track);
        // Pads the root view by the system bar insets, because edge-to-edge drawing would
        // otherwise put content under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        // The user whose history is shown; later code reads its uid, name and photo without a null
        // check, so the launching intent must supply the "user" extra.
        sel_user = (User)getIntent().getSerializableExtra("user");

        findViewById(R.id.img_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment is looked up and asked for the map only when the field is still null, so
        // onMapReady is requested once per lookup.
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(R.id.map);
            // Asynchronously get a GoogleMap.
            mapFragment.getMapAsync(this);
        }

        mapViewGroup = findViewById(R.id.map);
        CircleImageView img_photo = findViewById(R.id.img_photo);
        txt_visited = findViewById(R.id.txt_visited);
        txt_history = findViewById(R.id.txt_history);
        txt_sel_date = findViewById(R.id.txt_sel_date);
        img_next = findViewById(R.id.img_next);
        img_back = findViewById(R.id.img_back);
        txt_date = findViewById(R.id.txt_date);
        // Exceptions thrown while starting the photo load are printed and do not stop the rest of
        // onCreate.
        try {
            Glide.with(this)
                    .load(sel_user.photo)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_account)
                            .dontAnimate())
                    .into(img_photo);
        } catch (Exception e) {e.printStackTrace();}

        // Each tap moves one day forward with no upper limit, so future days can be chosen and
        // show no tracking.
        img_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(getNearDate(false));
            }
        });
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(getNearDate(true));
            }
        });
        // Starts on the current moment, so the first setDate, made after history loads, shows
        // today.
        sel_date = new Date();
    }

    /**
     * Builds the marker and circle through MyUtils.LoadGeofenceMarker on the current map, so mMap
     * must already be set, as it is when onMapReady calls this. A load error is ignored.
     */
    public void addMarkerGeofence(MyGeofence geofence) {
        new MyUtils.LoadGeofenceMarker(geofence, this, mMap, new OnMarkerLoadResult() {
            @Override
            public void onMarkerLoadedError(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onMarkerLoadedSuccess(Marker result) {
            }

            @Override
            public void onMarkerCircleLoadedSuccess(Marker result, Circle circle) {
                // Any marker or circle already stored for this geofence id is taken off the map
                // before the new one is stored.
                if (geofence_markers.get(geofence._id) != null) {
                    geofence_markers.get(geofence._id).remove();
                    geofence_markers.remove(geofence._id);
                }
                geofence_markers.put(geofence._id, result);

                if (geofence_circles.get(geofence._id) != null) {
                    geofence_circles.get(geofence._id).remove();
                    geofence_circles.remove(geofence._id);
                }
                geofence_circles.put(geofence._id, circle);
            }

        }).execute();
    }

    /**
     * Same flow as addMarkerGeofence, but for threats, keyed by threat _id.
     */
    public void addMarkerThreat(MyThreat threat) {
        new MyUtils.LoadThreatMarker(threat, this, mMap, new OnMarkerLoadResult() {
            @Override
            public void onMarkerLoadedError(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onMarkerLoadedSuccess(Marker result) {
            }

            @Override
            public void onMarkerCircleLoadedSuccess(Marker result, Circle circle) {

                if (threat_markers.get(threat._id) != null) {
                    threat_markers.get(threat._id).remove();
                    threat_markers.remove(threat._id);
                }
                threat_markers.put(threat._id, result);

                if (threat_circles.get(threat._id) != null) {
                    threat_circles.get(threat._id).remove();
                    threat_circles.remove(threat._id);
                }
                threat_circles.put(threat._id, circle);
            }

        }).execute();
    }

    /**
     * Picks the label by comparing date strings from MyUtils.getDateString against today,
     * yesterday and tomorrow. For example, if today is the 10th and date is the 9th, txt_date
     * becomes "Yesterday, " plus the month-day text and txt_sel_date becomes "Yesterday"; a day
     * two away shows only formatted dates.
     */
    void setDate(Date date) {
        sel_date = date;
        String today = MyUtils.getDateString(new Date());
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(new Date());
        yesterday.add(Calendar.DATE, -1);
        String yesterday_str = MyUtils.getDateString(yesterday.getTime());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(new Date());
        tomorrow.add(Calendar.DATE, 1);
        String tomorrow_str = MyUtils.getDateString(tomorrow.getTime());

        // This local shadows the field of the same name; the field was already updated above, and
        // showDateHistoryMarker reads the field.
        String sel_date = MyUtils.getDateString(date);
        if (sel_date.equals(today)) {
            txt_date.setText("Today, " + MyUtils.getMonthDateString(date));
            txt_sel_date.setText("Today");
        } else if (sel_date.equals(yesterday_str)) {
            txt_date.setText("Yesterday, " + MyUtils.getMonthDateString(date));
            txt_sel_date.setText("Yesterday");
        } else if (sel_date.equals(tomorrow_str)) {
            txt_date.setText("Tomorrow, " + MyUtils.getMonthDateString(date));
            txt_sel_date.setText("Tomorrow");
        } else {
            txt_date.setText(MyUtils.getMonthDateString(date));
            txt_sel_date.setText(MyUtils.getDateString(date));
        }

        showDateHistoryMarker();
    }

    /**
     * Runs a one-time query for history entries whose uid child equals sel_user.uid and shows the
     * progress dialog until the answer or an error arrives.
     */
    void loadHistory() {
        showProgress();
        txt_history.setText("");
        MyUtils.mDatabase.child(MyUtils.tbl_location_history).orderByChild("uid").equalTo(sel_user.uid).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                dismissProgress();
                // Both lists are cleared before refilling, so a repeated load does not duplicate
                // entries.
                arrayList.clear();
                array_date.clear();
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        LocationHistory item = postSnapshot.getValue(LocationHistory.class);
                        // The database key becomes the entry id, later stored as the route
                        // marker's tag.
                        item._id = postSnapshot.getKey();
                        arrayList.add(item);
                        String date = MyUtils.getDateStringFromTimestamp(item.timestamp);
                        if (!array_date.contains(date)) array_date.add(date);
                    }
                    // Sorting by timestamp makes the route line and the grouped time lists follow
                    // time order, whatever order the query returns.
                    arrayList.sort(Comparator.comparingLong(LocationHistory::getTimestamp));
                }
                // Chooses singular or plural wording from the number of distinct days; for three
                // days the text ends "has 3 days history tracked".
                if (array_date.isEmpty()) {
                    txt_history.setText(sel_user.name + " has no history tracked");
                } else if (array_date.size() == 1){
                    txt_history.setText(sel_user.name + " has 1 day history tracked");
                } else {
                    txt_history.setText(sel_user.name + " has " + String.valueOf(array_date.size()) + " days history tracked");
                }
                // Redraws the currently selected day now that the entries are known.
                setDate(sel_date);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the previous lists and map are left as they were; only the dialog is
                // closed and the error logged.
                dismissProgress();
                Log.w("loadPost:onCancelled", databaseError.toException());
            }
        });
    }
    /**
     * Filters arrayList by comparing date strings, updates the count label, then redraws on the UI
     * thread. If the map is not ready yet, the label still changes but nothing is drawn.
     */
    void showDateHistoryMarker() {
        arraySelDate.clear();
        for (LocationHistory item: arrayList) {
            if (MyUtils.getDateString(sel_date).equals(MyUtils.getDateStringFromTimestamp(item.timestamp))) {
                arraySelDate.add(item);
            }
        }
        if (arraySelDate.isEmpty()) {
            txt_visited.setText(sel_user.name + " has no tracking");
        } else if (arraySelDate.size() == 1) {
            txt_visited.setText(sel_user.name + " has 1 tracking");
        } else {
            txt_visited.setText(sel_user.name + " has " + String.valueOf(arraySelDate.size()) + " trackings");
        }
        runOnUiThread(()-> {
            if (mMap == null) return;

            // The previous day's route markers are taken off the map before the day is drawn.
            for (Marker old : markers.values()) old.remove();
            markers.clear();
            if (polyline != null) {
                polyline.remove();
                polyline = null;
            }
            PolylineOptions polylineOptions = new PolylineOptions()
                    .clickable(true)
                    .color(getResources().getColor(R.color.blue))
                    .width(12);
            // For each trimmed position, the distinct time strings seen there during the day.
            Map<LatLng, ArrayList<String>> times_by_pos = new HashMap<>();
            for (LocationHistory item: arraySelDate) {
                // Positions pass through MyUtils.trimLat and trimLng and the result is used as a
                // map key, so entries whose trimmed coordinates are equal collapse into one
                // marker.
                double lat = MyUtils.trimLat(item.lat);
                double lng = MyUtils.trimLng(item.lng, item.lat);
                LatLng trimmedPos = new LatLng(lat, lng);

                // The first entry at a position creates the marker and adds its point to the
                // route. A later return to the same position adds no new route point. For
                // positions A, B, A the line runs A to B only, and A's title lists both times.
                if (times_by_pos.get(trimmedPos) == null) {
                    String time = MyUtils.getTimeStringFromTimestamp(item.timestamp);
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(lat, lng)).anchor(0.5f, 1.0f).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                            .title(time));
                    times_by_pos.put(trimmedPos, new ArrayList<>(Arrays.asList(time)));

                    // Only markers the map actually returned are stored and added to the route; a
                    // lookup of a missing one below throws inside the try and is printed.
                    if (marker != null) {
                        marker.setTag(item._id);
                        marker.setSnippet("route");
                        marker.hideInfoWindow();
                        markers.put(trimmedPos, marker);
                        polylineOptions.add(marker.getPosition());
                    }
                } else {
                    if (!times_by_pos.get(trimmedPos).isEmpty()) {
                        String time = MyUtils.getTimeStringFromTimestamp(item.timestamp);
                        ArrayList<String> data = times_by_pos.get(trimmedPos);
                        // Equal time strings at one position are kept once, then the title is
                        // rebuilt as grouped time ranges.
                        if (!data.contains(time)) {
                            data.add(time);
                            times_by_pos.put(trimmedPos, data);
                            try {
                                markers.get(trimmedPos).setTitle(getTimeStringFromArray(data));
                            } catch (Exception e) {e.printStackTrace();}
                        }

                    }
                }
            }

            // A polyline needs at least two points, so a day with one distinct position shows a
            // marker but no line.
            if (polylineOptions.getPoints().size() > 1) {
                polyline = mMap.addPolyline(polylineOptions);
            }

            // This runs inside the check for a ready map, so moveCameraToBound can use mMap
            // directly.
            moveCameraToBound();
        });
    }

    /**
     * Groups "hh:mm a" strings into ranges: a time within 10 minutes of the previous one extends
     * the range, and a larger gap starts a new line. For 09:00 AM, 09:05 AM, 09:30 AM the gaps are
     * 5 and 25 minutes, giving "09:00 AM ~ 09:05 AM" then a newline and "09:30 AM". Strings in any
     * other format make parse throw, which the caller catches.
     */
    String getTimeStringFromArray(ArrayList<String> array) throws Exception {
        if (array.isEmpty()) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        StringBuilder result = new StringBuilder();
        String sTime = array.get(0);
        String eTime = sTime;

        for (int i = 1; i < array.size(); i++) {
            String time = array.get(i);
            // The gap is measured from the previous time, not the range start, so a chain of
            // 5-minute steps stays one range however long it runs.
            long diff = formatter.parse(time).getTime() - formatter.parse(eTime).getTime();
            long diff_minutes = diff / (60 * 1000);
            if (diff_minutes > 10) {
                if (sTime.equals(eTime)) {
                    result.append(sTime).append("\n");
                } else {
                    result.append(sTime).append(" ~ ").append(eTime).append("\n");
                }
                sTime = time;
            }
            eTime = time;
        }
        if (sTime.equals(eTime)) {
            result.append(sTime);
        } else {
            result.append(sTime).append(" ~ ").append(eTime);
        }

        return result.toString();
    }

    /**
     * Fits the camera to every route marker of the day; with no markers it falls back to
     * MyUtils.basePos at zoom 15.
     */
    void moveCameraToBound() {
        if (!markers.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Map.Entry<LatLng, Marker> item: markers.entrySet()) {
                builder.include(item.getValue().getPosition());
            }
            LatLngBounds bounds = builder.build();
            // The bounds padding is 0 here, but the map padding set in onMapReady still keeps
            // markers away from the edges.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            mMap.moveCamera(cu);
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MyUtils.basePos, 15));
        }
    }

    /**
     * Calendar arithmetic handles month and year rollover; going back from January 1 gives
     * December 31 of the previous year.
     */
    Date getNearDate(boolean back) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(sel_date);
        if (back) {
            cal.add(Calendar.DATE, -1);
        } else {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTime();
    }
    /**
     * Returning true for geofence and threat markers consumes the click, so the map shows no info
     * window and does not move. Route markers return false and get the default behavior, which
     * opens the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getSnippet() != null) {
            if (marker.getSnippet().equals("geofence")) {
                return true;
            } else if (marker.getSnippet().equals("threat")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setOnMarkerClickListener(this);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.setTrafficEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        // The larger bottom padding keeps markers and controls clear of the lower part of the map.
        googleMap.setPadding(40, 40, 40, 200);

        // mMap is set before the calls below, because the location button and the geofence and
        // threat loaders all use it.
        mMap = googleMap;
        addMyLocationButtonToMap();

        mMap.setOnMapClickListener(point -> {

        });
        // An opening view until loadHistory finishes, when the day's markers take over the camera.
        moveCamera(MyUtils.basePos.latitude, MyUtils.basePos.longitude, 13);

        for (MyGeofence item: MyUtils.array_geofence) addMarkerGeofence(item);
        for (MyThreat item: MyUtils.array_threat) addMarkerThreat(item);
        loadHistory();

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // One inflated view is reused for every marker, so both text fields are set again on
            // each call.
            final View infoWindow = getLayoutInflater().inflate(R.layout.marker_info_window_address, mapViewGroup, false);
            TextView txt_time = infoWindow.findViewById(R.id.time);
            TextView txt_address = infoWindow.findViewById(R.id.address);
            // The address found for each marker, so a window drawn again shows it at once.
            final Map<Marker, String> addresses = new HashMap<>();

            @Override
            public View getInfoContents(Marker marker) {
                // Returning null here is fine, because getInfoWindow always returns a view and
                // that view is used instead.
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // The address lookup is asynchronous: the window is returned at once without an
                // address, and drawn again once the address is known.
                txt_address.setText(addresses.get(marker));
                txt_time.setText(marker.getTitle());
                if (addresses.containsKey(marker)) return infoWindow;
                showProgress();
                new MyUtils.GetAddressTask(FamilyTrackActivity.this, marker.getPosition(), new OnAddressResult() {
                    @Override
                    public void onAddressCompleted(String address) {
                        // Caching the address before showing the window again makes the repeated
                        // getInfoWindow call hit the cache and return immediately.
                        addresses.put(marker, address);
                        dismissProgress();
                        // The window is drawn again only if it is still open, so a closed window
                        // is not reopened.
                        if (marker.isInfoWindowShown()) marker.showInfoWindow();
                    }

                    @Override
                    public void onAddressError(String error) {
                        dismissProgress();
                        // The fallback text is cached too, so a failed lookup is not retried for
                        // that marker.
                        addresses.put(marker, "Undefined address");
                        if (marker.isInfoWindowShown()) marker.showInfoWindow();
                    }
                }).execute();
                return infoWindow;
            }
        });

    }
    /**
     * Needs fine or coarse location permission; with neither, the button is skipped silently and
     * nothing is requested here.
     */
    void addMyLocationButtonToMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Animates over 150 ms on the UI thread and does nothing if the map is not ready.
     */
    void moveCamera(double latitude, double longitude, float zoomLevel) {
        if (mMap != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latitude, longitude), zoomLevel), 150, null);
                }
            });
        }
    }

    /**
     * Recreates the dialog if the field was cleared and resets its message, so it is safe to call
     * before onCreate's setup has run.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismisses only a dialog that is showing, so extra calls from overlapping callbacks do
     * nothing.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the shared current user from UserManager whenever the static field is null on
        // resume.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
    }
}
