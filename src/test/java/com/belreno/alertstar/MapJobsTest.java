/*
 * Robolectric tests that drive the main map screen with simulated GPS fixes, network changes,
 * clicks and database writes, then check what the screen and the backend show: map markers,
 * circles and polylines, friend bubbles, cards, badges, stored location history, messages, pushes,
 * SMS and notifications. setUp signs in and builds TabActivity, then starts the GoogleService the
 * activity asked for, so later fixes have a running service. Each test alternates an action with
 * settle or until, because results come back on worker threads and the paused main looper only
 * advances when idled. The helpers at the end read state back from the session's database and from
 * the map.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.LocalBackend;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.host.HostGeocoder;
import com.belreno.alertstar.model.LocationHistory;
import com.belreno.alertstar.model.MyGeofence;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.services.GoogleService;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Main map jobs (TabActivity), signed in as Ama, with fixes coming in through GoogleService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class MapJobsTest {
    /**
     * Reassigned in setUp before every test; helpers such as markerNames, circleAt and
     * notifications read through them.
     */
    Application app;
    TabActivity tab;
    GoogleMap map;

    @Before
    public void setUp() {
        // Runs before signIn and before the activity is built, so everything below starts from the
        // session it prepares.
        Session.fresh();
        Session.signIn("user_ama");
        // Route assertions depend on this value, so it is set before the activity exists because
        // the test never passes through SplashActivity.
        App.directionsUrl = (String) read("tbl_admin/directionsUrl").getValue();   // as SplashActivity reads it
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its setup already sees both location
        // permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Drains the main looper so the map callback has run and the service request is queued
        // before it is taken below.
        Session.idle();
        // onMapReady asked for the location service; the device runs it
        Intent service = shadowOf(app).getNextStartedService();
        // getNextStartedService returns null when nothing was started, so a missing request fails
        // here with a NullPointerException, not an assertion message.
        assertEquals(GoogleService.class.getName(), service.getComponent().getClassName());
        // Passes the same intent the activity sent; startCommand(0, 1) means no flags and start id
        // 1.
        Robolectric.buildService(GoogleService.class, service).create().startCommand(0, 1);
        // Taken after the service is running; every marker, circle and polyline check reads this
        // map.
        map = ((SupportMapFragment) tab.getSupportFragmentManager().findFragmentById(R.id.map)).peekMap();
    }

    @Test
    public void familyOnTheMapWithStatusDistanceAndSosRipple() {
        // Two fixes are fed because the assertions need the state left after the second;
        // tbl_geo_user stores only the latest point, as a [lat, lng] list.
        fix(5.3600, -4.0080);
        fix(5.3601, -4.0081);
        assertEquals(Arrays.asList(5.3601, -4.0081), read("tbl_geo_user/user_ama/l").getValue());
        assertEquals(Arrays.asList("Ama Kouassi", "Kofi Yao"), markerNames("friend"));
        View bubble = tab.ly_friends1.getChildAt(0);
        // Kofi sits at 5.3601, -4.0083, so the gap is 0.0002 degrees of longitude, about 0.0002 ×
        // 111 320 m × cos 5.36° ≈ 22 m, shown without a space.
        assertEquals("22m", text(bubble, R.id.txt_distance));
        assertEquals(R.drawable.circle_frame_green, statusDot(bubble));
        assertEquals(View.GONE, bubble.findViewById(R.id.ly_sos).getVisibility());

        write("tbl_user/user_kofi/isSOS", true);   // Kofi's phone sends an SOS
        // The SOS only shows after the next fix, so one is fed at the same spot.
        fix(5.3601, -4.0081);
        assertEquals(View.VISIBLE, tab.ly_friends1.getChildAt(0).findViewById(R.id.ly_sos).getVisibility());
        // The ripple is centred on Kofi's position, the same point the distance above was measured
        // to.
        Circle ripple = circleAt(5.3601, -4.0083);
        assertNotNull(ripple);
        assertEquals(tab.getColor(R.color.red), ripple.getStrokeColor());
    }

    @Test
    public void bubbleShowsKilometresBeyondOneKmAndTheStatusColour() {
        fix(5.3600, -4.0080);
        write("tbl_user/user_kofi/status", 2);   // Kofi's app in the background
        // From 5.3700, -4.0080 to Kofi: 0.0099° of latitude ≈ 1101 m plus 0.0003° of longitude ≈
        // 33 m gives about 1.10 km, shown with three decimals.
        fix(5.3700, -4.0080);                    // 1.1 km from Kofi
        View bubble = tab.ly_friends1.getChildAt(0);
        // The first argument is the failure message, so a mismatch prints the text actually shown.
        assertTrue(text(bubble, R.id.txt_distance), text(bubble, R.id.txt_distance).matches("1\\.\\d{3}km"));
        assertEquals(R.drawable.circle_frame_orange, statusDot(bubble));
        write("tbl_user/user_kofi/status", 0);
        fix(5.3700, -4.0080);
        assertEquals(R.drawable.circle_frame_dark, statusDot(tab.ly_friends1.getChildAt(0)));
    }

    @Test
    public void historyWrittenOnTheFirstFixAndEvery120thAfter() {
        fix(5.3600, -4.0080);
        assertEquals(Arrays.asList(5.3600), historyLats("user_ama"));
        // With the counter at 119, the next fix adds no record and the one after it does.
        tab.location_cnt = 119;   // 118 fixes later
        fix(5.3610, -4.0080);
        assertEquals(1, historyLats("user_ama").size());
        fix(5.3620, -4.0080);     // the 120th after the first
        assertEquals(Arrays.asList(5.3600, 5.3620), historyLats("user_ama"));
    }

    @Test
    public void offlineHistoryIsQueuedAndSentFirstWhenTheNetworkIsBack() {
        fix(5.3600, -4.0080);
        network(false);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txt_network_disabled).getVisibility());
        // Forcing the counter makes the next fix a history fix, so the offline path is exercised
        // without 120 real fixes.
        tab.location_cnt = 120;
        fix(5.3610, -4.0080);
        // While offline the record goes to the stored preference list, not to the database.
        assertEquals(Arrays.asList(5.3600), historyLats("user_ama"));
        assertEquals(1, App.readPreference_LocationList(MyUtils.my_location_history).size());

        network(true);
        tab.location_cnt = 120;
        fix(5.3620, -4.0080);
        // The queued 5.3610 is sent before the new 5.3620, so the database keeps the fixes in the
        // order they were taken.
        assertEquals(Arrays.asList(5.3600, 5.3610, 5.3620), historyLats("user_ama"));
        assertTrue(App.readPreference_LocationList(MyUtils.my_location_history).isEmpty());
    }

    @Test
    public void onlyTheNewest200RecordsPerUserStay() {
        // Lat and time both equal i, so index 0 is the oldest; Kofi's single record checks that
        // pruning is per user.
        for (int i = 0; i < 205; i++) push(MyUtils.tbl_location_history, new LocationHistory("", "user_ama", i, 0, i));
        push(MyUtils.tbl_location_history, new LocationHistory("", "user_kofi", 1, 1, 1));
        // Drains the writes so all 206 records exist before the fix that prunes.
        Session.idle();
        fix(5.3600, -4.0080);
        List<Double> lats = historyLats("user_ama");
        assertEquals(200, lats.size());
        // 205 seeded records plus 1 new one make 206; keeping 200 drops lats 0 to 5, so the oldest
        // left is 6.
        assertEquals(6.0, lats.get(0), 0);             // the 6 oldest went
        assertEquals(5.3600, lats.get(199), 0);
        assertEquals(1, historyLats("user_kofi").size());
    }

    @Test
    public void memberCardShowsAddressRouteChatAndHistory() {
        fix(5.3600, -4.0080);
        fix(5.3601, -4.0081);
        tab.ly_friends1.getChildAt(0).findViewById(R.id.ly_cell).performClick();
        // The address comes from the HostGeocoder shadow on a worker thread, so the test polls
        // instead of settling once.
        until(() -> "Cocody, Abidjan".equals(tab.txt_sel_address_user.getText().toString()));
        assertEquals(View.VISIBLE, tab.card_sel_user.getVisibility());
        assertEquals("Kofi Yao", tab.txt_sel_name_user.getText().toString());
        assertEquals("+225100000002", tab.txt_sel_phone_user.getText().toString());

        // The route detail writes "22 m" with a space, unlike the bubble's "22m".
        assertRoute(R.id.img_sel_route_user, tab.txt_sel_route_detail_user, "22 m", 5.3601, -4.0083);

        tab.findViewById(R.id.img_sel_message_user).performClick();
        // The extra is read with peek, which leaves the intent queued, before assertStarted
        // consumes it with getNextStartedActivity.
        assertStarted(PrivateChatActivity.class, "user_kofi", ((User) shadowOf(tab).peekNextStartedActivity().getSerializableExtra("user")).uid);
        tab.findViewById(R.id.img_sel_history_user).performClick();
        assertStarted(FamilyTrackActivity.class, "user_kofi", ((User) shadowOf(tab).peekNextStartedActivity().getSerializableExtra("user")).uid);
    }

    @Test
    public void offlineMemberHasNoAddressAndNoRoute() {
        fix(5.3600, -4.0080);
        // Status 0 marks Kofi offline; the two fixes that follow let the bubble pick it up before
        // the card is opened.
        write("tbl_user/user_kofi/status", 0);
        fix(5.3601, -4.0081);
        fix(5.3601, -4.0081);
        tab.ly_friends1.getChildAt(0).findViewById(R.id.ly_cell).performClick();
        settle();
        assertEquals("Address is unknown", tab.txt_sel_address_user.getText().toString());
        tab.findViewById(R.id.img_sel_route_user).performClick();
        settle();
        // Clicking route for an offline member must draw no polyline at all.
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void geofencesCountListCardAndRoute() {
        fix(5.3600, -4.0080);
        fix(5.3601, -4.0081);   // the family's geofences load on the first fix, their markers on the next
        assertEquals("1", text(tab, R.id.txt_geofence_count));
        tab.findViewById(R.id.card_geofence).performClick();
        settle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.card_geofence_container).getVisibility());
        assertEquals("School", text(tab.ly_geofence_container.getChildAt(0), R.id.txt_name));
        // The school circle has its centre at exactly these literals, as circleAt compares with
        // ==.
        assertEquals(200, circleAt(5.3237, -4.0195).getRadius(), 0);

        // The card opens from a marker tap; the marker is found by its "geofence" snippet.
        map.performMarkerClick(marker("geofence"));
        assertEquals(View.VISIBLE, tab.card_sel_geofence.getVisibility());
        assertEquals("School", tab.txt_sel_name_geofence.getText().toString());
        assertEquals("Radius: 200 m", tab.txt_sel_radius_geofence.getText().toString());
        // Only checks that the detail contains "4.2 km" and that the line ends at the geofence
        // centre.
        assertRoute(R.id.img_sel_route_geofence, tab.txt_sel_route_detail_geofence, "4.2 km", 5.3237, -4.0195);
    }

    @Test
    public void threatsCountListCardRouteAndChat() {
        fix(5.3600, -4.0080);
        // One fix is enough for the threat count, unlike geofences, which need a second fix for
        // their markers.
        assertEquals("1", text(tab, R.id.txt_threat_count));
        tab.findViewById(R.id.card_threat).performClick();
        settle();
        assertEquals("Pickpockets at the market", text(tab.ly_threat_container.getChildAt(0), R.id.txt_description));
        assertEquals(300, circleAt(5.3599, -4.0232).getRadius(), 0);

        map.performMarkerClick(marker("threat"));
        assertEquals(View.VISIBLE, tab.card_sel_threat.getVisibility());
        assertEquals("Radius: 300 m", tab.txt_sel_radius_threat.getText().toString());
        assertRoute(R.id.img_sel_route_threat, tab.txt_sel_route_detail_threat, "1.7 km", 5.3599, -4.0232);
        tab.findViewById(R.id.img_sel_message_threat).performClick();
        // Threat chat opens GroupChatActivity carrying the threat under the "myThreat" extra.
        assertStarted(GroupChatActivity.class, "threat_market", ((MyThreat) shadowOf(tab).peekNextStartedActivity().getSerializableExtra("myThreat"))._id);
    }

    @Test
    public void sosAfterConfirmationMessagesPushesAndTextsTheFamilyThenCancels() {
        // Baselines, so the later checks look only at entries this test adds.
        int sms = LocalBackend.sentSms().size(), pushes = LocalBackend.sentPushes().size();
        tab.ly_sos.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Session.idle();
        // Cancelling the confirmation leaves isSOS false.
        assertEquals(false, read("tbl_user/user_ama/isSOS").getValue());

        tab.ly_sos.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle();
        assertEquals(true, read("tbl_user/user_ama/isSOS").getValue());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ly_sos_me).getVisibility());
        assertEquals(Arrays.asList("user_kofi: Ama Kouassi is sending SOS"), messages(MyUtils.TYPE_SOS));
        until(() -> LocalBackend.sentSms().size() > sms && LocalBackend.sentPushes().size() > pushes);
        // The SMS goes to Kofi's number without the leading "+" shown on his card.
        assertEquals(Arrays.asList("225100000002"), LocalBackend.sentSms().get(sms).to);
        LocalBackend.Push push = LocalBackend.sentPushes().get(pushes);
        assertEquals("device-token-kofi " + MyUtils.PUSH_SOS, push.token + " " + push.type);
        // The toast appears only after the SMS result comes back, hence polling.
        until(() -> "Your family has got your SOS by SMS".equals(toast()));

        // No dialog is dismissed here: with SOS on, a click turns it off directly.
        tab.ly_sos.performClick();   // again: off, without asking
        Session.idle();
        assertEquals(false, read("tbl_user/user_ama/isSOS").getValue());
        assertEquals("\u2705 SOS Deactivated", toast());
    }

    @Test
    public void geofenceEntryAlertsOnceUntilLeft() {
        int pushes = LocalBackend.sentPushes().size();
        fix(5.3237, -4.0195);   // inside School (200 m)
        // Entering sends one message to Ama herself and one to Kofi, in that order in the table.
        assertEquals(Arrays.asList("user_ama: You are entering in School", "user_kofi: Ama Kouassi is entering in School"), messages(MyUtils.TYPE_GEOFENCE));
        until(() -> LocalBackend.sentPushes().size() > pushes);
        assertEquals(MyUtils.PUSH_GEOFENCE, LocalBackend.sentPushes().get(pushes).type);
        assertEquals(1, notifications("You are entering in School"));

        fix(5.3238, -4.0195);   // still inside
        // A second fix inside the fence adds nothing: still two messages.
        assertEquals(2, messages(MyUtils.TYPE_GEOFENCE).size());
        // 0.0043° of latitude ≈ 478 m from the centre, past the 200 m radius, so the entered list
        // empties.
        fix(5.3280, -4.0195);   // 478 m from the centre: left
        assertTrue(App.readPreference_GeoList(MyUtils.my_entered_geofence).isEmpty());
        fix(5.3237, -4.0195);
        // Re-entry after leaving alerts again: two more messages and a second notification.
        assertEquals(4, messages(MyUtils.TYPE_GEOFENCE).size());
        assertEquals(2, notifications("You are entering in School"));
    }

    @Test
    public void threatEntryAlertsTheFamilyAndNotifiesOnlyWhenTheSwitchAllows() {
        // The switch only gates the local notification; messages and the push still go out.
        App.setPreferenceBool(MyUtils.PUSH_THREAT, false);
        int pushes = LocalBackend.sentPushes().size();
        fix(5.3599, -4.0232);
        assertEquals(Arrays.asList("user_ama: You are entering in threat area", "user_kofi: Ama Kouassi is entering in threat area"), messages(MyUtils.TYPE_THREAT));
        until(() -> LocalBackend.sentPushes().size() > pushes);
        assertEquals(MyUtils.PUSH_THREAT, LocalBackend.sentPushes().get(pushes).type);
        assertEquals(0, notifications("You are entering in threat area"));

        // 0.0029° of latitude ≈ 323 m, past the 300 m threat radius, so this counts as leaving.
        fix(5.3570, -4.0232);   // 320 m from the centre: left; back in with the switch on
        App.setPreferenceBool(MyUtils.PUSH_THREAT, true);
        fix(5.3599, -4.0232);
        assertEquals(1, notifications("You are entering in threat area"));
    }

    @Test
    public void mapLoadsWhenTheStaticUserWasLostWithTheProcess() {
        // Clearing the static user before building a second activity checks that the screen still
        // loads from what was stored.
        MyUtils.cur_user = null;   // process death: only the stored user is left
        TabActivity again = Robolectric.buildActivity(TabActivity.class).setup().get();
        Session.idle();
        assertEquals("1", text(again, R.id.txt_badge_message));
    }

    @Test
    public void aRemovedFriendIsNotAddedBackWhenTheirStatusChanges() {
        fix(5.3600, -4.0080);
        fix(5.3601, -4.0081);
        assertEquals(Arrays.asList("Ama Kouassi", "Kofi Yao"), markerNames("friend"));
        write("tbl_friend/friend_1", null);       // Ama and Kofi are no longer family
        write("tbl_user/user_kofi/status", 2);   // then Kofi's app goes to the background
        fix(5.3601, -4.0081);
        // With the friendship removed, the status change must not bring back Kofi's bubble, array
        // entry or marker; only Ama's own marker is left.
        assertEquals(0, tab.ly_friends1.getChildCount());
        assertTrue(MyUtils.getTotalFriendsArray(false).isEmpty());
        assertEquals(Arrays.asList("Ama Kouassi"), markerNames("friend"));
    }

    @Test
    public void aGeofenceAddedWhereTheUserWasBeforeSendsNoAlert() {
        fix(5.3237, -4.0195);   // in School
        fix(5.2955, -4.0052);   // then 3.5 km away, in Treichville
        // Home shares School's centre and radius, where Ama has already been.
        write("tbl_geofence/geofence_home", new MyGeofence("", "user_kofi", "Home", "", "Plateau, Abidjan", 5.3237, -4.0195, 200));
        // The fence is also indexed in GeoFire, so the geo query can find it; settle is used
        // without a new fix.
        new GeoFire(MyUtils.mDatabase.child(MyUtils.tbl_geo_geofence)).setLocation("geofence_home", new GeoLocation(5.3237, -4.0195));
        settle();
        assertFalse(messages(MyUtils.TYPE_GEOFENCE).toString().contains("Home"));
    }

    @Test
    public void badgesCountUnreadMessagesAndPendingInvitations() {
        // The message badge counts unread messages; the users badge counts pending invitations
        // with a "+".
        assertEquals("1", text(tab, R.id.txt_badge_message));   // the admin's welcome
        assertEquals("+1", text(tab, R.id.txt_badge_users));    // Awa's invitation
        push(MyUtils.tbl_message, new MyMessage("", "", "user_ama", "t", "c", "", MyUtils.TYPE_CHAT, false));
        Session.idle();
        assertEquals("2", text(tab, R.id.txt_badge_message));
        // Marking the welcome seen takes it off the count, from 2 back to 1.
        write("tbl_admin_message/admin_welcome/seen", true);
        Session.idle();
        assertEquals("1", text(tab, R.id.txt_badge_message));
        // State 2 accepts the invitation, leaving none pending, so the badge hides.
        write("tbl_friend/friend_2/state", 2);   // accepted
        Session.idle();
        assertEquals(View.GONE, tab.txt_badge_users.getVisibility());
    }

    // ----- helpers -----

    /** A fix from the GPS 5 s after the last (the service's interval), and what follows it. */
    void fix(double lat, double lng) {
        // Advancing the paused looper first lets timers due within those 5 s fire before the fix
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Enabled on every call so a fix is delivered even if a test or the app turned the
        // provider off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        // Settled after delivery so the geocoder, marker icons and HTTP replies triggered by the
        // fix are in before the caller asserts.
        settle();
    }

    /** The device's network going off or on, as its connectivity callbacks tell it. */
    @SuppressWarnings("deprecation")
    void network(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Both the deprecated active NetworkInfo and the registered callbacks are set, so code
        // reading either sees the same state; off means null.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
            // The callbacks are called directly, with network id 1 for both events.
            if (on) c.onAvailable(ShadowNetwork.newInstance(1)); else c.onLost(ShadowNetwork.newInstance(1));
        }
        Session.idle();
    }

    void assertRoute(int button, TextView detail, String distance, double lat, double lng) {
        // Clicks the route button, waits for the detail to show, then checks the text and that
        // exactly one polyline ends at the given point.
        tab.findViewById(button).performClick();
        until(() -> detail.getVisibility() == View.VISIBLE);
        assertTrue(detail.getText().toString(), detail.getText().toString().contains(distance));
        // get(0) runs before the count check, so a missing polyline fails here with an
        // IndexOutOfBoundsException.
        List<com.google.android.gms.maps.model.LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(1, map.getPolylines().size());
        // 1e-5 degrees is about 1 m, to allow for rounding in the route points.
        assertEquals(lat, line.get(line.size() - 1).latitude, 1e-5);
        assertEquals(lng, line.get(line.size() - 1).longitude, 1e-5);
    }

    void assertStarted(Class<?> screen, String expectedId, String id) {
        // getNextStartedActivity consumes the intent, so consecutive clicks are checked in order.
        assertEquals(screen.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        assertEquals(expectedId, id);
    }

    /** Runs the main looper while the worker threads (marker icons, geocoder, HTTP) report back. */
    static void settle() {
        // Eight rounds of idling with a 25 ms sleep give worker threads about 200 ms to post
        // results.
        for (int i = 0; i < 8; i++) {
            Session.idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // Final idle runs anything posted during the last sleep.
        Session.idle();
    }

    static void until(BooleanSupplier done) {
        // At most 200 settles, about 40 s of sleeps; the condition is re-evaluated after the loop,
        // so a timeout fails the assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) settle();
        assertTrue(done.getAsBoolean());
    }

    static DataSnapshot read(String path) {
        return Session.read(path);
    }

    static void write(String path, Object value) {
        Session.put(path, value);
    }

    static void push(String table, Object value) {
        // Writes under a generated push key without idling; callers idle or settle before reading
        // back.
        MyUtils.mDatabase.child(table).push().setValue(value);
    }

    static List<Double> historyLats(String uid) {
        List<Double> lats = new ArrayList<>();
        // Children come back ordered by key, and push keys are time-ordered, so the list runs
        // oldest first.
        for (DataSnapshot s : read(MyUtils.tbl_location_history).getChildren()) {
            LocationHistory h = s.getValue(LocationHistory.class);
            if (uid.equals(h.uid)) lats.add(h.lat);
        }
        return lats;
    }

    static List<String> messages(int type) {
        List<String> found = new ArrayList<>();
        for (DataSnapshot s : read(MyUtils.tbl_message).getChildren()) {
            MyMessage m = s.getValue(MyMessage.class);
            // Formats each entry as "receiver_id: content" to match the tests' expected lists.
            if (m.type == type) found.add(m.receiver_id + ": " + m.content);
        }
        return found;
    }

    int notifications(String text) {
        int n = 0;
        for (Notification x : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Counts every notification whose main text equals the given string exactly.
            if (text.contentEquals(x.extras.getCharSequence(Notification.EXTRA_TEXT))) n++;
        }
        return n;
    }

    List<String> markerNames(String kind) {
        List<String> names = new ArrayList<>();
        // Each matching marker's tag is cast to User; sorting makes the result independent of
        // marker order.
        for (Marker m : map.getMarkers()) if (kind.equals(m.getSnippet())) names.add(((User) m.getTag()).name);
        names.sort(null);
        return names;
    }

    Marker marker(String kind) {
        // Returns the first marker with that snippet, or null if none.
        for (Marker m : map.getMarkers()) if (kind.equals(m.getSnippet())) return m;
        return null;
    }

    Circle circleAt(double lat, double lng) {
        // Exact double comparison, so callers must pass the same literals the app used for the
        // centre.
        for (Circle c : map.getCircles()) if (c.getCenter().latitude == lat && c.getCenter().longitude == lng) return c;
        return null;
    }

    static int statusDot(View bubble) {
        // Yields the drawable resource the status view's background was inflated from, comparable
        // with R.drawable ids.
        return shadowOf(bubble.findViewById(R.id.view_status).getBackground()).getCreatedFromResId();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(TabActivity a, int id) {
        // Searches the whole window through its decor view.
        return text(a.getWindow().getDecorView(), id);
    }

    static String toast() {
        // Reads the project's custom toast layout through its toast_text view, not the toast's own
        // message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
