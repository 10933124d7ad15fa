/*
 * Robolectric tests that click through the geofence and threat add screens, the SetAddressActivity
 * map picker and the lists of the user's own places, then check what the database rows and toasts
 * show. Each test starts from Session.fresh() and a signed-in user_ama, so the seeded rows and
 * counts are known in advance. The static helpers at the end join the screens as a user would.
 * pickAddress opens SetAddressActivity from the add screen's pending result intent, moves the map,
 * presses Done and feeds the result back. submit clears earlier toasts so its return value belongs
 * to that click. Rows are read back with single database reads through Session.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.host.HostGeocoder;
import com.belreno.alertstar.model.MyGeofence;
import com.belreno.alertstar.model.MyThreat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Places jobs: adding geofences and threats, picking their address and radius, my lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class PlacesJobsTest {
    /**
     * The tests expect the shadowed geocoder to name this point "Cocody, Abidjan". Stored
     * latitudes and index longitudes are compared against it to within 1e-6 degrees.
     */
    static final LatLng COCODY = new LatLng(5.3601, -4.0083);

    @Before
    public void setUp() throws Exception {
        // Order matters: fresh() copies FBemail and FBpassword from tbl_admin, and signIn() logs
        // in with them.
        Session.fresh();
        Session.signIn("user_ama");
        // FileProvider keeps the paths of the first test's data directory; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // get(null) works because the field is static; setAccessible lets a field outside the
        // test's package be read.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // ----- the add screens -----

    @Test
    public void geofenceWithPhotoAndPickedAddressIsStoredAndIndexedUnderOneKey() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // listeners exist before the clicks.
        AddGeofenceActivity a = Robolectric.buildActivity(AddGeofenceActivity.class).setup().get();
        Session.pickPhoto(a, R.id.ly_photo);
        a.edit_place_name.setText("Home");
        pickAddress(a, COCODY, 17);
        assertEquals("Cocody, Abidjan", a.edit_address.getText().toString());
        int radius = Integer.parseInt(a.edit_radius.getText().toString());
        // The radius comes from the map zoom in SetAddressActivity, so only the accepted range is
        // checked. It is the same 1 to 500 range whose ends the validation test refuses (0 and
        // 501).
        assertTrue(radius > 0 && radius <= 500);

        a.btn_submit.performClick();
        // The write and the toast are posted to the main looper, so they exist only after idling.
        Session.idle();
        assertTrue(a.isFinishing());
        assertEquals("The geofence has been added successfully.", ShadowToast.getTextOfLatestToast());
        // ownRow keeps only a row whose key starts with "-". That excludes seed rows such as
        // geofence_home and leaves the one this submit created.
        DataSnapshot row = ownRow(read(MyUtils.tbl_geofence));
        assertEquals("Home", row.child("name").getValue());
        assertEquals("Cocody, Abidjan", row.child("address").getValue());
        // The assertion expects the stored radius back as a Long, so the int is widened before
        // comparing.
        assertEquals((long) radius, row.child("radius").getValue());
        assertEquals(COCODY.latitude, (double) row.child("lat").getValue(), 1e-6);
        // The photo URL has to point at the local backend's /storage/ route under the geofence
        // storage folder; LocalBackend serves stored files from there.
        assertTrue(row.child("photo").getValue().toString().contains("/storage/" + MyUtils.storage_geofence));
        DataSnapshot geo = read(MyUtils.tbl_geo_geofence + "/" + row.getKey());
        // The geo index row shares the main row's key, and element "1" of its "l" list must equal
        // the longitude.
        assertEquals(COCODY.longitude, (double) geo.child("l").child("1").getValue(), 1e-6);
    }

    @Test
    public void threatWithPhotoDescriptionAndAreaIsStoredWithServerTimeAndIndexed() throws Exception {
        AddThreatActivity a = Robolectric.buildActivity(AddThreatActivity.class).setup().get();
        Session.pickPhoto(a, R.id.ly_photo);
        ((EditText) a.findViewById(R.id.edit_description)).setText("Robbery at the corner");
        pickAddress(a, COCODY, 17);
        a.btn_submit.performClick();
        Session.idle();

        assertTrue(a.isFinishing());
        assertEquals("The threat has been set successfully.", ShadowToast.getTextOfLatestToast());
        DataSnapshot row = ownRow(read(MyUtils.tbl_threat));
        MyThreat threat = row.getValue(MyThreat.class);
        assertEquals("Robbery at the corner", threat.description);
        // The threat's timestamp map must hold a numeric "value" after the write; that number is
        // what the test name calls server time.
        assertTrue(threat.timestamp.get("value") instanceof Long);
        assertTrue(read(MyUtils.tbl_geo_threat + "/" + row.getKey()).exists());
    }

    @Test
    public void addScreensRefuseMissingPhotoBlankFieldsAndBadRadiusAndWriteNothing() throws Exception {
        AddGeofenceActivity a = Robolectric.buildActivity(AddGeofenceActivity.class).setup().get();
        // Each message is expected only once the earlier fields are filled, so this sequence fixes
        // the screen's check order: photo, name, address, blank radius, zero radius, radius over
        // 500.
        assertEquals("Please select a photo.", submit(a));
        Session.pickPhoto(a, R.id.ly_photo);
        assertEquals("Please fill in the blank field.", submit(a));      // no name
        a.edit_place_name.setText("Home");
        assertEquals("Please fill in the blank field.", submit(a));      // no address
        pickAddress(a, COCODY, 17);
        // pickAddress filled the radius from the map, so it is cleared here to reach the
        // blank-radius check.
        a.edit_radius.setText("");
        assertEquals("Please fill in the blank field.", submit(a));
        a.edit_radius.setText("0");
        assertEquals("The radius cannot be zero.", submit(a));
        // 501 is the first value above the limit; the first test shows values up to 500 are
        // stored.
        a.edit_radius.setText("501");
        assertEquals("The radius can't be more than 500 m.", submit(a));

        // An address typed by hand after clearing the map's point comes back without lat/lng.
        a.edit_address.performClick();
        // The click only queued the start; openSetAddress builds the screen from that queued
        // intent and leaves it queued for returnAddress.
        SetAddressActivity s = openSetAddress(a);
        // Cancel drops the picked point, so only the typed text returns, without lat and lng.
        s.findViewById(R.id.img_cancel).performClick();
        s.edit_search.setText("Somewhere");
        returnAddress(a, s);
        a.edit_radius.setText("100");
        // Address text is present, yet the missing coordinates still count as a blank field.
        assertEquals("Please fill in the blank field.", submit(a));
        assertFalse(a.isFinishing());
        assertEquals(1, read(MyUtils.tbl_geofence).getChildrenCount());  // the seed's only
    }

    // ----- SetAddressActivity -----

    @Test
    public void placeSearchMovesTheCentreAndDoneReturnsAddressPointAndRadius() throws Exception {
        SetAddressActivity s = Robolectric.buildActivity(SetAddressActivity.class).setup().get();
        // Idling lets the map fragment deliver its map before the search text is typed.
        Session.idle();
        s.edit_search.setText("Cocody");
        ListAdapter places = waitForSuggestions(s.edit_search);
        // onItemClick needs an AdapterView, so a throwaway ListView only carries the suggestions
        // adapter. Position 0 picks the first suggestion and the null view is not needed.
        ListView rows = new ListView(s);
        rows.setAdapter(places);
        s.edit_search.getOnItemClickListener().onItemClick(rows, null, 0, 0);
        Session.idle();

        assertEquals(COCODY.latitude, map(s).getCameraPosition().target.latitude, 1e-6);
        assertEquals("Cocody, Abidjan", s.edit_search.getText().toString());
        // clickMenuItem returns true only when the menu handled Done.
        assertTrue(shadowOf(s).clickMenuItem(R.id.done));
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("Cocody, Abidjan", result.getStringExtra("address"));
        assertEquals(COCODY.longitude, result.getDoubleExtra("lng", 0), 1e-6);
        // The returned radius must equal the screen's own radiusMeters, which also feeds the
        // "Radius: N m" label.
        assertEquals(s.radiusMeters, result.getIntExtra("radius", -1));
        assertEquals("Radius: " + s.radiusMeters + " m", s.txt_radius.getText().toString());
    }

    @Test
    public void setAddressRadiusFollowsZoomTapPickNeedsTheToggleAndBadInputIsRefused() {
        SetAddressActivity s = Robolectric.buildActivity(SetAddressActivity.class).setup().get();
        Session.idle();
        GoogleMap map = map(s);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(COCODY, 17));
        Session.idle();
        int at17 = s.radiusMeters;
        assertTrue(at17 > 0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(COCODY, 16));
        Session.idle();
        // Each zoom step out doubles the ground distance shown, so the radius roughly doubles. If
        // at17 were 150, the expected value would be 300, within 2 m to allow for integer
        // rounding.
        assertEquals(2.0 * at17, s.radiusMeters, 2);                       // one zoom level out: twice the ground

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(COCODY, 15));   // over 500 m
        Session.idle();
        assertTrue(s.radiusMeters > 500);
        // Done is refused while the radius is over 500, so the screen stays open with a toast.
        shadowOf(s).clickMenuItem(R.id.done);
        assertFalse(s.isFinishing());
        assertEquals("Radius must be less than 500m.", ShadowToast.getTextOfLatestToast());

        LatLng plateau = new LatLng(5.3237, -4.0195);
        map.performMapClick(plateau);                                      // toggle off: ignored
        Session.idle();
        // The camera has not moved, which shows the tap was ignored while the toggle was off.
        assertEquals(COCODY.latitude, map.getCameraPosition().target.latitude, 1e-6);
        // btn_touch turns tap-to-pick on. The next map click recentres the camera and starts an
        // address lookup whose result reaches edit_search later.
        s.btn_touch.performClick();
        map.performMapClick(plateau);
        MapJobsTest.until(() -> "Plateau, Abidjan".equals(s.edit_search.getText().toString()));
        assertEquals(plateau.latitude, map.getCameraPosition().target.latitude, 1e-6);

        // Cancel clears the picked address, so Done must refuse with the missing-address message.
        s.findViewById(R.id.img_cancel).performClick();
        shadowOf(s).clickMenuItem(R.id.done);
        assertFalse(s.isFinishing());
        assertEquals("Please set geofencing address.", ShadowToast.getTextOfLatestToast());
    }

    /** The device's geocoder, noting whether the app asked it on the main thread. */
    @Implements(Geocoder.class)
    public static class WatchedGeocoder extends HostGeocoder {
        /**
         * Static so the test can reset and read it. It is set with |=, so one main-thread call
         * keeps it true for the rest of the test.
         */
        static boolean askedOnMain;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Compares the calling thread's looper with the main looper; a worker thread has none
            // or a different one.
            askedOnMain |= Looper.myLooper() == Looper.getMainLooper();
            return super.getFromLocation(lat, lng, max);
        }
    }

    @Test
    @Config(shadows = WatchedGeocoder.class)
    public void setAddressLooksTheCentreUpOffTheMainThreadAndTakesMyLocationBeforeTheMapIsReady() {
        WatchedGeocoder.askedOnMain = false;
        // Only create() runs, so the map is not yet delivered when the location button is pressed.
        // The test expects that click not to fail.
        ActivityController<SetAddressActivity> screen = Robolectric.buildActivity(SetAddressActivity.class).create();
        SetAddressActivity s = screen.get();
        s.findViewById(R.id.img_location).performClick();   // the map is not ready yet
        // The rest of the lifecycle runs after the early click, then the map arrives.
        screen.start().resume().visible();
        Session.idle();
        map(s).moveCamera(CameraUpdateFactory.newLatLngZoom(COCODY, 17));
        MapJobsTest.until(() -> "Cocody, Abidjan".equals(s.edit_search.getText().toString()));
        // Every reverse lookup during the test, including the one that produced "Cocody, Abidjan",
        // must have run off the main thread.
        assertFalse(WatchedGeocoder.askedOnMain);
    }

    // ----- my lists -----

    @Test
    public void myListsLoadWithoutTheStaticUserAndStopListeningOnceClosed() {
        MyUtils.cur_user = null;   // process death: only the stored user is left
        ActivityController<MyGeofenceActivity> geofences = Robolectric.buildActivity(MyGeofenceActivity.class).setup();
        Session.idle();
        assertEquals("1 place", geofences.get().txt_geo_count.getText().toString());
        // After destroy, a later change to the table must not reach the list; the next put checks
        // that.
        geofences.pause().stop().destroy();
        Session.put(MyUtils.tbl_geofence + "/geofence_home", new MyGeofence("", "user_ama", "Home", "", "Cocody, Abidjan", 5.3601, -4.0083, 100));
        assertEquals("1 place", geofences.get().txt_geo_count.getText().toString());   // the closed screen no longer listens

        // user_kofi's seed holds one threat, so the threat list starts at "1 place".
        Session.signIn("user_kofi");
        MyUtils.cur_user = null;
        ActivityController<MyThreatActivity> threats = Robolectric.buildActivity(MyThreatActivity.class).setup();
        Session.idle();
        assertEquals("1 place", threats.get().txt_geo_count.getText().toString());
        threats.pause().stop().destroy();
        Session.put(MyUtils.tbl_threat + "/threat_street", new MyThreat("", "user_kofi", "Dark street", "", "Cocody, Abidjan", 5.3601, -4.0083, 100));
        assertEquals("1 place", threats.get().txt_geo_count.getText().toString());
    }

    @Test
    public void myGeofencesListCountAddAndDeleteAfterConfirmation() {
        MyGeofenceActivity a = Robolectric.buildActivity(MyGeofenceActivity.class).setup().get();
        Session.idle();
        assertEquals("1 place", a.txt_geo_count.getText().toString());
        // row() fails unless the list holds exactly one entry, here the seed's School geofence
        // with radius 200.
        View row = row(a.listView);
        assertEquals("Radius: 200 m", ((TextView) row.findViewById(R.id.txt_radius)).getText().toString());

        a.findViewById(R.id.btn_add).performClick();
        // getNextStartedActivity removes the intent it returns, so later checks see only newer
        // starts.
        assertEquals(AddGeofenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        row.findViewById(R.id.img_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to remove School?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The negative button must leave both the row and its index untouched.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Session.idle();
        assertTrue(read(MyUtils.tbl_geofence + "/geofence_school").exists());

        // The same row view is clicked again; its delete listener still refers to School.
        row.findViewById(R.id.img_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.idle();
        assertFalse(read(MyUtils.tbl_geofence + "/geofence_school").exists());
        // Deleting removes the geo index entry as well as the main row.
        assertFalse(read(MyUtils.tbl_geo_geofence + "/geofence_school").exists());
        assertEquals("No places", a.txt_geo_count.getText().toString());
        assertEquals("School has been removed successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myThreatsListChatAddAndDelete() {
        Session.signIn("user_kofi");
        MyThreatActivity a = Robolectric.buildActivity(MyThreatActivity.class).setup().get();
        Session.idle();
        assertEquals("1 place", a.txt_geo_count.getText().toString());
        View row = row(a.listView);

        row.findViewById(R.id.img_chat).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the whole MyThreat as a serializable extra, keyed "myThreat",
        // and its _id is the seed key.
        assertEquals("threat_market", ((MyThreat) chat.getSerializableExtra("myThreat"))._id);
        a.findViewById(R.id.btn_add).performClick();
        assertEquals(AddThreatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        row.findViewById(R.id.img_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.idle();
        assertFalse(read(MyUtils.tbl_threat + "/threat_market").exists());
        assertFalse(read(MyUtils.tbl_geo_threat + "/threat_market").exists());
        assertEquals("No places", a.txt_geo_count.getText().toString());
    }

    // ----- the user's steps as the screens join them -----

    /** The address field opens SetAddressActivity; the map is moved to the point and Done is pressed. */
    static void pickAddress(Activity a, LatLng point, float zoom) {
        a.findViewById(R.id.edit_address).performClick();
        SetAddressActivity s = openSetAddress(a);
        map(s).moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
        // settle() is expected to wait for the lookup so Done returns the looked-up address.
        MapJobsTest.settle();   // the centre's address is looked up on a worker thread
        returnAddress(a, s);
    }

    static SetAddressActivity openSetAddress(Activity a) {
        // peek leaves the queued intent in place, so returnAddress can later take it with
        // getNextStartedActivityForResult.
        Intent open = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(SetAddressActivity.class.getName(), open.getComponent().getClassName());
        // Building the screen with the same intent keeps any extras the add screen passed.
        SetAddressActivity s = Robolectric.buildActivity(SetAddressActivity.class, open).setup().get();
        Session.idle();
        return s;
    }

    static void returnAddress(Activity a, SetAddressActivity s) {
        shadowOf(s).clickMenuItem(R.id.done);
        assertTrue(s.isFinishing());
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        // receiveResult needs the original intent to match its request code and reach the add
        // screen's onActivityResult.
        shadowOf(a).receiveResult(open.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        Session.idle();
    }

    static String submit(Activity a) {
        // Without the reset an older toast could be returned when this click shows none.
        ShadowToast.reset();
        a.findViewById(R.id.btn_submit).performClick();
        Session.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static GoogleMap map(SetAddressActivity s) {
        return ((SupportMapFragment) s.getSupportFragmentManager().findFragmentById(R.id.map)).peekMap();
    }

    static ListAdapter waitForSuggestions(AutoCompleteTextView field) throws InterruptedException {
        // Polls up to 200 times about 10 ms apart, roughly two seconds, and stops as soon as the
        // adapter has a row. Idling each round lets main-thread deliveries land.
        for (int i = 0; i < 200 && field.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            Session.idle();
        }
        assertTrue("the places stand-in suggests something", field.getAdapter().getCount() > 0);
        return field.getAdapter();
    }

    static View row(ListView list) {
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row view, whose buttons the tests
        // click.
        return list.getAdapter().getView(0, null, list);
    }

    static DataSnapshot ownRow(DataSnapshot table) {
        // New rows get push keys starting with "-", while seed rows have named keys.
        for (DataSnapshot row : table.getChildren()) if ("user_ama".equals(row.child("uid").getValue()) && row.getKey().startsWith("-")) return row;
        throw new AssertionError("no new row of user_ama in " + table.getKey());
    }

    static DataSnapshot read(String path) {
        DataSnapshot found = Session.read(path);
        // Session.read gives null when the read was cancelled or never delivered during idle().
        assertNotNull(found);
        return found;
    }
}
