/*
 * Holds app-wide static state and helpers for the whole app, set up once when the process starts.
 * onCreate stores the application context, sets Firebase Auth's language from the device display
 * language, fetches the FCM token into preferences, seeds default settings, and registers two
 * activity-lifecycle trackers and a network callback. The first tracker remembers the resumed
 * activity, so internet availability changes can be routed to the static callback that matches
 * that activity's class. The second tracker counts started activities and writes an online or
 * background status for the signed-in user to the database. goToMainPage looks up the user by the
 * stored phone number and either opens TabActivity or clears the session and returns to
 * LoginActivity. The preference helpers read mContext, so they only work after onCreate has run.
 */
package com.belreno.alertstar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.Alert;
import com.belreno.alertstar.model.LocationHistory;
import com.belreno.alertstar.model.MyGeofence;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.belreno.alertstar.services.AlertCallback;
import com.belreno.alertstar.services.NotificationCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.reflect.TypeToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static com.belreno.alertstar.Utils.MyUtils.FirebaseLogout;
import static com.belreno.alertstar.Utils.MyUtils.auth;
import static com.belreno.alertstar.Utils.MyUtils.cur_user;
import static com.belreno.alertstar.Utils.MyUtils.getDeviceToken;
import static com.belreno.alertstar.Utils.MyUtils.mDatabase;
import static com.belreno.alertstar.Utils.MyUtils.mUser;
import static com.belreno.alertstar.Utils.MyUtils.showAlert;
import static com.belreno.alertstar.Utils.MyUtils.tbl_geo_user;
import static com.belreno.alertstar.Utils.MyUtils.tbl_user;

public class App extends Application {
    /**
     * Number of activities between onActivityStarted and onActivityStopped; the step from 0 to 1
     * marks foreground and the step from 1 to 0 marks background.
     */
    private int activityRefs = 0;
    /**
     * Copied from the last stopped activity so that a recreate (old activity stops, new one
     * starts) reports neither background nor foreground; it is only reassigned on the next stop.
     */
    private boolean changingConfig = false;

    /**
     * One single-method callback type per screen; a screen stores its implementation in the
     * matching static field below to hear networkChanged(true) on onAvailable and
     * networkChanged(false) on onLost.
     */
    public interface NetworkChangeCallbackSplash {
        void networkChanged(boolean available);
    }
    public interface NetworkChangeCallbackTab {
        void networkChanged(boolean available);
    }
    public interface NetworkChangeCallbackLogin {
        void networkChanged(boolean available);
    }
    public interface NetworkChangeCallbackSignup {
        void networkChanged(boolean available);
    }
    public interface NetworkChangeCallbackPermission {
        void networkChanged(boolean available);
    }
    /**
     * Any of these may be null; the network listener checks for null before each call.
     */
    public static NetworkChangeCallbackSplash networkChangeCallbackSplash;
    public static NetworkChangeCallbackTab networkChangeCallbackTab;
    public static NetworkChangeCallbackLogin networkChangeCallbackLogin;
    public static NetworkChangeCallbackSignup networkChangeCallbackSignup;
    public static NetworkChangeCallbackPermission networkChangeCallbackPermission;

    /**
     * Application context set in onCreate; every preference helper except removePreference reads
     * through it, so calling them earlier fails.
     */
    private static Context mContext;

    /**
     * The activity between onResume and onPause, or null when none is resumed; it is read by the
     * network listener.
     */
    private static Activity currentActivity;
    public static App app;
    /**
     * Default shared preferences, also set in onCreate; removePreference edits through this field.
     */
    public static SharedPreferences prefs;
    public static String fcmFuncUrl = "";
    public static AlertCallback alertCallback;
    public static NotificationCallback notificationCallback;

    public static String MY_AUDIO_PATH = "";
    public static String MY_IMAGE_PATH = "";
    public static String MY_APP_PATH   = "";

