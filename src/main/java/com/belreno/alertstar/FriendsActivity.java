/*
 * Shows the signed-in user's family connections in three lists, built from friend rows in the
 * Firebase database: accepted family, requests the user sent, and invitations waiting for the
 * user. loadFriends keeps two live queries on those rows, one matching the user as sender and one
 * as receiver. Each query fills a pair of in-memory lists by fetching the other party's user
 * record, then calls updateFamilyList, which redraws all three containers. Tapping a cell opens a
 * bottom sheet whose actions depend on the list it came from; accept, reject and delete write to
 * the friend rows, and the live queries then redraw the screen. The static MyUtils.cur_user must
 * be set before loadFriends runs, and the invited header animates only while invitations wait.
 */
package com.belreno.alertstar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.Friend;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendsActivity extends AppCompatActivity {

    LinearLayout ly_family, ly_invited, ly_requested ;
    RelativeLayout ly_invited_title;

    LayoutInflater inflater ;
    /**
     * family1 holds receivers of state 2 rows the current user sent; family2 holds senders of
     * state 2 rows the user received. requested holds receivers of sent state 1 rows, and waiting
     * holds senders of received state 1 rows. Each sent-side or received-side snapshot clears and
     * refills only its own pair.
     */
    ArrayList<User> array_family1 = new ArrayList<>();
    ArrayList<User> array_family2 = new ArrayList<>();
    ArrayList<User> array_requested = new ArrayList<>();
    ArrayList<User> array_waiting = new ArrayList<>();

    TextView txt_friends_count;
    ProgressDialog progressDialog;

    AnimationDrawable animationDrawable;

    // The lasting listeners of loadFriends with their queries, removed in onDestroy.
    Map<ValueEventListener, Query> listeners = new HashMap<>();

    /**
     * These type codes are chosen in updateMembersList from the container being drawn and passed
     * to showUserActionBottomSheet, where they decide which actions are hidden.
     */
    int FAMILY = 0;
    int REQUEST = 1;
    int INVITE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is restored before anything else because loadFriends returns at once when
        // cur_user is null.
        if(MyUtils.cur_user == null) MyUtils.cur_user = UserManager.getUser(FriendsActivity.this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_friends);
        // With edge-to-edge enabled, the root view is padded by the system bar insets so content
        // is not drawn under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // The dialog cannot be cancelled, so it stays up until a database callback dismisses it.
        progressDialog.setCancelable(false);

        findViewById(R.id.card_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsActivity.this, AddFriendActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The views are looked up before loadFriends so the database callbacks that fill them find
        // these fields assigned.
        txt_friends_count = findViewById(R.id.txt_friends_count);
        ly_invited_title = findViewById(R.id.ly_invited_title);
        ly_invited = findViewById(R.id.ly_invited);
        ly_requested = findViewById(R.id.ly_requested);
        ly_family = findViewById(R.id.ly_family);

        loadFriends();
    }
    /**
     * Returns a new list, family1 followed by family2, so callers cannot change either source
     * list. Duplicates across the two are kept: a user with state 2 rows in both directions
     * appears twice, e.g. lists [A] and [A, B] give [A, A, B].
     */
    ArrayList<User> getTotalFamilyArray(){
        ArrayList<User> array = new ArrayList<>(array_family1);
        array.addAll(array_family2);
        return array;
    }
    /**
     * Nothing is attached unless a user with a non-empty uid is loaded. The listeners are
     * persistent (addValueEventListener) and keep firing until onDestroy removes them; each new
     * call to this method adds another pair.
     */
    void loadFriends(){
        if(MyUtils.cur_user == null) return ;
        if(MyUtils.cur_user.uid.isEmpty()) return ;
        inflater = LayoutInflater.from(FriendsActivity.this) ;

        // Rows where the current user is the sender; the other party of each row is its
        // receiver_id.
        Query sentQuery = MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("sender_id").equalTo(MyUtils.cur_user.uid);
        listeners.put(sentQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each snapshot carries every matching row, so both lists are rebuilt from
                // scratch. The user lookups below are asynchronous, so the lists grow as each
                // reply arrives, and the screen is redrawn once per reply rather than once per
                // snapshot.
                array_family1.clear();
                array_requested.clear();

                if(snapshot.exists()){
                    for (DataSnapshot childSnapshot: snapshot.getChildren()) {
                        Friend friend = childSnapshot.getValue(Friend.class);
                        // The row's database key is kept on the object as _id.
                        friend._id = childSnapshot.getKey();
                        // Only state 2 and state 1 rows are used; rows with any other state start
                        // no lookup and are not shown.
                        if(friend.state == 2) // family
                        {
                            MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.receiver_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        User user = dataSnapshot.getValue(User.class);
                                        user.uid = dataSnapshot.getKey();
                                        // A user already in the list is skipped, so two rows
                                        // naming the same receiver give a single cell.
                                        if(!MyUtils.isContainedUser(user, array_family1))
                                            array_family1.add(user);
                                    }
                                    // The redraw runs even when the user record does not exist, so
                                    // the screen still reflects the cleared lists.
                                    updateFamilyList();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }else if(friend.state == 1){ // requested
                            MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.receiver_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        User user = dataSnapshot.getValue(User.class);
                                        user.uid = dataSnapshot.getKey();
                                        if(!MyUtils.isContainedUser(user, array_requested))
                                            array_requested.add(user);
                                    }
                                    updateFamilyList();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }
                else{
                    // With no matching rows no lookup starts, so this call is the only thing that
                    // clears the family and requested cells.
                    updateFamilyList();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }), sentQuery);

        // Mirrors the sent side for rows where the current user is the receiver; the other party
        // is sender_id, and the results go to family2 and waiting.
        Query receivedQuery = MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("receiver_id").equalTo(MyUtils.cur_user.uid);
        listeners.put(receivedQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clearing only family2 and waiting leaves the sent-side lists as they are, since
                // the two queries fire independently.
                array_family2.clear();
                array_waiting.clear();

                if(snapshot.exists()){
                    for (DataSnapshot childSnapshot: snapshot.getChildren()) {
                        Friend friend = childSnapshot.getValue(Friend.class);
                        friend._id = childSnapshot.getKey();
                        // State 2 rows received by the user count as family just like those sent,
                        // which is why getTotalFamilyArray joins both lists.
                        if(friend.state == 2) // family
                        {
                            MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.sender_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        User user = dataSnapshot.getValue(User.class);
                                        user.uid = dataSnapshot.getKey();
                                        if(!MyUtils.isContainedUser(user, array_family2))
                                            array_family2.add(user);
                                    }
                                    updateFamilyList();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }else if(friend.state == 1){ // waiting
                            MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.sender_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()){
                                        User user = dataSnapshot.getValue(User.class);
                                        user.uid = dataSnapshot.getKey();
                                        if(!MyUtils.isContainedUser(user, array_waiting))
                                            array_waiting.add(user);
                                    }
                                    // Each waiting user fetched here also drives the invited
                                    // header animation through updateFamilyList.
                                    updateFamilyList();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }
                else{
                    // An empty receiver-side result still redraws, so the last invitation cell and
                    // the header animation go away.
                    updateFamilyList();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }), receivedQuery);
    }

    /**
     * All three containers are redrawn on every call, even when only one list changed.
     */
    void updateFamilyList(){
        updateMembersList(getTotalFamilyArray(), ly_family);
        updateMembersList(array_requested, ly_requested);
        updateMembersList(array_waiting, ly_invited);

        // The animation starts only if it is not already running, so repeated redraws do not
        // restart it; it is stopped whenever no invitation waits.
        if (!array_waiting.isEmpty()) {
            if(isStartedAnimInvitedTitle() == false)
                startAnimInvitedTitle();
        } else {
            stopAnimInvitedTitle();
        }

    }
    void updateMembersList(ArrayList<User> array_member, LinearLayout ly_content){
        // The type is found by comparing the container with the three fields by identity; for any
        // other container it stays -1 and the bottom sheet hides no action.
        int type = -1 ;
        if(ly_content == ly_family)
            type = FAMILY;
        else if(ly_content == ly_requested)
            type = REQUEST;
        else if(ly_content == ly_invited)
            type = INVITE;

        final LayoutInflater inflate = LayoutInflater.from(this);
        // Old cells are removed first, so the container always shows exactly the list passed in.
        ly_content.removeAllViews();
        for (User user : array_member) {
            // A local copy is made for the inner class to capture, since type is reassigned above
            // and so cannot be captured.
            int finalType = type;
            // When called on the UI thread, as Firebase callbacks are, runOnUiThread runs the
            // block at once, so cells are added in list order before the empty check below.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Inflating with a null parent means the layout's root layout parameters are
                    // not applied to the cell.
                    View itemView = inflate.inflate(R.layout.cell_user_rect, null);
                    ElasticLayout ly_cell = itemView.findViewById(R.id.ly_cell);

                    // The card color comes from the user's phone through
                    // MyUtils.getColorFromPhone.
                    int backgroundColor = MyUtils.getColorFromPhone(user.phone) ;

                    // The 10 dp corner radius is converted to pixels with the screen density, e.g.
                    // 20 px at density 2.0.
                    float radius = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()
                    );

                    GradientDrawable background = new GradientDrawable();
                    background.setShape(GradientDrawable.RECTANGLE);
                    background.setCornerRadius(radius);
                    background.setColor(backgroundColor); // background
                    // The int cast truncates, e.g. 2 dp at density 1.5 gives 3 px; the stroke is
                    // transparent, so it adds spacing without a visible border.
                    int borderWidth = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()
                    );
                    background.setStroke(borderWidth, Color.TRANSPARENT); // custom border
                    ViewCompat.setBackground(ly_cell, background);
                    // Clipping to the outline keeps the cell's children inside the rounded
                    // corners.
                    ly_cell.setClipToOutline(true);

                    CircleImageView civ_photo = itemView.findViewById(R.id.img_photo);
                    TextView txt_phone = itemView.findViewById(R.id.txt_phone);
                    // The phone is shown with a leading plus, so a stored 15551234 appears as
                    // +15551234.
                    txt_phone.setText("+" + user.phone);

                    itemView.findViewById(R.id.ly_cell).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The captured user and list type decide which actions the sheet
                            // offers.
                            showUserActionBottomSheet(user, finalType);
                        }
                    });

                    // An exception from the image load is only printed, so the cell is still added
                    // with whatever the image view shows.
                    try{
                        Glide.with(FriendsActivity.this).load(user.photo)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate())
                                .into(civ_photo);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    ly_content.addView(itemView);
                }
            });

        }

        // An empty list gets a placeholder cell; the count text changes only for the family
        // container.
        if(array_member.isEmpty()){
            View itemView = inflate.inflate(R.layout.cell_no_members, null);
            ly_content.addView(itemView);
            if(ly_content == ly_family)
                txt_friends_count.setText("You have no members");
        }else{
            if(ly_content == ly_family){
                // One member gives "You have 1 member"; three give "You have 3 members".
                if(array_member.size() == 1)
                txt_friends_count.setText("You have " + String.valueOf(array_member.size()) + " member");
                else
                txt_friends_count.setText("You have " + String.valueOf(array_member.size()) + " members");
            }
        }
    }

    /**
     * Builds a fresh sheet on each tap; every action closes over the tapped user and the type of
     * the list it came from.
     */
    public void showUserActionBottomSheet(User user, int type) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_user_action, null);
        bottomSheetDialog.setContentView(sheetView);

        LinearLayout ly_resend = sheetView.findViewById(R.id.ly_resend);
        LinearLayout ly_accept = sheetView.findViewById(R.id.ly_accept);
        LinearLayout ly_reject = sheetView.findViewById(R.id.ly_reject);
        LinearLayout ly_delete = sheetView.findViewById(R.id.ly_delete);
        LinearLayout ly_chat = sheetView.findViewById(R.id.ly_chat);
        LinearLayout ly_track = sheetView.findViewById(R.id.ly_track);

        // Family cells keep delete, chat and track; request cells keep resend and delete;
        // invitation cells keep accept and reject.
        if(type == FAMILY){
            ly_resend.setVisibility(View.GONE);
            ly_reject.setVisibility(View.GONE);
            ly_accept.setVisibility(View.GONE);
        }else if(type == REQUEST){
            ly_reject.setVisibility(View.GONE);
            ly_chat.setVisibility(View.GONE);
            ly_track.setVisibility(View.GONE);
            ly_accept.setVisibility(View.GONE);
        }else if(type == INVITE){
            ly_resend.setVisibility(View.GONE);
            ly_delete.setVisibility(View.GONE);
            ly_chat.setVisibility(View.GONE);
            ly_track.setVisibility(View.GONE);
        }

        // Resend writes nothing to the database; it only sends a push of kind PUSH_INVITE to the
        // tapped user's token, naming the current user.
        ly_resend.setOnClickListener(view -> {
            DesignToast.makeText(this, "Your request has been sent to this number!", Toast.LENGTH_LONG, 1).show();
            MyUtils.sendPushMessage(user.token, "Family invitation from " + MyUtils.cur_user.name, "You are invited as a family member. Please accept the invitation.", MyUtils.PUSH_INVITE);
            bottomSheetDialog.dismiss();
        });

        // Accepting asks for confirmation first; Cancel closes the alert without any change.
        ly_accept.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Warning");
            alertDialog.setMessage("Are you sure you want to accept this number?");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    progressDialog.show();
                    // Finds rows sent by the tapped user, then keeps only those addressed to the
                    // current user and still in state 1.
                    MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("sender_id").equalTo(user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            progressDialog.dismiss();
                            if (dataSnapshot.exists()) {
                                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                    Friend friend = childSnapshot.getValue(Friend.class);
                                    friend._id = childSnapshot.getKey();
                                    if (friend.receiver_id.equals(MyUtils.cur_user.uid) && friend.state == 1) {
                                        // Moving the row to state 2 makes the live receiver-side
                                        // query in loadFriends fire, so the user moves from the
                                        // invitation list to the family list.
                                        MyUtils.mDatabase.child(MyUtils.tbl_friend).child(friend._id).child("state").setValue(2);
                                        DesignToast.makeText(FriendsActivity.this, user.phone + " has been accepted successfully!", Toast.LENGTH_LONG, 1).show();
                                    }
                                }
                            }
                            // The sheet closes whether or not a matching row was found.
                            bottomSheetDialog.dismiss();
                        }

                        public void onCancelled(DatabaseError databaseError) {
                            progressDialog.dismiss();
                            DesignToast.makeText(FriendsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG, 3).show();
                        }
                    });
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialog.create().show();
        });

        // Rejecting uses the same lookup as accepting, but removes the matching row instead of
        // changing its state.
        ly_reject.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Warning");
            alertDialog.setMessage("Are you sure you want to reject this number?");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    progressDialog.show();
                    // Only a state 1 row from the tapped user to the current user is removed, so
                    // an accepted family row between them is untouched.
                    MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("sender_id").equalTo(user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            progressDialog.dismiss();
                            if (dataSnapshot.exists()) {
                                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                    Friend friend = childSnapshot.getValue(Friend.class);
                                    friend._id = childSnapshot.getKey();
                                    if (friend.receiver_id.equals(MyUtils.cur_user.uid) && friend.state == 1) {
                                        MyUtils.mDatabase.child(MyUtils.tbl_friend).child(friend._id).removeValue();
                                        DesignToast.makeText(FriendsActivity.this, user.phone + " has been rejected successfully!", Toast.LENGTH_LONG, 1).show();
                                    }
                                }
                            }
                            bottomSheetDialog.dismiss();
                        }

                        public void onCancelled(DatabaseError databaseError) {
                            progressDialog.dismiss();
                            DesignToast.makeText(FriendsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG, 3).show();
                        }
                    });
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialog.create().show();
        });

        // Delete serves both family cells and sent-request cells, so the confirmation text depends
        // on the type.
        ly_delete.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Warning");
            if(type == FAMILY)
                alertDialog.setMessage("Are you sure you want to delete " + user.name + " from your family?");
            else
                alertDialog.setMessage("Are you sure you want to delete your request?");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    progressDialog.show();
                    // The first query covers rows the current user sent to the tapped user: state
                    // 1 is a pending request and state 2 a family link, and both are removed.
                    MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("sender_id").equalTo(MyUtils.cur_user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            progressDialog.dismiss();
                            if (dataSnapshot.exists()) {
                                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                    Friend friend = childSnapshot.getValue(Friend.class);
                                    friend._id = childSnapshot.getKey();
                                    if (friend.receiver_id.equals(user.uid) && friend.state == 1) {
                                        MyUtils.mDatabase.child(MyUtils.tbl_friend).child(friend._id).removeValue();
                                        DesignToast.makeText(FriendsActivity.this, "Your request has been deleted successfully!", Toast.LENGTH_LONG, 1).show();
                                    } else if (friend.receiver_id.equals(user.uid) && friend.state == 2) {
                                        MyUtils.mDatabase.child(MyUtils.tbl_friend).child(friend._id).removeValue();
                                        DesignToast.makeText(FriendsActivity.this, user.name + " has been deleted successfully!", Toast.LENGTH_LONG, 1).show();
                                    }
                                }
                            }
                            bottomSheetDialog.dismiss();
                        }

                        public void onCancelled(DatabaseError databaseError) {
                            progressDialog.dismiss();
                            DesignToast.makeText(FriendsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG, 3).show();
                        }
                    });

                    // The second query covers rows the tapped user sent to the current user, since
                    // a family link can be stored in either direction; only state 2 rows are
                    // removed here.
                    MyUtils.mDatabase.child(MyUtils.tbl_friend).orderByChild("sender_id").equalTo(user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Both queries start together and each dismisses the progress dialog
                            // and the sheet when its own reply arrives.
                            progressDialog.dismiss();
                            if (dataSnapshot.exists()) {
                                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                    Friend friend = childSnapshot.getValue(Friend.class);
                                    friend._id = childSnapshot.getKey();
                                    if (friend.receiver_id.equals(MyUtils.cur_user.uid) && friend.state == 2) {
                                        MyUtils.mDatabase.child(MyUtils.tbl_friend).child(friend._id).removeValue();
                                        DesignToast.makeText(FriendsActivity.this, user.name + " has been deleted successfully!", Toast.LENGTH_LONG, 1).show();
                                    }
                                }
                            }
                            bottomSheetDialog.dismiss();
                        }

                        public void onCancelled(DatabaseError databaseError) {
                            progressDialog.dismiss();
                            DesignToast.makeText(FriendsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG, 3).show();
                        }
                    });
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialog.create().show();
        });

        ly_chat.setOnClickListener(view -> {
            Intent intent = new Intent(this, PrivateChatActivity.class);
            // The whole User object is passed under the key "user".
            intent.putExtra("user", user);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });

        ly_track.setOnClickListener(view -> {
            Intent intent = new Intent(this, FamilyTrackActivity.class);
            // Tracking gets the same "user" extra as chat.
            intent.putExtra("user", user);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }

    /**
     * Animation needs the header's background to be an AnimationDrawable; it is kept in
     * animationDrawable so it can be checked and stopped later.
     */
    void startAnimInvitedTitle(){
        Drawable background = ly_invited_title.getBackground();

        if (background instanceof AnimationDrawable) {
            animationDrawable = (AnimationDrawable) background;
            // 100 ms fades blend each frame into the next instead of switching sharply.
            animationDrawable.setEnterFadeDuration(100);
            animationDrawable.setExitFadeDuration(100);
            animationDrawable.start();
        } else {
            // Any other background is only logged, and the header stays still.
            Log.e("AppLifecycle", "❌ Background is not AnimationDrawable, it's " + background.getClass().getSimpleName());
        }
    }

    /**
     * Reports false before the first start, so the first waiting invitation always starts the
     * animation.
     */
    boolean isStartedAnimInvitedTitle(){
        if(animationDrawable == null) return false;
        return animationDrawable.isRunning();
    }

    void stopAnimInvitedTitle(){
        if(animationDrawable != null) animationDrawable.stop();
        // The background is set again from the resource, so the next startAnimInvitedTitle reads a
        // drawable in its initial state from the view.
        ly_invited_title.setBackground(getResources().getDrawable(R.drawable.background_animation));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity's views are gone after destruction, so the map of live queries from
        // loadFriends is handed to MyUtils.removeListeners here.
        MyUtils.removeListeners(listeners);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This restores the current user from local storage if the static reference was lost, for
        // example after the process was recreated. onCreate restores it the same way before
        // loadFriends runs.
        if(MyUtils.cur_user == null) MyUtils.cur_user = UserManager.getUser(FriendsActivity.this);
    }
}
