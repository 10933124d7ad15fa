/*
 * Lets the signed-in user find another registered user by full phone number and send a friend
 * request, or text an invitation to a number that is not registered. On start it loads the user's
 * friend links from the Firebase friend table into three lists (accepted, sent and received) and
 * reads the device contacts into a list that a text field filters. The search button is a
 * two-state toggle kept in its tag. "search" queries the user table by number, and a match flips
 * it to "add" so the next tap writes a friend record. Any edit to the phone field resets the
 * toggle and hides the last result.
 */
package com.belreno.alertstar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.adapter.ContactListAdapter;
import com.belreno.alertstar.httpsModule.RestClient;
import com.belreno.alertstar.model.Contact;
import com.belreno.alertstar.model.Friend;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.elasticviews.ElasticLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddFriendActivity extends AppCompatActivity {

    /**
     * One non-cancelable dialog shared by the search query, loadFriends and sendInviteSMS, so the
     * screen stays blocked until one of their callbacks dismisses it.
     */
    ProgressDialog progressDialog;

    EditText edit_phone, edit_contact;
    TextView txt_available_phone;
    TextView txt_sms_number;
    CountryCodePicker txt_countryCode;
    ElasticButton btn_search;

    ElasticLayout ly_send_sms;

    ListView listView;
    LinearLayout ly_no_users;

    /**
     * arrayList holds every contact read from the device. arrayFiltered holds the subset on screen
     * and is the very list handed to the adapter, so it is always changed in place (clear, add)
     * and followed by notifyDataSetChanged rather than replaced.
     */
    ArrayList<Contact> arrayList = new ArrayList<>();
    ArrayList<Contact> arrayFiltered = new ArrayList<>();
    ContactListAdapter contactListAdapter;

    boolean isExisting = false;
    boolean isSent = false;

    /**
     * Filled asynchronously by loadFriends. friends holds users whose link has state 2,
     * friends_going holds users the current user sent a request to in any other state, and
     * friends_coming holds users who sent one to the current user. The search button reads all
     * three to refuse duplicates.
     */
    ArrayList<User> friends = new ArrayList<>(),
            friends_going = new ArrayList<>(),
            friends_coming = new ArrayList<>();

    /**
     * The user matched by the last successful search, read when the Add confirmation is accepted.
     */
    User search_user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later code dereferences cur_user.phone, cur_user.uid and cur_user.name, so the static is
        // reloaded from UserManager when it is null.
        if (MyUtils.cur_user == null)
            MyUtils.cur_user = UserManager.getUser(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_friend);
        // Because edge-to-edge lets the layout draw behind the system bars, the root view is
        // padded by the bar insets to keep its content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        txt_sms_number = findViewById(R.id.txt_sms_number);
        ly_send_sms = findViewById(R.id.ly_send_sms);
        listView = findViewById(R.id.listView);
        // The adapter is bound to arrayFiltered, not arrayList, so the list shows only what the
        // contact filter lets through.
        contactListAdapter = new ContactListAdapter(this, arrayFiltered);
        listView.setAdapter(contactListAdapter);
        ly_no_users = findViewById(R.id.ly_no_users);
        txt_available_phone = findViewById(R.id.txt_available_phone);
        txt_countryCode = findViewById(R.id.txt_countryCode);
        edit_phone = findViewById(R.id.edit_phone);
        edit_contact = findViewById(R.id.edit_contact);
        // This watcher inserts separators while the user types. The search handler later strips
        // every non-digit, so the formatting never reaches the query.
        edit_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        edit_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Reads the field itself rather than cs. An empty search restores every contact.
                // Otherwise the raw stored phone is matched as a plain substring and the name
                // case-insensitively, for example "ann" matches "Anna". The contains checks keep a
                // contact that matches on both phone and name from being added twice.
                String search = edit_contact.getText().toString().trim();
                arrayFiltered.clear();
                if (search.length() == 0) {
                    arrayFiltered.addAll(arrayList);
                } else {
                    for (Contact information : arrayList) {
                        if (information.phone.contains(search)) {
                            if (!arrayFiltered.contains(information)) {
                                arrayFiltered.add(information);
                            }
                        }
                        if (information.name != null && information.name.toLowerCase().contains(search.toLowerCase())) {
                            if (!arrayFiltered.contains(information)) {
                                arrayFiltered.add(information);
                            }
                        }
                    }
                }
                reloadContacts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_search = findViewById(R.id.btn_search);
        // The tag, not the button text, decides what a tap does. "search" runs the database lookup
        // and "add" confirms a friend request.
        btn_search.setTag("search");

        ly_send_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag stays null until a search reports the number as not registered. It then
                // holds the number without the leading plus.
                if (ly_send_sms.getTag() == null)
                    return;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddFriendActivity.this);
                alertDialog.setTitle("Warning");
                alertDialog.setMessage("Are you sure you want to send invitation to this number?");

                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String phoneNumber = ly_send_sms.getTag().toString();
                        // The button is disabled so repeated taps cannot start a second send.
                        // sendInviteSMS re-enables it on every outcome: no reply, success or
                        // error.
                        ly_send_sms.setEnabled(false);
                        sendInviteSMS(phoneNumber);
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                alertDialog.create().show();
            }
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit invalidates the previous result, so the toggle returns to "search" and
                // both the status text and the invite row are hidden.
                btn_search.setTag("search");
                btn_search.setText(getResources().getString(R.string.search));
                txt_available_phone.setVisibility(View.GONE);
                ly_send_sms.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validity is checked on the typed text before the country code is added. A
                // rejected number only shakes the field.
                if (MyUtils.isValidPhoneNumber(edit_phone.getText().toString().trim()) == false) {
                    MyUtils.shakeView(edit_phone);
                    return;
                }
                // The full number is the picker's country code followed by the field's digits,
                // with no plus. For example, code "1" with "(555) 123-4567" gives "15551234567".
                // Every comparison and query below uses this exact string against stored phone
                // values.
                String number = txt_countryCode.getSelectedCountryCode() +
                        edit_phone.getText().toString().trim().replaceAll("[\\D]", "");

                // The checks run in this order: own number, accepted friend, request already sent,
                // request already received. Each one shows a red message, hides the invite row and
                // stops before any database query.
                if (number.equals(MyUtils.cur_user.phone)) {
                    txt_available_phone.setVisibility(View.VISIBLE);
                    txt_available_phone.setText("\u26a0\ufe0f This is your number");
                    txt_available_phone.setTextColor(getResources().getColor(R.color.red));
                    ly_send_sms.setVisibility(View.GONE);
                    return;
                }
                if (arrayContainsPhone(friends, number)) {
                    txt_available_phone.setVisibility(View.VISIBLE);
                    txt_available_phone.setText("\u26a0\ufe0f This is already your friend");
                    txt_available_phone.setTextColor(getResources().getColor(R.color.red));
                    ly_send_sms.setVisibility(View.GONE);
                    return;
                }
                if (arrayContainsPhone(friends_going, number)) {
                    txt_available_phone.setVisibility(View.VISIBLE);
                    txt_available_phone.setText("\u26a0\ufe0f You already added this number");
                    txt_available_phone.setTextColor(getResources().getColor(R.color.red));
                    ly_send_sms.setVisibility(View.GONE);
                    return;
                }
                if (arrayContainsPhone(friends_coming, number)) {
                    txt_available_phone.setVisibility(View.VISIBLE);
                    txt_available_phone.setText("\u26a0\ufe0f You already got invitation from this number");
                    txt_available_phone.setTextColor(getResources().getColor(R.color.red));
                    ly_send_sms.setVisibility(View.GONE);
                    return;
                }

                // In "search" state the user table is queried for an exact phone match. In "add"
                // state a confirmation dialog is shown instead.
                if (btn_search.getTag().toString().equals("search")) {
                    progressDialog.show();
                    // addListenerForSingleValueEvent reads the matching users once and does not
                    // keep listening for later changes.
                    MyUtils.mDatabase.child(MyUtils.tbl_user).orderByChild("phone")
                            .equalTo(number)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    progressDialog.dismiss();
                                    txt_available_phone.setVisibility(View.VISIBLE);
                                    if (dataSnapshot.exists()) {
                                        // If several users share the number, each pass overwrites
                                        // search_user, so the last child returned is the one
                                        // added.
                                        for (DataSnapshot ps : dataSnapshot.getChildren()) {
                                            search_user = ps.getValue(User.class);
                                            // The uid is not part of the stored value, so it is
                                            // taken from the node key.
                                            search_user.uid = ps.getKey();
                                            txt_available_phone.setText("\ud83d\ude42 This person is available");
                                            txt_available_phone.setTextColor(getResources().getColor(R.color.green));
                                            ly_send_sms.setVisibility(View.GONE);
                                            // Switching the tag makes the next tap open the add
                                            // confirmation instead of searching again.
                                            btn_search.setTag("add");
                                            btn_search.setText(getResources().getString(R.string.add));
                                        }
                                    } else {
                                        txt_available_phone.setText("\ud83d\ude45 This person is not registered");
                                        txt_available_phone.setTextColor(getResources().getColor(R.color.red));
                                        ly_send_sms.setVisibility(View.VISIBLE);
                                        // The number is shown with a plus for display, but the tag
                                        // keeps the bare digits that sendInviteSMS sends.
                                        txt_sms_number.setText("+" + number);
                                        ly_send_sms.setTag(number);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    progressDialog.dismiss();
                                    MyUtils.showAlert(AddFriendActivity.this, "Error", databaseError.getMessage());
                                }
                            });
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddFriendActivity.this);
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage("Are you sure you want to add this number?");

                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // search_user is set only by a search that found a match. When it is
                            // null, the handler skips straight to reloading the lists and
                            // resetting the toggle.
                            if (search_user != null) {
                                // The id is empty and state is 1, with the current user as sender
                                // and the found user as receiver. loadFriends treats state 2 as
                                // accepted, so a state-1 link it reads back as sender lands in
                                // friends_going.
                                Friend friend = new Friend("", MyUtils.cur_user.uid.trim(),
                                        search_user.uid.trim(), 1);
                                // push() creates a new child under a generated unique key, so each
                                // request becomes its own record.
                                MyUtils.mDatabase.child(MyUtils.tbl_friend).push().setValue(friend);
                                loadFriends();
                                DesignToast.makeText(AddFriendActivity.this, "Your request has been sent to this number!",
                                        Toast.LENGTH_LONG, 1).show();
                                // The push notification goes to the found user's stored token and
                                // tells them an invitation is waiting to be accepted.
                                MyUtils.sendPushMessage(search_user.token, "Family invitation from " + MyUtils.cur_user.name,
                                        "You are invited as a family member. Please accept the invitation.", MyUtils.PUSH_INVITE);
                            }
                            // Whether or not a request was written, the toggle returns to "search"
                            // so the next tap looks the number up again.
                            loadFriends();
                            btn_search.setTag("search");
                            btn_search.setText(getResources().getString(R.string.search));
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    alertDialog.create().show();
                }

            }
        });

        // Both loads start from onCreate. loadFriends works asynchronously, while getContactList
        // reads the contacts on the main thread before onCreate returns.
        loadFriends();
        getContactList();
    }

    /**
     * Reads every device contact, then queries the phone rows of each contact that has any. Each
     * number is parsed with the default locale's country as the region, so a number without a
     * country prefix takes that country's code. For example, with region US, "(555) 123-4567"
     * gives country code 1 and national number 5551234567. Any exception is printed and the method
     * stops, keeping the contacts added so far.
     */
    private void getContactList() {
        try {
            arrayList.clear();
            arrayFiltered.clear();
            ContentResolver cr = getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor or zero contacts goes straight to the empty-state view.
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur != null && cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Contacts without any phone number are skipped, so their phone table is never
                    // queried.
                    if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            String contact_number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String photo_uri = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                            Phonenumber.PhoneNumber number;
                            try {
                                number = PhoneNumberUtil.getInstance()
                                        .parse(contact_number, Locale.getDefault().getCountry());
                            } catch (NumberParseException exp) {
                                // A number the parser rejects is left out; the other contacts still load.
                                exp.printStackTrace();
                                continue;
                            }
                            String country_code = String.valueOf(number.getCountryCode());
                            String phone_number = String.valueOf(number.getNationalNumber());

                            // Duplicates are judged on the name together with the raw number
                            // string. The same number written in two formats therefore yields two
                            // entries.
                            if (!isExistingContact(name, contact_number)) {
                                Contact information = new Contact("",
                                        name, contact_number, photo_uri, 0,
                                        country_code,   //country code: 86
                                        phone_number    //phone: 13154555
                                );
                                arrayList.add(information);
                                arrayFiltered.add(information);
                            }
                        }

                        // The list is refreshed after each contact's numbers are read, so the
                        // empty view and the list track what has been added so far.
                        reloadContacts();

                        pCur.close();
                    }
                }
            } else {
                ly_no_users.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            if (cur != null) {
                cur.close();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Shows the empty-state layout when nothing passes the filter and the list otherwise, then
     * tells the adapter that arrayFiltered changed.
     */
    void reloadContacts() {
        if (arrayFiltered.size() == 0) {
            ly_no_users.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            ly_no_users.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        contactListAdapter.notifyDataSetChanged();
    }

    /**
     * Setting the text fires both phone-field watchers. The number is formatted, and any earlier
     * search result and "add" state are cleared.
     */
    public void selectContactNumber(String number) {
        edit_phone.setText(number);
    }

    /**
     * A match needs an exact equality of both name and raw number. If a stored contact has a null
     * name, the exception is caught and the method returns false, so the new contact is added.
     */
    boolean isExistingContact(String name, String phone) {
        boolean exist = false;

        try {
            for (Contact info : arrayList) {
                if (info.name.equals(name) && info.phone.equals(phone)) {
                    exist = true;
                    break;
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return exist;
    }

    /**
     * Exact string equality, so the number must be in the same digits-only, country-code-first
     * form as the stored phone. An empty list returns false.
     */
    boolean arrayContainsPhone(ArrayList<User> arrayList, String number) {
        boolean exist = false;

        for (User user : arrayList) {
            if (user.phone.equals(number)) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * Clears the three lists, then runs two queries on the friend table: links the current user
     * sent (the other side is receiver_id) and links they received (the other side is sender_id).
     * For each link it fetches the other user and files them by state. The dialog is dismissed
     * when a query returns nothing or fails, or when any user lookup returns.
     */
    void loadFriends() {
        progressDialog.show();
        friends.clear();
        friends_coming.clear();
        friends_going.clear();
        MyUtils.mDatabase.child(MyUtils.tbl_friend)
                .orderByChild("sender_id")
                .equalTo(MyUtils.cur_user.uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot ps : dataSnapshot.getChildren()) {
                                Friend friend = ps.getValue(Friend.class);
                                // The record key is copied into _id because the stored value does
                                // not carry it.
                                friend._id = ps.getKey();

                                MyUtils.mDatabase.child(MyUtils.tbl_user)
                                        .child(friend.receiver_id)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Each user lookup dismisses the dialog as it
                                                // returns, so the first one back from either query
                                                // removes it.
                                                progressDialog.dismiss();
                                                if (dataSnapshot.exists()) {
                                                    User item = dataSnapshot.getValue(User.class);
                                                    item.uid = dataSnapshot.getKey();
                                                    // State 2 means accepted in both directions. Any
                                                    // other state counts as pending: outgoing here,
                                                    // incoming in the receiver query.
                                                    if (friend.state == 2) {
                                                        friends.add(item);
                                                    } else {
                                                        friends_going.add(item);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                    }
                });

        // Same steps as the sender query above, mirrored: the other party is sender_id and pending
        // links go to friends_coming.
        MyUtils.mDatabase.child(MyUtils.tbl_friend)
                .orderByChild("receiver_id")
                .equalTo(MyUtils.cur_user.uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot ps : dataSnapshot.getChildren()) {
                                Friend friend = ps.getValue(Friend.class);
                                friend._id = ps.getKey();

                                MyUtils.mDatabase.child(MyUtils.tbl_user)
                                        .child(friend.sender_id)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                progressDialog.dismiss();
                                                if (dataSnapshot.exists()) {
                                                    User item = dataSnapshot.getValue(User.class);
                                                    item.uid = dataSnapshot.getKey();
                                                    if (friend.state == 2) {
                                                        friends.add(item);
                                                    } else {
                                                        friends_coming.add(item);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Posts the invitation as form fields through RestClient on a new thread, since Android
     * forbids network calls on the main thread. Every UI change is posted back with runOnUiThread.
     * Each outcome dismisses the dialog and re-enables the invite row.
     */
    public void sendInviteSMS(String receiver) {
        List<String> recipients = new ArrayList<>();
        recipients.add(receiver);
        progressDialog.show();

        // With a single recipient in the list, the ";" join leaves just that number.
        final String to = TextUtils.join(";", recipients);
        String date_time = MyUtils.getCurrentDateTimeString();
        String message = "Hey ! \uD83C\uDF89" + "\n" + "You are invited from " + MyUtils.cur_user.name + "\n"
                + "AlertStar is the most powerful Family GPS tracking app." + "\n"
                + "Check it out: " + "https://play.google.com/store/apps/details?id=com.belreno.alertstar"
                + "\n" + "Best regards.";
        // The capacity of seven matches the seven pairs added below.
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                7);
        // The username, password, sender ID and URL are all read from static fields on App.
        nameValuePairs.add(new BasicNameValuePair("username",
                App.ediaSMSUsername));
        nameValuePairs.add(new BasicNameValuePair("password",
                App.ediaSMSPassword));
        nameValuePairs.add(new BasicNameValuePair("sender",
                App.ediaSMSSenderID));
        nameValuePairs.add(new BasicNameValuePair("to", to));
        nameValuePairs.add(new BasicNameValuePair("text", message));
        nameValuePairs.add(new BasicNameValuePair("type", "text"));
        nameValuePairs.add(new BasicNameValuePair("datetime", date_time));
        final RestClient restClient = RestClient.getInstance();

        new Thread(new Runnable() {
            public void run() {
                String result = null;
                try {
                    result = restClient.postRequest(App.ediaSMSUrl,
                            nameValuePairs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // result stays null when postRequest throws, and that case only releases the UI
                // without any message.
                String resStr = result;
                if (resStr == null) {
                    // request failed: release the UI so the user can retry
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            ly_send_sms.setEnabled(true);
                        }
                    });
                    return;
                }
                // Success is recognized only by the substring "OK:" anywhere in the reply. The
                // invite row is then hidden, because the invitation has gone out.
                if (resStr.contains("OK:")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DesignToast.makeText(AddFriendActivity.this,
                                    "Your invitation SMS has been sent successfully", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            ly_send_sms.setEnabled(true);
                            ly_send_sms.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // An answer without "OK:" is a failure; an "ERROR:" answer shows its message.
                    if (resStr.contains("ERROR:")) resStr = resStr.substring(7);
                    // substring(7) drops the first seven characters, the length of "ERROR:" plus a
                    // space. For example, "ERROR: invalid number" is shown as "invalid number".
                    final String error = resStr;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MyUtils.showAlert(AddFriendActivity.this, "SMS API Error", error);
                            progressDialog.dismiss();
                            ly_send_sms.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Same null check as in onCreate, so cur_user is set again when the activity returns to
        // the foreground.
        super.onResume();
        if (MyUtils.cur_user == null)
            MyUtils.cur_user = UserManager.getUser(this);
    }
}
