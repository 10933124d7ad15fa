/*
 * Lets the user pick a place and a circular radius on a Google map, then hands both back to the
 * calling activity. A place can come from a Places autocomplete suggestion, from the saved device
 * location, or from a map tap while touch mode is on. Each of these sets sel_pos and moves the
 * camera through moveArea. When the camera stops, updateRadius makes the map center the selection,
 * turns the overlay's pixel radius into meters at the current zoom, and starts a background
 * geocoder lookup that fills the search box. The Done menu item checks the address and radius,
 * then puts address, coordinates and radius into the result Intent.
 */
package com.belreno.alertstar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MapOverlayView;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.Utils.OnAddressResult;
import com.belreno.alertstar.model.MyLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.skydoves.elasticviews.ElasticImageView;

import in.madapps.placesautocomplete.PlaceAPI;
import in.madapps.placesautocomplete.adapter.PlacesAutoCompleteAdapter;
import in.madapps.placesautocomplete.listener.OnPlacesDetailsListener;
import in.madapps.placesautocomplete.model.Place;
import in.madapps.placesautocomplete.model.PlaceDetails;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SetAddressActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Supplies getRadius(), the pixel radius that updateRadius converts into meters.
     */
    MapOverlayView mapOverlay;
    SupportMapFragment mapFragment;
    private GoogleMap mMap;
    ViewGroup mapViewGroup;

    AutoCompleteTextView edit_search;
    ElasticImageView btn_touch;

    ProgressDialog progressDialog;
    /**
     * Starts at (0,0) and is replaced in onMapReady. The cancel button sets it to null until the
     * next camera-idle event sets it again, so readers must allow for null. getAddressFromLatLng
     * also compares against it to drop stale results.
     */
    LatLng sel_pos = new LatLng(0,0);
    /**
     * Toggled by btn_touch; map taps are ignored while it is false.
     */
    boolean touch_enabled = false;
    TextView txt_radius;

    Marker marker;
    /**
     * Remains 0 until the first updateRadius call.
     */
    int radiusMeters = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_address);
        // Edge-to-edge drawing puts content under the system bars, so the root view is padded by
        // their insets to keep controls clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.set_address));

        // Not cancelable, so it stays up until an address callback dismisses it; every shown
        // GetAddressTask callback calls dismiss.
        progressDialog = new ProgressDialog(SetAddressActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, and mMap stays null until then, so moveArea and updateRadius
        // return early before it.
        mapFragment.getMapAsync(this);

        mapViewGroup = findViewById(R.id.map);
        mapOverlay = findViewById(R.id.mapOverlay);

        txt_radius = findViewById(R.id.txt_radius);

         final PlaceAPI placeAPI = new PlaceAPI.Builder().build(SetAddressActivity.this);
        placeAPI.setApiKey(getResources().getString(R.string.google_api_key_billed) );
        edit_search = findViewById(R.id.edit_search);
        edit_search.setAdapter(new PlacesAutoCompleteAdapter(SetAddressActivity.this, placeAPI));

        edit_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Any failure here, from the cast or from the details request, falls to the
                    // catch below and is shown as a toast.
                    Place selectedPlace = (Place) parent.getItemAtPosition(position);
                    edit_search.setText(selectedPlace.getDescription());
                    // Get details such as latitude and longitude of the selected place using place id.
                    placeAPI.fetchPlaceDetails(selectedPlace.getId(), new OnPlacesDetailsListener() {
                        @Override
                        public void onPlaceDetailsFetched(PlaceDetails placeDetails) {
                            // moveArea is posted with runOnUiThread because GoogleMap may only be
                            // used from the main thread.
                            sel_pos = new LatLng(placeDetails.getLat(), placeDetails.getLng());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    moveArea();
                                }
                            });
                        }
                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(SetAddressActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(SetAddressActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });

        btn_touch = findViewById(R.id.img_touch);
        btn_touch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tint shows the mode: orange while map taps select a place, the hint color
                // while they do not.
                if(touch_enabled) {
                    touch_enabled = false;

                    btn_touch.setColorFilter(getResources().getColor(R.color.hint));
                } else {
                    touch_enabled =true;
                    btn_touch.setColorFilter(getResources().getColor(R.color.orange));
                }
            }
        });

        findViewById(R.id.img_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lifts every StrictMode check on the calling thread from this point on, for the
                // rest of the thread's life.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

                // Falls back to MyUtils.basePos when no location has been saved.
                Location myLoc = MyLocation.loadLocation(SetAddressActivity.this);
                if(myLoc != null) sel_pos = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
                else sel_pos = MyUtils.basePos;

                moveArea();

                progressDialog.show();
                // Reverse-geocodes a copy of sel_pos. On error the box is cleared and the message
                // is toasted. Because of the camera move above, updateRadius will also start its
                // own geocoder lookup into the same box.
                new MyUtils.GetAddressTask(SetAddressActivity.this, new LatLng(sel_pos.latitude, sel_pos.longitude), new OnAddressResult() {
                    @Override
                    public void onAddressCompleted(String address) {
                        edit_search.setText(address);
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onAddressError(String errmsg) {
                        progressDialog.dismiss();
                        edit_search.setText("");
                        Toast.makeText(SetAddressActivity.this, errmsg, Toast.LENGTH_SHORT).show();
                    }
                }).execute();
            }
        });

        ImageButton btn_cancel = findViewById(R.id.img_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also hides this button through the watcher below. With sel_pos
                // null, Done sends no lat/lng unless a camera-idle event sets it again first.
                edit_search.setText("");
                if(marker!=null) marker.remove();
                sel_pos = null;
            }
        });

        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The cancel button shows only while the box holds text.
                if(charSequence.toString().length() > 0)
                    btn_cancel.setVisibility(View.VISIBLE);
                else btn_cancel.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        pin=findViewById(R.id.pinIcon);
    }
    ImageView pin;

    void moveArea() {
        // Needs mMap, which is only set in onMapReady; before that the camera is left alone and
        // onMapReady moves it. Zoom 20 is close to street level.
        if (mMap == null) return;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                sel_pos, 20));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Rotation is turned off, while zoom and tilt stay on for the user.
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        // Padding moves the controls and the camera center. With 20 px on top and 60 px below, the
        // center sits 20 px above the view's middle.
        googleMap.setPadding(0, 20, 0, 60);

        // Assigned before moveArea is called below, since moveArea returns early while mMap is
        // null.
        mMap = googleMap;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if(touch_enabled == false) return;
                sel_pos = latLng;

                moveArea();

                progressDialog.show();
                // Unlike the location button, a failed lookup here writes "undefined address" into
                // the box rather than clearing it, and no toast is shown.
                new MyUtils.GetAddressTask(SetAddressActivity.this, latLng, new OnAddressResult() {
                    @Override
                    public void onAddressCompleted(String address) {
                        edit_search.setText(address);
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onAddressError(String errmsg) {
                        progressDialog.dismiss();
                        edit_search.setText("undefined address");

                    }
                }).execute();

                // The hint only shows if the box ends up empty.
                edit_search.setHint(getResources().getString(R.string.type_address_here));
            }
        });

        // Opens on the saved location, or on MyUtils.basePos when none is stored.
        Location myLoc = MyLocation.loadLocation(this);
        if(myLoc != null) sel_pos = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
        else sel_pos = MyUtils.basePos;
        moveArea();

        // Every pan, zoom or programmatic camera move ends here, so the selection and radius
        // always follow the camera.
        googleMap.setOnCameraIdleListener(()->updateRadius());

        // Called once directly so the radius label is filled before the first idle event.
        updateRadius();
    }

    // Computes the overlay radius in meters from the camera zoom at the map center
    void updateRadius() {
        if (mMap == null) return;

        LatLng center = mMap.getCameraPosition().target;
        // The selection follows the camera center. Taps and suggestions only choose a place by
        // moving the camera there first.
        sel_pos = center;
        // The geocoder lookup blocks, so it runs on a worker thread. A found address overwrites
        // whatever the search box held, unless the selection has moved on meanwhile.
        new Thread(() -> getAddressFromLatLng(this, center)).start();

        double zoom = mMap.getCameraPosition().zoom;
        // 156543.03392 is the meters-per-pixel of Web Mercator at zoom 0 on the equator, scaled by
        // cos(latitude) and halved per zoom level. At latitude 0 and zoom 20 this gives about
        // 0.149 m/px, so a 300 px overlay is about 44 m; at latitude 60 the result halves.
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(center.latitude)) / Math.pow(2, zoom);
        // The int cast truncates, so 44.8 m becomes 44.
        int radius = (int) (mapOverlay.getRadius() * metersPerPixel);

        radiusMeters = radius;

        String radForm = "";
        // For example, 499 shows as "499 m" and 1234 as "1.234 km". Since Done rejects anything
        // over 500, the km form only appears for radii that cannot be submitted.
        if(radiusMeters < 1000) radForm = radiusMeters + " m";
        else radForm = String.format(Locale.getDefault(), "%.3f km", (radius / 1000.0));
        txt_radius.setText("Radius: " + radForm);
    }

    private void getAddressFromLatLng(Context context, LatLng latLng) {
        // getFromLocation blocks while it looks up the address, so this runs on the thread started
        // in updateRadius. It asks for at most one result.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            // When no address is found, nothing is written and the box keeps its previous text.
            if (addresses != null && !addresses.isEmpty()) {
                String fullAddress = addresses.get(0).getAddressLine(0);
                runOnUiThread(() -> {
                    // Writes only if the selection is still this point. Any later camera move, or
                    // the cancel button's null, makes the equals check false and drops the result.
                    if (latLng.equals(sel_pos)) edit_search.setText(fullAddress);
                });
                Log.d("MapHelper", "Address: " + fullAddress);
            }
        } catch (IOException e) {
            // Network or service failures mark the box with "undefined address", under the same
            // staleness check.
            runOnUiThread(() -> {
                if (latLng.equals(sel_pos)) edit_search.setText("undefined address");
            });
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves like back, so no result is set.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geofence, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.done) {
            // The trimmed text is what gets returned, so whitespace alone counts as empty.
            String address = edit_search.getText().toString().trim();
            if (address.isEmpty()) {
                MyUtils.shakeView(edit_search);
                DesignToast.makeText(SetAddressActivity.this, "Please set geofencing address.", Toast.LENGTH_LONG).show();
                return false;
            }

            // Exactly 500 m passes; only larger radii are refused.
            if(radiusMeters > 500) {
                MyUtils.shakeView(txt_radius);
                DesignToast.makeText(SetAddressActivity.this, "Radius must be less than 500m.", Toast.LENGTH_LONG).show();
                return false;
            }

            Intent intent = new Intent();
            intent.putExtra("address", address);
            // lat/lng are left out when the cancel button cleared the selection, so the caller
            // must handle their absence.
            if(sel_pos != null) {
                intent.putExtra("lat", sel_pos.latitude);
                intent.putExtra("lng", sel_pos.longitude);
            }
            // This is the radius last computed by updateRadius, i.e. for the latest camera
            // position.
            intent.putExtra("radius", radiusMeters);

            // RESULT_OK with the extras, and the activity then closes.
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
