/*
 * Database access runs through single-value listeners, and idle() then runs the main looper so
 * each callback has finished before its result is read; fresh, signIn, read and put all work this
 * way. Call fresh() before signIn(), since signIn logs in with the FBemail and FBpassword that
 * fresh copies from tbl_admin. pickPhoto walks the photo flow through its dialog, the gallery
 * result and the cropper.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.host.AppHost;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.canhub.cropper.CropImageActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Test helpers: the stand-in database back at its seed (stubs/seed.json), and a user signed in the way
 * the app leaves one after sign-in (App.goToMainPage): the admin settings read, cur_user and the
 * stored user set, the shared account signed in. Robolectric keeps static fields between tests.
 */
public final class Session {
    private Session() {}

    public static void fresh() {
        // Each test is a new app in the same JVM: the FileProvider's paths and Glide keep the last one's.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        com.bumptech.glide.Glide.tearDown();
        FirebaseDatabase.reset();
        MyUtils.auth.signOut();
        MyUtils.mUser = null;
        MyUtils.cur_user = null;
        MyUtils.array_friend1.clear();
        MyUtils.array_friend2.clear();
        MyUtils.array_geofence.clear();
        MyUtils.array_threat.clear();
        UserManager.clearUser(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener hand its snapshot out. It is filled only
        // while idle() runs the looper.
        Object[] admin = new Object[1];
        MyUtils.mDatabase.child(MyUtils.tbl_admin).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { admin[0] = s; }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        DataSnapshot s = (DataSnapshot) admin[0];
        // Each key must exist in the seed's tbl_admin; a missing one makes toString() fail with a
        // NullPointerException.
        App.FBemail = s.child("FBemail").getValue().toString();
        App.FBpassword = s.child("FBpassword").getValue().toString();
        App.ediaSMSUrl = s.child("ediaSMSUrl").getValue().toString();
        App.ediaSMSUsername = s.child("ediaSMSUsername").getValue().toString();
        App.ediaSMSPassword = s.child("ediaSMSPassword").getValue().toString();
        App.ediaSMSSenderID = s.child("ediaSMSSenderID").getValue().toString();
        App.fcmFuncUrl = s.child("fcmFuncUrl").getValue().toString();
        App.directionsUrl = s.child("directionsUrl").getValue().toString();
    }

    /** Signs in the seed's user with this key (e.g. "user_ama") and returns it. */
    public static User signIn(String uid) {
        User[] user = new User[1];
        MyUtils.mDatabase.child(MyUtils.tbl_user).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { user[0] = s.getValue(User.class); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        // uid comes from the node key rather than from the row's fields. A uid absent from the
        // seed leaves user[0] null and fails here.
        user[0].uid = uid;
        // Every user signs in with the same shared account; mUser is read only after idle() has
        // let the sign-in complete.
        MyUtils.auth.signInWithEmailAndPassword(App.FBemail, App.FBpassword);
        idle();
        MyUtils.mUser = MyUtils.auth.getCurrentUser();
        MyUtils.cur_user = user[0];
        UserManager.setUser(RuntimeEnvironment.getApplication(), user[0]);
        // The phone is also stored as a preference, where App keeps it alongside the stored user.
        App.setPreference(App.auth_phone, user[0].phone);
        return user[0];
    }

    /** A database node as a single read gives it. */
    public static DataSnapshot read(String path) {
        DataSnapshot[] got = new DataSnapshot[1];
        MyUtils.mDatabase.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { got[0] = s; }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        // Stays null if onCancelled fired, since that callback stores nothing.
        return got[0];
    }

    public static void put(String path, Object value) {
        MyUtils.mDatabase.child(path).setValue(value);
        idle();
    }

    /** The user's way to a photo: the photo button, allowed, Gallery, a picked JPEG, then the cropper's Crop. */
    public static void pickPhoto(Activity a, int button) throws Exception {
        // Granting the permissions up front keeps a runtime permission request from interrupting
        // the clicks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);   // Gallery
        idle();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The picked image is written as a real file in the activity's cache, so the app can open
        // it from a file URI.
        File photo = new File(a.getCacheDir(), "picked.jpg");
        Files.write(photo.toPath(), AppHost.photo());
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // The gallery result makes the app start the cropper for a result; that intent is replayed
        // in a real CropImageActivity.
        ShadowActivity.IntentForResult cropping = shadowOf(a).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        // The Crop button is found by its label in the cropper's view tree, then its result is
        // passed back to the starting screen.
        AppHost.first(crop.getWindow().getDecorView(), Button.class, b -> "Crop".contentEquals(b.getText())).performClick();
        shadowOf(a).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    public static void idle() {
        // Runs every task queued on the main looper, including the database callbacks posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