    /**
     * Preference key names; each value equals its field name, and these keys are read and written
     * by the helpers below.
     */
    public static String GEOFENCE_RADIUS = "GEOFENCE_RADIUS";
    public static String PEDOMETER_STEPS_GOAL = "PEDOMETER_STEPS_GOAL";
    public static String NOTIFY_MESSAGE = "NOTIFY_MESSAGE";
    public static String NOTIFY_GEOFENCE = "NOTIFY_GEOFENCE";
    public static String auth_phone = "auth_phone";
    public static String NewMessage = "NewMessage";
    public static String NewAlert = "NewAlert";
    public static String NewSMS = "NewSMS";
    public static String App_status = "App_status";
    public static String App_launched = "App_launched";

    public static String FBemail = "";
    public static String FBpassword = "";

    public static String ediaSMSUrl = "";
    public static String ediaSMSUsername = "";
    public static String ediaSMSPassword = "";
    public static String ediaSMSSenderID = "";

    /**
     * Base URL of the Google Maps Directions JSON endpoint; no request parameters are attached
     * here.
     */
    public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";

    //constructor
    public App() { }

    @Override
    public void onCreate() {
        // mContext and prefs must be assigned before the seeding lines below and before the token
        // callback, because both go through the preference helpers.
        super.onCreate();

        mContext = this.getApplicationContext();
        app = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String displayLanguage = Locale.getDefault().getDisplayLanguage();
        // getDisplayLanguage names the language in the default locale's own language, so a French
        // device yields "français"; every other language, English included, ends in code "en".
        if(displayLanguage.equals("français")) { FirebaseAuth.getInstance().setLanguageCode("fr"); } else
        if(displayLanguage.equals("English")) { FirebaseAuth.getInstance().setLanguageCode("en"); } else
                                 { FirebaseAuth.getInstance().setLanguageCode("en"); }

        // The token arrives asynchronously and is stored under DEVICE_TOKEN, so it may not be
        // there yet when onCreate returns.
        getFCMToken();

        // initialize preferences variables ------------------------------------
        if (!readPreferenceBool(NOTIFY_GEOFENCE, false))     { setPreferenceBool(NOTIFY_GEOFENCE, true); }
        // A stored false reads the same as a missing key, so both notify flags are true after
        // every start; likewise a stored 0 becomes a radius of 20 or a step goal of 2000.
        if (!readPreferenceBool(NOTIFY_MESSAGE, false))      { setPreferenceBool(NOTIFY_MESSAGE, true); }
        if (readPreferenceInt(GEOFENCE_RADIUS, 0) == 0)      { setPreferenceInt(GEOFENCE_RADIUS, 20); }
        if (readPreferenceInt(PEDOMETER_STEPS_GOAL, 0) == 0) { setPreferenceInt(PEDOMETER_STEPS_GOAL, 2000); }

        // Register callbacks to track which Activity is active
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            // Set on resume and cleared on pause only if the pausing activity is still the current
            // one, so a late pause of an older activity cannot clear a newer one.
            public void onActivityResumed(Activity activity) { currentActivity = activity; }
            public void onActivityPaused(Activity activity) { if (currentActivity == activity) currentActivity = null; }
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });

        // Registered after the first tracker so currentActivity is being maintained by the time
        // network events arrive.
        registerNetworkListener();

        // Register callback to track foreground/background state
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            public void onActivityStarted(Activity activity) {
                // Example: launch starts the first activity, refs goes from 0 to 1, and with
                // changingConfig false the user's status becomes 1.
                activityRefs++;
                if (activityRefs == 1 && !changingConfig) {
                    setStatus(1);
                    Log.d("AppLifecycle", "✅ App in Foreground");
                }
            }

            public void onActivityResumed(Activity activity) {}

            public void onActivityPaused(Activity activity) {}

            public void onActivityStopped(Activity activity) {
                // Read before the decrement so that a rotation (stop with isChangingConfigurations
                // true, refs 1 to 0) skips setStatus(2), and the recreated activity's start (refs
                // 0 to 1) also skips setStatus(1).
                changingConfig = activity.isChangingConfigurations();
                activityRefs--;
                if (activityRefs == 0 && !changingConfig) {
                    setStatus(2);
                    Log.d("AppLifecycle", "🚀 App in Background");
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * May return null when no activity is resumed.
     */
    public static Activity getCurrentActivity() { return currentActivity; }

    /**
     * Listens for any network with internet capability and forwards each event only to the
     * callback of the screen that is resumed right then; if no activity is resumed, or it is of
     * another class, the event is dropped.
     */
    public void registerNetworkListener() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager nothing is registered, and no screen callback will ever
        // fire.
        if (cm == null) return;

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        cm.registerNetworkCallback(
            request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Activity activity = App.getCurrentActivity();
                    if (activity != null) {
                        // Exact class comparison, so a subclass of one of these activities does
                        // not match.
                        if (activity.getClass().equals(SplashActivity.class)) {
                            if (App.networkChangeCallbackSplash != null) networkChangeCallbackSplash.networkChanged(true);
                        } else if (activity.getClass().equals(PermissionActivity.class)) {
                                if (App.networkChangeCallbackPermission != null) networkChangeCallbackPermission.networkChanged(true);
                        } else if (activity.getClass().equals(LoginActivity.class)) {
                                if (App.networkChangeCallbackLogin != null) networkChangeCallbackLogin.networkChanged(true);
                        } else if (activity.getClass().equals(TabActivity.class)) {
                                if (App.networkChangeCallbackTab!= null) networkChangeCallbackTab.networkChanged(true);
                        }
                    }
                }
                @Override
                public void onLost(Network network) {
                    Activity activity = App.getCurrentActivity();
                    if (activity != null) {
                        if (activity.getClass().equals(SplashActivity.class)) {
                            if (App.networkChangeCallbackSplash != null) networkChangeCallbackSplash.networkChanged(false);
                        } else if (activity.getClass().equals(PermissionActivity.class)) {
                            if (App.networkChangeCallbackPermission != null) networkChangeCallbackPermission.networkChanged(false);
                        } else if (activity.getClass().equals(LoginActivity.class)) {
                            if (App.networkChangeCallbackLogin != null) networkChangeCallbackLogin.networkChanged(false);
                        } else if (activity.getClass().equals(TabActivity.class)) {
                            if (App.networkChangeCallbackTab!= null) networkChangeCallbackTab.networkChanged(false);
                        }
                    }
                }
            });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Writes status 1 when its lifecycle owner starts and status 2 when it stops, through the same
     * setStatus as the activity counter.
     */
    static class AppLifecycleObserver implements DefaultLifecycleObserver {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            // App moved to foreground
            setStatus(1);
            System.out.println("✅ App is in Foreground");
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            // App moved to background
            setStatus(2);
            System.out.println("🚀 App is in Background");
        }
    }

    /**
     * Looks up the user whose phone equals the stored auth_phone and, if that user is enabled,
     * marks them online, registers server-side cleanup on disconnect, saves the device token and
     * opens TabActivity with the back stack cleared. If no user matches, it clears the session and
     * opens LoginActivity.
     */
    public static void goToMainPage(Activity activity, ProgressDialog progressDialog) {

        // Returns before touching the progress dialog, so a caller's dialog stays as it was.
        if(auth == null) return;

        mUser = auth.getCurrentUser();

        String phone = readPreference(auth_phone,"");
        // With no stored phone there is nothing to look up, so the Firebase session is ended and
        // the dialog closed.
        if(phone.length() == 0) {
            FirebaseLogout();
            if(progressDialog != null) progressDialog.dismiss();
            return;
        }

        hideKeyboard(activity);

        if(progressDialog != null) {
            progressDialog.setMessage(activity.getResources().getString(R.string.signin_));

            try {
                // Any exception from show() is only printed and the lookup goes ahead without a
                // visible dialog.
                progressDialog.show();
            } catch (Exception  e) { e.printStackTrace(); }
        }

        // go main page
        mDatabase.child(tbl_user).orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // A non-null value means at least one user record has this phone.
                if (snapshot.getValue() != null) {

                    if(progressDialog != null) progressDialog.dismiss();

                    // Each matching record goes through the steps below in turn; a disabled one is
                    // skipped with continue.
                    for(DataSnapshot snap : snapshot.getChildren()) {

                        // The database key is not part of the User value, so uid is copied from
                        // the snapshot key before anything uses it.
                        MyUtils.cur_user = snap.getValue(User.class);
                        cur_user.uid = snap.getKey();
                        // save user into preference
                        UserManager.setUser(activity, cur_user);

                        // check if login is enabled by Admin
                        if(cur_user.state == 0) {
                            FirebaseLogout();
                            mUser = null;
                            cur_user = null;
                            UserManager.clearUser(activity);
                            setPreference(App.auth_phone, "");

                            showAlert(activity, activity.getResources().getString(R.string.warning),
                                    activity.getResources().getString(R.string.please_wait_admin_enable_login));
                            continue;
                        }

                        // good to go
                        setStatus(1);

                        // ServerValue.TIMESTAMP is a placeholder that the database server replaces
                        // with its own time in milliseconds, stored under timestamp/value.
                        Map<String, Object> timestamp = new HashMap<>();
                        timestamp.put("value", ServerValue.TIMESTAMP);
                        mDatabase.child(tbl_user).child(cur_user.uid).child("timestamp").setValue(timestamp);

                        // set up onDisconnect -----------------------------
                        mDatabase.child(tbl_geo_user).child(cur_user.uid).onDisconnect().setValue(null);
                        mDatabase.child(tbl_user).child(cur_user.uid).child("status").onDisconnect().setValue(0);
                        mDatabase.child(tbl_user).child(cur_user.uid).child("isSOS").onDisconnect().setValue(false);

                        // save device token into the user information
                        String deviceToken = getDeviceToken(activity);
                        // The token comes from MyUtils.getDeviceToken and is written on every
                        // login, so the record holds the most recent device.
                        mDatabase.child(tbl_user).child(cur_user.uid).child("token").setValue(deviceToken);

                        // start another activity - TabActivity
                        Intent intent = new Intent(activity, TabActivity.class);
                        activity.startActivity(intent);

                        // clear activity stack
                        activity.finishAffinity();
                    }
                } else {
                    // No user has this phone: the session is cleared just as for a disabled user
                    // before moving to the login screen.
                    FirebaseLogout();

                    if(progressDialog != null) progressDialog.dismiss();

                    // move to login page, with alert message "You are not registerd yet."
                    mUser = null;
                    cur_user = null;
                    UserManager.clearUser(activity);
                    setPreference(App.auth_phone, "");
                    // login failed
                    DesignToast.makeText(activity, activity.getResources().getString(R.string.you_are_not_registered),
                            Toast.LENGTH_SHORT, 2).show();
                    // go to login page
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    // clear activity stack
                    activity.finishAffinity();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On cancellation the progress dialog is closed and the error shown; no navigation happens.
                Log.w("loadPost:onCancelled", error.toException());
                if(progressDialog != null) progressDialog.dismiss();
                DesignToast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT, 2).show();
            }
        });

    }

    /**
     * Only acts when a user is loaded with a non-empty uid; it writes the value to the user's
     * status in the database and keeps the in-memory copy in step. Example: setStatus(2) writes 2,
     * while the onDisconnect above writes 0.
     */
    public static void setStatus(int status) {
        if(cur_user != null && !cur_user.uid.isEmpty()) {
            // update status (1: online, 2: background)
            mDatabase.child(tbl_user).child(cur_user.uid).child("status").setValue(status);
            cur_user.status = status;
        }
    }

    /**
     * On failure it only logs, and any token stored earlier under DEVICE_TOKEN stays in place.
     */
    void getFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful() == false) {
                            Log.w("ContentValues", "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        setPreference("DEVICE_TOKEN", token);
                    }
                });
    }

    /**
     * Shows a full-screen, transparent, untitled dialog whose WebView loads the bundled privacy
     * page, French for "français" and English otherwise; the close button dismisses it.
     */
    public static void openPrivacyDialog(final Context context) {
        final Dialog dlg = new Dialog(context, R.style.Theme_Transparent);
        final Window window = dlg.getWindow();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params are ignored; window.setLayout below
        // sizes the window to the full screen instead.
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_terms, null);

        WebView mWebView = dialogView.findViewById(R.id.webview);
        String displayLanguage = Locale.getDefault().getDisplayLanguage();
        if(displayLanguage.equals("français")) { mWebView.loadUrl("file:///android_asset/privacy_fr.html"); } else
        if(displayLanguage.equals("English")) { mWebView.loadUrl("file:///android_asset/privacy_en.html"); } else
                                 { mWebView.loadUrl("file:///android_asset/privacy_en.html"); }

        dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(dialogView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dlg.show();
    }

    /**
     * Works like openPrivacyDialog but loads the bundled terms pages.
     */
    public static void openTermsDialog(final Context context) {
        final Dialog dlg = new Dialog(context, R.style.Theme_Transparent);
        final Window window = dlg.getWindow();

        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_terms, null);

        WebView mWebView = dialogView.findViewById(R.id.webview);
        String displayLanguage = Locale.getDefault().getDisplayLanguage();
        if(displayLanguage.equals("français")) { mWebView.loadUrl("file:///android_asset/terms_fr.html"); } else
        if(displayLanguage.equals("English")) { mWebView.loadUrl("file:///android_asset/terms_en.html"); } else
                                 { mWebView.loadUrl("file:///android_asset/terms_en.html"); }

        dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(dialogView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dlg.show();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tries the Play Store app's market link first; if no app can handle it, it opens the web
     * store page instead, and if that fails too the exception reaches the caller.
     */
    public static void goToGoogleStore(Context context, final String appPackageName){
        try {
            Uri uri = Uri.parse("market://details?id="+appPackageName);
            context.startActivity( new Intent(Intent.ACTION_VIEW, uri) );
        } catch (ActivityNotFoundException anfe) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName);
            context.startActivity( new Intent(Intent.ACTION_VIEW, uri) );
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public static void setPreferenceBool(String Key, boolean Value) {
        // commit writes synchronously on the calling thread, and its success result is ignored;
        // the other setters below do the same.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(Key, Value).commit();
    }

    public static boolean readPreferenceBool(String Key, boolean Default) {
        // Returns Default when the key is missing; a value stored under this key with another type
        // makes getBoolean throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(Key, Default);
    }

    public static void setPreferenceInt(String Key, int Value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(Key, Value).commit();
    }

    public static int readPreferenceInt(String Key, int Default) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(Key, Default);
    }

    public static void setPreference(String Key, String Value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(Key, Value).commit();
    }

    public static String readPreference(String Key, String Default) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(Key, Default);
    }

    public static void removePreference(String Key) {
        // Unlike the setters, this uses prefs and apply(), which updates memory at once and writes
        // to disk in the background.
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(Key);
        editor.apply();
    }

    public static void setPreference_GeoList(String Key, ArrayList<MyGeofence> geofenceArray) {
        // The list is saved as a JSON string under Key through setPreference; an empty list is
        // saved as "[]".
        String value = new Gson().toJson(geofenceArray);

        App.setPreference(Key, value);
    }

    public static void setPreference_ThreatList(String Key, ArrayList<MyThreat> threatArray) {
        String value = new Gson().toJson(threatArray);

        App.setPreference(Key, value);
    }

    /**
     * A missing key reads as "" and yields a new empty list; otherwise Gson rebuilds the list from
     * JSON, and malformed JSON makes fromJson throw.
     */
    public static ArrayList<MyGeofence> readPreference_GeoList(String Key) {
        // Guava's TypeToken is used here and Gson's in the alert reader; both give a
        // java.lang.reflect.Type that keeps the element type for Gson.
        final java.lang.reflect.Type grpType = new com.google.common.reflect.TypeToken<ArrayList<MyGeofence>>(){}.getType();
        final Gson gson = new Gson();
        String json = App.readPreference(Key, "");

        ArrayList<MyGeofence> fences = new ArrayList<>();
        if (!json.equals("")) {
            fences = gson.fromJson(json, grpType);
        }

        return fences;
    }

    /**
     * Same read pattern as the geofence list, for threats: "" gives an empty list, anything else
     * is parsed.
     */
    public static ArrayList<MyThreat> readPreference_ThreatList(String Key) {
        final java.lang.reflect.Type grpType = new TypeToken<ArrayList<MyThreat>>(){}.getType();
        final Gson gson = new Gson();
        String json = App.readPreference(Key, "");

        ArrayList<MyThreat> threats = new ArrayList<>();
        if (!json.equals("")) {
            threats = gson.fromJson(json, grpType);
        }

        return threats;
    }

    public static void setPreference_LocationList(String Key, ArrayList<LocationHistory> locationArray) {
        String value = new Gson().toJson(locationArray);

        App.setPreference(Key, value);
    }

    /**
     * Same read pattern for location history.
     */
    public static ArrayList<LocationHistory> readPreference_LocationList(String Key) {
        final java.lang.reflect.Type grpType = new TypeToken<ArrayList<LocationHistory>>(){}.getType();
        final Gson gson = new Gson();
        String json = App.readPreference(Key, "");

        ArrayList<LocationHistory> locations = new ArrayList<>();
        if (!json.equals("")) {
            locations = gson.fromJson(json, grpType);
        }

        return locations;
    }

    public static void setPreference_AlertList(String Key, ArrayList<Alert> alertArray) {
        String value = new Gson().toJson(alertArray);

        App.setPreference(Key, value);
    }

    /**
     * Same read pattern for alerts.
     */
    public static ArrayList<Alert> readPreference_AlertList(String Key) {
        final java.lang.reflect.Type grpType = new com.google.gson.reflect.TypeToken<ArrayList<Alert>>(){}.getType();
        final Gson gson = new Gson();
        String json = App.readPreference(Key, "");

        ArrayList<Alert> alerts = new ArrayList<>();
        if (!json.equals("")) {
            alerts = gson.fromJson(json, grpType);
        }

        return alerts;
    }

    /**
     * Sends plain text through a chooser, so the user picks the receiving app each time.
     */
    public static void social_shareText(Context context, String message) {
        // 모든 sns에 텍스트 보내기
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Same as social_shareText, with a different chooser title.
     */
    public static void social_share(Context context, String message) {
        // 모든 sns에 텍스트 보내기
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(sendIntent, "Title of the dialog the system will open"));
    }

    public void generateHashkey(){
        // 키 생성 함수
        try{
            // Reads the signing certificates of the named package and logs a Base64 SHA digest
            // (SHA-1 in standard Java providers) of each one; if that package is not installed,
            // nothing is logged.
            PackageInfo info = getPackageManager().getPackageInfo("com.ujs.acer.Oyoo", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hashkey -------------", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }

        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Hides the keyboard for the focused view, if there is one, and sets the window's soft input
     * mode so it also stays hidden when the window regains focus.
     */
    public static void hideKeyboard(Activity activity) {
        View currentView = activity.getCurrentFocus();
        InputMethodManager imm;

        if (currentView != null) {
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Mirrors hideKeyboard: shows the keyboard for the focused view and keeps it shown for this
     * window.
     */
    public static void showKeyboard(Activity activity) {
        View currentView = activity.getCurrentFocus();
        InputMethodManager imm;

        if (currentView != null) {
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(currentView, 0);
        }

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * ACTION_CALL places the call directly and needs the CALL_PHONE permission; without it,
     * startActivity throws SecurityException, and its text is shown in a toast.
     */
    public static void dialNumber(String number, Context context) {
        //call preset value
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            context.startActivity(callIntent);
        }
        catch (java.lang.SecurityException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a tel: URI, adding the scheme only if it is missing, and encodes each '#' because in
     * a URI '#' would start a fragment. Example: "*123#" becomes "tel:*123%23".
     */
    private static Uri ussdToCallableUri(String ussd) {
        String uriString = "";
        if(!ussd.startsWith("tel:"))
            uriString += "tel:";
        for(char c : ussd.toCharArray()) {
            if(c == '#')
                uriString += Uri.encode("#");
            else
                uriString += c;
        }
        return Uri.parse(uriString);
    }
}
