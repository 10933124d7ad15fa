/*
 * Shows MessageActivity's message list: row 0 is a header and each later row shows one message
 * from arrayList. The header shows an add-family prompt when the friends list from
 * MyUtils.getTotalFriendsArray(false) is empty, and otherwise two strips of family bubbles.
 * Message rows with a sender, and every family bubble, keep a Firebase value listener in the
 * listeners map. listen swaps out any earlier listener under the same key, and removeListeners
 * detaches them all. Bubble listeners also rewrite the shared MyUtils.array_friend1 and
 * array_friend2 lists, keeping each strip in the same order as its array.
 */
package com.belreno.alertstar.adapter;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belreno.alertstar.AddFriendActivity;
import com.belreno.alertstar.ImageViewerActivity;
import com.belreno.alertstar.MessageActivity;
import com.belreno.alertstar.PrivateChatActivity;
import com.belreno.alertstar.R;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.elasticviews.ElasticCardView;
import com.skydoves.elasticviews.ElasticImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MessageListAdapter extends BaseAdapter {
    MessageActivity activity;
    /**
     * Message i of this list is drawn at adapter position i + 1, because position 0 belongs to the
     * header.
     */
    ArrayList<MyMessage> arrayList;
    /** The live listener of each row and of each family bubble, with the query it listens to. */
    HashMap<String, Pair<Query, ValueEventListener>> listeners = new HashMap<>();

    public MessageListAdapter(MessageActivity activity, ArrayList<MyMessage> arrayList) {
        this.activity = activity;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        // The extra row is the header, so an empty message list still gives one row, and three
        // messages give four.
        return arrayList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Nothing in this adapter calls getItem or getItemId; getView reads arrayList by position
        // itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh layout is inflated on every call, so nothing set on
        // an earlier row carries over to this one.
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (position == 0) {
            convertView = inflater.inflate(R.layout.cell_message_first, null);
            ElasticButton btn_add_family = convertView.findViewById(R.id.btn_add_family);
            LinearLayout ly_add_family = convertView.findViewById(R.id.ly_add_family);
            LinearLayout ly_choose_family = convertView.findViewById(R.id.ly_choose_family);
            LinearLayout ly_friend1 = convertView.findViewById(R.id.ly_friends1);
            LinearLayout ly_friend2 = convertView.findViewById(R.id.ly_friends2);
            // The header's two layouts are exclusive: exactly one of ly_add_family and
            // ly_choose_family is visible after this branch.
            if (MyUtils.getTotalFriendsArray(false).isEmpty()) {
                ly_add_family.setVisibility(View.VISIBLE);
                ly_choose_family.setVisibility(View.GONE);
            } else {
                ly_add_family.setVisibility(View.GONE);
                ly_choose_family.setVisibility(View.VISIBLE);
                // The strips fill in only as listener callbacks arrive, because setupFamilyMembers
                // first empties both containers.
                setupFamilyMembers(inflater, ly_friend1, ly_friend2);
            }

            btn_add_family.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AddFriendActivity.class);
                    activity.startActivity(intent);
                }
            });

        } else {
            // Subtracting one undoes the header offset, so position 1 reads arrayList index 0.
            MyMessage myMessage = arrayList.get(position - 1);
            convertView = inflater.inflate(R.layout.cell_message, null);
            ElasticCardView card_cell = convertView.findViewById(R.id.card_cell);
            CircleImageView img_avatar = convertView.findViewById(R.id.img_avatar);
            View view_status = convertView.findViewById(R.id.view_status);
            CardView card_avatar = convertView.findViewById(R.id.card_avatar);
            TextView txt_title = convertView.findViewById(R.id.txt_title);
            TextView txt_content = convertView.findViewById(R.id.txt_content);
            ElasticImageView img_photo = convertView.findViewById(R.id.img_photo);
            View view_new = convertView.findViewById(R.id.view_new);
            ImageView img_next = convertView.findViewById(R.id.img_next);
            TextView txt_time = convertView.findViewById(R.id.txt_time);
            // An empty sender_id means no user is linked to the message. The row shows card_avatar
            // instead of a photo, hides the status dot and next arrow, and disables the card so
            // taps do nothing.
            if (myMessage.sender_id.isEmpty()) {
                card_avatar.setVisibility(View.VISIBLE);
                img_avatar.setVisibility(View.GONE);
                view_status.setVisibility(View.GONE);
                img_next.setVisibility(View.GONE);
                card_cell.setEnabled(false);
            } else {
                // The click reads the sender from the card's tag, which only the listener below
                // sets. A tap before the sender has loaded, or for a sender that does not exist,
                // returns without opening a chat.
                card_cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User user = (User) card_cell.getTag();
                        if (user == null) return;
                        Intent intent = new Intent(activity, PrivateChatActivity.class);
                        intent.putExtra("user", user);
                        activity.startActivity(intent);
                    }
                });
                card_cell.setEnabled(true);
                card_avatar.setVisibility(View.GONE);
                img_avatar.setVisibility(View.VISIBLE);
                view_status.setVisibility(View.VISIBLE);
                img_next.setVisibility(View.VISIBLE);
                // The listener stays attached and fires again on every change to the sender. The
                // status dot and avatar therefore stay live; a row bound again replaces the
                // listener of its previous view.
                listen("row" + position, MyUtils.mDatabase.child(MyUtils.tbl_user).child(myMessage.sender_id), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A missing user node leaves the tag, status dot and avatar as they were.
                        if (dataSnapshot.exists() == false) return;
                        User user = dataSnapshot.getValue(User.class);
                        user.uid = dataSnapshot.getKey();
                        card_cell.setTag(user);
                        // Status 0 is dark, 1 is green and 2 is orange; any other value keeps
                        // whatever background the dot already has.
                        if (user.status == 0) {
                            view_status.setBackground(activity.getResources().getDrawable(R.drawable.circle_frame_dark));
                        } else if (user.status == 1) {
                            view_status.setBackground(activity.getResources().getDrawable(R.drawable.circle_frame_green));
                        } else if (user.status == 2) {
                            view_status.setBackground(activity.getResources().getDrawable(R.drawable.circle_frame_orange));
                        }
                        // Glide.with throws once the activity is destroyed, and a late callback
                        // can arrive then; catching the exception keeps that from crashing.
                        try {
                            Glide.with(activity).load(user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate()).centerCrop().into(img_avatar);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
            // SOS and threat titles are red, geofence and agenda titles blue, info titles orange,
            // and any other type dark.
            if (myMessage.type == MyUtils.TYPE_SOS) {
                txt_title.setTextColor(activity.getResources().getColor(R.color.red));
            } else if (myMessage.type == MyUtils.TYPE_THREAT) {
                txt_title.setTextColor(activity.getResources().getColor(R.color.red));
            } else if (myMessage.type == MyUtils.TYPE_GEOFENCE || myMessage.type == MyUtils.TYPE_AGENDA) {
                txt_title.setTextColor(activity.getResources().getColor(R.color.blue));
            } else if (myMessage.type == MyUtils.TYPE_INFO) {
                txt_title.setTextColor(activity.getResources().getColor(R.color.orange));
            } else {
                txt_title.setTextColor(activity.getResources().getColor(R.color.dark));
            }
            // A message with a file shows the image in place of the text body; a message with no
            // file shows only the text.
            if (myMessage.file.isEmpty()) {
                img_photo.setVisibility(View.GONE);
                txt_content.setVisibility(View.VISIBLE);
            } else {
                img_photo.setVisibility(View.VISIBLE);
                txt_content.setVisibility(View.GONE);
                try {
                    Glide.with(activity).load(myMessage.file).apply(new RequestOptions().placeholder(R.drawable.default_pic).dontAnimate()).centerCrop().into(img_photo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The new-message dot stays visible until the list is bound again with seen set to
            // true. This code writes the flag to the database after 2000 ms but never changes the
            // local myMessage.seen.
            if (myMessage.seen) {
                view_new.setVisibility(View.GONE);
            } else {
                view_new.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The table is chosen by receiver_id: a message with a receiver is marked
                        // in tbl_message, and one without is marked in tbl_admin_message.
                        if (!myMessage.receiver_id.isEmpty()) {
                            MyUtils.mDatabase.child(MyUtils.tbl_message).child(myMessage._id).child("seen").setValue(true);
                        } else {
                            MyUtils.mDatabase.child(MyUtils.tbl_admin_message).child(myMessage._id).child("seen").setValue(true);
                        }
                    }
                }, 2000);
            }
            txt_title.setText(myMessage.title);
            txt_content.setText(myMessage.content);
            // timestamp is a map whose "value" entry holds milliseconds since the epoch as a Long.
            // new Date takes exactly that unit.
            Long timestamp = (Long) myMessage.timestamp.get("value");
            txt_time.setText(MyUtils.getMessageTimeString(new Date(timestamp)));

            // The listener is attached even when img_photo is hidden, but a view set to GONE
            // receives no clicks, so only image messages open the viewer.
            img_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ImageViewerActivity.class);
                    intent.putExtra("url", myMessage.file);
                    activity.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    /**
     * Each friend's listener is keyed by strip and uid, so binding the header again replaces that
     * friend's listener instead of adding a second one. On the first bind the containers are
     * empty, so each known friend's callback reaches updateUserInFriendList with an index at or
     * past the child count. That call logs the index and places the bubble at min(index, count).
     */
    void setupFamilyMembers(LayoutInflater inflater, LinearLayout ly_friend1, LinearLayout ly_friend2) {
        ly_friend1.removeAllViews();
        ly_friend2.removeAllViews();

        for (User friend : MyUtils.array_friend1) {
            listen("friend1" + friend.uid, MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.uid), new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() == false) return;
                    User user = dataSnapshot.getValue(User.class);
                    user.uid = dataSnapshot.getKey();
                    // A user missing from the array is appended to it and gets a bubble at the
                    // end. A known user replaces its own array entry, and updateUserInFriendList
                    // replaces its bubble at the same index.
                    if (!MyUtils.isContainedUser(user, MyUtils.array_friend1)) {
                        MyUtils.array_friend1.add(user);
                        addUserToFriendList(inflater, user, ly_friend1);
                    } else {
                        int index = MyUtils.getUserIndexFromArray(user, MyUtils.array_friend1);
                        // Removing and then inserting at the same index keeps the array's size and
                        // the order of the other friends.
                        MyUtils.array_friend1.remove(index);
                        MyUtils.array_friend1.add(index, user);

                        updateUserInFriendList(index, inflater, user, ly_friend1);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
        for (User friend : MyUtils.array_friend2) {
            listen("friend2" + friend.uid, MyUtils.mDatabase.child(MyUtils.tbl_user).child(friend.uid), new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() == false) return;
                    User user = dataSnapshot.getValue(User.class);
                    user.uid = dataSnapshot.getKey();
                    if (!MyUtils.isContainedUser(user, MyUtils.array_friend2)) {
                        MyUtils.array_friend2.add(user);
                        addUserToFriendList(inflater, user, ly_friend2);
                    } else {
                        int index = MyUtils.getUserIndexFromArray(user, MyUtils.array_friend2);
                        MyUtils.array_friend2.remove(index);
                        MyUtils.array_friend2.add(index, user);
                        updateUserInFriendList(index, inflater, user, ly_friend2);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Builds one bubble and always appends it to the end of ly_friend; updateUserInFriendList
     * relies on that to find the new bubble as the last child. Status 1 is green and 0 is dark,
     * and unlike message rows, every other value here is orange.
     */
    void addUserToFriendList(LayoutInflater inflater, User user, LinearLayout ly_friend) {
        View view_group = inflater.inflate(R.layout.cell_user_circle_choose, null);
        View view_status = view_group.findViewById(R.id.view_status);
        TextView txt_name = view_group.findViewById(R.id.txt_name);
        CircleImageView img_photo = view_group.findViewById(R.id.img_photo);
        View ly_cell = view_group.findViewById(R.id.ly_cell);
        ly_cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The User comes from img_photo's tag, which is set next to the photo load below.
                User user = (User) img_photo.getTag();
                Intent intent = new Intent(activity, PrivateChatActivity.class);
                intent.putExtra("user", user);
                activity.startActivity(intent);
            }
        });
        if (user.status == 1) {
            view_status.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.circle_frame_green));
        } else if (user.status == 0) {
            view_status.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.circle_frame_dark));
        } else {
            view_status.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.circle_frame_orange));
        }
        txt_name.setText(user.name);
        try {
            Glide.with(activity).load(user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_account).dontAnimate()).into(img_photo);
            img_photo.setTag(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ly_friend.addView(view_group);
    }

    /**
     * Removes the stale view at index and puts the new one in its place, so each bubble stays at
     * its friend's index in the array. An out-of-range index is only logged, and the view is still
     * added at the end.
     */
    void updateUserInFriendList(int index, LayoutInflater inflater, User user, LinearLayout ly_friend) {
        if (ly_friend == null) return;
        if (index >= 0 && index < ly_friend.getChildCount()) {
            ly_friend.removeViewAt(index);
        } else Log.e("RemoveView", "Invalid index: " + index + " (child count: " + ly_friend.getChildCount() + ")");

        addUserToFriendList(inflater, user, ly_friend);
        // Example: with index 1 and three children, removal leaves two. Adding makes three, taking
        // the last one out leaves two, and it goes back in at min(1, 2) = 1. With index 5 and two
        // children, the bubble ends up at min(5, 2) = 2, the end.
        View view_group = ly_friend.getChildAt(ly_friend.getChildCount() - 1);
        ly_friend.removeView(view_group);
        ly_friend.addView(view_group, Math.min(index, ly_friend.getChildCount()));
    }

    /** Attaches a live listener for this row or bubble and removes the one it had before. */
    void listen(String key, Query query, ValueEventListener listener) {
        // put returns the pair stored earlier under this key, if any. The new listener is attached
        // before the old one is detached.
        Pair<Query, ValueEventListener> old = listeners.put(key, new Pair<>(query, query.addValueEventListener(listener)));
        // The old pair is detached from its own query, which can be a different user's node when
        // this position now shows another sender.
        if (old != null) old.first.removeEventListener(old.second);
    }

    /** Removes all live listeners; MessageActivity calls it in onDestroy. */
    public void removeListeners() {
        // After this loop and the clear, any later getView call registers fresh listeners from an
        // empty map.
        for (Pair<Query, ValueEventListener> pair : listeners.values()) {
            pair.first.removeEventListener(pair.second);
        }
        listeners.clear();
    }
}
