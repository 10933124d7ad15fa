/*
 * Runs the main map screen of a family-safety app. It shows the signed-in user, accepted friends,
 * geofences and threats on a Google map, and it raises geofence, threat and SOS alerts. Each
 * location broadcast from the foreground location service drives one refresh cycle: the position
 * is stored and published to GeoFire, history is uploaded on every 120th broadcast, markers are
 * redrawn, and nearby geofences and threats are checked. Persistent Firebase listeners fill the
 * shared MyUtils lists and the per-uid maps that the cycle reads. The service and friend loading
 * start in onMapReady, after mMap is set, and do_logout tears them down.
 */
package com.belreno.alertstar;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.Utils.OnAddressResult;
import com.belreno.alertstar.Utils.OnMarkerLoadResult;
import com.belreno.alertstar.httpsModule.RestClient;
import com.belreno.alertstar.model.Friend;
import com.belreno.alertstar.model.LocationHistory;
import com.belreno.alertstar.model.MyGeofence;
import com.belreno.alertstar.model.MyLocation;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.belreno.alertstar.services.GoogleService;
import com.belreno.alertstar.smoothmarker.HRMarkerAnimation;
import com.belreno.alertstar.smoothmarker.HRUpdateLocationCallBack;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.firebase.geofire.LocationCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticCardView;
import com.skydoves.elasticviews.ElasticLayout;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own map-ready and marker-click callback. The view fields below are filled by
 * findViewById in onCreate after setContentView, so no method that touches them may run before
 * that.
 */
public class TabActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {


    /**
     * Request code that routes the AccountActivity result back to onActivityResult, where the
     * logout and delete flags are read.
     */
    int REQUEST_ACCOUNT = 10;
    /**
     * Looked up once in onCreate; its async callback is onMapReady.
     */
    public SupportMapFragment mapFragment;
    /**
     * Null until onMapReady. moveCamera checks for that, but the drawing methods assume the map is
     * already set.
     */
    GoogleMap mMap;
    /**
     * Number of location broadcasts between history uploads. Because location_cnt starts at 0, the
     * first broadcast uploads, and after that every 120th does (broadcasts 1, 121, 241 and so on).
     */
    int LOCATION_CYCLE_COUNT = 120;
    /**
     * Cap on history rows kept per uid. sendMyLocation deletes the excess after each upload, so
     * with 205 rows the first 5 in the snapshot's order are removed.
     */
    int MAX_LOCATION_COUNT_PER_USER = 200;

    /**
     * Non-cancelable wait dialog shown while a directions request is in flight; both HTTP
     * callbacks dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the started service intent so stopLocationService can stop it. Null means no service
     * was started from here, or it was already stopped.
     */
    Intent serviceIntent;
    /**
     * Offline banner, toggled by the network callback and by onResume.
     */
    TextView txt_network_disabled;
    /**
     * Changed only by the network callback set in onCreate. It starts as true, so history is
     * uploaded directly until a disconnect is reported.
     */
    boolean isNetworkOn = true;


