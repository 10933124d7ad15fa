/*
 * Shows the current user's inbox, drawn from two live database listeners. One watches messages
 * whose receiver_id equals the current user's uid, and the other watches the whole admin message
 * node. Each listener refills its own list and counter, then calls filterMessages, which merges
 * both lists into array_total, sorts it newest first and refreshes the adapter, and
 * setUnreadMessageText, which shows the summed unread count. Below the list, a panel of threat
 * cards built from MyUtils.array_threat hides when the list scrolls down and reappears when it
 * scrolls up. Every live listener is stored in liveListeners with its query so onDestroy can
 * detach it.
 */
package com.belreno.alertstar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.adapter.MessageListAdapter;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MessageActivity extends AppCompatActivity {
    /**
     * Non-cancelable wait dialog, shown only while the clear-all read and removals are issued.
     */
    ProgressDialog progressDialog;

    TextView txt_unread_count;
    ListView listView;
    MessageListAdapter messageListAdapter;
    /**
     * The adapter holds this exact list instance, so filterMessages clears and refills it in
     * place; assigning a new list here would leave the adapter showing stale rows.
     */
    ArrayList<MyMessage> array_total = new ArrayList<>();
    /**
     * Each of these two source lists is rewritten wholly by its own listener and never touched by
     * the other.
     */
    ArrayList<MyMessage> array_message = new ArrayList<>();
    ArrayList<MyMessage> array_message_admin = new ArrayList<>();
    ElasticImageView img_clear;
    /**
     * One unread counter per source, reset at every snapshot of that source and summed by
     * setUnreadMessageText.
     */
    int unreadMsgCount = 0;
    int unreadAdminMsgCount = 0;
    /**
     * Threat panel that hideThreat and showThreat slide off and back by changing its bottom
     * margin.
     */
    RelativeLayout ly_threat;
    LinearLayout ly_threat_container;
    /** The live listeners with what they listen to, so that onDestroy can remove them. */
    HashMap<ValueEventListener, Query> liveListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadMessages and loadThreats read cur_user.uid, so the static user must be restored
        // before they run.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_message);
        // Pads the root view by the system bar insets so edge-to-edge content is not drawn under
        // the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        txt_unread_count = findViewById(R.id.txt_unread_count);
        ly_threat = findViewById(R.id.ly_threat);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ly_threat_container = findViewById(R.id.ly_threat_container);

        img_clear = findViewById(R.id.img_clear);
        img_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
                builder.setTitle("Warning");
                builder.setMessage("Are you sure you want to clear your message box?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.show();
                        // Reads once the same user-addressed messages that loadMessages listens
                        // on, then removes each by key; admin messages are not affected. Each
                        // removal also fires the live listener in loadMessages, which rebuilds the
                        // list without the deleted rows.
                        MyUtils.mDatabase.child(MyUtils.tbl_message).orderByChild("receiver_id").equalTo(MyUtils.cur_user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                if (snapshot.exists()) {
                                    for (DataSnapshot ds : snapshot.getChildren()) {
                                        MyMessage myMessage = ds.getValue(MyMessage.class);
                                        // The key is not part of the stored value, so it is copied
                                        // into _id to build the removal path.
                                        myMessage._id = ds.getKey();
                                        MyUtils.mDatabase.child(MyUtils.tbl_message).child(myMessage._id).removeValue();
                                    }
                                }
                                // This toast and dismiss run once the removals have been issued,
                                // not once they have finished.
                                DesignToast.makeText(MessageActivity.this, "Message box has been cleared successfully!", Toast.LENGTH_LONG, 1).show();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                progressDialog.dismiss();
                                DesignToast.makeText(MessageActivity.this, error.getMessage(), 3, 1).show();
                            }
                        });
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        listView = findViewById(R.id.listView);
        // The adapter is bound to array_total, the merged list that filterMessages keeps up to
        // date.
        messageListAdapter = new MessageListAdapter(this, array_total);
        listView.setAdapter(messageListAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Previous first visible position, compared on each scroll event to tell the
            // direction.
            private int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Do nothing..
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // With no rows there is no direction to judge, so the panel keeps the state set by
                // setThreatVisibility.
                if (totalItemCount == 0) return;

                // Determine scroll direction
                if (firstVisibleItem > lastVisibleItem) {
                    hideThreat();

                } else if (firstVisibleItem < lastVisibleItem) {
                    showThreat();
                }
                lastVisibleItem = firstVisibleItem;
            }
        });
        // Loading starts only after every view is bound, because the listeners update img_clear,
        // listView and txt_unread_count.
        loadMessages();

        loadThreats();
    }

    void loadMessages() {
        Query myMessages = MyUtils.mDatabase.child(MyUtils.tbl_message).orderByChild("receiver_id").equalTo(MyUtils.cur_user.uid);
        // addValueEventListener returns the listener, which becomes the map key with its query as
        // value so onDestroy can detach each one from the right query.
        liveListeners.put(myMessages.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Every snapshot carries the full matching set, so the list and counter are
                // rebuilt from scratch rather than appended to.
                array_message.clear();
                unreadMsgCount = 0;
                if (snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        MyMessage myMessage = ds.getValue(MyMessage.class);
                        myMessage._id = ds.getKey();
                        array_message.add(myMessage);

                        if (!myMessage.seen) {
                            unreadMsgCount++;
                        }
                    }
                }
                // The merge uses whatever the other source last delivered; before its first
                // callback that list is simply empty.
                filterMessages();
                setUnreadMessageText();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }), myMessages);

        // The admin node is read whole with no filter, so every admin message appears in every
        // user's list.
        DatabaseReference adminMessages = MyUtils.mDatabase.child(MyUtils.tbl_admin_message);
        liveListeners.put(adminMessages.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                array_message_admin.clear();
                unreadAdminMsgCount = 0;
                if (snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        MyMessage myMessage = ds.getValue(MyMessage.class);
                        myMessage._id = ds.getKey();
                        array_message_admin.add(myMessage);

                        if (!myMessage.seen) {
                            unreadAdminMsgCount++;
                        }
                    }
                }
                filterMessages();
                setUnreadMessageText();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }), adminMessages);
    }

    /**
     * Rebuilds array_total from both source lists, sorts it by timestamp with newest first,
     * toggles the clear button, and notifies the adapter while keeping the scroll position.
     */
    void filterMessages() {
        array_total.clear();
        array_total.addAll(array_message);
        array_total.addAll(array_message_admin);
        Collections.sort(array_total, new Comparator<MyMessage>() {
            @Override
            public int compare(MyMessage myMessage, MyMessage t1) {
                // Each timestamp is a map whose "value" entry is cast to Long; comparing the
                // second against the first gives descending order, so times 100 and 200 sort as
                // 200 then 100.
                Long send_time1 = (Long) myMessage.timestamp.get("value");
                Long send_time2 = (Long) t1.timestamp.get("value");

                return send_time2.compareTo(send_time1);
            }
        });

        // An empty inbox greys out and disables the clear button so the confirm dialog cannot be
        // opened.
        if (array_total.isEmpty()) {
            img_clear.setColorFilter(getResources().getColor(R.color.dark_gray));
            img_clear.setEnabled(false);
            messageListAdapter.notifyDataSetChanged();
        } else {
            img_clear.setColorFilter(getResources().getColor(R.color.white));
            img_clear.setEnabled(true);

            // The first visible position and its pixel offset are captured before notifying and
            // restored after, so a live update does not jump the list; a list showing row 4 at top
            // -30 returns to row 4 at -30.
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop());

            messageListAdapter.notifyDataSetChanged();

            listView.setSelectionFromTop(index, top);

        }

    }

    void setUnreadMessageText() {
        // Uses the sum of both counters: 0 hides the label, 1 shows the singular text, and 3 shows
        // "You have got 3 messages".
        if (unreadMsgCount + unreadAdminMsgCount == 0) {
            txt_unread_count.setVisibility(View.GONE);
        } else if (unreadMsgCount + unreadAdminMsgCount == 1) {
            txt_unread_count.setVisibility(View.VISIBLE);
            txt_unread_count.setText("You have got a new message");
        } else {
            txt_unread_count.setVisibility(View.VISIBLE);
            txt_unread_count.setText("You have got " + String.valueOf(unreadMsgCount + unreadAdminMsgCount) + " messages");
        }
    }

    void loadMessages1() {
        MyMessage msg1 = new MyMessage("", "",MyUtils.cur_user.uid, "Treat Alert", "Hey, you are entering in threat1 area", "", MyUtils.TYPE_THREAT, false);
        MyMessage msg2 = new MyMessage("", "",MyUtils.cur_user.uid, "Message from John Dae", "I will be coming soon.\nplease be ready until 2:00 pm", "", MyUtils.TYPE_CHAT, false);
        MyMessage msg3 = new MyMessage("", "",MyUtils.cur_user.uid, "AlertStar Update", "Hey, we have updated AlertStar. please download in the below link", "", MyUtils.TYPE_INFO, false);
        array_message.add(msg1);
        array_message.add(msg2);
        array_message.add(msg3);
        array_message.add(msg2);
        array_message.add(msg2);
        array_message.add(msg2);
        array_message.add(msg2);
        array_message.add(msg2);

        messageListAdapter.notifyDataSetChanged();
    }

    /**
     * Threat cards are built once, from the threats already held in MyUtils.array_threat.
     */
    void loadThreats() {
        refreshThreatList();
    }

    /**
     * Rebuilds one card per entry in MyUtils.array_threat. Each card adds its own database
     * listeners, which are removed only in onDestroy, so calling this again stacks listeners on
     * the same paths.
     */
    void refreshThreatList() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Old cards are removed first so a rebuild does not duplicate them.
        ly_threat_container.removeAllViews();
        for (final MyThreat threat : MyUtils.array_threat) {
            // Called from the main thread, runOnUiThread runs each Runnable at once, so cards are
            // added in list order before setThreatVisibility runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Inflated with no parent; addView at the end supplies the container's layout
                    // params.
                    View item = inflater.inflate(R.layout.cell_threat_choose, null);
                    ImageView imgPhoto = item.findViewById(R.id.img_photo);
                    CircleImageView img_user = item.findViewById(R.id.img_user);
                    TextView txtDescription = item.findViewById(R.id.txt_description);
                    TextView txtAddress = item.findViewById(R.id.txt_address);
                    TextView txt_member_count = item.findViewById(R.id.txt_member_count);

                    txtDescription.setText(threat.description);
                    txtAddress.setText(threat.address);

                    View card_cell = item.findViewById(R.id.card_cell);
                    card_cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MessageActivity.this, GroupChatActivity.class);
                            // The whole threat goes to GroupChatActivity under the key "myThreat".
                            intent.putExtra("myThreat", threat);
                            startActivity(intent);
                        }
                    });


                    // Image load failures are caught and printed so one bad card does not stop the
                    // rest from being built.
                    try {
                        Glide.with(MessageActivity.this)
                                .load(threat.photo)
                                .apply(new RequestOptions().placeholder(R.drawable.default_pic).dontAnimate())
                                .into(imgPhoto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The creator's profile is read once, not live, only to show their photo; if
                    // the user node is missing, the avatar stays as inflated.
                    MyUtils.mDatabase.child(MyUtils.tbl_user).child(threat.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                User user = snapshot.getValue(User.class);
                                user.uid = snapshot.getKey();

                                try {
                                    Glide.with(MessageActivity.this)
                                            .load(user.photo)
                                            .apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate())
                                            .into(img_user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });
                    // Members live under the chat group keyed by the threat's _id; this listener
                    // is live and registered in liveListeners so the count updates while the
                    // screen is open.
                    DatabaseReference members = MyUtils.mDatabase.child(MyUtils.tbl_chat_group).child(threat._id).child("members");
                    liveListeners.put(members.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            long count = 0;
                            if (snapshot.exists()) {
                                count = snapshot.getChildrenCount();
                            }

                            // Example: 0 gives "No member joined", 1 gives "1 member joined", and
                            // 5 gives "5 members joined".
                            if (count == 0) {
                                txt_member_count.setText("No member joined");
                            } else if (count == 1) {
                                txt_member_count.setText("1 member joined");
                            } else {
                                txt_member_count.setText(String.valueOf(count) + " members joined");
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    }), members);

                    ly_threat_container.addView(item);
                }
            });
        }

        // Sets the panel's initial state from whether there are any threats at all.
        setThreatVisibility();
    }

    /**
     * A -500 bottom margin with INVISIBLE pushes the panel below the screen edge, and 0 with
     * VISIBLE brings it back; setLayoutParams is needed for the changed margin to take effect.
     */
    void setThreatVisibility() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ly_threat.getLayoutParams();
        if (MyUtils.array_threat.isEmpty()) {
            params.bottomMargin = -500;
            ly_threat.setVisibility(View.INVISIBLE);
        } else {
            params.bottomMargin = 0;
            ly_threat.setVisibility(View.VISIBLE);
        }
        ly_threat.setLayoutParams(params);
    }

    private void hideThreat() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ly_threat.getLayoutParams();
        params.bottomMargin = -500;
        ly_threat.setLayoutParams(params);
        ly_threat.setVisibility(View.INVISIBLE);
    }

    private void showThreat() {
        // Without threats there are no cards, so scrolling up must not reveal an empty panel.
        if (MyUtils.array_threat.isEmpty()) return;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ly_threat.getLayoutParams();
        params.bottomMargin = 0;
        ly_threat.setLayoutParams(params);
        ly_threat.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The current user is reloaded if the static field was cleared, for example after the
        // process was recreated. onCreate reloads it the same way before its first load.
        if (MyUtils.cur_user == null) {
            MyUtils.cur_user = UserManager.getUser(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches every live listener recorded by loadMessages and refreshThreatList; the
        // single-value reads end on their own and are not in the map.
        MyUtils.removeListeners(liveListeners);
        messageListAdapter.removeListeners();
    }
}
