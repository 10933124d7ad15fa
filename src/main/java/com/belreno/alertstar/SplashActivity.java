/*
 * Shows an animated splash image, then, once online, loads configuration values from the database
 * admin node into static fields of App and sends the user on. goToLogin is started from onResume
 * when the device is already online, or from the App network callback when it comes back online. A
 * signed-in Firebase user goes to the main page; otherwise a stored app status picks the first
 * screen.
 */
package com.belreno.alertstar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belreno.alertstar.Utils.MyUtils;
import com.chad.designtoast.DesignToast;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class SplashActivity extends AppCompatActivity {

//<editor-fold desc="important variable">

    TextView txt_network_disabled;
    // The callback this screen set in App; onDestroy clears it unless a newer screen set its own.
    App.NetworkChangeCallbackSplash networkChangeCallback;
//</editor-fold>

//<editor-fold desc="onCreate() method">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

//<editor-fold desc="init views">

        txt_network_disabled = findViewById(R.id.txt_network_disabled);

        ImageView img_splash = findViewById(R.id.img_splash);

//</editor-fold>

//<editor-fold desc="zoom out effect">

        Animation zoomOut = AnimationUtils.loadAnimation(this,R.anim.zoom_out);

        // onCreate already runs on the UI thread, so runOnUiThread runs the animation immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // using zoomout effect
                img_splash.startAnimation(zoomOut);

            }
        });

//</editor-fold>

//<editor-fold desc="network Change Listener">

        App.networkChangeCallbackSplash=networkChangeCallback=new App.NetworkChangeCallbackSplash() {
            @Override
            public void networkChanged(boolean isConnected) {

                // networkChanged is not assumed to arrive on the UI thread; the banner update and
                // navigation are moved onto it, and regaining connectivity starts goToLogin.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isConnected)
                        {
                            txt_network_disabled.setVisibility(View.VISIBLE);
                        }else
                        {
                            txt_network_disabled.setVisibility(View.GONE);

                            goToLogin();
                        }
                    }
                });

            }

        };

//</editor-fold>

    }

//</editor-fold>

//<editor-fold desc="goToLogin()">

    void goToLogin(){

        // Single read of the admin node; if that node does not exist nothing happens and the
        // splash stays on screen.
        MyUtils.mDatabase.child(MyUtils.tbl_admin).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    // Each field is copied only when its child exists, so a missing child leaves
                    // the current App value unchanged.
                    if (dataSnapshot.child("FBemail").exists())
                        (App.FBemail) = dataSnapshot.child("FBemail").getValue().toString();

                    if (dataSnapshot.child("FBpassword").exists())
                        (App.FBpassword) = dataSnapshot.child("FBpassword").getValue().toString();

                    if (dataSnapshot.child("ediaSMSPassword").exists())
                        (App.ediaSMSPassword) = dataSnapshot.child("ediaSMSPassword").getValue().toString();

                    if (dataSnapshot.child("ediaSMSSenderID").exists())
                        (App.ediaSMSSenderID) = dataSnapshot.child("ediaSMSSenderID").getValue().toString();

                    if (dataSnapshot.child("ediaSMSUrl").exists())
                        (App.ediaSMSUrl) = dataSnapshot.child("ediaSMSUrl").getValue().toString();

                    if (dataSnapshot.child("ediaSMSUsername").exists())
                        (App.ediaSMSUsername) = dataSnapshot.child("ediaSMSUsername").getValue().toString();

                    if (dataSnapshot.child("fcmFuncUrl").exists())
                        (App.fcmFuncUrl) = dataSnapshot.child("fcmFuncUrl").getValue().toString();

                    if (dataSnapshot.child("directionsUrl").exists())
                        (App.directionsUrl) = dataSnapshot.child("directionsUrl").getValue().toString();

                    // Navigation runs only after the configuration fields are copied, so later
                    // screens can read them from App.
                    if(MyUtils.mUser!=null)
                    {
                        App.goToMainPage(SplashActivity.this,new ProgressDialog(SplashActivity.this));
                    }else
                    {
                        chooseFirstPage();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read only shows the error; the screen stays and retries on the next
                // resume or network change.
                DesignToast.makeText(SplashActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT, 2).show();
            }
        });
    }

//</editor-fold>

//<editor-fold desc="chooseFirstPage()">

    void chooseFirstPage()
    {
        // Status 0, a missing preference (default 0) and any unlisted value such as 2 lead to
        // PermissionActivity, 1 to LoginActivity and 3 to TabActivity; each branch finishes the
        // splash so back does not return to it.
        switch (App.readPreferenceInt(App.App_status,0))
        {
            case 0:
                startActivity(new Intent(SplashActivity.this,PermissionActivity.class));
                finish();
                break;
            case 1:
                startActivity(new Intent(SplashActivity.this,LoginActivity.class));
                finish();
                break;
            case 3:
                startActivity(new Intent(SplashActivity.this,TabActivity.class));
                finish();
                break;

                default:
                    startActivity(new Intent(SplashActivity.this,PermissionActivity.class));
                    finish();
        }
    }

//</editor-fold>

//<editor-fold desc="onResume() method">

    @Override
    protected void onResume() {
        super.onResume();

        // Covers a device that is already online at resume, so navigation doesn't depend on a
        // network change event.
        if(!MyUtils.isNetworkAvailable(this))
            txt_network_disabled.setVisibility(View.VISIBLE);
        else
        {
            txt_network_disabled.setVisibility(View.GONE);
            goToLogin();
        }
    }
    //</editor-fold>

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(App.networkChangeCallbackSplash==networkChangeCallback)
            App.networkChangeCallbackSplash=null;
    }

}
