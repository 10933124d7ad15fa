/*
 * Shows the signed-in user's name and phone and routes taps to other screens. Logout and account
 * deletion do not happen here: confirm() asks first and, on Ok, finishes with RESULT_OK and a
 * boolean extra keyed "logout" or "delete" for the caller to act on. The name screen is started
 * for a result so that its message can be toasted on return. onResume reloads the user, so an
 * edited name shows when the user comes back.
 */
package com.belreno.alertstar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.UserManager;
import com.chad.designtoast.DesignToast;

/**
 * Settings: opens the name, notification, geofence and threat screens and the terms and privacy
 * pages, and hands a confirmed logout or account deletion back to TabActivity ("logout"/"delete").
 */
public class AccountActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to know the result came from the name screen.
     */
    static final int REQUEST_NAME = 11;
    TextView txt_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_account);
        // Pads the root by the system bar insets, because EdgeToEdge lets content draw under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        txt_name = findViewById(R.id.txt_name);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        findViewById(R.id.img_edit).setOnClickListener(v ->
                startActivityForResult(new Intent(this, NameChangeActivity.class), REQUEST_NAME));
        findViewById(R.id.ly_notification).setOnClickListener(v -> startActivity(new Intent(this, NotificationActivity.class)));
        findViewById(R.id.txt_my_geofence).setOnClickListener(v -> startActivity(new Intent(this, MyGeofenceActivity.class)));
        findViewById(R.id.txt_my_threat).setOnClickListener(v -> startActivity(new Intent(this, MyThreatActivity.class)));
        findViewById(R.id.ly_terms).setOnClickListener(v -> App.openTermsDialog(this));
        findViewById(R.id.ly_privacy).setOnClickListener(v -> App.openPrivacyDialog(this));
        findViewById(R.id.ly_logout).setOnClickListener(v -> confirm(R.string.are_you_sure_to_logout, "logout"));
        findViewById(R.id.ly_delete_acc).setOnClickListener(v -> confirm(R.string.are_you_sure_to_delete, "delete"));
    }

    /** Asks first; on Ok the flag goes back to TabActivity, which logs out or deletes. */
    void confirm(int question, String flag) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(question))
                .setPositiveButton("Ok", (DialogInterface dialog, int which) -> {
                    // The flag string itself becomes the extra's key with value true, so the
                    // caller tells logout from deletion by which key is present.
                    setResult(RESULT_OK, new Intent().putExtra(flag, true));
                    finish();
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NameChangeActivity sends its success message as the result's data URI.
        if (requestCode == REQUEST_NAME && resultCode == RESULT_OK && data != null && data.getData() != null) {
            DesignToast.makeText(this, data.getData().toString(), Toast.LENGTH_SHORT, 0).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the stored user only when the shared MyUtils.cur_user is unset; if that also
        // yields null, both fields keep their layout text.
        if (MyUtils.cur_user == null) MyUtils.cur_user = UserManager.getUser(this);
        if (MyUtils.cur_user != null) {
            // The phone is shown with a "+" added in front, so a stored "225100000002" reads
            // "+225100000002".
            txt_name.setText(MyUtils.cur_user.name);
            ((TextView) findViewById(R.id.txt_phone)).setText("+" + MyUtils.cur_user.phone);
        }
    }
}
