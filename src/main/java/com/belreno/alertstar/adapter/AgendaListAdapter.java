/*
 * Renders one card per agenda for AgendaActivity, styling it by whether its time has passed and by
 * which of the activity's share lists contain it. getView reads the activity's share arrays
 * (array_shared_by, array_sharing_with, array_sharing, array_shared) and starts one-shot Firebase
 * reads that fill the sharer and recipient avatars after the cell has already been returned. A
 * long press on a future agenda that nobody else shared opens showAgendaActionBottomSheet, which
 * offers update, delete and one share toggle per friend. Each share toggle reads the user's sent
 * share records, adds or removes one, and then sends a push and a stored message to that friend.
 * Delete issues removals for the agenda's share records and for the agenda node itself.
 */
package com.belreno.alertstar.adapter;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.AgendaActivity;
import com.belreno.alertstar.R;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.Agenda;
import com.belreno.alertstar.model.AgendaShare;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.User;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.elasticviews.ElasticLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;

public class AgendaListAdapter extends BaseAdapter {
    /**
     * Supplies resources, the share lists, the progress dialog and openAddDialog, so the adapter
     * only works inside AgendaActivity.
     */
    AgendaActivity activity;
    /**
     * Held by reference, so getCount reflects later changes to the activity's list once the
     * adapter is told to refresh.
     */
    ArrayList<Agenda> arrayList;

    public AgendaListAdapter(AgendaActivity activity, ArrayList<Agenda> array) {
        super();
        this.activity = activity;
        this.arrayList = array;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    /**
     * Rows are read straight from arrayList in getView, so the adapter exposes no item object and
     * no stable id.
     */
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Agenda agenda = this.arrayList.get(position);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View cell = inflater.inflate(R.layout.cell_agenda, null);

        ImageView imgBell = cell.findViewById(R.id.img_bell);
        ElasticButton btn_set_alarm = cell.findViewById(R.id.btn_set_alarm);
        CardView cardView = cell.findViewById(R.id.cardView);
        View viewLine = cell.findViewById(R.id.view_line);

        TextView txtTime  = cell.findViewById(R.id.txt_time);
        TextView txtContent = cell.findViewById(R.id.txt_content);
        ImageView imgStatus = cell.findViewById(R.id.img_status);
        CircleImageView img_shared_by = cell.findViewById(R.id.img_shared_by);

        LinearLayout ly_shared_by = cell.findViewById(R.id.ly_shared_by);
        LinearLayout ly_sharing_with_container = cell.findViewById(R.id.ly_sharing_with_container);
        LinearLayout lySharingWith = cell.findViewById(R.id.ly_sharing_with);

        Date currentDate = new Date();
        // Equal times count as past: an agenda due at exactly the current millisecond gets the
        // gray check, a gray card and no bell.
        if (agenda.date.getTime() <= currentDate.getTime()) {
            imgStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_circle_checked));
            imgStatus.setColorFilter(activity.getResources().getColor(R.color.dark_gray));

            cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.dark_gray));
            imgBell.setVisibility(View.GONE);

        } else {
            imgBell.setVisibility(View.VISIBLE);
            imgStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_circle_no_checked));
            imgStatus.setColorFilter(activity.getResources().getColor(R.color.dark));
            // A future agenda is purple when someone shared it with the user and blue otherwise;
            // the blue branch also hides the sharer row, which the block further down sets again.
            if (!activity.isContainingAgenda(activity.array_shared_by, agenda)) {
                ly_shared_by.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.blue));
            }
            else {
                cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.purple_500));
            }
        }

        txtTime.setText(MyUtils.getTimeString(agenda.date));
        txtContent.setText(agenda.content);

        // The card's height is only known after layout, so the resize is posted to run once the
        // card is measured; a 200 px card gives a 160 px line.
        cardView.post(new Runnable() {
            @Override
            public void run() {
               int viewHeight = cardView.getHeight();

                ViewGroup.LayoutParams lp = viewLine.getLayoutParams();
                lp.height = viewHeight - 40;
                viewLine.setLayoutParams(lp);

            }
        });

        cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false in every branch leaves the event unconsumed. The sharer row's
                // visibility is set further down before any press can happen, so agendas shared by
                // someone else never open the action sheet.
                if (ly_shared_by.getVisibility() == View.VISIBLE) return false;
                // Time is checked again at press time, so an agenda that passes while the list is
                // on screen is blocked as well.
                if (agenda.date.getTime() <= new Date().getTime()) return false;
                showAgendaActionBottomSheet(agenda);
                return false;
            }
        });

        btn_set_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Warning");
                builder.setMessage("Are you sure you want to set this alarm?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The tag holds the share record id stored when the button was made
                        // visible in the shared-by block; an empty id returns without setting
                        // anything.
                        String tag = btn_set_alarm.getTag().toString();
                        if (tag.isEmpty()) return;

                        MyUtils.setAgendaAlarm(activity, agenda);
                        // Marking the share record lets the next render show the orange bell
                        // instead of the button for this share.
                        MyUtils.mDatabase.child(MyUtils.tbl_agenda_share).child(tag).child("alarm_set").setValue(true);
                        DesignToast.makeText(activity, "You set the alarm successfully.", Toast.LENGTH_LONG , 0).show();

                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.create().show();

            }
        });

        // Agendas the user is sharing get one avatar per recipient; the container is cleared first
        // so recipients are not appended twice to the same cell.
        if (!activity.isContainingAgenda(activity.array_sharing_with, agenda)) {
            lySharingWith.setVisibility(View.GONE);
        } else {
            lySharingWith.setVisibility(View.VISIBLE);

            LayoutInflater inflater2 = LayoutInflater.from(activity);
            ly_sharing_with_container.removeAllViews();

            // Only shares whose agenda_id matches this agenda trigger a user lookup, and avatars
            // are added in the order the reads complete, not in list order.
            for (AgendaShare share : activity.array_sharing) {

                if (!share.agenda_id.equals(agenda._id)) continue;

                MyUtils.mDatabase.child(MyUtils.tbl_user).child(share.receiver_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // A receiver with no user node adds no avatar.
                        if (snapshot.exists()) {

                            User user = snapshot.getValue(User.class);
                            user.uid = snapshot.getKey();

                            View cell_sharer = inflater2.inflate(R.layout.cell_user_circle_sharing_with, null);

                            CircleImageView imgPhoto= cell_sharer.findViewById(R.id.img_photo);

                            try {
                                Glide.with(activity)
                                        .load(user.photo)
                                        .apply(new RequestOptions()
                                                .placeholder(R.drawable.ic_account)
                                                .dontAnimate())
                                        .into(imgPhoto);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ly_sharing_with_container.addView(cell_sharer);

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }
        }

        // For each share received for this agenda the alarm controls are chosen: a past agenda
        // hides both the button and the bell, an unset alarm shows the button, and a set alarm
        // shows an orange bell.
        if (!activity.isContainingAgenda(activity.array_shared_by, agenda)) {
            ly_shared_by.setVisibility(View.GONE);
        } else {
            ly_shared_by.setVisibility(View.VISIBLE);

            for (AgendaShare share : activity.array_shared) {
                if (!share.agenda_id.equals(agenda._id)) continue;

                // When several received shares match the agenda, the last one in array_shared
                // decides the controls and the button tag.
                if (agenda.date.getTime() <= currentDate.getTime()) {
                    btn_set_alarm.setVisibility(View.GONE);
                    imgBell.setVisibility(View.GONE);
                }
                else if (!share.alarm_set) {
                    btn_set_alarm.setVisibility(View.VISIBLE);
                    // The share id is kept on the button so the confirm handler above can update
                    // that record.
                    btn_set_alarm.setTag(share._id);
                    imgBell.setVisibility(View.GONE);
                }
                else {
                    btn_set_alarm.setVisibility(View.GONE);
                    imgBell.setVisibility(View.VISIBLE);
                    imgBell.setColorFilter(activity.getResources().getColor(R.color.orange));
                }

                // The sender's photo goes into the single img_shared_by view, so with more than
                // one matching share the read that completes last decides the photo.
                MyUtils.mDatabase.child(MyUtils.tbl_user).child(share.sender_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (snapshot.exists()) {
                            User user = snapshot.getValue(User.class);
                            user.uid = snapshot.getKey();

                            try {
                                Glide.with(activity)
                                        .load(user.photo)
                                        .apply(new RequestOptions()
                                                .placeholder(R.drawable.ic_account)
                                                .dontAnimate())
                                        .into(img_shared_by);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }
        }

        return cell;
    }

    /**
     * Builds and shows the action sheet for one agenda. Update and delete act at once, and each
     * friend cell toggles sharing of this agenda with that friend after a confirmation.
     */
    public void showAgendaActionBottomSheet(Agenda agenda) {

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        View bottomSheetView = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_agenda_action, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        LinearLayout lyShare = bottomSheetView.findViewById(R.id.ly_share);
        LinearLayout lyUpdate = bottomSheetView.findViewById(R.id.ly_update);
        LinearLayout lyDelete = bottomSheetView.findViewById(R.id.ly_delete);
        LinearLayout ly_share_container = bottomSheetView.findViewById(R.id.ly_share_container);

        // Agendas the user is already sharing lose the update and delete options, leaving only the
        // share row and the friend cells.
        if (activity.isContainingAgenda(activity.array_sharing_with, agenda)) {
            lyUpdate.setVisibility(View.GONE);
            lyDelete.setVisibility(View.GONE);
        }

        // The share row is hidden only when both friend lists are empty.
        if (MyUtils.array_friend1.isEmpty() && MyUtils.array_friend2.isEmpty()){
            lyShare.setVisibility(View.GONE);
        }

        // The share row only closes the sheet; sharing itself is done through the friend cells in
        // ly_share_container.
        lyShare.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
        });

        lyUpdate.setOnClickListener(v -> {
            activity.openAddDialog(agenda, null);
            bottomSheetDialog.dismiss();
        });

        lyDelete.setOnClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Warning");
            builder.setMessage("Are you sure you want to delete this item?");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    activity.progressDialog.show();

                    // Share records are found by agenda_id and each is removed on its own, logging
                    // success or failure per record.
                    MyUtils.mDatabase.child(MyUtils.tbl_agenda_share).orderByChild("agenda_id").equalTo(agenda._id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                // Loop through the matching records
                                for (DataSnapshot childSnapshot : snapshot.getChildren()) {
                                    // Delete each matching record
                                    childSnapshot.getRef().removeValue()
                                            .addOnSuccessListener(aVoid -> {
                                                // Record deleted successfully
                                                Log.d("Firebase", "Deleted successfully: " + childSnapshot.getKey());
                                            })
                                            .addOnFailureListener(e -> {
                                                Log.e("Firebase", "Failed to delete: " + e.getMessage());
                                            });
                                }
                            } else {
                                Log.d("Firebase", "No matching records found");
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            Log.e("Firebase", "Error: " + error.getMessage());
                        }
                    });


                    // The agenda removal is issued right away without waiting for the share
                    // records, and only its success cancels the alarm, shows the toast and closes
                    // the sheet.
                    MyUtils.mDatabase.child(MyUtils.tbl_agenda).child(agenda._id).removeValue()
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    MyUtils.cancelAgendaAlarm(activity, agenda);
                                    DesignToast.makeText(activity, "The agenda has been deleted successfully!", Toast.LENGTH_LONG , 1).show();
                                    bottomSheetDialog.dismiss();
                                }
                            });
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.create().show();
        });

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Clearing the container first keeps the friend cells from being added twice to this view.
        ly_share_container.removeAllViews();

        // One cell per friend returned by MyUtils.getTotalFriendsArray(false); runOnUiThread runs
        // each block at once when already on the UI thread and posts it otherwise.
        for (User user : MyUtils.getTotalFriendsArray(false))
        {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  View cell = inflater.inflate(R.layout.cell_user_circle_share, null);
                  ElasticLayout ly_cell = cell.findViewById(R.id.ly_cell);
                  CircleImageView img_photo = cell.findViewById(R.id.img_photo);
                  TextView txt_name = cell.findViewById(R.id.txt_name);
                  TextView txt_shared = cell.findViewById(R.id.txt_shared);

                  txt_name.setText(user.name);

                  ly_cell.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {

                          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                          builder.setTitle("Warning");
                          builder.setMessage("Are you sure you want to share it with " + user.name + "?");
                          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialogInterface, int i) {

                                  bottomSheetDialog.dismiss();
                                  activity.progressDialog.show();

                                  // All share records sent by the current user are read, and the
                                  // matching receiver and agenda are filtered on the client.
                                  MyUtils.mDatabase
                                          .child(MyUtils.tbl_agenda_share)
                                          .orderByChild("sender_id")
                                          .equalTo(MyUtils.cur_user.uid)
                                          .addListenerForSingleValueEvent(new ValueEventListener() {
                                              @Override
                                              public void onDataChange(@NonNull DataSnapshot snapshot) {

                                                  // The progress dialog is dismissed as soon as the
                                                  // read returns, before any writes are issued.
                                                  activity.progressDialog.dismiss();

                                                  if (snapshot.exists()) {
                                                      boolean removed = false;
                                                      for (DataSnapshot item : snapshot.getChildren()) {
                                                          AgendaShare share = item.getValue(AgendaShare.class);
                                                          share._id = item.getKey();

                                                          if (!share.receiver_id.equals(user.uid)) continue;
                                                          if (!share.agenda_id.equals(agenda._id)) continue;

                                                          // Tag "1" marks the cell as shared: the first
                                                          // matching record is removed and the tag flips to
                                                          // "0".
                                                          if (  img_photo.getTag().toString().equals("1") )
                                                          {
                                                              img_photo.setTag("0");
                                                              // remove that agenda and user.
                                                              item.getRef().removeValue();
                                                              removed = true;
                                                              break;
                                                          }
                                                      }

                                                      // With no record removed and tag "0", a new share
                                                      // record is pushed with alarm_set false. Trace:
                                                      // first tap on an unshared friend has tag "0" and no
                                                      // match, so a record is pushed and the tag becomes
                                                      // "1"; a second tap finds that record, removes it
                                                      // and sets the tag back to "0".
                                                      if ( !removed && img_photo.getTag().toString().equals("0") )
                                                      {
                                                          img_photo.setTag("1");
                                                          AgendaShare share = new AgendaShare("", MyUtils.cur_user.uid, user.uid, agenda._id, false);
                                                          MyUtils.mDatabase.child(MyUtils.tbl_agenda_share).push().setValue(share);
                                                      }
                                                  } else {
                                                      // With no sent records at all, a share is added only
                                                      // when the tag is "0"; a cell tagged "1" changes
                                                      // nothing.
                                                      if (    img_photo.getTag().toString().equals("0")  )
                                                      {
                                                          img_photo.setTag("1");
                                                          // set that agenda and user.
                                                          AgendaShare share = new AgendaShare("", MyUtils.cur_user.uid, user.uid, agenda._id, false);
                                                          MyUtils.mDatabase.child(MyUtils.tbl_agenda_share).push().setValue(share);
                                                      }
                                                  }

                                                  // The push and the stored message are sent on every
                                                  // confirmed tap, whether the share was added or
                                                  // removed.
                                                  String title = "Agenda sharing from " + MyUtils.cur_user.name;
                                                  String content = agenda.content + "\n" + MyUtils.getDateTimeString(agenda.date);
                                                  MyUtils.sendPushMessage(user.token, title, content, MyUtils.PUSH_AGENDA);

                                                  // The stored message is addressed to the friend's
                                                  // uid and uses the agenda type.
                                                  MyMessage message = new MyMessage("","", user.uid, title, content, "", MyUtils.TYPE_AGENDA, false);
                                                  MyUtils.mDatabase.child(MyUtils.tbl_message).push().setValue(message);

                                              }

                                              @Override
                                              public void onCancelled(@NonNull DatabaseError error) {
                                                  // On a failed read the progress dialog is closed and
                                                  // the database error text is shown.
                                                  activity.progressDialog.dismiss();
                                                  DesignToast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG, 3).show();
                                              }
                                          });
                              }
                          });

                          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialogInterface, int i) {

                              }
                          });
                          builder.create().show();

                      }
                  });

                  try {
                      Glide.with(activity)
                              .load(user.photo)
                              .apply(new RequestOptions()
                                      .placeholder(R.drawable.ic_account)
                                      .dontAnimate())
                              .into(img_photo);
                  } catch (Exception e) {
                      e.printStackTrace();
                  }

                  // The shared state is decided per friend: a cell is marked shared when this
                  // agenda is shared with that friend, and tapping it again removes the share.
                  boolean shared = false;
                  for (AgendaShare share : activity.array_sharing) {
                      if (share.agenda_id.equals(agenda._id) && share.receiver_id.equals(user.uid)) shared = true;
                  }
                  // Both branches leave the cell enabled, so any friend can be tapped. The label
                  // is set only here, so it keeps the state from when the sheet opened while the
                  // tag changes on each toggle.
                  if (shared) {
                      img_photo.setTag("1");
                      ly_cell.setEnabled(true);
                      txt_shared.setVisibility(View.VISIBLE);
                  } else {
                      img_photo.setTag("0");
                      ly_cell.setEnabled(true);
                      txt_shared.setVisibility(View.GONE);
                  }

                  ly_share_container.addView(cell);
              }
            });
        }

        // The sheet is shown after all cell tasks have been run or posted.
        bottomSheetDialog.show();
    }

}
