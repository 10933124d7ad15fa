/*
 * Walks the user through granting contacts, foreground location and, on Android 10 and later,
 * background location. The continue button appears only once all three flags are true, and it then
 * opens LoginActivity and finishes. Tapping a row marks it granted directly when the permission is
 * already held; otherwise it requests the permission, with location rows first showing an
 * explanatory dialog. Request results arrive in onRequestPermissionsResult, which calls the
 * matching set*Allowed method. onResume rechecks all three, so grants made in system settings are
 * picked up, and it refreshes the offline banner that a callback registered in App also drives.
 */
package com.belreno.alertstar;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.elasticviews.ElasticLayout;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Each "allow" label is shown until its permission is granted, then swapped for the matching
     * "allowed" label.
     */
    TextView txt_allow_contact, txt_allow_location, txt_allow_bg_location;
    TextView txt_allowed_contact, txt_allowed_location, txt_allowed_bg_location;
    TextView txt_network_disabled;
    ElasticLayout ly_contact, ly_location, ly_bg_location;

    ElasticButton btn_continue;

    // The callback this screen set in App; onDestroy clears it unless a newer screen set its own.
    App.NetworkChangeCallbackPermission networkChangeCallback;

    /**
     * Set by the set*Allowed methods; btn_continue becomes visible only when all three are true.
     */
    Boolean contacts_permission = false;
    Boolean location_permission = false;
    Boolean bg_location_permission = false;

    /**
     * Request codes matched in onRequestPermissionsResult; they only need to differ from each
     * other and from the 101 used for notifications.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private static final int MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 66;
    private static final int MY_PERMISSION_READ_CONTACT = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        txt_network_disabled = findViewById(R.id.txt_network_disabled);
        App.setPreferenceInt(App.App_status, 0);

        txt_allow_contact = findViewById(R.id.txt_allow_contact);
        txt_allow_location = findViewById(R.id.txt_allow_location);
        txt_allow_bg_location = findViewById(R.id.txt_allow_bg_location);

        txt_allowed_contact = findViewById(R.id.txt_allowed_contact);
        txt_allowed_location = findViewById(R.id.txt_allowed_location);
        txt_allowed_bg_location = findViewById(R.id.txt_allowed_bg_location);

        btn_continue = findViewById(R.id.btn_continue);

        ly_contact = findViewById(R.id.ly_contact);
        ly_location = findViewById(R.id.ly_location);

        ly_bg_location = findViewById(R.id.ly_bg_location);


        ly_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When already granted, the UI is updated without any system prompt.
                if (!checkContactsPermission()) {

                    ActivityCompat.requestPermissions(PermissionActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSION_READ_CONTACT);

                } else {
                    setContactAllowed();
                }
            }
        });

        ly_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkLocationPermission()) {
                    setLocationAllowed();
                } else {
                    // The system request is only issued from the dialog's Ok button, so dismissing
                    // the dialog requests nothing and leaves the row tappable.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PermissionActivity.this);
                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.foreground_location_access_message)));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Fine and coarse are requested together, but the result handler
                            // checks only grantResults[0], the fine-location entry.
                            ActivityCompat.requestPermissions(PermissionActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                        }
                    });
                    builder.create().show();
                }
            }
        });

        ly_bg_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkBGLocationPermission()) {
                    setBGLocationAllowed();
                } else {
                    // Background location is requested on its own, separately from the foreground
                    // pair.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PermissionActivity.this);
                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.background_location_access_message)));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PermissionActivity.this,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION);
                        }
                    });
                    builder.create().show();
                }
            }
        });

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.openPrivacyDialog(PermissionActivity.this);
            }
        });

        findViewById(R.id.btn_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.openTermsDialog(PermissionActivity.this);
            }
        });

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PermissionActivity.this, LoginActivity.class));
                finish();
            }
        });

        // Background location is not a separate permission before Android 10 (Q). There the row is
        // hidden and its flag preset to true, so the continue button depends only on contacts and
        // foreground location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ly_bg_location.setVisibility(View.VISIBLE);
            bg_location_permission = false;
        } else {
            ly_bg_location.setVisibility(View.GONE);
            bg_location_permission = true;
        }

        // One assignment sets both the static App field and this instance's field, so onDestroy
        // can later compare them by identity.
        App.networkChangeCallbackPermission = networkChangeCallback = new App.NetworkChangeCallbackPermission() {
            @Override
            public void networkChanged(boolean isConnected) {
                // runOnUiThread posts the visibility change to the main thread, as view updates
                // require, whichever thread App invokes the callback on.
                PermissionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected) {
                            txt_network_disabled.setVisibility(View.VISIBLE);
                        } else {
                            txt_network_disabled.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };

        checkNotificationPermission();
    }

    void checkNotificationPermission() {
        // POST_NOTIFICATIONS exists only on Android 13 (TIRAMISU) and later. Code 101 has no case
        // in onRequestPermissionsResult, so its result falls to the default branch and the
        // continue button never depends on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }


    boolean checkContactsPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each set*Allowed swaps its labels, sets its flag and disables taps on its row. Each one then
     * shows continue only if all three flags are now true. Calling a setter again just reapplies
     * the same state, which onResume relies on.
     */
    void setContactAllowed() {
        txt_allow_contact.setVisibility(View.GONE);
        txt_allowed_contact.setVisibility(View.VISIBLE);
        contacts_permission = true;
        ly_contact.setClickable(false);
        if (contacts_permission && location_permission && bg_location_permission) {
            btn_continue.setVisibility(View.VISIBLE);
        }
    }

    void setLocationAllowed() {
        txt_allow_location.setVisibility(View.GONE);
        txt_allowed_location.setVisibility(View.VISIBLE);
        location_permission = true;
        ly_location.setClickable(false);
        if (contacts_permission && location_permission && bg_location_permission) {
            btn_continue.setVisibility(View.VISIBLE);
        }
    }

    void setBGLocationAllowed() {
        txt_allow_bg_location.setVisibility(View.GONE);
        txt_allowed_bg_location.setVisibility(View.VISIBLE);
        bg_location_permission = true;
        ly_bg_location.setClickable(false);
        if (contacts_permission && location_permission && bg_location_permission) {
            btn_continue.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Both fine and coarse must be granted; if either is missing the result is false.
     */
    public boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Below Android 10 this returns false, so onResume never calls setBGLocationAllowed there; the
     * flag is already true from onCreate.
     */
    public boolean checkBGLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION:
                // An empty grantResults array counts as a denial here and shows the same toast as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setBGLocationAllowed();
                } else {
                    DesignToast.makeText(PermissionActivity.this, getResources().getString(R.string.use_permission), Toast.LENGTH_LONG, 2).show();
                }
                return;
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setLocationAllowed();
                } else {
                    DesignToast.makeText(PermissionActivity.this, getResources().getString(R.string.use_permission), Toast.LENGTH_LONG, 2).show();
                }
                return;
            case MY_PERMISSION_READ_CONTACT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setContactAllowed();
                } else {
                    DesignToast.makeText(PermissionActivity.this, getResources().getString(R.string.use_permission), Toast.LENGTH_LONG, 2).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume because the App callback only reports network changes, not the
        // state at the moment this screen appears.
        if (!MyUtils.isNetworkAvailable(this)) {
            txt_network_disabled.setVisibility(View.VISIBLE);
        } else {
            txt_network_disabled.setVisibility(View.GONE);
        }

        // Rechecked on every resume so permissions granted outside this screen, for example in
        // system settings, mark their rows allowed.
        if (checkContactsPermission()) {
            setContactAllowed();
        }

        if (checkLocationPermission()) {
            setLocationAllowed();
        }

        if (checkBGLocationPermission()) {
            setBGLocationAllowed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check leaves the field alone if another instance has since registered its
        // own callback; only this instance's callback is cleared.
        if (App.networkChangeCallbackPermission == networkChangeCallback) {
            App.networkChangeCallbackPermission = null;
        }
    }
}
