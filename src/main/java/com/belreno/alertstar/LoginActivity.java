/*
 * Runs the phone sign-in screen. The user picks a country and types a number, and the digits are
 * joined to the country code. A random six-digit code is posted to an SMS gateway over HTTP on a
 * background thread, and a full-screen dialog counts down sixty seconds while the user types the
 * code back. A matching entry, or one of two fixed numbers that skip the SMS step, signs in to
 * Firebase Auth with the single email and password held in App. The phone is then looked up in the
 * user table to open either the main page or SignupActivity; the click handlers, the dialog and
 * the timer thread share phone_number, sentCode, otp_sec and timer.
 */
package com.belreno.alertstar;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.httpsModule.RestClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;
import com.jakode.verifycodeedittext.CodeCompleteListener;
import com.jakode.verifycodeedittext.VerifyCodeEditText;
import com.skydoves.elasticviews.ElasticButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends AppCompatActivity {

    /**
     * One dialog shared by every async step: each step shows it before starting and dismisses it
     * in its callback.
     */
    ProgressDialog progressDialog;
    ElasticButton btn_signin;

    /**
     * Filled by the sign-in click; checkExistingPhone later reads phone_number, so the lookup
     * always uses the number from the last click.
     */
    String country_code, country_name, number, phone_number;
    LinearLayout ly_number;

    TextView txt_network_disabled;

    /**
     * Seconds left in the current countdown, reset to 60 whenever a countdown starts. The Timer
     * thread decrements it and the UI thread reads it.
     */
    int otp_sec = 60;
    /**
     * The single running countdown; opening the dialog or a successful resend cancels the old one
     * before scheduling a new one.
     */
    Timer timer;
    // The code last texted; the code dialog compares the entry with it (a resend replaces it).
    String sentCode;
    // The callback this screen set in App; onDestroy clears it unless a newer screen set its own.
    App.NetworkChangeCallbackLogin networkChangeCallback;

    int REQUEST_CAMERA_PERMISSIONS = 101;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the SMS permission reply.
     */
    int REQUEST_SMS_PERMISSIONS = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        App.setPreferenceInt(App.App_status, 1);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // Not cancelable, so back cannot hide it while a request is still pending.
        progressDialog.setCancelable(false);

        ly_number = findViewById(R.id.ly_number);

        txt_network_disabled = findViewById(R.id.txt_network_disabled);

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.openPrivacyDialog(LoginActivity.this);
            }
        });
        findViewById(R.id.btn_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.openTermsDialog(LoginActivity.this);
            }
        });

        EditText edit_phone = findViewById(R.id.edit_phone);
        // The watcher inserts separators as the user types, which is why the click handler strips
        // every non-digit before building the number.
        edit_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        CountryCodePicker txt_countryCode = findViewById(R.id.txt_countryCode);

        btn_signin = findViewById(R.id.btn_signin);
        btn_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation sees the formatted, trimmed text, not the stripped digits.
                if (MyUtils.isValidPhoneNumber(edit_phone.getText().toString().trim())) {
                    country_code = txt_countryCode.getSelectedCountryCode();
                    country_name = txt_countryCode.getSelectedCountryName();

                    number = edit_phone.getText().toString().trim();
                    // Removes every non-digit, e.g. "(555) 010-0100" becomes "5550100100".
                    number = number.replaceAll("[\\D]", "");

                    // Country code and digits are joined with no plus sign, e.g. "1" and
                    // "5550100100" give "15550100100". This is the form compared below and looked
                    // up in the user table.
                    phone_number = country_code + number;

                    App.hideKeyboard(LoginActivity.this);

                    // An exact match on either fixed number skips the SMS round trip and signs in
                    // directly; every other number gets a texted code.
                    if(phone_number.equals("225100000001")){
                        signInWithEmailPassword(App.FBemail, App.FBpassword);
                        App.setPreference(App.auth_phone, phone_number);
                    }else if(phone_number.equals("225100000002")) {
                        signInWithEmailPassword(App.FBemail, App.FBpassword);
                        App.setPreference(App.auth_phone, phone_number);
                    }else {
                        sendAuthSMS(phone_number);
                    }

                } else {
                    MyUtils.shakeView(ly_number);
                    DesignToast.makeText(LoginActivity.this, getResources().getString(R.string.please_input_your_mobile_number), Toast.LENGTH_SHORT, 0).show();
                }
            }
        });

        // auto login
        if (MyUtils.mUser != null) {
            // The dialog is handed to goToMainPage, which is left to close it.
            progressDialog.show();
            App.goToMainPage(LoginActivity.this, progressDialog);
        }

        // Stored both in App's static slot and in this field, so onDestroy can check by identity
        // whether the slot still holds this screen's callback.
        App.networkChangeCallbackLogin = networkChangeCallback = new App.NetworkChangeCallbackLogin() {
            @Override
            public void networkChanged(boolean isConnected) {
                // Posted to the UI thread so the banner is changed on the main thread, whatever
                // thread App calls from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isConnected){
                            txt_network_disabled.setVisibility(View.VISIBLE);
                        }else{
                            txt_network_disabled.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
    }

    /**
     * Texts a fresh code to phone and, when the gateway accepts it, opens the code dialog with
     * that code; a failed request or an unrecognised reply ends in an alert instead.
     */
    private void sendAuthSMS(String phone){
        ArrayList<String> contact_number = new ArrayList<String>();
        contact_number.add(phone);
        progressDialog.show();

        // With one number in the list, the join yields just that number; ";" would only appear
        // between several numbers.
        String to = TextUtils.join(";", contact_number);
        String mdatetime = MyUtils.getCurrentDateTimeString();
        // The background callback captures this local and passes it to openVerifyDialog only after
        // the gateway replies with OK.
        String randomCode = MyUtils.getRandom6NumberString();

        String message = getResources().getString(R.string.alertstar_otp_verification_your_code_is) + " " + randomCode + ".AlertStar by Example Corp";

        List nameValuePairs = new ArrayList(7);
        nameValuePairs.add(new BasicNameValuePair("username", App.ediaSMSUsername));
        nameValuePairs.add(new BasicNameValuePair("password", App.ediaSMSPassword));
        nameValuePairs.add(new BasicNameValuePair("sender", App.ediaSMSSenderID));
        nameValuePairs.add(new BasicNameValuePair("to", to));
        nameValuePairs.add(new BasicNameValuePair("text", message));
        nameValuePairs.add(new BasicNameValuePair("type", "text"));
        nameValuePairs.add(new BasicNameValuePair("datetime", mdatetime));

        RestClient clnt = RestClient.getInstance();

        // The request runs on its own thread because Android forbids network I/O on the main
        // thread. Each UI change afterwards is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sms_result = null;
                try{
                    // If the post throws, sms_result stays null and falls into the generic apology
                    // below.
                    sms_result = clnt.postRequest(App.ediaSMSUrl, nameValuePairs);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // && binds tighter than ||, so this reads "null, or contains neither tag". For
                // example, "OK: 1234" passes on, while an empty reply shows the apology and
                // returns.
                if (sms_result == null || !sms_result.contains("OK:") && !sms_result.contains("ERROR:")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            MyUtils.showAlert(LoginActivity.this, getResources().getString(R.string.we_are_sorry), getResources().getString(R.string.inconvenience_message));
                        }
                    });
                    return;
                }
                // OK is tested first, so a reply that contains both tags is treated as a success.
                if(sms_result.contains("OK:")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DesignToast.makeText(LoginActivity.this, getResources().getString(R.string.please_check_your_sms), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            openVerifyDialog(randomCode, phone);
                        }
                    });
                }else if(sms_result.contains("ERROR:")){
                    // The first seven characters of the reply are dropped, and the remainder
                    // becomes the alert text.
                    String err_detail = sms_result.substring(7);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.showAlert(LoginActivity.this, "SMS API Error", err_detail);
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the full-screen code-entry dialog for phone_number and starts its sixty-second
     * countdown. A correct entry signs in; a timeout swaps the entry field for a resend button.
     */
    public void openVerifyDialog(String code, String phone_number) {
        Dialog dlg = new Dialog(LoginActivity.this);
        Window window = dlg.getWindow();
        View view = getLayoutInflater().inflate(R.layout.dialog_o_t_p, null);

        TextView txt_remaining = view.findViewById(R.id.txt_remaining);
        VerifyCodeEditText edit_code = view.findViewById(R.id.edit_code);
        // Kept in a field rather than the parameter so that a resend can replace it and the
        // listener always compares against the newest code.
        sentCode = code;
        ElasticButton btn_resend = view.findViewById(R.id.btn_resend);

        edit_code.setCompleteListener(new CodeCompleteListener() {
            @Override
            public void complete(boolean post_code_completed) {
                String input_code = edit_code.getText().toString();
                // Ignores calls made before six characters are present, the length of every
                // generated code.
                if (input_code.length() < 6)
                    return;
                try {
                    // Compares against the field, not the code parameter, so after a resend only
                    // the latest code is accepted.
                    if (input_code.equals(sentCode)) {

                        txt_remaining.setVisibility(View.INVISIBLE);

                        // Stops the countdown before dismissing so the timer stops updating a
                        // closed dialog. The dismiss listener cancels again, and cancelling a
                        // Timer twice has no effect.
                        timer.purge();
                        timer.cancel();
                        App.hideKeyboard(LoginActivity.this);
                        dlg.dismiss();

                        // Both the fixed-number path and this path use the same App credentials;
                        // the phone itself is checked only in checkExistingPhone.
                        signInWithEmailPassword(App.FBemail, App.FBpassword);
                        App.setPreference(App.auth_phone, phone_number);

                    } else
                        DesignToast.makeText(LoginActivity.this, getResources().getString(R.string.verify_code_incorrect), Toast.LENGTH_SHORT, 0).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Repeats the gateway request from sendAuthSMS. On success it restarts the countdown
        // inside the open dialog instead of opening a new one.
        btn_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> contact_number = new ArrayList<String>();
                contact_number.add(phone_number);
                progressDialog.show();

                String to = TextUtils.join(";", contact_number);
                String datetime = MyUtils.getCurrentDateTimeString();
                String resentCode = MyUtils.getRandom6NumberString();

                String message = getResources().getString(R.string.alertstar_otp_verification_your_code_is) + " " + resentCode;

                List nameValuePairs = new ArrayList(7);
                nameValuePairs.add(new BasicNameValuePair("username", App.ediaSMSUsername));
                nameValuePairs.add(new BasicNameValuePair("password", App.ediaSMSPassword));
                nameValuePairs.add(new BasicNameValuePair("sender", App.ediaSMSSenderID));
                nameValuePairs.add(new BasicNameValuePair("to", to));
                nameValuePairs.add(new BasicNameValuePair("text", message));
                nameValuePairs.add(new BasicNameValuePair("type", "text"));
                nameValuePairs.add(new BasicNameValuePair("datetime", datetime));

                RestClient clnt = RestClient.getInstance();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String sms_result = null;
                        try{
                            sms_result = clnt.postRequest(App.ediaSMSUrl, nameValuePairs);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        if (sms_result == null || !sms_result.contains("OK:") && !sms_result.contains("ERROR:")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    MyUtils.showAlert(LoginActivity.this, getResources().getString(R.string.we_are_sorry), getResources().getString(R.string.inconvenience_message));
                                }
                            });
                            return;
                        }
                        if(sms_result.contains("OK:")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DesignToast.makeText(LoginActivity.this, getResources().getString(R.string.please_check_your_sms), Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                    // Replacing the field makes the previously texted code stop
                                    // matching.
                                    sentCode = resentCode;

                                    // Brings the entry field back in place of the resend button
                                    // that the timeout showed.
                                    btn_resend.setVisibility(View.GONE);
                                    edit_code.setVisibility(View.VISIBLE);
                                    // Cancels any earlier task so that two tasks never decrement
                                    // otp_sec at the same time.
                                    if (timer != null) {
                                        timer.purge();
                                        timer.cancel();
                                    }
                                    otp_sec = 60;
                                    timer = new Timer();
                                    // The first run has zero delay and then repeats every 1000 ms.
                                    // From 60, the first tick shows 59 at once, and 0 arrives
                                    // about 59 seconds later.
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            otp_sec--;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txt_remaining.setText(getResources().getString(R.string.please_input_verify_code) + " " + String.valueOf(otp_sec) + " seconds.");
                                                    // At zero the entry is hidden and resend is offered;
                                                    // the task cancels its own timer, which stops all
                                                    // further runs.
                                                    if (otp_sec == 0) {
                                                        txt_remaining.setText(getResources().getString(R.string.time_out));
                                                        edit_code.setVisibility(View.INVISIBLE);
                                                        btn_resend.setVisibility(View.VISIBLE);
                                                        // Cancelling from inside its own task is allowed;
                                                        // the current run finishes and no later run starts.
                                                        timer.purge();
                                                        timer.cancel();
                                                    }
                                                }
                                            });
                                        }
                                    }, 0, 1000);
                                }
                            });
                        }else if(sms_result.contains("ERROR:")){
                            String err_detail = sms_result.substring(7);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.showAlert(LoginActivity.this, "SMS API Error", err_detail);
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // The no-title request must come before setContentView, or Android throws once content has
        // been added.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(view);

        window.setGravity(Gravity.CENTER);
        // A transparent background with MATCH_PARENT lets the inflated layout fill the whole
        // screen.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dlg.show();
        edit_code.requestFocus();
        // Focus is requested first so the keyboard opens on the code field.
        App.showKeyboard(LoginActivity.this);

        // Runs on every dismissal, whether from close or from a correct code: it clears the entry
        // and stops the countdown so no ticks outlive the dialog.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    edit_code.setText("");
                    timer.purge();
                    timer.cancel();
                }
            }
        });

        // Stops a countdown left over from an earlier dialog so only this dialog's task writes
        // otp_sec.
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
        // Same countdown as the resend path: 60 to 0 at one tick per second, then timeout.
        otp_sec = 60;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                otp_sec--;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_remaining.setText(getResources().getString(R.string.please_input_verify_code) + " " + String.valueOf(otp_sec) + " seconds.");
                        if (otp_sec == 0) {
                            txt_remaining.setText(getResources().getString(R.string.time_out));
                            edit_code.setVisibility(View.INVISIBLE);
                            btn_resend.setVisibility(View.VISIBLE);
                            timer.purge();
                            timer.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Signs in to Firebase Auth with the given pair. On success the flow continues to the phone
     * lookup; on failure the generic apology is shown.
     */
    public void signInWithEmailPassword(String email, String password){
        progressDialog.show();
        MyUtils.auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Dismissed before branching; checkExistingPhone shows the dialog again
                        // for its own query.
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            checkExistingPhone();
                        } else {
                            MyUtils.showAlert(LoginActivity.this, getResources().getString(R.string.we_are_sorry), getResources().getString(R.string.inconvenience_message));
                        }
                    }
                });
    }

    /**
     * Looks up phone_number in the user table with a one-time read, so the sign-in click must have
     * set the field first. A match opens the main page; no match opens signup.
     */
    public void checkExistingPhone(){
        progressDialog.show();
        // Read from the database
        MyUtils.mDatabase.child(MyUtils.tbl_user).orderByChild("phone").equalTo(phone_number).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                // exists() is true when at least one user child has a phone value equal to
                // phone_number.
                if (dataSnapshot.exists()) {
                    // Stored again after the match, so the preference holds the confirmed number.
                    App.setPreference(App.auth_phone, phone_number);
                    App.goToMainPage(LoginActivity.this, progressDialog);

                } else {
                    // Unknown number: signup receives it as the "phone" extra. This screen is not
                    // finished, so it stays below signup.
                    Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                    intent.putExtra("phone", phone_number);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read only closes the progress dialog and shows no message.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, as when the request is interrupted, is ignored.
        if (grantResults.length > 0) {
            if (requestCode == REQUEST_SMS_PERMISSIONS) {
                // Only the first permission's result decides; the result for the second requested
                // permission is not checked.
                int grantResult = grantResults[0];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // country_code + number is the same value the click stored in phone_number.
                    sendAuthSMS(country_code + number);
                } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // A denial triggers the request again.
                    checkAndRequestSMSPermissions();
                }
            }
        }
    }

    private boolean checkAndRequestSMSPermissions() {
        // Passes both SMS permissions under REQUEST_SMS_PERMISSIONS; a false result shows the
        // enable-permissions toast.
        boolean result = MyUtils.checkPermissionFirst(LoginActivity.this,
                REQUEST_SMS_PERMISSIONS,
                new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS});
        if(!result)
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.enable_permissions), Toast.LENGTH_SHORT).show();
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the banner from the current connection state on each resume, independently of the
        // callback.
        if(!MyUtils.isNetworkAvailable(this)){
            txt_network_disabled.setVisibility(View.VISIBLE);
        }else{
            txt_network_disabled.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a callback registered by a newer instance from being wiped.
        if (App.networkChangeCallbackLogin == networkChangeCallback) {
            App.networkChangeCallbackLogin = null;
        }
    }
}