    //-----------------------------------------------
    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        // Receives the "LocationIntent" broadcast registered in onCreate. Its "loc" extra carries
        // the newest Location, and each delivery runs one full refresh cycle.
        @Override
        public void onReceive(Context context, Intent intent) {

            // The whole cycle runs inside one catch-all. A failure in any step, such as a null
            // stored location or a view not yet ready, is only printed, and the rest of that tick
            // is skipped.
            try {
                @SuppressLint("MissingPermission") Location cur_loc = intent.getParcelableExtra("loc");
                // The position is kept in memory and persisted first, because sendMyLocation,
                // getNearGeofence, getNearThreat and the distance labels all read it back through
                // MyLocation.loadLocation.
                MyLocation.cur_location = cur_loc;
                MyLocation.saveLocation(TabActivity.this, cur_loc);

                // Publishing under the user's uid is what lets other devices' trackFriends find
                // this one. It is skipped while no user with a non-empty uid is set.
                if (MyUtils.cur_user != null && !MyUtils.cur_user.uid.isEmpty()) {
                    if (cur_loc != null) {
                        MyUtils.geo_user.setLocation(MyUtils.cur_user.uid, new GeoLocation(cur_loc.getLatitude(), cur_loc.getLongitude()));
                    }
                }

                // Counter trace: a count of 0 gives 0 % 120 == 0, so it uploads and resets to 1.
                // Later ticks count 2 up to 120, and the tick that finds 120 uploads again, so
                // uploads are 120 broadcasts apart.
                if (location_cnt % LOCATION_CYCLE_COUNT == 0) {
                    location_cnt = 1;
                    sendMyLocation();
                } else
                    location_cnt++;

                // The redraws use whatever the Firebase listeners last stored. Marker loads
                // started here finish asynchronously, so the distance labels built by
                // refreshFriendList reflect markers from earlier ticks.
                trackFriends();
                trackGeofences();
                trackThreats();
                refreshFriendList();
                getNearGeofence();
                getNearThreat();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    /**
     * Broadcast counter for the history cycle described at LOCATION_CYCLE_COUNT.
     */
    int location_cnt = 0;
    /**
     * Filter of the registered location receiver. stopLocationService treats a non-null value as
     * the sign that myReceiver is still registered.
     */
    IntentFilter locationIntent;

    /**
     * Builds one LocationHistory entry from the stored position, then queues it or uploads it.
     * Offline, the entry is appended to the queue kept in preferences under my_location_history.
     * Online, the queue is flushed first, then the new entry is pushed and the user's history is
     * trimmed to MAX_LOCATION_COUNT_PER_USER. Requires MyUtils.cur_user and a stored location.
     */
    void sendMyLocation() {

        Location cur_loc = MyLocation.loadLocation(this);

        LocationHistory locationHistory = new LocationHistory("", MyUtils.cur_user.uid, cur_loc.getLatitude(), cur_loc.getLongitude(), MyUtils.getTimestamp());
        ArrayList<LocationHistory> queued_array = App.readPreference_LocationList(MyUtils.my_location_history);
        // isNetworkOn comes from the network callback rather than a live check, so it reflects the
        // last reported connectivity.
        if (!isNetworkOn) {
            queued_array.add(locationHistory);
            App.setPreference_LocationList(MyUtils.my_location_history, queued_array);
        } else {
            // Queued entries are pushed before the current one, so the pushes are issued in the
            // order the entries were recorded.
            if (!queued_array.isEmpty()) {
                for (LocationHistory queued : queued_array) {
                    MyUtils.mDatabase.child(MyUtils.tbl_location_history).push().setValue(queued);
                }
                // The queue is emptied as soon as the pushes are issued, without waiting for those
                // writes to complete.
                queued_array = new ArrayList<>();
                App.setPreference_LocationList(MyUtils.my_location_history, queued_array);
            }

            // The current entry gets its own push key after the flushed ones.
            MyUtils.mDatabase.child(MyUtils.tbl_location_history).push().setValue(locationHistory);

            // One-shot read of all this user's history rows, started after the new push is issued;
            // the trim counts whatever rows the snapshot holds.
            MyUtils.mDatabase.child(MyUtils.tbl_location_history).orderByChild("uid").equalTo(MyUtils.cur_user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // Worked example: 203 rows and a cap of 200 give 3 deletions. The loop
                        // removes the first 3 children in the snapshot's order, then breaks.
                        if (snapshot.getChildrenCount() > MAX_LOCATION_COUNT_PER_USER) {
                            long count = 0;
                            for (DataSnapshot history_snapshot : snapshot.getChildren()) {
                                if (count < snapshot.getChildrenCount() - MAX_LOCATION_COUNT_PER_USER) {
                                    history_snapshot.getRef().removeValue();
                                    count++;
                                } else
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }


    /**
     * Sends one SMS to all given numbers through the gateway at App's SMS URL. Numbers are joined
     * with ";", so ["111","222"] becomes "111;222". The form carries the account username and
     * password, the sender ID, the recipients, the text, a type and a timestamp.
     */
    void sendSOSbySMS(ArrayList<String> phone_array, String message) {

        String phone_to = TextUtils.join(";", phone_array);
        String sms_type = "text";
        String smsdatetime_string = MyUtils.getCurrentDateTimeString();

        // Exactly seven pairs are added below, so the list is sized for that many.
        final int nPostCount = 7;
        List<NameValuePair> nameValuePairs = new ArrayList<>(nPostCount);
        nameValuePairs.add(new BasicNameValuePair("username", App.ediaSMSUsername));
        nameValuePairs.add(new BasicNameValuePair("password", App.ediaSMSPassword));
        nameValuePairs.add(new BasicNameValuePair("sender", App.ediaSMSSenderID));
        nameValuePairs.add(new BasicNameValuePair("to", phone_to));
        nameValuePairs.add(new BasicNameValuePair("text", message));
        nameValuePairs.add(new BasicNameValuePair("type", sms_type));
        nameValuePairs.add(new BasicNameValuePair("datetime", smsdatetime_string));

        // postRequest returns the reply directly, so the call runs on a new thread. Every toast is
        // posted back with runOnUiThread.
        RestClient client = RestClient.getInstance();

        Thread smsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String strResp = null;
                try {
                    strResp = client.postRequest(App.ediaSMSUrl, nameValuePairs);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null response means the request threw. The user is told the SMS was not sent.
                if (strResp == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.showCustomToast(TabActivity.this, "Your SOS SMS could not be sent");
                        }
                    });
                    return;
                }
                // The gateway reply is matched by substring. A reply containing "OK:" or "ERROR:"
                // produces its toast, posted back to the UI thread.
                if (strResp.contains("OK:")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.showCustomToast(TabActivity.this, "Your family has got your SOS by SMS");
                        }
                    });
                } else if (strResp.contains("ERROR:")) {
                    String errorMessage = strResp.substring(7);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.showCustomToast(TabActivity.this, "Your SOS SMS could not be sent: " + errorMessage);
                        }
                    });
                }
            }
        });

        // The thread is not joined, so sendSOSbySMS returns at once and the outcome arrives only
        // as a toast.
        smsThread.start();
    }


    /**
     * Pulses the SOS label between 70% and 100% of its size around its centre. With 600 ms per leg
     * and REVERSE, each shrink-and-grow cycle takes 1.2 s and repeats until stopSOSAnim clears it.
     * The button frame turns red and ly_sos_me is shown.
     */
    void startSOSAnim() {

        ScaleAnimation scaleAnimation = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(600);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        txt_sos.startAnimation(scaleAnimation);

        ly_sos.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_frame_red));
        ly_sos_me.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes startSOSAnim: clears the pulse, restores the gray frame and hides ly_sos_me.
     */
    void stopSOSAnim() {

        txt_sos.clearAnimation();

        ly_sos.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_frame_gray));
        ly_sos_me.setVisibility(View.GONE);
    }

    /**
     * Syncs the SOS button with the stored user's isSOS flag at startup. Requires MyUtils.cur_user
     * to be set, which onCreate ensures first.
     */
    void checkMySOS() {
        if (!MyUtils.cur_user.isSOS) {// for sos animation...
            stopSOSAnim();
        } else {
            startSOSAnim();
        }
    }

    /**
     * The single route line on the map. Each route result replaces it, and hideAllViews removes it
     * from the map.
     */
    Polyline sel_polyline;
    /**
     * Decodes the Google encoded polyline format used by a Directions overview_polyline. Each
     * coordinate is a delta from the previous point in units of 1e-5 degrees, stored as 5-bit
     * chunks offset by 63, lowest chunk first; a chunk value of 0x20 or more means another chunk
     * follows. Example: "A@" gives 'A'-63 = 2, then 2>>1 = 1, so lat = 0.00001; '@'-63 = 1, which
     * is odd, so ~(1>>1) = -1 and lng = -0.00001.
     */
    public List<LatLng> decodePolyline(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int len = encoded.length(), index = 0, lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign. Odd values are negative and are decoded as the bitwise
            // complement of the remaining bits; even values are positive.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Running sums turn the deltas into absolute coordinates, so points must be decoded
            // strictly in order.
            lat += dLat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;
            // Dividing by 1E5 restores degrees; for example, 3850000 becomes 38.5. A truncated
            // string makes charAt throw, which the route callbacks catch and log.
            LatLng p = new LatLng((lat / 1E5), (lng / 1E5));
            poly.add(p);
        }
        return poly;
    }



    //-----------------------------------------------

    // variable for header
    LinearLayout ly_friends1, ly_friends2;
    /**
     * Header buttons; their click handlers are set in onCreate.
     */
    ElasticLayout ly_home, ly_agenda, ly_message, ly_sos, ly_settings;
    TextView txt_badge_message, txt_badge_users;
    TextView txt_sel_name_user, txt_sel_phone_user, txt_sel_address_user, txt_sel_route_detail_user, txt_sel_name_geofence, txt_sel_route_detail_geofence, txt_sel_radius_geofence, txt_sel_address_geofence;
    TextView txt_sos;
    TextView txt_sel_description_threat, txt_sel_route_detail_threat, txt_sel_radius_threat, txt_sel_address_threat;
    /**
     * Detail cards for the selected friend, geofence or threat. hideAllViews hides all three, so
     * at most one is shown at a time.
     */
    CardView card_sel_user, card_sel_geofence, card_sel_threat;
    CircleImageView img_photo_me;


    //-----------------------------------------------
    int unreadMsgCount = 0;
    /**
     * Unread counts from the two message listeners, kept apart so each listener resets only its
     * own total before recounting; the badge shows their sum.
     */
    int unreadAdminMsgCount = 0;

    /**
     * Attaches two persistent listeners: one on messages whose receiver_id is the current user,
     * and one on the whole admin message table. Each delivery recounts that table's unseen
     * messages from scratch and refreshes the badge. Nothing is attached while no user is set.
     */
    void loadUnreadMessageCount() {

        if (MyUtils.cur_user == null) return;

        MyUtils.mDatabase.child(MyUtils.tbl_message).orderByChild("receiver_id").equalTo(MyUtils.cur_user.uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Reset before counting, because each delivery carries the full matching set
                // rather than a delta.
                unreadMsgCount = 0;

                if (snapshot.exists()) {

                    for (DataSnapshot msg_snapshot : snapshot.getChildren()) {
                        MyMessage msg = msg_snapshot.getValue(MyMessage.class);
                        msg._id = msg_snapshot.getKey();

                        if (!msg.seen)
                            unreadMsgCount++;
                    }
                }
                setUnreadMessageText();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // The admin table is read without a receiver filter, so every unseen admin message counts
        // toward the badge.
        MyUtils.mDatabase.child(MyUtils.tbl_admin_message).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                unreadAdminMsgCount = 0;

                if (snapshot.exists()) {

                    for (DataSnapshot msg_snapshot : snapshot.getChildren()) {
                        MyMessage msg = msg_snapshot.getValue(MyMessage.class);
                        msg._id = msg_snapshot.getKey();

                        if (!msg.seen)
                            unreadAdminMsgCount++;
                    }
                }
                setUnreadMessageText();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Example: 2 personal plus 3 admin unread messages show "5"; a total of 0 hides the badge.
     */
    void setUnreadMessageText() {
        if (unreadMsgCount + unreadAdminMsgCount > 0) {
            txt_badge_message.setText(String.valueOf(unreadMsgCount + unreadAdminMsgCount));
            txt_badge_message.setVisibility(View.VISIBLE);
        } else
            txt_badge_message.setVisibility(View.GONE);
    }

    //-----------------------------------------------------------
    // variable for footer
    ElasticCardView card_add_geofence, card_add_threat;
    /**
     * List containers filled by addGeofenceArrayList and refreshThreatList, one inflated cell per
     * item.
     */
    LinearLayout ly_geofence_container, ly_threat_container;
    TextView txt_geofence_count;
    ImageView img_sel_photo_geofence;
    CircleImageView img_sel_photo_user;
    ImageView img_sel_photo_threat;
    CardView card_geofence_container, card_threat_container;
    TextView txt_threat_count;
    ElasticLayout  ly_me;
    RelativeLayout ly_sos_me;
    ElasticLayout ly_add_friend;

    /**
     * Fades the geofence list card in over 300 ms. The card is forced to GONE and alpha 0 first,
     * so the fade restarts even when it is already visible.
     */
    void showGeofenceList() {
        card_geofence_container.setVisibility(View.GONE);
        card_geofence_container.setAlpha(0f);
        card_geofence_container.setVisibility(View.VISIBLE);
        card_geofence_container.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Same restartable fade as showGeofenceList, for the threat list card.
     */
    void showThreatList() {
        card_threat_container.setVisibility(View.GONE);
        card_threat_container.setAlpha(0f);
        card_threat_container.setVisibility(View.VISIBLE);
        card_threat_container.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Clears the route line and every panel. The click handlers call this before showing any
     * single panel, so only one panel is visible at a time.
     */
    void hideAllViews() {
        if (sel_polyline != null)
            sel_polyline.remove();
        hideGeofenceList();
        hideThreatList();
        hideSelGeofence();
        hideSelThreat();
        hideSelUser();
    }

    /**
     * Keeps MyUtils.array_threat equal to the whole threat table through a persistent listener.
     * Every change clears and refills the array, then refreshThreatList removes the old markers;
     * new markers are drawn by trackThreats on the next location tick.
     */
    void loadThreats() {

        MyUtils.mDatabase.child(MyUtils.tbl_threat).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                MyUtils.array_threat.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot tmp_snapshot : snapshot.getChildren()) {
                        MyThreat threat = tmp_snapshot.getValue(MyThreat.class);
                        threat._id = tmp_snapshot.getKey();
                        MyUtils.array_threat.add(threat);
                    }
                }
                refreshThreatList();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Checks which geofences the user is inside at this tick's position and alerts on new entries.
     * A GeoFire query of MyUtils.geo_radius returns geofence centres near the user, and each hit's
     * full record is read so that its own radius decides enter or exit. The entered set is
     * persisted under my_entered_geofence, so an entry alerts once and an exit removes it.
     */
    void getNearGeofence() {

        // Read once here and shared by every hit's callback below; each callback adds to or
        // removes from it in place before saving it.
        ArrayList<MyGeofence> my_entered_geo = App.readPreference_GeoList(MyUtils.my_entered_geofence);

        DatabaseReference geofenceRef = FirebaseDatabase.getInstance().getReference(MyUtils.tbl_geo_geofence);
        GeoFire geoFire = new GeoFire(geofenceRef);

        Location cur_loc = MyLocation.loadLocation(this);
        double latitude = cur_loc.getLatitude();
        double longitude = cur_loc.getLongitude();
        // GeoFire takes the radius in kilometres, so a geo_radius of 2000 becomes a 2.0 km query;
        // the .0 keeps the division in floating point.
        double radius = MyUtils.geo_radius / 1000.0;


        // A new GeoQuery and listener are made on every location tick. The query checks this
        // tick's position once: its listeners are removed when its initial data is ready.
        GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(latitude, longitude), radius);

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {

                // Distance from the centre that GeoFire reported to the queried position, rounded
                // to a whole number for comparison with the geofence's radius.
                LatLng latLng = new LatLng(location.latitude, location.longitude);
                LatLng latLng2 = new LatLng(latitude, longitude);
                int distance = (int) Math.round(MyUtils.distanceBetween(latLng, latLng2));

                MyUtils.mDatabase.child(MyUtils.tbl_geofence).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (snapshot.exists()) {

                            MyGeofence myGeofence = snapshot.getValue(MyGeofence.class);
                            myGeofence._id = snapshot.getKey();

                            // Example: a centre 300 away with radius 200 counts as outside (200 <
                            // 300) and is dropped from the entered set; a radius of 300 or more
                            // counts as inside.
                            if (myGeofence.radius < distance) {
                                Log.d("geo-status", "exit------------------");
                                ArrayList<MyGeofence> geofenceList = removeGeoFromList(my_entered_geo, myGeofence);
                                App.setPreference_GeoList(MyUtils.my_entered_geofence, geofenceList);
                            } else {
                                Log.d("geo-status", "enter------------------");
                                // Only a first entry alerts. A geofence already in the entered set
                                // is ignored, so staying inside over many ticks sends nothing
                                // more.
                                if (!isContainingGeo(my_entered_geo, myGeofence)) {
                                    my_entered_geo.add(myGeofence);
                                    App.setPreference_GeoList(MyUtils.my_entered_geofence, my_entered_geo);

                                    // The user gets a personal message. Every friend gets a "name
                                    // is entering in ..." message in the message table plus a
                                    // PUSH_GEOFENCE push.
                                    String message = MyUtils.cur_user.name + " is entering in " + myGeofence.name;
                                    String message_my = "You are entering in " + myGeofence.name;
                                    MyMessage myMessage_my = new MyMessage("", "", MyUtils.cur_user.uid, "Geofencing alert", message_my, "", MyUtils.TYPE_GEOFENCE, false);
                                    MyUtils.mDatabase.child(MyUtils.tbl_message).push().setValue(myMessage_my);

                                    ArrayList<User> geo_notify_user_array = MyUtils.getTotalFriendsArray(false);
                                    for (User notified_user : geo_notify_user_array) {
                                        myMessage_my = new MyMessage("", "", notified_user.uid, "Geofencing alert", message, "", MyUtils.TYPE_GEOFENCE, false);
                                        MyUtils.mDatabase.child(MyUtils.tbl_message).push().setValue(myMessage_my);
                                        MyUtils.sendPushMessage(notified_user.token, "Geofencing alert", message, MyUtils.PUSH_GEOFENCE);
                                    }

                                    // The local notification depends on the PUSH_GEOFENCE
                                    // preference, which counts as true while unset.
                                    if (App.readPreferenceBool(MyUtils.PUSH_GEOFENCE, true)) {
                                        MyUtils.sendNotification(TabActivity.this, getResources().getString(R.string.app_name), message_my, R.drawable.app_icon_round);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onKeyExited(String key) {
                // Handle the location when it exits the specified area
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
                // Handle the location when it moves within the specified area
            }

            @Override
            public void onGeoQueryReady() {
                // Called when all initial data has been loaded and calculated so it can be accessed
                geoQuery.removeAllListeners();
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // Handle the error that occurred while querying
            }
        });
    }


    /**
     * Performs the same per-tick check as getNearGeofence, using threat areas from tbl_geo_threat
     * and the entered set under my_entered_threat. Its alert texts name no threat.
     */
    void getNearThreat() {

        DatabaseReference threatRef = FirebaseDatabase.getInstance().getReference(MyUtils.tbl_geo_threat);
        GeoFire geoFire = new GeoFire(threatRef);

        Location cur_loc = MyLocation.loadLocation(this);
        double latitude = cur_loc.getLatitude();
        double longitude = cur_loc.getLongitude();
        double radius = MyUtils.geo_radius / 1000.0;


        GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(latitude, longitude), radius);

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {

                LatLng latLng = new LatLng(location.latitude, location.longitude);
                LatLng latLng2 = new LatLng(latitude, longitude);
                int distance = (int) Math.round(MyUtils.distanceBetween(latLng, latLng2));

                MyUtils.mDatabase.child(MyUtils.tbl_threat).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (snapshot.exists()) {

                            // Unlike the geofence version, the entered list is re-read for each key
                            // when its threat arrives, so each callback sees the others' writes.
                            ArrayList<MyThreat> my_entered_threat = App.readPreference_ThreatList(MyUtils.my_entered_threat);

                            MyThreat myThreat = snapshot.getValue(MyThreat.class);
                            myThreat._id = snapshot.getKey();

                            // Same test as for geofences: the user is outside when the threat's
                            // radius is smaller than the rounded distance.
                            if (myThreat.radius < distance) {
                                Log.d("threat-status", "exit------------------");
                                ArrayList<MyThreat> myEnteredThreat = removeThreatFromList(my_entered_threat, myThreat);
                                App.setPreference_ThreatList(MyUtils.my_entered_threat, myEnteredThreat);
                            } else {
                                Log.d("threat-status", "enter------------------");
                                if (!isContainingThreat(my_entered_threat, myThreat)) {
                                    my_entered_threat.add(myThreat);
                                    App.setPreference_ThreatList(MyUtils.my_entered_threat, my_entered_threat);

                                    String message = MyUtils.cur_user.name + " is entering in threat area";
                                    String message_my = "You are entering in threat area";
                                    MyMessage myMessage_my = new MyMessage("", "", MyUtils.cur_user.uid, "Threat alert", message_my, "", MyUtils.TYPE_THREAT, false);
                                    MyUtils.mDatabase.child(MyUtils.tbl_message).push().setValue(myMessage_my);

                                    ArrayList<User> geo_notify_user_array = MyUtils.getTotalFriendsArray(false);
                                    for (User notified_user : geo_notify_user_array) {
                                        myMessage_my = new MyMessage("", "", notified_user.uid, "Threat alert", message, "", MyUtils.TYPE_THREAT, false);
                                        MyUtils.mDatabase.child(MyUtils.tbl_message).push().setValue(myMessage_my);
                                        MyUtils.sendPushMessage(notified_user.token, "Threat alert", message, MyUtils.PUSH_THREAT);
                                    }

                                    if (App.readPreferenceBool(MyUtils.PUSH_THREAT, true)) {
                                        MyUtils.sendNotification(TabActivity.this, getResources().getString(R.string.app_name), message_my, R.drawable.app_icon_round);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onKeyExited(String key) {
                // Handle the location when it exits the specified area
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
                // Handle the location when it moves within the specified area
            }

            @Override
            public void onGeoQueryReady() {
                // Called when all initial data has been loaded and calculated so it can be accessed
                geoQuery.removeAllListeners();
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // Handle the error that occurred while querying
            }
        });
    }

    /**
     * Removes the first entry whose _id equals the geofence's, mutating and returning the same
     * list; with no match the list is unchanged. Only _id is compared, so a stored copy with
     * outdated fields still matches.
     */
    public ArrayList<MyGeofence> removeGeoFromList(ArrayList<MyGeofence> geofenceList, MyGeofence geofence) {
        for (int i = 0; i < geofenceList.size(); i++) {
            if (geofenceList.get(i)._id.equals(geofence._id)) {
                geofenceList.remove(i);
                break; // Found and removed the item, exit the loop
            }
        }
        return geofenceList;
    }


    /**
     * Threat counterpart of removeGeoFromList, with the same first-match-by-_id rule.
     */
    public ArrayList<MyThreat> removeThreatFromList(ArrayList<MyThreat> threatList, MyThreat myThreat) {
        for (int i = 0; i < threatList.size(); i++) {
            if (threatList.get(i)._id.equals(myThreat._id)) {
                threatList.remove(i);
                break; // Found and removed the item, exit the loop
            }
        }
        return threatList;
    }


    /**
     * True when any entry shares the geofence's _id; an empty list gives false.
     */
    public boolean isContainingGeo(ArrayList<MyGeofence> geofenceList, MyGeofence geofence) {
        for (MyGeofence g : geofenceList) {
            if (g._id.equals(geofence._id)) {
                return true; // Found a matching object
            }
        }
        return false; // No matching object found
    }

    /**
     * Threat counterpart of isContainingGeo, matching by _id.
     */
    public boolean isContainingThreat(ArrayList<MyThreat> threatList, MyThreat myThreat) {
        for (MyThreat g : threatList) {
            if (g._id.equals(myThreat._id)) {
                return true; // Found a matching object
            }
        }
        return false; // No matching object found
    }


    /**
     * Sets up the screen: finds views, sets click handlers, installs the network callback,
     * requests the map, clears the shared lists, registers the location receiver, and starts the
     * message, threat and SOS state. The location service and friend loading wait for onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cur_user can be null after process death. It is restored from stored user data before
        // the listeners and the SOS state below read it.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
        // Edge-to-edge drawing; the insets listener below pads the root view by the system bar
        // sizes so that content stays clear of the status and navigation bars.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tab);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });


        // Shared by the three route buttons and not cancelable, so the user waits for the HTTP
        // callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        // find objects
        txt_geofence_count = findViewById(R.id.txt_geofence_count);
        txt_threat_count = findViewById(R.id.txt_threat_count);
        img_sel_photo_user = findViewById(R.id.img_sel_photo_user);
        img_sel_photo_geofence = findViewById(R.id.img_sel_photo_geofence);
        img_sel_photo_threat = findViewById(R.id.img_sel_photo_threat);
        card_sel_user = findViewById(R.id.card_sel_user);
        card_sel_geofence = findViewById(R.id.card_sel_geofence);
        card_sel_threat = findViewById(R.id.card_sel_threat);
        txt_sel_name_user = findViewById(R.id.txt_sel_name_user);
        txt_sel_phone_user = findViewById(R.id.txt_sel_phone_user);
        txt_sel_address_user = findViewById(R.id.txt_sel_address_user);
        txt_sel_route_detail_user = findViewById(R.id.txt_sel_route_detail_user);
        txt_sel_name_geofence = findViewById(R.id.txt_sel_name_geofence);
        txt_sel_route_detail_geofence = findViewById(R.id.txt_sel_route_detail_geofence);
        txt_sel_radius_geofence = findViewById(R.id.txt_sel_radius_geofence);
        txt_sel_address_geofence = findViewById(R.id.txt_sel_address_geofence);
        txt_sel_description_threat = findViewById(R.id.txt_sel_description_threat);
        txt_sel_route_detail_threat = findViewById(R.id.txt_sel_route_detail_threat);
        txt_sel_radius_threat = findViewById(R.id.txt_sel_radius_threat);
        txt_sel_address_threat = findViewById(R.id.txt_sel_address_threat);

        txt_network_disabled = findViewById(R.id.txt_network_disabled);

        ly_sos_me = findViewById(R.id.ly_sos_me);
        img_photo_me = findViewById(R.id.img_photo_me);
        ly_add_friend = findViewById(R.id.ly_add_friend);
        ly_me = findViewById(R.id.ly_me);
        ly_friends1 = findViewById(R.id.ly_friends1);
        ly_friends2 = findViewById(R.id.ly_friends2);
        ly_home = findViewById(R.id.ly_home);
        ly_message = findViewById(R.id.ly_message);
        ly_agenda = findViewById(R.id.ly_agenda);
        ly_settings = findViewById(R.id.ly_settings);
        ly_sos = findViewById(R.id.ly_sos);
        txt_sos = findViewById(R.id.txt_sos);
        txt_badge_message = findViewById(R.id.txt_badge_message);
        txt_badge_users = findViewById(R.id.txt_badge_users);
        card_geofence_container = findViewById(R.id.card_geofence_container);
        card_threat_container = findViewById(R.id.card_threat_container);
        ly_geofence_container = findViewById(R.id.ly_geofence_container);
        ly_threat_container = findViewById(R.id.ly_threat_container);
        card_add_geofence = findViewById(R.id.card_add_geofence);
        card_add_threat = findViewById(R.id.card_add_threat);

        //  clicks
        card_add_geofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TabActivity.this, AddGeofenceActivity.class);
                startActivity(i);
            }
        });

        card_add_threat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TabActivity.this, AddThreatActivity.class);
                startActivity(i);
            }
        });

        // Opening a list first hides every other panel and the route line.
        findViewById(R.id.card_geofence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAllViews();
                showGeofenceList();
            }
        });

        findViewById(R.id.card_threat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAllViews();
                showThreatList();
            }
        });


        // Centres on the user's own marker at zoom 16, but only once that marker has loaded.
        // showSelUser ignores the user's own uid, so no card opens.
        findViewById(R.id.ly_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user_markers.get(MyUtils.cur_user.uid) != null) {
                    LatLng pos = user_markers.get(MyUtils.cur_user.uid).getPosition();
                    moveCamera(pos.latitude, pos.longitude, 16);
                    showSelUser(MyUtils.cur_user);
                }
            }
        });

        // The three friend actions read sel_user, which showSelUser sets when the friend card
        // opens.
        findViewById(R.id.img_sel_history_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TabActivity.this, FamilyTrackActivity.class);
                i.putExtra("user", sel_user);
                startActivity(i);
            }
        });

        findViewById(R.id.img_sel_message_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TabActivity.this, PrivateChatActivity.class);
                i.putExtra("user", sel_user);
                startActivity(i);
            }
        });

        // Route to the selected friend. It is skipped when the friend's status is 0 or their
        // marker is not loaded, because the marker supplies the destination.
        findViewById(R.id.img_sel_route_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sel_user.status == 0) return;
                if (user_markers.get(sel_user.uid) == null) return;

                OkHttpClient client = new OkHttpClient();

                // The destination is the marker's current position, which may still be animating
                // toward the latest GeoFire fix; the origin is the stored device location.
                double latitude = user_markers.get(sel_user.uid).getPosition().latitude;
                double longitude = user_markers.get(sel_user.uid).getPosition().longitude;
                Location cur_location = MyLocation.loadLocation(TabActivity.this);
                String origin = String.valueOf(cur_location.getLatitude()) + "," + String.valueOf(cur_location.getLongitude());
                String destination = String.valueOf(latitude) + "," + String.valueOf(longitude);

                // mode=driving // Options: driving, walking, bicycling, transit
                String url_string = App.directionsUrl + "?origin=" + origin + "&destination=" + destination + "&mode=driving&key=" +  getString(R.string.google_api_key_billed);

                // The query has the form origin=lat,lng&destination=lat,lng&mode=driving plus the
                // key, with each coordinate in Java's default double text.
                Request request = new Request.Builder()
                        .url(url_string)
                        .build();
                progressDialog.show();
                // enqueue runs the call on OkHttp's worker thread, and both callbacks arrive
                // there; that is why the map and text updates go through runOnUiThread.
                client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("DirectionsAPI", "Request Failed: " + e.getMessage());
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        progressDialog.dismiss();

                        // A non-success status or an empty body ends the call quietly, with the
                        // dialog already dismissed.
                        if (!response.isSuccessful() || response.body() == null) return;

                        // The whole body is read into a string on the worker thread; any JSON or
                        // decoding error below is only logged.
                        String responseBody = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // Only the first route and its first leg are used, and an empty routes
                            // array leaves the card unchanged. As the Directions API reports them,
                            // the distance value is in metres and the duration in seconds.
                            JSONArray routesArray = jsonObject.getJSONArray("routes");

                            if (routesArray.length() > 0) {
                                JSONObject firstRoute = routesArray.getJSONObject(0);
                                JSONObject leg = firstRoute.getJSONArray("legs").getJSONObject(0);

                                int distanceMeters = leg.getJSONObject("distance").getInt("value");
                                int durationSeconds = leg.getJSONObject("duration").getInt("value");

                                String distanceText = MyUtils.formatDistance(distanceMeters);
                                String durationText = MyUtils.formatDuration(durationSeconds);

                                String polylinePoints = firstRoute.getJSONObject("overview_polyline").getString("points");

                                List<LatLng> decodedPath = decodePolyline(polylinePoints);

                                // Update UI on main thread
                                runOnUiThread(() -> {
                                    if (sel_polyline != null) {
                                        sel_polyline.remove(); // remove previous line
                                    }

                                    // The new line is drawn 10 px wide in blue with geodesic
                                    // segments and becomes sel_polyline for the next replacement.
                                    sel_polyline = mMap.addPolyline(new PolylineOptions()
                                            .addAll(decodedPath)
                                            .width(10)
                                            .color(Color.BLUE)
                                            .geodesic(true));

                                    // Show distance and time
                                    txt_sel_route_detail_user.setText("\ud83d\ude97 " + distanceText + " \u2022 \u23f1\ufe0f " + durationText);
                                    txt_sel_route_detail_user.setVisibility(View.VISIBLE);
                                });
                            }

                        } catch (Exception e) {
                            Log.e("DirectionsAPI", "Parse error: " + e.getMessage());
                        }
                    }
                });


            }
        });

        // Same request and parsing as the friend route. The destination is the centre of
        // sel_geofence, set by showSelGeofence, and the result is shown on the geofence card.
        findViewById(R.id.img_sel_route_geofence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OkHttpClient client = new OkHttpClient();

                Location cur_location = MyLocation.loadLocation(TabActivity.this);
                String origin = String.valueOf(cur_location.getLatitude()) + "," + String.valueOf(cur_location.getLongitude());
                String destination = String.valueOf(sel_geofence.lat) + "," + String.valueOf(sel_geofence.lng);

                // mode=driving // Options: driving, walking, bicycling, transit
                String url_string = App.directionsUrl + "?origin=" + origin + "&destination=" + destination + "&mode=driving&key=" +  getString(R.string.google_api_key_billed);

                Request request = new Request.Builder()
                        .url(url_string)
                        .build();
                progressDialog.show();
                client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("DirectionsAPI", "Request Failed: " + e.getMessage());
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        progressDialog.dismiss();

                        if (!response.isSuccessful() || response.body() == null) return;

                        String responseBody = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            JSONArray routesArray = jsonObject.getJSONArray("routes");

                            if (routesArray.length() > 0) {
                                JSONObject firstRoute = routesArray.getJSONObject(0);
                                JSONObject leg = firstRoute.getJSONArray("legs").getJSONObject(0);

                                int distanceMeters = leg.getJSONObject("distance").getInt("value");
                                int durationSeconds = leg.getJSONObject("duration").getInt("value");

                                String distanceText = MyUtils.formatDistance(distanceMeters);
                                String durationText = MyUtils.formatDuration(durationSeconds);

                                String polylinePoints = firstRoute.getJSONObject("overview_polyline").getString("points");

                                List<LatLng> decodedPath = decodePolyline(polylinePoints);

                                // Update UI on main thread
                                runOnUiThread(() -> {
                                    if (sel_polyline != null) {
                                        sel_polyline.remove(); // remove previous line
                                    }

                                    sel_polyline = mMap.addPolyline(new PolylineOptions()
                                            .addAll(decodedPath)
                                            .width(10)
                                            .color(Color.BLUE)
                                            .geodesic(true));

                                    // Show distance and time
                                    txt_sel_route_detail_geofence.setText("\ud83d\ude97 " + distanceText + " \u2022 \u23f1\ufe0f " + durationText);
                                    txt_sel_route_detail_geofence.setVisibility(View.VISIBLE);
                                });
                            }

                        } catch (Exception e) {
                            Log.e("DirectionsAPI", "Parse error: " + e.getMessage());
                        }
                    }
                });
            }
        });


        // Opens the group chat for the selected threat, passing sel_threat under the "myThreat"
        // extra.
        findViewById(R.id.img_sel_message_threat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TabActivity.this, GroupChatActivity.class);
                i.putExtra("myThreat", sel_threat);
                startActivity(i);
            }
        });

        // Same flow as the geofence route, using sel_threat's centre as the destination and the
        // threat card for the result.
        findViewById(R.id.img_sel_route_threat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OkHttpClient client = new OkHttpClient();

                Location cur_location = MyLocation.loadLocation(TabActivity.this);
                String origin = String.valueOf(cur_location.getLatitude()) + "," + String.valueOf(cur_location.getLongitude());
                String destination = String.valueOf(sel_threat.lat) + "," + String.valueOf(sel_threat.lng);

                // mode=driving // Options: driving, walking, bicycling, transit
                String url_string = App.directionsUrl + "?origin=" + origin + "&destination=" + destination + "&mode=driving&key=" +  getString(R.string.google_api_key_billed);

                Request request = new Request.Builder()
                        .url(url_string)
                        .build();
                progressDialog.show();
                client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("DirectionsAPI", "Request Failed: " + e.getMessage());
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        progressDialog.dismiss();

                        if (!response.isSuccessful() || response.body() == null) return;

                        String responseBody = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            JSONArray routesArray = jsonObject.getJSONArray("routes");

                            if (routesArray.length() > 0) {
                                JSONObject firstRoute = routesArray.getJSONObject(0);
                                JSONObject leg = firstRoute.getJSONArray("legs").getJSONObject(0);

                                int distanceMeters = leg.getJSONObject("distance").getInt("value");
                                int durationSeconds = leg.getJSONObject("duration").getInt("value");

                                String distanceText = MyUtils.formatDistance(distanceMeters);
                                String durationText = MyUtils.formatDuration(durationSeconds);

                                String polylinePoints = firstRoute.getJSONObject("overview_polyline").getString("points");

                                List<LatLng> decodedPath = decodePolyline(polylinePoints);

                                // Update UI on main thread
                                runOnUiThread(() -> {
                                    if (sel_polyline != null) {
                                        sel_polyline.remove(); // remove previous line
                                    }

                                    sel_polyline = mMap.addPolyline(new PolylineOptions()
                                            .addAll(decodedPath)
                                            .width(10)
                                            .color(Color.BLUE)
                                            .geodesic(true));

                                    // Show distance and time
                                    txt_sel_route_detail_threat.setText("\ud83d\ude97 " + distanceText + " \u2022 \u23f1\ufe0f " + durationText);
                                    txt_sel_route_detail_threat.setVisibility(View.VISIBLE);
                                });
                            }

                        } catch (Exception e) {
                            Log.e("DirectionsAPI", "Parse error: " + e.getMessage());
                        }
                    }
                });

            }
        });


        // Opens the add-friend screen; new friendships come back through the friend listeners in
        // loadFriends.
        ly_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TabActivity.this, AddFriendActivity.class);
                startActivity(i);
            }
        });

        //-----------------------------------------------------------------------------------------------------
        // for header clicks

        ly_agenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TabActivity.this, AgendaActivity.class);
                startActivity(i);
            }
        });

        ly_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TabActivity.this, MessageActivity.class);
                startActivity(i);
            }
        });

        ly_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TabActivity.this, FriendsActivity.class);
                startActivity(i);
            }
        });


        // Started for a result so that logout or deletion chosen in AccountActivity returns
        // through onActivityResult with REQUEST_ACCOUNT.
        ly_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TabActivity.this, AccountActivity.class);
                startActivityForResult(i, REQUEST_ACCOUNT);
            }
        });

        // Toggles SOS. An active SOS is switched off at once and sends no alerts; an inactive one
        // needs the confirmation dialog accepted before any alert goes out.
        ly_sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both the database flag and the in-memory user are updated, so checkMySOS and the
                // button agree without waiting for a reload.
                if (MyUtils.cur_user.isSOS) {
                    MyUtils.mDatabase.child(MyUtils.tbl_user).child(MyUtils.cur_user.uid).child("isSOS").setValue(false);
                    MyUtils.cur_user.isSOS = false;
                    stopSOSAnim();
                    MyUtils.showCustomToast(TabActivity.this, "\u2705 SOS Deactivated");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TabActivity.this);
                    builder.setMessage(getResources().getString(R.string.are_you_sure_to_send_sos));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            MyUtils.mDatabase.child(MyUtils.tbl_user).child(MyUtils.cur_user.uid).child("isSOS").setValue(true);
                            MyUtils.cur_user.isSOS = true;
                            startSOSAnim();

                            MyUtils.showCustomToast(TabActivity.this, "\ud83d\udea8 SOS Activated!");

                            // Each friend gets a stored SOS message and a PUSH_SOS push. All their
                            // phone numbers are gathered, and a single SMS request is sent after
                            // the loop.
                            String message = MyUtils.cur_user.name + " is sending SOS";
                            ArrayList<String> phone_array = new ArrayList<>();
                            ArrayList<User> user_array = MyUtils.getTotalFriendsArray(false);

                            for (User user : user_array) {
                                MyMessage myMessage = new MyMessage("", "", user.uid, "SOS alert", message, "", MyUtils.TYPE_SOS, false);
                                MyUtils.mDatabase.child(MyUtils.tbl_message).push().setValue(myMessage);
                                MyUtils.sendPushMessage(user.token, "SOS alert", message, MyUtils.PUSH_SOS);
                                phone_array.add(user.phone);
                            }
                            sendSOSbySMS(phone_array, message);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.create().show();
                }
            }
        });


        // This instance replaces the App-level callback. It may fire off the main thread, so both
        // the flag and the banner are updated inside runOnUiThread.
        App.networkChangeCallbackTab = new App.NetworkChangeCallbackTab() {
            @Override
            public void networkChanged(boolean isConnected) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isNetworkOn = isConnected;
                        if (!isConnected) {
                            txt_network_disabled.setVisibility(View.VISIBLE);

                        } else
                            txt_network_disabled.setVisibility(View.GONE);
                    }
                });
            }
        };

        // getMapAsync leads to onMapReady, which starts the location service and friend loading;
        // the null check keeps this instance from requesting the map twice.
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }


        mapViewGroup = findViewById(R.id.map);

        // The shared MyUtils lists are cleared before the receiver starts delivering, so a fresh
        // screen does not draw data left in the process from an earlier session.
        initVariables();
        // Registered as not exported, so other apps cannot deliver this broadcast to the receiver.
        locationIntent = new IntentFilter("LocationIntent");
        registerReceiver(myReceiver, locationIntent, RECEIVER_NOT_EXPORTED);


        // firebase stuff
        loadUnreadMessageCount();
        // These three need only cur_user; friend loading runs later from onMapReady.
        loadThreats();
        checkMySOS();
        MyUtils.showCustomToast(this, "Loading your family..");
    }


    ViewGroup mapViewGroup;

    // ----------------------------------------------------------------------------------------------------------------------------------
    // geofences of each user, keyed by uid
    Map<String, ArrayList<MyGeofence>> geofence_map = new HashMap<>();


    /**
     * Rebuilds everything geofence-related from geofence_map. It removes every drawn geofence
     * marker and circle, flattens all users' lists into MyUtils.array_geofence, updates the count
     * badge and recreates the list cells. Markers return on the next location tick through
     * trackGeofences, which walks the rebuilt array.
     */
    void addGeofenceArrayList() {

        // remove wasted markers
        if (geofence_markers != null && !geofence_markers.isEmpty()) {
            for (Marker marker : geofence_markers.values()) {
                if (marker != null) {
                    marker.remove();
                }
            }
            geofence_markers.clear();
        }  // clear after removing


        if (geofence_circles != null && !geofence_circles.isEmpty()) {
            for (Circle circle : geofence_circles.values()) {
                if (circle != null) {
                    circle.remove();
                }
            }
            geofence_circles.clear();
        } // clear after removing


        // The combined order follows HashMap key order over uids, so list order may change between
        // rebuilds.
        MyUtils.array_geofence.clear();
        for (String uid : geofence_map.keySet()) {
            MyUtils.array_geofence.addAll(geofence_map.get(uid));
        }


        if (MyUtils.array_geofence.isEmpty()) {
            txt_geofence_count.setVisibility(View.GONE);
        } else {
            txt_geofence_count.setVisibility(View.VISIBLE);
            txt_geofence_count.setText(String.valueOf(MyUtils.array_geofence.size()));
        }


        LayoutInflater inflater1 = LayoutInflater.from(this);
        ly_geofence_container.removeAllViews();

        for (MyGeofence geofence : MyUtils.array_geofence) {

            // This runs from Firebase callbacks on the main thread, where runOnUiThread runs the
            // task at once, so cells are added in array order.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = inflater1.inflate(R.layout.cell_geofence_map, null);
                    ImageView img_photo = v.findViewById(R.id.img_photo);
                    CircleImageView img_user = v.findViewById(R.id.img_user);
                    TextView txt_name = v.findViewById(R.id.txt_name);
                    TextView txt_address = v.findViewById(R.id.txt_address);

                    txt_name.setText(geofence.name);
                    txt_address.setText(geofence.address);

                    v.findViewById(R.id.card_cell).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            moveCamera(geofence.lat, geofence.lng, 18);
                        }
                    });

                    try {
                        // The try only guards exceptions thrown while starting the Glide request,
                        // such as one for an activity being destroyed.
                        Glide.with(TabActivity.this).load(geofence.photo).apply(new RequestOptions().placeholder(R.drawable.default_pic).dontAnimate()).into(img_photo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The owner's photo is fetched with a one-shot read per cell; a missing user
                    // record leaves the owner image unset.
                    MyUtils.mDatabase.child(MyUtils.tbl_user).child(geofence.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                User user = snapshot.getValue(User.class);
                                user.uid = snapshot.getKey();

                                // -----------------------------------------------------------------------
                                try {
                                    Glide.with(TabActivity.this).load(user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate()).into(img_user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });


                    ly_geofence_container.addView(v);

                }
            });

        }

    }

    /**
     * One live geofence listener per uid, so that asking again for a user's geofences replaces the
     * old listener instead of adding a second one.
     */
    private final Map<String, ValueEventListener> geofenceListeners = new HashMap<>();  // Map to store listeners


    // to load user's geofence
    void addUserGeofences(User user) {


        // Listens to every geofence whose uid matches the user. Each change replaces that uid's
        // entry in geofence_map and rebuilds the combined list.
        Query query = MyUtils.mDatabase.child(MyUtils.tbl_geofence).orderByChild("uid").equalTo(user.uid);


        // Remove the existing listener for the user if it exists
        if (geofenceListeners.containsKey(user.uid)) {
            query.removeEventListener(geofenceListeners.get(user.uid));  // Remove old listener if exists
        }

        // Create a new listener and store it in the map
        ValueEventListener geofenceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {


                // Initialize or clear the list for the user's geofences
                geofence_map.put(user.uid, new ArrayList<>());

                ArrayList<MyGeofence> tmp_array = new ArrayList<>();

                // Check if a snapshot exists (data was found)
                if (snapshot.exists()) {
                    for (DataSnapshot tmp_snapshot : snapshot.getChildren()) {
                        MyGeofence geofence = tmp_snapshot.getValue(MyGeofence.class);
                        if (geofence != null) {
                            geofence._id = tmp_snapshot.getKey();

                            tmp_array.add(geofence);
                        }
                    }
                }
                // The entry is replaced as a whole, so deleted geofences disappear on the next
                // delivery. Even an empty list marks the uid as loaded for refreshFriendList.
                geofence_map.put(user.uid, tmp_array);
                // After all geofences are loaded, call addGeofenceArrayList
                addGeofenceArrayList();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };

        geofenceListeners.put(user.uid, geofenceListener);

        // Add the listener to the query
        query.addValueEventListener(geofenceListener);
    }


    /**
     * Replaces the cell at index with a fresh one; the new cell is appended at the end of the
     * container, not put back at index. index must be below the container's child count.
     */
    void updateUserInFriendList(int index, User user, LinearLayout user_container) {
        user_container.removeViewAt(index);
        addUserToFriendList(user, user_container);
    }


    /**
     * Animates to the point at the given zoom over 150 ms. Before onMapReady sets mMap, the call
     * does nothing.
     */
    void moveCamera(double latitude, double longitude, float zoom) {
        if (mMap != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int duration = 150; // Duration in milliseconds
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom), duration, null);
                }
            });
        }
    }


    /**
     * Rebuilds both friend rows from the current arrays on every location tick and makes sure each
     * friend, and the user, has a geofence listener. A uid missing from geofence_map has had no
     * delivery yet, so the request is repeated each tick until one arrives, each time replacing
     * the previous listener through geofenceListeners.
     */
    void refreshFriendList() {
        ly_friends1.removeAllViews();
        for (User user1 : MyUtils.array_friend1) {
            addUserToFriendList(user1, ly_friends1);
            if (geofence_map.get(user1.uid) == null) {
                addUserGeofences(user1);  // Fetch and store geofences
            }
        }
        ly_friends2.removeAllViews();
        for (User user2 : MyUtils.array_friend2) {
            addUserToFriendList(user2, ly_friends2);
            if (geofence_map.get(user2.uid) == null) {
                addUserGeofences(user2);  // Fetch and store geofences
            }
        }

        // The user's own geofences are loaded as well, so they join the combined list and the map.
        if (geofence_map.get(MyUtils.cur_user.uid) == null) {
            addUserGeofences(MyUtils.cur_user);  // Fetch and store geofences
        }

    }

    LayoutInflater inflater;


    /**
     * Builds one friend cell. A tap centres on the friend's marker if it is loaded and opens the
     * friend card; the label shows the distance from the stored location, the dot shows status and
     * the small ring shows isSOS. It uses the inflater set in loadFriends, so it must not run
     * before loadFriends.
     */
    void addUserToFriendList(User user, LinearLayout user_container) {
        View v = inflater.inflate(R.layout.cell_user_circle_map, null);
        View view_status = v.findViewById(R.id.view_status);
        RelativeLayout ly_sos = v.findViewById(R.id.ly_sos);
        CircleImageView img_photo = v.findViewById(R.id.img_photo);
        TextView txt_distance = v.findViewById(R.id.txt_distance);

        v.findViewById(R.id.ly_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user_markers.get(user.uid) != null) {
                    LatLng pos = user_markers.get(user.uid).getPosition();
                    moveCamera(pos.latitude, pos.longitude, 16);
                }
                hideAllViews();
                showSelUser(user);
            }
        });


        // Cleared first, so a friend without a loaded marker shows no distance.
        txt_distance.setText("");
        if (user_markers.get(user.uid) != null) {
            Location cur_loc = MyLocation.loadLocation(TabActivity.this);
            double meters = MyUtils.distanceBetween(new LatLng(cur_loc.getLatitude(), cur_loc.getLongitude()), new LatLng(user_markers.get(user.uid).getPosition().latitude, user_markers.get(user.uid).getPosition().longitude));
            double kilometer = meters / 1000;
            // Example: 1534 m is 1.534 km, above 1, and shows "1.534km". Exactly 1000 m is 1 km,
            // not above it, and shows "1000m". 820.7 m shows "820m" because the cast truncates.
            if (kilometer > 1) {
                txt_distance.setText(String.format(Locale.US, "%.3f", kilometer) + "km");
            } else
                txt_distance.setText(String.format(Locale.US, "%d", (int) meters) + "m");
        }

        // Status 1 draws a green dot, 0 a dark one, and any other value an orange one.
        if (user.status == 1) {
            view_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_frame_green));
        } else if (user.status == 0) {
            view_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_frame_dark));
        } else
            view_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_frame_orange));

        // This only marks the cell; the red map ripple is driven separately by trackFriends.
        if (user.isSOS)
            ly_sos.setVisibility(View.VISIBLE);
        else
            ly_sos.setVisibility(View.GONE);

        try {
            Glide.with(this).load(user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate()).into(img_photo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        user_container.addView(v);
    }


    /**
     * Starts GoogleService in the foreground with the action "start"; its broadcasts feed
     * myReceiver. serviceIntent is kept for stopLocationService.
     */
    @SuppressLint("SetTextI18n")
    public void startLocationService() {
        // Start the location service as a foreground service
        serviceIntent = new Intent(this, GoogleService.class);
        serviceIntent.setAction("start");
        ContextCompat.startForegroundService(this, serviceIntent);
    }


    /**
     * Order matters. The offline status is written while cur_user is still set; the receiver and
     * service are stopped; authentication is cleared; then the stored user and shared lists are
     * dropped before LoginActivity opens and this activity finishes.
     */
    public void do_logout() {

        MyUtils.mDatabase.child(MyUtils.tbl_user).child(MyUtils.cur_user.uid).child("status").setValue(0);
        stopLocationService();
        if (MyUtils.auth != null) {
            MyUtils.auth.signOut();
            MyUtils.FirebaseLogout();
            MyUtils.mUser = null;
        }

        MyUtils.cur_user = null;
        UserManager.clearUser(this);
        initVariables();
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Marks the account with state 0 first, because do_logout needs cur_user and then clears it.
     */
    public void do_delete() {
        MyUtils.mDatabase.child(MyUtils.tbl_user).child(MyUtils.cur_user.uid).child("state").setValue(0);
        do_logout();
    }

    /**
     * Empties the shared lists and the geofence listener bookkeeping; called at startup and on
     * logout.
     */
    void initVariables() {
        geofenceListeners.clear();
        MyUtils.array_geofence.clear();
        MyUtils.array_threat.clear();
        MyUtils.array_friend1.clear();
        MyUtils.array_friend2.clear();
    }

    /**
     * Each part is stopped at most once. Unregistering a receiver twice throws, so locationIntent
     * doubles as the registered flag, and serviceIntent likewise marks a started service.
     */
    public void stopLocationService() {
        if (locationIntent != null) {
            unregisterReceiver(myReceiver);
            locationIntent = null;
        }
        if (serviceIntent != null) {
            stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    /**
     * Dispatches on the snippet given at marker creation, "friend", "geofence" or "threat", with
     * the model object held in the tag. Returning true consumes the click, so the map skips its
     * default centring and info window.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        hideAllViews();
        if (marker.getSnippet().equals("friend")) {
            showSelUser((User) marker.getTag());
        } else if (marker.getSnippet().equals("geofence")) {
            showSelGeofence((MyGeofence) marker.getTag());
        } else if (marker.getSnippet().equals("threat")) {
            showSelThreat((MyThreat) marker.getTag());
        }
        return true;
    }


    /**
     * Configures the map, enables the my-location layer when permitted, hides panels on map taps,
     * then starts the location service and friend loading and moves to MyUtils.basePos at zoom 13.
     * mMap is assigned before those calls because the refresh cycle they trigger draws on it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.setOnMarkerClickListener(this);

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        // Insets the map's usable area by 20 px at the top and 200 px at the bottom, which shifts
        // its controls and camera centre.
        googleMap.setPadding(0, 20, 0, 200);

        this.mMap = googleMap;


        addMyLocationButtonToMap();

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideAllViews();
            }
        });


        startLocationService();
        loadFriends();


        moveCamera(MyUtils.basePos.latitude, MyUtils.basePos.longitude, 13);
    }


    /**
     * Running SOS ripple per uid, as an animator and its circle. addSOSRipple and removeSOSRipple
     * keep the two maps in step.
     */
    Map<String, ValueAnimator> sos_animators = new HashMap<>();
    Map<String, Circle> sos_circles = new HashMap<>();

    /**
     * Draws a red ring around the user that grows from 0 to 5000 m every 3 s, fading as it grows.
     * Any previous ring for the uid is cancelled and removed first, so trackFriends can call this
     * every tick without stacking rings; each call restarts the ring from zero. Requires mMap.
     */
    public void addSOSRipple(String uid, LatLng center) {
        // Cancel & remove old animator
        ValueAnimator oldAnimator = sos_animators.remove(uid);
        if (oldAnimator != null) {
            oldAnimator.cancel();
        }

        // Remove old circle
        Circle oldCircle = sos_circles.remove(uid);
        if (oldCircle != null) {
            oldCircle.remove();
        }

        // Create new circle
        Circle circle = mMap.addCircle(new CircleOptions()
                .center(center)
                .radius(0)
                .strokeWidth(4)
                .strokeColor(ContextCompat.getColor(this, R.color.red))
                .fillColor(ContextCompat.getColor(this, R.color.red_circle_alpha)));

        sos_circles.put(uid, circle);

        // The stroke colour's RGB is reused for the fill, so only alpha changes during the
        // animation.
        final int strokeColor = ContextCompat.getColor(this, R.color.red);
        final int r = Color.red(strokeColor);
        final int g = Color.green(strokeColor);
        final int b = Color.blue(strokeColor);


        ValueAnimator animator = ValueAnimator.ofFloat(0, 5000f);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                circle.setRadius(animatedValue);

                // Alpha falls linearly from 120 to 0: it is 90 at a fraction of 0.25, 60 at 0.5
                // and 0 at 1.0.
                final int alpha = Math.max(0, (int) (120 * (1 - animation.getAnimatedFraction())));
                int newFillColor = Color.argb(alpha, r, g, b);

                // The fill is set only when the computed colour differs, which skips map updates
                // between frames with the same alpha.
                if (circle.getFillColor() != newFillColor) {
                    circle.setFillColor(newFillColor);
                }
            }
        });

        sos_animators.put(uid, animator);
        animator.start();
    }


    /**
     * Stops and removes a uid's ripple; a uid without one is left as it is.
     */
    public void removeSOSRipple(String uid) {
        ValueAnimator animator = sos_animators.remove(uid);
        if (animator != null) {
            animator.cancel();
        }

        Circle circle = sos_circles.remove(uid);
        if (circle != null) {
            circle.remove();
        }
    }


    // The per-friend user listeners of each direction, with the reference each listens to
    private final Map<ValueEventListener, Query> friendListeners1 = new HashMap<>();
    private final Map<ValueEventListener, Query> friendListeners2 = new HashMap<>();

    /**
     * Attaches two persistent listeners on the friend table. One covers rows the user sent (the
     * friend is receiver_id, stored in array_friend1), the other rows the user received (the
     * friend is sender_id, stored in array_friend2). Only state 2 rows become friends, each
     * followed by a persistent listener on that friend's user record. The receiving side also
     * counts state 1 rows for the pending badge. Nothing happens without a current user with a
     * uid.
     */
    void loadFriends() {

        if (MyUtils.cur_user == null) return;
        if (MyUtils.cur_user.uid.isEmpty()) return;
        // The inflater is assigned here; addUserToFriendList relies on it.
        inflater = LayoutInflater.from(this);


        MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("sender_id").equalTo(MyUtils.cur_user.uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Marker counters are reset and markers and SOS rings removed before the array is
                // cleared, so a removed friend leaves the map and every friend's marker gets
                // reloaded fresh on the next tick.
                for (User user1 : MyUtils.array_friend1) {
                    markerCountUser.put(user1.uid, 0);
                    markerLoaded.put(user1.uid, false);
                    // remove on the map returns the stored marker, which is then taken off the
                    // map.
                    if (user_markers.get(user1.uid) != null) user_markers.remove(user1.uid).remove();
                    removeSOSRipple(user1.uid);
                }
                // The previous friends' user listeners are removed, so a removed friend is not
                // added back; the current friends' are attached again below.
                MyUtils.removeListeners(friendListeners1);

                MyUtils.array_friend1.clear();   // clear array_friend after removing

                // The row is emptied at once; refreshFriendList refills it on the next tick.
                ly_friends1.removeAllViews();
                if (snapshot.exists()) {
                    for (DataSnapshot tmp_snapshot : snapshot.getChildren()) {

                        Friend friend = tmp_snapshot.getValue(Friend.class);
                        friend._id = tmp_snapshot.getKey();

                        if (friend.state == 2) {  // if accepted

                            // This per-friend user listener is persistent, kept in friendListeners1
                            // until the next friendship change. The contains check below turns
                            // repeated deliveries into in-place replacement, not duplicates.
                            DatabaseReference friendRef = MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.receiver_id);
                            // addValueEventListener returns the listener it attached, so the map
                            // key is that listener and the value is its reference.
                            friendListeners1.put(friendRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                    if (snapshot.exists()) {

                                        User user = snapshot.getValue(User.class);
                                        user.uid = snapshot.getKey();

                                        // before adding to array_friend1, see that same friend already loaded in array_friend1
                                        if (!MyUtils.isContainedUser(user, MyUtils.array_friend1)) {
                                            MyUtils.array_friend1.add(user);
                                        } else {
                                            int index = MyUtils.getUserIndexFromArray(user, MyUtils.array_friend1);
                                            MyUtils.array_friend1.remove(index);
                                            MyUtils.array_friend1.add(index, user);
                                        }


                                        // Resetting the counters after each user update makes the
                                        // following ticks rebuild this friend's marker from the
                                        // updated record.
                                        markerCountUser.put(user.uid, 0);
                                        markerLoaded.put(user.uid, false);


                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            }), friendRef);
                        }

                    }

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Mirror of the listener above, for friendships the user received.
        MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("receiver_id").equalTo(MyUtils.cur_user.uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                for (User user2 : MyUtils.array_friend2) {
                    markerCountUser.put(user2.uid, 0);
                    markerLoaded.put(user2.uid, false);
                    if (user_markers.get(user2.uid) != null) user_markers.remove(user2.uid).remove();
                    removeSOSRipple(user2.uid);
                }
                MyUtils.removeListeners(friendListeners2);
                MyUtils.array_friend2.clear();  // clear after removing
                ly_friends2.removeAllViews();

                // Counts state 1 rows, the requests still waiting on this user; 3 of them show
                // "+3".
                int pendingCount = 0;
                if (snapshot.exists()) {
                    for (DataSnapshot tmp_snapshot : snapshot.getChildren()) {
                        Friend friend = tmp_snapshot.getValue(Friend.class);
                        friend._id = tmp_snapshot.getKey();

                        if (friend.state == 2) {
                            DatabaseReference friendRef = MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.sender_id);
                            friendListeners2.put(friendRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        User user = snapshot.getValue(User.class);
                                        user.uid = snapshot.getKey();


                                        if (!MyUtils.isContainedUser(user, MyUtils.array_friend2)) {
                                            MyUtils.array_friend2.add(user);
                                        } else {
                                            int index = MyUtils.getUserIndexFromArray(user, MyUtils.array_friend2);
                                            MyUtils.array_friend2.remove(index);
                                            MyUtils.array_friend2.add(index, user);
                                        }

                                        markerCountUser.put(user.uid, 0);
                                        markerLoaded.put(user.uid, false);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            }), friendRef);
                        } else if (friend.state == 1) {
                            pendingCount++;
                        }
                    }

                }

                if (pendingCount > 0) {
                    txt_badge_users.setText("+" + String.valueOf(pendingCount));
                    txt_badge_users.setVisibility(View.VISIBLE);
                } else
                    txt_badge_users.setVisibility(View.GONE);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Removes every drawn threat marker and circle, then rebuilds the threat list cells and count
     * from MyUtils.array_threat. Markers return on the next tick through trackThreats.
     */
    void refreshThreatList() {

        // remove wasted markers
        if (threat_markers != null && !threat_markers.isEmpty()) {
            for (Marker marker : threat_markers.values()) {
                if (marker != null) {
                    marker.remove();
                }
            }
            threat_markers.clear();
        }  // clear after removing


        if (threat_circles != null && !threat_circles.isEmpty()) {
            for (Circle circle : threat_circles.values()) {
                if (circle != null) {
                    circle.remove();
                }
            }
            threat_circles.clear();
        } // clear after removing


        LayoutInflater inflater1 = LayoutInflater.from(this);
        ly_threat_container.removeAllViews();

        for (MyThreat threat : MyUtils.array_threat) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = inflater1.inflate(R.layout.cell_threat_map, null);
                    ImageView img_photo = v.findViewById(R.id.img_photo);
                    CircleImageView img_user = v.findViewById(R.id.img_user);
                    TextView txt_description = v.findViewById(R.id.txt_description);
                    TextView txt_address = v.findViewById(R.id.txt_address);

                    txt_description.setText(threat.description);
                    txt_address.setText(threat.address);

                    v.findViewById(R.id.card_cell).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            moveCamera(threat.lat, threat.lng, 18);
                        }
                    });

                    try {
                        Glide.with(TabActivity.this).load(threat.photo).apply(new RequestOptions().placeholder(R.drawable.default_pic).dontAnimate()).into(img_photo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    MyUtils.mDatabase.child(MyUtils.tbl_user).child(threat.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                User user = snapshot.getValue(User.class);
                                user.uid = snapshot.getKey();

                                // -----------------------------------------------------------------------
                                try {
                                    Glide.with(TabActivity.this).load(user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate()).into(img_user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });


                    ly_threat_container.addView(v);

                }
            });

        }


        // The count is hidden for an empty list and otherwise shows the number of threats, for
        // example "4".
        if (MyUtils.array_threat.isEmpty()) {
            txt_threat_count.setVisibility(View.GONE);
        } else {
            txt_threat_count.setVisibility(View.VISIBLE);
            txt_threat_count.setText(String.valueOf(MyUtils.array_threat.size()));
        }
    }


    /**
     * Turns on the my-location dot and button only when fine or coarse location is granted.
     * setMyLocationEnabled throws a SecurityException without either permission, so the method
     * returns quietly instead.
     */
    @SuppressLint("SetTextI18n")
    void addMyLocationButtonToMap() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Reverse-geocodes the friend's current marker position into the address text. An error leaves
     * the text as it was, and without a marker nothing happens.
     */
    void runSelectedUserAddressTask(User user) {

        if (user_markers.get(user.uid) == null) return;
        new MyUtils.GetAddressTask(this, user_markers.get(user.uid).getPosition(), new OnAddressResult() {
            @Override
            public void onAddressError(String errorMessage) {

            }

            @Override
            public void onAddressCompleted(String address) {

                txt_sel_address_user.setText(address);

            }

        }).execute();
    }

    /**
     * Each hide method only sets GONE; the matching show method resets alpha before fading in.
     */
    void hideSelUser() {
        card_sel_user.setVisibility(View.GONE);
    }

    void hideSelGeofence() {
        card_sel_geofence.setVisibility(View.GONE);
    }

    void hideSelThreat() {
        card_sel_threat.setVisibility(View.GONE);
    }

    void hideGeofenceList() {
        card_geofence_container.setVisibility(View.GONE);
    }

    void hideThreatList() {
        card_threat_container.setVisibility(View.GONE);
    }


    /**
     * The item whose card is open. The route and chat buttons read it and rely on the matching
     * show method having set it.
     */
    User sel_user;
    MyGeofence sel_geofence;
    MyThreat sel_threat;

    /**
     * Opens the friend card, ignoring the user's own entry. For a status above 0 the address is
     * fetched, and tapping it fetches again; otherwise "Address is unknown" stays. The card uses
     * the same restartable fade as the lists.
     */
    void showSelUser(User user) {
        if (user.uid.equals(MyUtils.cur_user.uid)) return;

        txt_sel_route_detail_user.setVisibility(View.GONE);
        txt_sel_address_user.setText("Address is unknown");
        if (user.status > 0) {
            txt_sel_address_user.setText("Fetching the address..");
            runSelectedUserAddressTask(user);
            txt_sel_address_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runSelectedUserAddressTask(user);
                }
            });
        }

        try {
            Glide.with(this).load(user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate()).into(img_sel_photo_user);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txt_sel_name_user.setText(user.name);
        // A "+" is put in front of the stored number, so "123" shows as "+123".
        txt_sel_phone_user.setText("+" + user.phone);

        card_sel_user.setVisibility(View.GONE);
        card_sel_user.setAlpha(0f);
        card_sel_user.setVisibility(View.VISIBLE);
        card_sel_user.animate().alpha(1f).setDuration(300).start();

        sel_user = user;
    }

    /**
     * Fills and fades in the geofence card straight from the geofence's fields, with no lookup;
     * the radius shows as, for example, "Radius: 200 m".
     */
    void showSelGeofence(MyGeofence geofence) {

        txt_sel_route_detail_geofence.setVisibility(View.GONE);
        txt_sel_address_geofence.setText(geofence.address);
        txt_sel_radius_geofence.setText("Radius: " + String.valueOf(geofence.radius) + " m");

        try {
            Glide.with(this).load(geofence.photo).apply(new RequestOptions().placeholder(R.drawable.default_pic).dontAnimate()).into(img_sel_photo_geofence);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txt_sel_name_geofence.setText(geofence.name);

        card_sel_geofence.setVisibility(View.GONE);
        card_sel_geofence.setAlpha(0f);
        card_sel_geofence.setVisibility(View.VISIBLE);
        card_sel_geofence.animate().alpha(1f).setDuration(300).start();

        sel_geofence = geofence;
    }


    /**
     * Threat counterpart of showSelGeofence, showing the description in place of a name.
     */
    void showSelThreat(MyThreat threat) {

        txt_sel_route_detail_threat.setVisibility(View.GONE);

        txt_sel_address_threat.setText(threat.address);
        txt_sel_radius_threat.setText("Radius: " + String.valueOf(threat.radius) + " m");

        try {
            Glide.with(this).load(threat.photo).apply(new RequestOptions().placeholder(R.drawable.default_pic).dontAnimate()).into(img_sel_photo_threat);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txt_sel_description_threat.setText(threat.description);

        card_sel_threat.setVisibility(View.GONE);
        card_sel_threat.setAlpha(0f);
        card_sel_threat.setVisibility(View.VISIBLE);
        card_sel_threat.animate().alpha(1f).setDuration(300).start();

        sel_threat = threat;
    }

    //---------------------------------------------------------------
    // for firebase location updates

    Map<String, Marker> user_markers = new HashMap<>();
    /**
     * Markers and circles keyed by geofence or threat _id. The per-tick marker loads replace
     * entries, and the list rebuilds empty the maps.
     */
    Map<String, Marker> geofence_markers = new HashMap<>();
    Map<String, Circle> geofence_circles = new HashMap<>();

    Map<String, Marker> threat_markers = new HashMap<>();
    Map<String, Circle> threat_circles = new HashMap<>();
    /**
     * mLastLocation holds each uid's latest GeoFire fix, the target of the next animation;
     * oldLocation holds the point that uid's marker animation last reached.
     */
    Map<String, GeoLocation> mLastLocation = new HashMap<>();  // location info from firebase
    Map<String, GeoLocation> oldLocation = new HashMap<>();  // location info from firebase
    /**
     * markerCountUser is 1 once a uid's marker is loaded and moves by animation, and 0 when it
     * must be (re)loaded. markerLoaded is true while a load is running or done, so only one load
     * starts per uid; a missing entry means the uid was just reset.
     */
    Map<String, Integer> markerCountUser = new HashMap<>();
    Map<String, Boolean> markerLoaded = new HashMap<>();


    /**
     * For each friend in the array MyUtils returns for true, reads the last GeoFire location once
     * and then moves, loads or removes that marker and its SOS ripple. A null location means no
     * position is published, so the marker is removed and the counters reset for a reload when a
     * position appears.
     */
    void trackFriends() {
        ArrayList<User> user_array = MyUtils.getTotalFriendsArray(true);

        for (User user : user_array) {
            // Get the last known location from GeoFire for each user
            MyUtils.geo_user.getLocation(user.uid, new LocationCallback() {
                @Override
                public void onLocationResult(String key, GeoLocation location) {

                    if (location != null) {
                        mLastLocation.put(key, location);

                        // Missing counters are created, so addGeoMarkerUser sees the uid as not
                        // yet loaded.
                        if (markerCountUser.get(key) == null)
                            markerCountUser.put(key, 0);
                        if (markerLoaded.get(key) == null)
                            markerLoaded.put(key, false);


                        // Call the method to add the user marker on the map
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The captured user object supplies isSOS and the marker content
                                // as they stood at this tick.
                                addGeoMarkerUser(user.uid, mMap, location.latitude, location.longitude, false, user);

                                if (user.isSOS) {
                                    addSOSRipple(user.uid, new LatLng(location.latitude, location.longitude));
                                } else
                                    removeSOSRipple(user.uid);
                            }
                        });
                    } else {
                        // remove all
                        if (user_markers.get(key) != null) {
                            user_markers.get(key).remove();
                            user_markers.remove(key);
                            markerLoaded.remove(key);
                        }

                        markerCountUser.put(key, 0);
                        markerLoaded.put(key, false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    System.err.println("There was an error getting the GeoFire location: " + error);
                }
            });
        }

    }

    /**
     * Requests a fresh marker and circle for every geofence on each tick; the async results
     * replace the previous pair for each _id.
     */
    void trackGeofences() {
        for (MyGeofence geofence : MyUtils.array_geofence) {
            addMarkerGeofence(geofence);
        }
    }

    /**
     * Threat counterpart of trackGeofences.
     */
    void trackThreats() {
        for (MyThreat threat : MyUtils.array_threat) {
            addMarkerThreat(threat);
        }
    }

    /**
     * Loads the geofence's marker and circle asynchronously through MyUtils.LoadGeofenceMarker. On
     * success, the previous pair for that _id is removed and the new pair stored, unless the
     * geofence left MyUtils.array_geofence during the load, in which case the new pair is removed
     * from the map. Only the circle-bearing callback does anything.
     */
    public void addMarkerGeofence(MyGeofence geofence) {

        new MyUtils.LoadGeofenceMarker(geofence, this, mMap, new OnMarkerLoadResult() {
            @Override
            public void onMarkerCircleLoadedSuccess(Marker marker, Circle circle) {

                if (geofence_markers.get(geofence._id) != null) {
                    geofence_markers.get(geofence._id).remove();
                    geofence_markers.remove(geofence._id);
                }

                // The marker is kept only if the geofence still exists. If it was deleted while
                // loading, the new marker is removed from the map rather than stored.
                if (isContainedGeofence(geofence._id)) {
                    geofence_markers.put(geofence._id, marker);
                } else marker.remove();

                // circle

                if (geofence_circles.get(geofence._id) != null) {
                    geofence_circles.get(geofence._id).remove();
                    geofence_circles.remove(geofence._id);
                }

                if (isContainedGeofence(geofence._id)) {
                    geofence_circles.put(geofence._id, circle);
                } else circle.remove();


            }

            @Override
            public void onMarkerLoadedSuccess(Marker marker) {

            }

            @Override
            public void onMarkerLoadedError(String errorMessage) {
                // A failed load has no visible effect; the previous marker and circle, if any,
                // stay on the map.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }).execute();

    }

    /**
     * True when any geofence in the shared array has this _id; the loop scans the whole list
     * without stopping early.
     */
    boolean isContainedGeofence(String geofence_id) {
        boolean isContained = false;
        for (MyGeofence geofence : MyUtils.array_geofence) {
            if (geofence._id.equals(geofence_id))
                isContained = true;
        }
        return isContained;
    }

    /**
     * Threat counterpart of isContainedGeofence.
     */
    boolean isContainedThreat(String threat_id) {
        boolean isContained = false;

        for (MyThreat threat : MyUtils.array_threat) {
            if (threat._id.equals(threat_id))
                isContained = true;
        }
        return isContained;
    }

    /**
     * Threat counterpart of addMarkerGeofence, checked against MyUtils.array_threat.
     */
    public void addMarkerThreat(MyThreat threat) {

        new MyUtils.LoadThreatMarker(threat, this, mMap, new OnMarkerLoadResult() {
            @Override
            public void onMarkerCircleLoadedSuccess(Marker marker, Circle circle) {
                if (threat_markers.get(threat._id) != null) {
                    threat_markers.get(threat._id).remove();
                    threat_markers.remove(threat._id);
                }

                if (isContainedThreat(threat._id)) {
                    threat_markers.put(threat._id, marker);
                } else marker.remove();

                // circle

                if (threat_circles.get(threat._id) != null) {
                    threat_circles.get(threat._id).remove();
                    threat_circles.remove(threat._id);
                }

                if (isContainedThreat(threat._id)) {
                    threat_circles.put(threat._id, circle);
                } else circle.remove();
            }

            @Override
            public void onMarkerLoadedSuccess(Marker marker) {

            }

            @Override
            public void onMarkerLoadedError(String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }).execute();

    }

    /**
     * Moves or creates one user's marker. When markerCountUser is 1, the loaded marker is animated
     * over 500 ms from oldLocation to mLastLocation, with oldLocation following the animation; the
     * first such call only seeds oldLocation. Otherwise a stale marker is removed and the call
     * stops. A later call then finds markerLoaded false, marks it true and starts
     * LoadFriendMarker, whose success stores the marker and sets the count to 1.
     */
    public void addGeoMarkerUser(String uid, GoogleMap map, double latitude, double longitude, boolean hiding, User user) {
        try {


            LatLng latLng = new LatLng(latitude, longitude);

            if (markerCountUser.get(uid) == 1) {  // if marker is loaded once or more

                if (oldLocation.get(uid) != null) {
                    HRMarkerAnimation markerAnimation = new HRMarkerAnimation(map, 500, new HRUpdateLocationCallBack() {
                        @Override
                        public void onHRUpdatedLocation(GeoLocation location) {
                            oldLocation.put(uid, location);
                        }
                    });
                    markerAnimation.animateMarker(mLastLocation.get(uid), oldLocation.get(uid), user_markers.get(uid), hiding, false);

                } else {
                    oldLocation.put(uid, mLastLocation.get(uid));
                }

            } else {

                // Removing the marker also drops markerLoaded, so the checks below return early;
                // trackFriends recreates the entry as false. Trace: a friend update resets the
                // counters, tick N removes the old marker, and tick N+1 loads the new one.
                if (user_markers.get(uid) != null) {
                    user_markers.get(uid).remove();
                    user_markers.remove(uid);
                    markerLoaded.remove(uid);
                }

                if (markerLoaded.get(uid) == null)
                    return;
                // True means a load is already running or finished, so a second load is not
                // started.
                if (Boolean.TRUE.equals(markerLoaded.get(uid)))
                    return;

                markerLoaded.put(uid, true);

                new MyUtils.LoadFriendMarker(user, this, latLng, mMap, new OnMarkerLoadResult() {
                    @Override
                    public void onMarkerLoadedSuccess(Marker marker) {

                        user_markers.put(uid, marker);
                        markerCountUser.put(uid, 1);
                    }

                    @Override
                    public void onMarkerCircleLoadedSuccess(Marker marker, Circle circle) {

                    }

                    @Override
                    public void onMarkerLoadedError(String errorMessage) {
                        // A failed load leaves markerLoaded true, so no new load starts for this
                        // uid until a friend update or a null location resets the counters.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }).execute();


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Restores cur_user if the process lost it, sets the offline banner from a live network check,
     * and reloads the user's photo into the own avatar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }

        if (!MyUtils.isNetworkAvailable(this))
            txt_network_disabled.setVisibility(View.VISIBLE);
        else
            txt_network_disabled.setVisibility(View.GONE);

        try {
            Glide.with(this).load(MyUtils.cur_user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate()).into(img_photo_me);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the account screen's result. The "logout" and "delete" boolean extras, each false when
     * absent, trigger do_logout and do_delete; other request codes and non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ACCOUNT) {

            if (resultCode == Activity.RESULT_OK) {

                // Logout was requested
                boolean do_logout = data.getBooleanExtra("logout", false);
                if (do_logout) {
                    do_logout();
                }


                // Account deletion was requested
                boolean do_delete = data.getBooleanExtra("delete", false);
                if (do_delete) {
                    do_delete();
                }
            }
        }


    }


}
