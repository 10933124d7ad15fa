/*
 * Tests the family features under Robolectric. The family screen sorts tbl_friend records into
 * members, invitations to the signed-in user and that user's own requests, and gives each row an
 * action sheet. The add screen checks a number, filters device contacts and texts invitations
 * through an SMS gateway. The tracking screen groups location history by day into markers and a
 * route. Each test builds an activity, calls Session.idle between steps, then asserts on views,
 * toasts, dialogs, records read back, and pushes or SMS captured by LocalBackend. The helpers at
 * the end seed records, open sheets, press confirmation buttons and poll for background answers.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.LocalBackend;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.host.HostContacts;
import com.belreno.alertstar.host.HostGeocoder;
import com.belreno.alertstar.model.LocationHistory;
import com.belreno.alertstar.model.User;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DeniedReads;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Family jobs: the family screen, its sheet actions, adding by phone or contacts, SMS invites, tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class FamilyJobsTest {

    /**
     * Runs before every test, so each one starts from Session.fresh with user_ama signed in. Some
     * contact tests add to or clear HostContacts.CONTACTS after this install runs.
     */
    @Before
    public void setUp() {
        Session.fresh();
        Session.signIn("user_ama");
        HostContacts.install();
    }

    // ----- FriendsActivity -----

    @Test
    public void familyScreenShowsFamilyRequestsAndInvitationsWithTheirSheets() {
        // The assertions below rely on the seeded data: friend_1 is an accepted member, friend_2
        // is an invitation still at state 1, and the signed-in user has no outgoing requests.
        FriendsActivity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        assertEquals("You have 1 member", text(a, R.id.txt_friends_count));
        assertEquals(Arrays.asList("+225100000002"), phones(a.ly_family));
        assertEquals(Arrays.asList("+225070000003"), phones(a.ly_invited));
        // The requested section holds one placeholder row. That row has no txt_phone view, so
        // phones() skips it and returns an empty list.
        assertEquals(1, a.ly_requested.getChildCount());          // the "no members" row
        assertTrue(phones(a.ly_requested).isEmpty());
        // The invitations title animates while an invitation is pending. The accept test shows it
        // stopping once none are left.
        assertTrue(((AnimationDrawable) a.ly_invited_title.getBackground()).isRunning());

        // shownActions reports visible actions in the fixed order of its ids array, so a member
        // row offering chat, track and delete reads "chat track delete".
        Dialog sheet = openSheet(a.ly_family, 0);
        assertEquals("chat track delete", shownActions(sheet));
        sheet.dismiss();
        assertEquals("accept reject", shownActions(openSheet(a.ly_invited, 0)));
    }

    @Test
    public void familyLoadsAfterTheProcessWasRecreatedAndIsNoLongerRedrawnOnceClosed() {
        // With cur_user cleared, the activity has to load the signed-in user by itself before it
        // can list the family.
        MyUtils.cur_user = null;                    // the process was recreated
        ActivityController<FriendsActivity> c = Robolectric.buildActivity(FriendsActivity.class).setup();
        Session.idle();
        assertEquals("You have 1 member", text(c.get(), R.id.txt_friends_count));
        // The activity is destroyed before the record changes. The count must stay "1 member", so
        // no listener may redraw the closed screen.
        c.pause().stop().destroy();
        put("tbl_friend/friend_2/state", 2);        // Awa's invitation accepted elsewhere
        assertEquals("You have 1 member", text(c.get(), R.id.txt_friends_count));
    }

    @Test
    public void acceptingAnInvitationMakesTheInviterFamily() {
        FriendsActivity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        // Accept first opens a confirmation dialog. confirm() presses its positive button, which
        // moves friend_2 from state 1 (pending) to 2 (accepted).
        openSheet(a.ly_invited, 0).findViewById(R.id.ly_accept).performClick();
        confirm();
        assertEquals(2L, read("tbl_friend/friend_2/state"));
        // An invitation's toast names the number without its plus sign. A member's toast uses the
        // display name, as the delete tests show.
        assertEquals("225070000003 has been accepted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("You have 2 members", text(a, R.id.txt_friends_count));
        assertFalse(((AnimationDrawable) a.ly_invited_title.getBackground()).isRunning());
    }

    @Test
    public void rejectRemovesOnlyTheInvitationToMeAndCancelKeepsIt() {
        // friend_x is an invitation between two other users. Rejecting must delete only the record
        // addressed to the signed-in user.
        put("tbl_friend/friend_x", friend("user_awa", "user_kofi", 1));
        FriendsActivity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        Dialog sheet = openSheet(a.ly_invited, 0);
        sheet.findViewById(R.id.ly_reject).performClick();
        Session.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Session.idle();
        assertNotNull(read("tbl_friend/friend_2"));

        // The same sheet is reused after the cancel, and this time the positive button goes
        // through.
        sheet.findViewById(R.id.ly_reject).performClick();
        confirm();
        assertNull(read("tbl_friend/friend_2"));
        assertNotNull(read("tbl_friend/friend_x"));
        assertEquals("225070000003 has been rejected successfully!", ShadowToast.getTextOfLatestToast());
        // Once the only invitation is gone, the section keeps just its placeholder row: one child
        // and no phones.
        assertEquals(1, a.ly_invited.getChildCount());
        assertTrue(phones(a.ly_invited).isEmpty());
    }

    @Test
    public void removingAMemberDeletesTheFamilyRecord() {
        FriendsActivity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        openSheet(a.ly_family, 0).findViewById(R.id.ly_delete).performClick();
        confirm();
        assertNull(read("tbl_friend/friend_1"));
        assertEquals("Kofi Yao has been deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("You have no members", text(a, R.id.txt_friends_count));
    }

    @Test
    public void deleteWithdrawsMyRequestAndRemovesFamilyIJoinedByInvitation() {
        // Setting state 1 on friend_1 moves that record into the requested section. State 2 on
        // friend_2 moves the invitation into the family section.
        put("tbl_friend/friend_1/state", 1);       // Ama's request to Kofi still pending
        put("tbl_friend/friend_2/state", 2);       // Ama accepted Awa's invitation
        FriendsActivity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        openSheet(a.ly_requested, 0).findViewById(R.id.ly_delete).performClick();
        confirm();
        assertNull(read("tbl_friend/friend_1"));
        assertEquals("Your request has been deleted successfully!", ShadowToast.getTextOfLatestToast());

        // After the request is withdrawn, family row 0 is the accepted invitation, so deleting it
        // leaves no members.
        openSheet(a.ly_family, 0).findViewById(R.id.ly_delete).performClick();
        confirm();
        assertNull(read("tbl_friend/friend_2"));
        assertEquals("Awa Traore has been deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("You have no members", text(a, R.id.txt_friends_count));
    }

    @Test
    public void aDeniedAcceptRejectOrDeleteClosesTheWaitAndSaysWhy() {
        FriendsActivity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        // MyUtils.mDatabase is static. The DeniedReads wrapper is swapped in, and the finally
        // block puts the real reference back before the closing reads.
        DatabaseReference database = MyUtils.mDatabase;
        MyUtils.mDatabase = new DeniedReads(database);
        try {
            // Each pair holds a section selector (0 for invitations, 1 for family) and the action
            // to press. The invitation can be both accepted and rejected because each denied
            // attempt leaves it in place.
            int[][] steps = {{0, R.id.ly_accept}, {0, R.id.ly_reject}, {1, R.id.ly_delete}};
            for (int[] step : steps) {
                // The count taken before each step proves that this step raised a new toast,
                // rather than the previous step's toast still matching.
                int shown = ShadowToast.shownToastCount();
                openSheet(step[0] == 0 ? a.ly_invited : a.ly_family, 0).findViewById(step[1]).performClick();
                confirm();
                assertFalse(a.progressDialog.isShowing());
                assertTrue(ShadowToast.shownToastCount() > shown);
                assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            MyUtils.mDatabase = database;
        }
        // After the three denied writes, the invitation is still pending and the member record
        // still exists.
        assertEquals(1L, read("tbl_friend/friend_2/state"));
        assertNotNull(read("tbl_friend/friend_1"));
    }

    @Test
    public void resendingARequestOnlyPushesTheInvitationAgain() {
        put("tbl_friend/friend_1/state", 1);
        FriendsActivity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        // sentPushes may already hold pushes from earlier steps. The count taken here is the index
        // of the first new push, and until() waits for it because the push goes out on background
        // HTTP.
        int pushes = LocalBackend.sentPushes().size();
        Dialog sheet = openSheet(a.ly_requested, 0);
        assertEquals("resend delete", shownActions(sheet));
        sheet.findViewById(R.id.ly_resend).performClick();
        until(() -> LocalBackend.sentPushes().size() > pushes);
        LocalBackend.Push push = LocalBackend.sentPushes().get(pushes);
        assertEquals("device-token-kofi", push.token);
        assertEquals(MyUtils.PUSH_INVITE, push.type);
        assertEquals("Family invitation from Ama Kouassi", push.title);
        assertEquals("Your request has been sent to this number!", ShadowToast.getTextOfLatestToast());
        // Resending leaves the request record at state 1 and closes the sheet.
        assertEquals(1L, read("tbl_friend/friend_1/state"));
        assertFalse(sheet.isShowing());
    }

    // ----- AddFriendActivity -----

    @Test
    public void addingARegisteredNumberSendsARequestAndAPush() {
        // The new user's phone is stored with the country code and no plus sign, which is how the
        // searched national number must match it.
        put("tbl_user/user_yaw", user("Yaw Mensah", "225100000009", "device-token-yaw"));
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Session.idle();
        int pushes = LocalBackend.sentPushes().size();
        search(a, "100000009");
        assertEquals("\ud83d\ude42 This person is available", a.txt_available_phone.getText().toString());
        assertEquals("Add", a.btn_search.getText().toString());

        // After an "available" answer, btn_search reads "Add". Pressing it and confirming writes a
        // request and pushes to the found user's token, and the button then reads "Search" again.
        a.btn_search.performClick();
        confirm();
        until(() -> LocalBackend.sentPushes().size() > pushes);
        Map<?, ?> friends = (Map<?, ?>) read("tbl_friend");
        // Three records means the two seeded ones plus the new request. The new state is compared
        // as 1L because numbers read back as Long.
        assertEquals(3, friends.size());
        assertTrue(friends.values().contains(friend("user_ama", "user_yaw", 1L)));
        assertEquals("Your request has been sent to this number!", ShadowToast.getTextOfLatestToast());
        assertEquals("device-token-yaw", LocalBackend.sentPushes().get(pushes).token);
        assertEquals("Search", a.btn_search.getText().toString());

        // Searching the same number again now finds the outgoing request just written.
        search(a, "100000009");
        assertEquals("\u26a0\ufe0f You already added this number", a.txt_available_phone.getText().toString());
    }

    @Test
    public void searchTellsOwnFamilyInvitedUnknownAndInvalidNumbersApart() {
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Session.idle();
        // The cases cover, in order, the signed-in user's own number, a family member, the
        // inviter, and an unregistered number. None of them turns the button into "Add".
        String[][] cases = {
                {"100000001", "\u26a0\ufe0f This is your number"},
                {"100000002", "\u26a0\ufe0f This is already your friend"},
                {"070000003", "\u26a0\ufe0f You already got invitation from this number"},
                {"100000077", "\ud83d\ude45 This person is not registered"},
        };
        for (String[] c : cases) {
            search(a, c[0]);
            assertEquals(c[1], a.txt_available_phone.getText().toString());
            assertEquals("Search", a.btn_search.getText().toString());
        }
        // The SMS row appears only after the last, unregistered case, and it shows the full
        // international number.
        assertEquals(View.VISIBLE, a.ly_send_sms.getVisibility());
        assertEquals("+225100000077", a.txt_sms_number.getText().toString());

        // Editing the field hides both the earlier answer and the SMS row. Searching the short
        // input then shakes the field and shows no answer.
        a.edit_phone.setText("12");                 // editing hides the answer and the SMS row
        assertEquals(View.GONE, a.txt_available_phone.getVisibility());
        assertEquals(View.GONE, a.ly_send_sms.getVisibility());
        a.btn_search.performClick();
        assertNotNull(a.edit_phone.getAnimation());   // shaken
        assertEquals(View.GONE, a.txt_available_phone.getVisibility());
    }

    @Test
    public void pickingAContactPutsItsNationalNumberInThePhoneField() {
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Session.idle();
        ListView list = a.listView;
        assertEquals(4, list.getAdapter().getCount());  // Kofi, Yaw, Grandma's two numbers; Plumber has none
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Kofi Yao", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("K", ((TextView) row.findViewById(R.id.txt_avatar)).getText().toString());
        // Selecting a contact puts the number without its country code into the field and sets the
        // picker to 225.
        row.findViewById(R.id.btn_select).performClick();
        assertEquals("100000002", a.edit_phone.getText().toString());
        assertEquals("225", a.txt_countryCode.getSelectedCountryCode());
    }

    @Test
    public void contactsWithABadNumberOrNoNameStillListAndEachAvatarKeepsItsNamesColour() {
        // Head insertion still leaves the first contact at adapter position 0, as the rows fetched
        // below show.
        HostContacts.CONTACTS.add(0, new String[]{"Voicemail", "+225 1234567890123456789"}); // too long to parse
        HostContacts.CONTACTS.add(new String[]{"", "+225 100 000 012"});
        HostContacts.CONTACTS.add(new String[]{null, "+225 100 000 013"});
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Session.idle();
        ListView list = a.listView;
        assertEquals(6, list.getAdapter().getCount());
        View kofi = list.getAdapter().getView(0, null, list);
        View yaw = list.getAdapter().getView(1, null, list);
        // The contact with an empty name gets an empty avatar initial.
        assertEquals("", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.txt_avatar)).getText().toString());
        // Building the row for the contact with a null name must not throw.
        list.getAdapter().getView(5, null, list);
        // The colours are compared only after other rows have been built, so each avatar must keep
        // the colour of its own name, not the colour of the last row drawn.
        assertEquals(MyUtils.getColorByName("Kofi Yao"), ((ColorDrawable) kofi.findViewById(R.id.ly_avatar).getBackground()).getColor());
        assertEquals(MyUtils.getColorByName("Yaw Mensah"), ((ColorDrawable) yaw.findViewById(R.id.ly_avatar).getBackground()).getColor());
        // The filter ignores case: "kofi" leaves one row.
        a.edit_contact.setText("kofi");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void contactFilterMatchesNameOrNumberAndShowsTheEmptyState() {
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Session.idle();
        // Upper-case "GRAND" matches both numbers of the same contact. "000 009" matches a number
        // written with spaces.
        a.edit_contact.setText("GRAND");
        assertEquals(2, a.listView.getAdapter().getCount());
        a.edit_contact.setText("000 009");
        assertEquals(1, a.listView.getAdapter().getCount());
        a.edit_contact.setText("zzz");
        assertEquals(View.VISIBLE, a.ly_no_users.getVisibility());
        assertEquals(View.GONE, a.listView.getVisibility());
        // Clearing the filter restores all four rows and the list view.
        a.edit_contact.setText("");
        assertEquals(4, a.listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.listView.getVisibility());

        // With no contacts at all, the new activity shows the empty state right after setup.
        HostContacts.CONTACTS.clear();                // a phone without contacts
        AddFriendActivity empty = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.ly_no_users.getVisibility());
        assertEquals(View.GONE, empty.listView.getVisibility());
    }

    @Test
    public void invitingAnUnregisteredNumberTextsItThroughTheGateway() {
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Session.idle();
        // The SMS is sent over background HTTP, so the test waits until the row hides. The
        // recipient is written with the country code and no plus sign.
        int sent = LocalBackend.sentSms().size();
        search(a, "100000077");
        a.ly_send_sms.performClick();
        confirm();
        until(() -> a.ly_send_sms.getVisibility() == View.GONE);
        LocalBackend.Sms sms = LocalBackend.sentSms().get(sent);
        assertEquals(Arrays.asList("225100000077"), sms.to);
        assertTrue(sms.text.contains("You are invited from Ama Kouassi"));
        assertTrue(sms.text.contains("https://play.google.com/store/apps/details?id=com.belreno.alertstar"));
        assertEquals("Your invitation SMS has been sent successfully", ShadowToast.getTextOfLatestToast());
        // The row is enabled again once the send has finished.
        assertTrue(a.ly_send_sms.isEnabled());
    }

    @Test
    public void gatewayErrorShowsTheAlertAndReenablesTheRow() {
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Session.idle();
        search(a, "123456789012345");               // 18 digits with the country code: the gateway refuses it
        a.ly_send_sms.performClick();
        confirm();
        // After a refused send, the row stays visible and is enabled again, and an alert shows the
        // gateway's error text.
        until(() -> a.ly_send_sms.isEnabled());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Invalid recipient 225123456789012345", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, a.ly_send_sms.getVisibility());

        // App.ediaSMSUrl is pointed at another LocalBackend path. The alert then shows that path's
        // "Not found" answer instead of a gateway result.
        App.ediaSMSUrl = LocalBackend.baseUrl() + "/storage/sms";   // a gateway answering without OK: or ERROR:
        a.ly_send_sms.performClick();
        confirm();
        until(() -> a.ly_send_sms.isEnabled() && !a.progressDialog.isShowing());
        assertEquals("Not found", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    // ----- FamilyTrackActivity -----

    @Test
    public void trackingShowsEachDaysVisitsAsMarkersWithTimeRangesAndARoute() {
        // Today gets four records and yesterday one. The first three share one marker, because
        // gaps of 5 and 10 minutes stay within the ten-minute merge, so the title becomes "09:00
        // AM ~ 09:15 AM". The 10:30 record gets its own marker.
        fix(0, "09:00", 5.3601, -4.0083);
        fix(0, "09:05", 5.3601, -4.0083);
        fix(0, "09:15", 5.36012, -4.0083);      // same 50 m cell
        fix(0, "10:30", 5.3237, -4.0195);
        fix(1, "18:00", 5.2955, -4.0052);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Session.idle();
        openSheet(friends.ly_family, 0).findViewById(R.id.ly_track).performClick();
        // The track action starts FamilyTrackActivity, and that same intent is used to build the
        // activity under test.
        Intent track = shadowOf(friends).getNextStartedActivity();
        FamilyTrackActivity a = Robolectric.buildActivity(FamilyTrackActivity.class, track).setup().get();
        Session.idle();
        GoogleMap map = a.mapFragment.peekMap();
        assertEquals("Kofi Yao has 2 days history tracked", text(a, R.id.txt_history));
        // The visit count uses today's four raw records, while the route has two markers joined by
        // a two-point polyline.
        assertEquals("Kofi Yao has 4 trackings", text(a, R.id.txt_visited));
        assertEquals("Today", text(a, R.id.txt_sel_date));
        assertEquals(Arrays.asList("09:00 AM ~ 09:15 AM", "10:30 AM"), routeTitles(map));
        assertEquals(2, map.getPolylines().get(0).getPoints().size());

        // img_back steps back one day. The old markers and polyline are replaced, and a single
        // marker draws no line.
        a.findViewById(R.id.img_back).performClick();
        Session.idle();
        assertEquals("Yesterday", text(a, R.id.txt_sel_date));
        assertEquals("Kofi Yao has 1 tracking", text(a, R.id.txt_visited));
        assertEquals(Arrays.asList("06:00 PM"), routeTitles(map));   // the day before's markers are gone
        assertTrue(map.getPolylines().isEmpty());

        // Two days back there is no data, so no markers are shown and the camera returns to
        // MyUtils.basePos.
        a.findViewById(R.id.img_back).performClick();
        Session.idle();
        assertEquals("Kofi Yao has no tracking", text(a, R.id.txt_visited));
        assertTrue(routeTitles(map).isEmpty());
        assertEquals(MyUtils.basePos, map.getCameraPosition().target);
    }

    @Test
    public void routeMarkerWindowShowsItsOwnAddressOnceFound() {
        // Clicking a route marker looks up its address through the HostGeocoder shadow set in
        // @Config, with progressDialog showing until the answer comes.
        fix(0, "09:00", 5.3601, -4.0083);
        fix(0, "10:30", 5.3237, -4.0195);
        FamilyTrackActivity a = track(kofi());
        GoogleMap map = a.mapFragment.peekMap();
        List<Marker> route = new ArrayList<>();
        for (Marker m : map.getMarkers()) if ("route".equals(m.getSnippet())) route.add(m);
        map.performMarkerClick(route.get(0));
        until(() -> !a.progressDialog.isShowing());
        // The TextView is taken from the first marker's window, yet it changes when the second
        // marker is clicked. Both markers therefore draw into one shared info-window view.
        TextView address = route.get(0).getInfoWindowView().findViewById(R.id.address);
        assertEquals("Cocody, Abidjan", address.getText().toString());
        map.performMarkerClick(route.get(1));
        // The view is cleared when the second marker is clicked, so it never shows the previous
        // marker's address while the lookup runs.
        assertEquals("", address.getText().toString());         // not the last marker's address
        until(() -> !a.progressDialog.isShowing());
        assertEquals("Plateau, Abidjan", address.getText().toString());
        // An address already found is drawn at once, without showing the progress dialog.
        map.performMarkerClick(route.get(0));
        assertFalse(a.progressDialog.isShowing());              // known: drawn at once
        assertEquals("Cocody, Abidjan", address.getText().toString());
    }

    @Test
    public void visitTimesMergeIntoRangesWithGapsOfAtMostTenMinutes() throws Exception {
        FamilyTrackActivity a = track(kofi());
        assertEquals("09:00 AM", a.getTimeStringFromArray(list("09:00 AM")));
        // Each gap is exactly 10 minutes, so 09:00, 09:10 and 09:20 merge into one range.
        assertEquals("09:00 AM ~ 09:20 AM", a.getTimeStringFromArray(list("09:00 AM", "09:10 AM", "09:20 AM")));
        // 09:00 to 09:11 is an 11-minute gap, so 09:00 stands alone. 09:15 joins 09:11 after 4
        // minutes. 11:59 starts its own line, and lines are joined with "\n".
        assertEquals("09:00 AM\n09:11 AM ~ 09:15 AM\n11:59 AM",
                a.getTimeStringFromArray(list("09:00 AM", "09:11 AM", "09:15 AM", "11:59 AM")));
        // The times are compared as clock values, not strings: 11:55 AM to 12:05 PM is a 10-minute
        // gap across noon and merges.
        assertEquals("11:55 AM ~ 12:05 PM", a.getTimeStringFromArray(list("11:55 AM", "12:05 PM")));
    }

    @Test
    public void memberWithoutAnyHistorySaysSo() {
        // No location records are seeded here, so both texts take their "no ..." forms.
        FamilyTrackActivity a = track(kofi());
        assertEquals("Kofi Yao has no history tracked", text(a, R.id.txt_history));
        assertEquals("Kofi Yao has no tracking", text(a, R.id.txt_visited));
        assertTrue(routeTitles(a.mapFragment.peekMap()).isEmpty());
    }

    // ----- helpers -----

    static FamilyTrackActivity track(User user) {
        // Passes the User under the "user" extra that FamilyTrackActivity reads, then idles so the
        // history query has answered before returning.
        FamilyTrackActivity a = Robolectric.buildActivity(FamilyTrackActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("user", user)).setup().get();
        Session.idle();
        return a;
    }

    static User kofi() {
        // Matches the seeded member's uid and push token.
        return new User("user_kofi", "Kofi Yao", "225100000002", "", 1, "device-token-kofi", 1, false, "2026-01-06");
    }

    static ArrayList<String> list(String... times) {
        // Returns a modifiable ArrayList, since getTimeStringFromArray takes that type.
        return new ArrayList<>(Arrays.asList(times));
    }

    static List<String> routeTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Only markers with the "route" snippet count. Newlines in titles become " | " so a
        // multi-line title compares as one string.
        for (Marker m : map.getMarkers()) if ("route".equals(m.getSnippet())) titles.add(m.getTitle().replace("\n", " | "));
        return titles;
    }

    /** Kofi's phone recorded a fix daysAgo days back at hh:mm. */
    static void fix(int daysAgo, String hhmm, double lat, double lng) {
        // Starts from the current time, moves back daysAgo days and sets the hour and minute. hhmm
        // must be exactly "HH:MM", because the minute is read from index 3.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, -daysAgo);
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        at.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        // Writes straight to the database under a new push key, so any listener on the tracking
        // screen sees it like a real upload.
        MyUtils.mDatabase.child(MyUtils.tbl_location_history).push()
                .setValue(new LocationHistory("", "user_kofi", lat, lng, at.getTimeInMillis()));
        Session.idle();
    }

    static void search(AddFriendActivity a, String number) {
        // Setting the text fires the field's watcher before the search click, just as typing
        // would.
        a.edit_phone.setText(number);
        a.btn_search.performClick();
        Session.idle();
    }

    static Dialog openSheet(LinearLayout section, int row) {
        // Clicking a row's ly_cell opens its action sheet, which is then the latest dialog.
        section.getChildAt(row).findViewById(R.id.ly_cell).performClick();
        Session.idle();
        return ShadowDialog.getLatestDialog();
    }

    static String shownActions(Dialog sheet) {
        StringBuilder out = new StringBuilder();
        int[] ids = {R.id.ly_chat, R.id.ly_track, R.id.ly_accept, R.id.ly_reject, R.id.ly_resend, R.id.ly_delete};
        String[] names = {"chat", "track", "accept", "reject", "resend", "delete"};
        for (int i = 0; i < ids.length; i++) {
            if (sheet.findViewById(ids[i]).getVisibility() == View.VISIBLE) out.append(out.length() > 0 ? " " : "").append(names[i]);
        }
        return out.toString();
    }

    static void confirm() {
        // Idles first so the confirmation dialog exists, then idles again so the write and its
        // toast finish.
        Session.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle();
    }

    static List<String> phones(LinearLayout section) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < section.getChildCount(); i++) {
            // Rows without a txt_phone view, such as the placeholders, are skipped.
            TextView phone = section.getChildAt(i).findViewById(R.id.txt_phone);
            if (phone != null) out.add(phone.getText().toString());
        }
        return out;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a record in the stored map form so it can be compared with values read back. state is
     * an Object so a Long can be passed to match what is read.
     */
    static Map<String, Object> friend(String sender, String receiver, Object state) {
        Map<String, Object> f = new HashMap<>();
        f.put("_id", "");
        f.put("sender_id", sender);
        f.put("receiver_id", receiver);
        f.put("state", state);
        return f;
    }

    /**
     * Builds a user record with state 1 and an empty uid and photo.
     */
    static Map<String, Object> user(String name, String phone, String token) {
        Map<String, Object> u = new HashMap<>();
        u.put("uid", "");
        u.put("name", name);
        u.put("phone", phone);
        u.put("photo", "");
        u.put("token", token);
        u.put("state", 1);
        return u;
    }

    static void put(String path, Object value) {
        Session.put(path, value);
    }

    static Object read(String path) {
        // getValue yields a Map for a node, a Long for a number, or null when the path is absent.
        return Session.read(path).getValue();
    }

    /** Runs the main looper until the app's background work (HTTP calls) has answered. */
    static void until(BooleanSupplier done) {
        // Tries at most 200 rounds of 25 ms, about five seconds. It idles once more afterwards and
        // fails with a message if done is still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Session.idle();
            // Restores the interrupt flag instead of swallowing it, and the loop carries on
            // polling.
            try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        Session.idle();
        assertTrue("the background work answered", done.getAsBoolean());
    }
}
