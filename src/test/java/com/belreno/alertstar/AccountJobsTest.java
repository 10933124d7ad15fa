/*
 * Account tests drive the whole app on Robolectric through AppHost, which launches screens, clicks
 * views by id, types text, answers permission and outside requests and moves time, while
 * LocalBackend records texted SMS and Session resets, reads and signs in to the local database.
 * Every test starts from setUp, so each one begins with a fresh session, an empty stored sign-in
 * phone and a new host. The helpers bring a test to a common state: launchToLogin for the login
 * screen, signedInOnMap for the map of user_ama, choosePhotoAndName for a filled sign-up form.
 * Tests check screen names, toasts, view states and the values written to the database.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.host.AppHost;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.LocalBackend;

/** Account jobs: start, permissions, terms, sign-in, sign-up, session, logout, delete, name, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Replaced in setUp before every test, so no test sees the screens of another.
     */
    AppHost host;

    @Before
    public void setUp() {
        Session.fresh();
        // Clears the stored sign-in phone so that no test starts with a phone left over from an
        // earlier test.
        App.setPreference(App.auth_phone, "");
        host = new AppHost();
    }

    /** Past the permission screen (App_status 1), as after a first run. */
    void launchToLogin() {
        App.setPreferenceInt(App.App_status, 1);
        host.launch();
        // Fails here if the launch goes anywhere else, so the tests that use this helper do not
        // fail later for an unclear reason.
        assertEquals("LoginActivity", host.screenName());
    }

    Object db(String path) {
        // Returns the raw stored value: an object node comes back as a Map<String, Object> and a
        // whole number as a Long, which is why the tests compare with 1L and 0L.
        return Session.read(path).getValue();
    }

    String lastSmsCode() {
        List<LocalBackend.Sms> sent = LocalBackend.sentSms();
        // Takes the newest SMS; if none was sent, get(-1) throws instead of returning a code.
        String text = sent.get(sent.size() - 1).text;
        // Finds the first run of exactly six digits with word boundaries on both sides, so in
        // "code 482913." it returns "482913", while a seven-digit run does not match.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b\\d{6}\\b").matcher(text);
        // The SMS text is the failure message, so a message with no code shows what was sent.
        assertTrue(text, m.find());
        return m.group();
    }

    String dialogText() {
        // Gives the text on the current screen, which the tests search by substring for dialog
        // messages.
        return host.screen();
    }

    @Test
    public void offlineStartWaitsOnSplashThenGoesOnWhenNetworkReturns() {
        host.network(false);
        host.launch();
        assertEquals("SplashActivity", host.screenName());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.txt_network_disabled).getVisibility());
        host.network(true);
        assertEquals("PermissionActivity", host.screenName());
        // The splash registers a network callback on App, and this checks that the callback is
        // gone once the splash moves on.
        assertNull(App.networkChangeCallbackSplash); // the finished splash is not kept
        assertTrue(App.ediaSMSUrl.endsWith("/sms"));
    }

    @Test
    public void eachGrantMarksItsRowAndAllThreeOpenLogin() {
        host.launch();
        host.answerPermissions(true); // notifications, asked on create
        host.click("ly_contact");
        // A denied grant shows the toast and keeps the continue button hidden until every
        // permission is given.
        host.answerPermissions(false);
        assertEquals("Please allow this permission to use the app.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, host.top().findViewById(R.id.btn_continue).getVisibility());
        host.click("ly_contact");
        host.answerPermissions(true);
        host.click("ly_location");
        // Location and background location first show an explanation dialog, and the system
        // request comes only after Ok.
        host.tap("Ok");
        host.answerPermissions(true);
        host.click("ly_bg_location");
        host.tap("Ok");
        host.answerPermissions(true);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.txt_allowed_bg_location).getVisibility());
        host.click("btn_continue");
        assertEquals("LoginActivity", host.screenName());
    }

    @Test
    public void privacyButtonShowsThePrivacyPageAndTermsTheTerms() {
        launchToLogin();
        host.click("btn_privacy");
        assertEquals("file:///android_asset/privacy_en.html", ((WebView) host.find("webview")).getUrl());
        host.click("btn_close");
        host.click("btn_terms");
        assertEquals("file:///android_asset/terms_en.html", ((WebView) host.find("webview")).getUrl());
    }

    @Test
    public void textedCodeSignsInAndFindsTheRegisteredPhone() {
        launchToLogin();
        // a registered number that is not one of the app's test numbers, so a code is texted
        MyUtils.mDatabase.child(MyUtils.tbl_user).child("user_ama").child("phone").setValue("2250101010101");
        // The spaces are dropped and the country prefix 225 is added, so "01 01 01 01 01" becomes
        // "2250101010101", the phone stored above.
        host.type("edit_phone", "01 01 01 01 01");
        host.click("btn_signin");
        LocalBackend.Sms sms = LocalBackend.sentSms().get(LocalBackend.sentSms().size() - 1);
        assertEquals(List.of("2250101010101"), sms.to);
        host.type("edit_code", "159357"); // no code but the texted one passes
        assertEquals("The verification code is incorrect.", ShadowToast.getTextOfLatestToast());
        host.type("edit_code", "000000");
        assertEquals("The verification code is incorrect.", ShadowToast.getTextOfLatestToast());
        host.type("edit_code", lastSmsCode());
        assertEquals("TabActivity", host.screenName());
        assertEquals("user_ama", MyUtils.cur_user.uid);
    }

    @Test
    public void everyNumberIsTextedARandomCode() {
        launchToLogin();
        // This number is not registered, so the SMS is sent but the code later leads to sign-up
        // rather than the map.
        host.type("edit_phone", "1234567880");
        host.click("btn_signin");
        String sent = lastSmsCode();
        if (sent.equals("123456")) { // one chance in a million: a second code
            host.click("btn_close");
            host.click("btn_signin");
            sent = lastSmsCode();
        }
        // A code is six random digits, so any fixed guess matches one time in 10^6, and the retry
        // above keeps the test from failing on that one draw.
        assertNotEquals("123456", sent);
        host.type("edit_code", "123456");
        assertEquals("The verification code is incorrect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidNumberUnknownNumberAndGatewayError() {
        launchToLogin();
        // Two digits are too few for a number, so no SMS is sent and the toast asks again.
        host.type("edit_phone", "12");
        host.click("btn_signin");
        assertEquals("Please enter your mobile number.", ShadowToast.getTextOfLatestToast());

        host.type("edit_phone", "0701234567");
        host.click("btn_signin");
        host.type("edit_code", lastSmsCode());
        assertEquals("SignupActivity", host.screenName());
        // The normalized number is handed to sign-up as the "phone" extra: "0701234567" becomes
        // "2250701234567".
        assertEquals("2250701234567", host.top().getIntent().getStringExtra("phone"));

        host.back();
        // A wrong gateway password makes the gateway return an error, which the app shows in a
        // dialog instead of the code screen.
        App.ediaSMSPassword = "wrong";
        host.type("edit_phone", "0701234567");
        host.click("btn_signin");
        assertTrue(dialogText(), dialogText().contains("SMS API Error"));
    }

    @Test
    public void afterTimeOutTheResentCodeIsTheOneThatSignsIn() {
        launchToLogin();
        host.type("edit_phone", "0701234567");
        host.click("btn_signin");
        String first = lastSmsCode();
        // After 59 seconds the code screen still shows, and the loop below waits up to 30 more
        // seconds one at a time for the time-out.
        host.passRealTime(Duration.ofSeconds(59));
        assertTrue(dialogText(), dialogText().contains("Verification code"));
        // the countdown runs on a timer thread of real seconds; a busy machine may lag a little
        for (int s = 0; s < 30 && !dialogText().contains("Time out"); s++) host.passRealTime(Duration.ofSeconds(1));
        assertTrue(dialogText(), dialogText().contains("Time out"));
        host.click("btn_resend");
        String resent = lastSmsCode();
        // If the resent code equals the first one, the test could not tell which code signed in,
        // so it stops without checking.
        if (resent.equals(first)) return; // one chance in a million
        host.type("edit_code", resent);
        assertEquals("SignupActivity", host.screenName());
    }

    /** On the sign-up screen: a picture from the gallery, cropped, and the name Yao Konan. */
    void choosePhotoAndName() {
        host.click("ly_photo");
        host.answerPermissions(true);
        host.tap("Gallery");
        // The pick request is answered with no data before the crop step.
        host.answerOutside("pick", null);
        host.tap("Crop");
        host.type("edit_name", "Yao Konan");
    }

    @Test
    public void signUpUploadsThePhotoAndWritesTheUser() {
        launchToLogin();
        host.type("edit_phone", "0701234567");
        host.click("btn_signin");
        host.type("edit_code", lastSmsCode());
        host.click("btn_signup");
        // Without a photo the sign-up button does nothing, even with a verified phone.
        assertEquals("SignupActivity", host.screenName()); // no photo yet: nothing happens
        choosePhotoAndName();
        host.click("btn_signup");
        assertEquals("TabActivity", host.screenName());
        User me = MyUtils.cur_user;
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = (Map<String, Object>) db(MyUtils.tbl_user + "/" + me.uid);
        assertEquals(me.uid, stored.get("uid"));
        assertEquals("Yao Konan", stored.get("name"));
        assertEquals("2250701234567", stored.get("phone"));
        assertEquals(1L, stored.get("state"));
        // state 1 marks an enabled account, and the photo field holds the address of the uploaded
        // picture under /storage/user/.
        assertTrue(stored.get("photo").toString(), stored.get("photo").toString().contains("/storage/user/"));
    }

    @Test
    public void failedPhotoUploadLetsTheUserTryAgain() {
        launchToLogin();
        host.type("edit_phone", "0701234567");
        host.click("btn_signin");
        host.type("edit_code", lastSmsCode());
        choosePhotoAndName();
        SignupActivity signup = (SignupActivity) host.top();
        // Deleting the cropped file, one row, makes the upload fail when sign-up is pressed.
        assertEquals(1, signup.getContentResolver().delete(signup.user_photo, null, null)); // the cropped picture is gone
        host.click("btn_signup");
        assertEquals("SignupActivity", host.screenName());
        // After the failed upload the progress dialog is closed and the button enabled again, so
        // the user can retry.
        assertFalse(signup.progressDialog.isShowing());
        assertTrue(signup.btn_signup.isEnabled());
    }

    @Test
    public void registeredUserEntersWithPresenceAndTheStoredUserKeepsItsKey() {
        Session.signIn("user_ama");
        // Both the saved user and the in-memory one are cleared, so the launch must load user_ama
        // from the database.
        UserManager.clearUser(RuntimeEnvironment.getApplication());
        MyUtils.cur_user = null;
        host.launch(); // signed in: the splash goes through App.goToMainPage
        assertEquals("TabActivity", host.screenName());
        assertEquals(1L, db("tbl_user/user_ama/status"));
        assertNotNull(db("tbl_user/user_ama/token"));
        // The saved cur_user preference holds the user as JSON, and its uid must still be the
        // database key user_ama.
        assertEquals("user_ama", new com.google.gson.Gson().fromJson(RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_prefs", 0).getString("cur_user", null), User.class).uid);
        // Going offline runs the writes registered with onDisconnect, which set status back to 0.
        FirebaseDatabase.getInstance().goOffline(); // the connection ends: onDisconnect writes run
        assertEquals(0L, db("tbl_user/user_ama/status"));
    }

    @Test
    public void unknownPhoneGoesBackToLoginAndDisabledAccountIsWarned() {
        Session.signIn("user_ama");
        App.setPreference(App.auth_phone, "225999999999");
        host.launch();
        assertEquals("LoginActivity", host.screenName());
        assertEquals("You are not registered. Please sign up.", ShadowToast.getTextOfLatestToast());
        // The unknown phone is removed from the preferences, and the check expects the stored
        // empty string rather than the given default.
        assertEquals("", App.readPreference(App.auth_phone, "x"));

        // state 0 disables user_kofi, so signing in with that user's number stops on the login
        // screen with a dialog that mentions the administrator.
        MyUtils.mDatabase.child("tbl_user/user_kofi/state").setValue(0);
        host.type("edit_phone", "100000002");
        host.click("btn_signin");
        assertEquals("LoginActivity", host.screenName());
        assertTrue(dialogText(), dialogText().contains("administrator"));
        // No user is kept after the refusal.
        assertNull(MyUtils.cur_user);
    }

    void signedInOnMap() {
        Session.signIn("user_ama");
        host.launch();
        assertEquals("TabActivity", host.screenName());
    }

    @Test
    public void logoutFromSettingsSignsOutAndOpensLogin() {
        signedInOnMap();
        host.click("ly_settings");
        host.click("ly_logout");
        // Cancel leaves the user signed in on the account screen.
        host.tap("Cancel");
        assertEquals("AccountActivity", host.screenName());
        host.click("ly_logout");
        host.tap("Ok");
        assertEquals("LoginActivity", host.screenName());
        assertNull(MyUtils.auth.getCurrentUser());
        assertNull(MyUtils.cur_user);
        // Logout ends the authenticated session, clears the in-memory user and writes status 0.
        assertEquals(0L, db("tbl_user/user_ama/status"));
    }

    @Test
    public void deleteFromSettingsDisablesTheAccount() {
        signedInOnMap();
        host.click("ly_settings");
        host.click("ly_delete_acc");
        host.tap("Ok");
        assertEquals("LoginActivity", host.screenName());
        // Deleting the account keeps the user record and sets state to 0, the same value that
        // blocks sign-in in the disabled-account test.
        assertEquals(0L, db("tbl_user/user_ama/state"));
    }

    @Test
    public void nameChangeRefusesBlankAndSavesTheNewName() {
        signedInOnMap();
        host.click("ly_settings");
        host.click("img_edit");
        // A name of only spaces is refused and the stored name stays unchanged.
        host.type("edit_name", "   ");
        host.click("btn_save");
        assertEquals("NameChangeActivity", host.screenName());
        assertEquals("Ama Kouassi", db("tbl_user/user_ama/name"));
        host.type("edit_name", " Ama K. ");
        host.click("btn_save");
        assertEquals("AccountActivity", host.screenName());
        // The name is trimmed before saving, so " Ama K. " is stored and shown as "Ama K.".
        assertEquals("Ama K.", db("tbl_user/user_ama/name"));
        assertEquals("Ama K.", ((TextView) host.find("txt_name")).getText().toString());
        assertEquals("Your name has been changed successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSwitchIsSavedAndShown() {
        signedInOnMap();
        host.click("ly_settings");
        host.click("ly_notification");
        host.click("switch_geofence");
        // Each read passes the default opposite to the expected value, so it passes only if the
        // switch really wrote the preference.
        assertFalse(App.readPreferenceBool(MyUtils.PUSH_GEOFENCE, true));
        assertEquals("Geofence notification disabled", ((TextView) host.find("txt_geofence")).getText().toString());
        host.click("switch_geofence");
        assertTrue(App.readPreferenceBool(MyUtils.PUSH_GEOFENCE, false));
    }
}
