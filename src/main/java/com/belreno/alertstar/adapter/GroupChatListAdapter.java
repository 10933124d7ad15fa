/*
 * Backs the group chat list for one threat. Row 0 is a header built from the activity's current
 * threat, and each later row shows one message from the shared list, one position behind. Names
 * and photos of users are filled in later, from single database reads. The header keeps one live
 * listener on the threat's likes and stores its result in the thumbs-up view's tag, which the
 * thumbs-up click handler reads to choose between adding and removing a like. Message rows offer
 * copy, share, delete and download actions through bottom sheets, and deletion itself is handed to
 * the activity.
 */
package com.belreno.alertstar.adapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cocosw.bottomsheet.BottomSheet;
import com.codesgood.views.JustifiedTextView;
import com.belreno.alertstar.App;
import com.belreno.alertstar.GroupChatActivity;
import com.belreno.alertstar.ImageViewerActivity;
import com.belreno.alertstar.R;
import com.belreno.alertstar.Utils.DownloadTask;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.Utils.OnTaskResult;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.ThreatLike;
import com.belreno.alertstar.model.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.skydoves.elasticviews.ElasticImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * List adapter with a fixed header row ahead of the messages. It reads the activity's myThreat,
 * progressDialog and delete_message, and the shared user and database handles in MyUtils.
 */
public class GroupChatListAdapter  extends BaseAdapter{

    GroupChatActivity context;
    /**
     * Held by reference and only read here, so the rows follow whatever the activity puts in this
     * list.
     */
    ArrayList<MyMessage> arrayList;
    public String roomId;
    public int index_update = -1;
    // The header's live like listener, kept so that it can be removed.
    ValueEventListener likeListener;
    /**
     * The context must be the GroupChatActivity itself, because the rows read its threat, show its
     * progress dialog and call its delete method.
     */
    public GroupChatListAdapter(GroupChatActivity context, ArrayList<MyMessage> arrayList) {
        super();
        this.context = context;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        // One extra row for the threat header: with 3 messages this returns 4, the header at
        // position 0 and the messages at 1 to 3.
        return arrayList.size() + 1;
    }

    /**
     * No item objects or stable ids are exposed; getView reads the threat and the message list
     * directly.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // The recycled view passed in is never used, so every call inflates a new row and no
        // listener or visibility state is carried from an earlier row.
        if (position == 0) {
            View view2 = inflater.inflate(R.layout.cell_chat_threat_first, null);
            ElasticImageView img_photo = view2.findViewById(R.id.img_photo);
            TextView txt_description = view2.findViewById(R.id.txt_description);
            TextView txt_user_name = view2.findViewById(R.id.txt_user_name);
            CircleImageView img_user = view2.findViewById(R.id.img_user);
            TextView txt_date = view2.findViewById(R.id.txt_date);
            TextView txt_address = view2.findViewById(R.id.txt_address);
            ElasticImageView img_thumbup = view2.findViewById(R.id.img_thumbup);
            TextView txt_thumbup_count = view2.findViewById(R.id.txt_thumbup_count);
            // Tapping the threat photo opens the full-screen viewer with the photo URL as the
            // "url" extra.
            img_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    intent.putExtra("url", context.myThreat.photo);
                    context.startActivity(intent);
                }
            });
            // Anything thrown while starting the image load is only printed, so the text fields
            // below are still filled.
            try {
                Glide.with(context)
                        .load(context.myThreat.photo)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.default_pic)
                                .fitCenter()
                                .dontAnimate())
                        .into(img_photo);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            txt_description.setText(context.myThreat.description);
            // The threat time is taken from the timestamp map under "value" and cast to Long
            // milliseconds; it must be present, since a null would fail when unboxed for the Date.
            Long ms = (Long) context.myThreat.timestamp.get("value");
            Date timestampData = new Date(ms);
            String dateString = MyUtils.getMessageTimeString(timestampData);
            txt_date.setText(dateString);
            txt_address.setText(context.myThreat.address);

            // A single read of the poster's user record: the avatar and name appear when it
            // arrives, and nothing changes if the record does not exist or the read is cancelled.
            MyUtils.mDatabase.child(MyUtils.tbl_user).child(context.myThreat.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        User receiver = dataSnapshot.getValue(User.class);
                        receiver.uid = dataSnapshot.getKey();
                        try {
                            Glide.with(context)
                                    .load(receiver.photo)
                                    .apply(new RequestOptions()
                                            .placeholder(R.drawable.ic_account)
                                            .dontAnimate())
                                    .centerCrop()
                                    .into(img_user);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        txt_user_name.setText(receiver.name);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // This is a persistent listener, not a single read, so the count and colour refresh
            // after every like or unlike; each time row 0 is rebuilt it replaces the one before.
            removeLikeListener();
            // The query matches every like whose threat_id equals this threat's id, so the number
            // of children returned is the threat's like total.
            likeListener = MyUtils.mDatabase.child(MyUtils.tbl_threat_like).orderByChild("threat_id").equalTo(context.myThreat._id).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // key of the current user's like, empty if not liked
                    String likeId = "";

                    if (dataSnapshot.exists()) {
                        // The count covers every matching like, while the loop only looks for the
                        // current user's like and stops at the first one found, keeping its key.
                        txt_thumbup_count.setText(String.valueOf(dataSnapshot.getChildrenCount()));
                        for (DataSnapshot keySnapshot : dataSnapshot.getChildren()) {
                            ThreatLike threatLike = keySnapshot.getValue(ThreatLike.class);
                            threatLike._id = keySnapshot.getKey();
                            if (threatLike.uid.equals(MyUtils.cur_user.uid)) {
                                likeId = threatLike._id;
                                break;
                            }
                        }
                    }
                    else {
                        // No matching likes at all, so the count shows zero and likeId stays
                        // empty.
                        txt_thumbup_count.setText("0");
                    }
                    // The tag passes the state to the click handler: an empty string means not
                    // liked yet and tints orange, a key means liked, tints dark gray, and a click
                    // will delete that key.
                    img_thumbup.setTag(likeId);
                    if (likeId.isEmpty()) {
                        img_thumbup.setColorFilter(context.getResources().getColor(R.color.orange));
                    }
                    else {
                        img_thumbup.setColorFilter(context.getResources().getColor(R.color.dark_gray));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            img_thumbup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posters cannot like their own threat, and a null tag means the like listener
                    // has not answered yet, so the click does nothing until it has.
                    if (context.myThreat.uid.equals(MyUtils.cur_user.uid))
                        return;
                    if (img_thumbup.getTag() == null)
                        return;
                    String likeId = img_thumbup.getTag().toString();
                    context.progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
                    context.progressDialog.setMessage("Please wait..");
                    // The dialog stays up until the write either succeeds or reaches likeFailure,
                    // which both dismiss it.
                    context.progressDialog.show();
                    // Not liked: push a new like under a generated key, with an empty id field.
                    // Liked: remove the stored key. In both cases the live listener then redraws
                    // the count and the tint, so the click handler does not touch them.
                    if (likeId.isEmpty()) {
                        MyUtils.mDatabase.child(MyUtils.tbl_threat_like).push()
                                .setValue(new ThreatLike("", context.myThreat._id, MyUtils.cur_user.uid)).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                context.progressDialog.dismiss();
                            }
                        }).addOnFailureListener(likeFailure);
                    }
                    else {
                        MyUtils.mDatabase.child(MyUtils.tbl_threat_like).child(likeId)
                                .removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                context.progressDialog.dismiss();
                            }
                        }).addOnFailureListener(likeFailure);
                    }
                }
            });

            return view2;
        }
        else {

            // Messages are shifted by the header, so position 2 shows arrayList index 1.
            int m_i = position - 1;
            final MyMessage messageOld = arrayList.get(m_i);

            View convertView = inflater.inflate(R.layout.cell_chat_group, null);
            LinearLayout ly_date = convertView.findViewById(R.id.ly_date);
            RelativeLayout ly_message = convertView.findViewById(R.id.ly_message);
            LinearLayout ly_cover = convertView.findViewById(R.id.ly_cover);
            JustifiedTextView txt_message = convertView.findViewById(R.id.txt_message);
            TextView txt_name = convertView.findViewById(R.id.txt_name);

            TextView txt_chat_date = convertView.findViewById(R.id.txt_date);
            TextView txt_time = convertView.findViewById(R.id.txt_time);

            ImageView img_photo = convertView.findViewById(R.id.img_photo);
            ImageView img_pic = convertView.findViewById(R.id.img_pic);

            // A long press on text opens a sheet of copy, share and delete actions for this
            // message's content.
            txt_message.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    new BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog).title(context.getResources().getString(R.string.actions)).sheet(R.menu.bottom_sheet_text).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == R.id.copy_text) { //copy text
                                MyUtils.copy_text(context, messageOld.content);
                                Toast.makeText(context, context.getResources().getString(R.string.message_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                            }
                            else if (i == R.id.share_text) { //share_text
                                // Sharing sends the message text as plain text through the system
                                // chooser, with a fixed subject string.
                                final Intent myIntent = new Intent(Intent.ACTION_SEND);
                                myIntent.setType("text/plain");
                                String shareSubject = context.getResources().getString(R.string.message_from_chat);
                                myIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                                myIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageOld.content);
                                context.startActivity(Intent.createChooser(myIntent, context.getResources().getString(R.string.share_via)));
                            }
                            else if (i == R.id.delete) { //delete
                                // Only the sender may delete a message; the toast is shown right
                                // after the request is handed to the activity, not after it is
                                // done.
                                if (messageOld.sender_id.equals(MyUtils.cur_user.uid)) {
                                    context.delete_message(messageOld);
                                    Toast.makeText(context, context.getResources().getString(R.string.message_deleted), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, context.getResources().getString(R.string.you_are_not_allowed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }).show();

                    return false;
                }
            });
            // Tapping an image message opens the full-screen viewer with the message's file URL.
            img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    intent.putExtra("url", messageOld.file);
                    context.startActivity(intent);
                }
            });
            img_pic.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The image sheet offers download, copy URL, share URL and delete, all working
                    // on the file URL.
                    new BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog).title(context.getResources().getString(R.string.actions)).sheet(R.menu.bottom_sheet_img).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == R.id.download) { //download
                                // Saves the image at the file URL to local storage with its own
                                // progress dialog.
                                do_download(messageOld.file);
                            } else if (i == R.id.copy_url) { //url copy
                                MyUtils.copy_text(context, messageOld.file);
                                Toast.makeText(context, context.getResources().getString(R.string.image_url_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                            }
                            else if (i == R.id.share_url) { //share_url
                                final Intent myIntent = new Intent(Intent.ACTION_SEND);
                                myIntent.setType("text/plain");
                                String shareSubject = context.getResources().getString(R.string.image_url);
                                myIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                                myIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageOld.file);
                                context.startActivity(Intent.createChooser(myIntent, context.getResources().getString(R.string.share_via)));
                            }
                            else if (i == R.id.delete) { //delete
                                // The same sender check as for text: other users' images cannot be
                                // deleted and get a refusal toast.
                                if (messageOld.sender_id.equals(MyUtils.cur_user.uid)) {
                                    context.delete_message(messageOld);
                                    Toast.makeText(context, context.getResources().getString(R.string.image_deleted), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, context.getResources().getString(R.string.you_are_not_allowed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }).show();

                    // The long press is consumed, so the image viewer does not also open on release.
                    return true;
                }
            });
            // Text takes priority: a message with both text and a file shows only the text. A
            // message with neither hides its cover and returns early, so no date, time or name is
            // set for it.
            if (!messageOld.content.isEmpty()) {
                txt_message.setVisibility(View.VISIBLE);
                img_pic.setVisibility(View.GONE);
                txt_message.setText(messageOld.content);
            }
            else if (!messageOld.file.isEmpty()) {
                txt_message.setVisibility(View.GONE);
                img_pic.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context)
                            .load(messageOld.file)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.default_pic)
                                    .centerCrop()
                                    .dontAnimate())
                            .into(img_pic);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                ly_cover.setVisibility(View.GONE);
                return convertView;
            }

            // The message time comes from the same "value" key as the threat time and must hold
            // Long milliseconds.
            Long ms = (Long) messageOld.timestamp.get("value");

            Date timestampData = new Date(ms);
            String timeString = MyUtils.getTimeString(timestampData);
            txt_time.setText(timeString);
            String chatDateString = MyUtils.getChatDateString(timestampData);
           
            // For every message after the first, compare it with the one before it; position - 2
            // is the same index as m_i - 1.
            if (m_i >= 1) {
                MyMessage messageOld_0 = arrayList.get(position - 2);
                Long ms_0 = (Long) messageOld_0.timestamp.get("value");
                Date timestampData_0 = new Date(ms_0);
                String chatDateString_0 = MyUtils.getChatDateString(timestampData_0);
                String timeString_0 = MyUtils.getTimeString(timestampData_0);
                
                // A date separator is shown only where the formatted date changes from the
                // previous message, so a day's messages sit under one date header.
                if (!chatDateString.equals(chatDateString_0)) {
                    txt_chat_date.setText(chatDateString);
                    ly_date.setVisibility(View.VISIBLE);
                }
                else {
                    ly_date.setVisibility(View.GONE);
                }
                // Name and time are hidden only when the previous message has the same formatted
                // time, the same date and the same sender. For example, two messages from one user
                // that both format to the same minute on the same day show the name and time only
                // on the first.
                if (timeString.equals(timeString_0) && chatDateString.equals(chatDateString_0)) {
                    if (messageOld_0.sender_id.equals(messageOld.sender_id)) {
                        txt_time.setVisibility(View.GONE);
                        txt_name.setVisibility(View.GONE);
                    } else {
                        txt_time.setVisibility(View.VISIBLE);
                        txt_name.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    txt_time.setVisibility(View.VISIBLE);
                    txt_name.setVisibility(View.VISIBLE);
                }
            }
            else {
                // The first message always shows its date separator, time and name, as there is
                // nothing earlier to group it with.
                txt_chat_date.setText(chatDateString);
                ly_date.setVisibility(View.VISIBLE);

                txt_time.setVisibility(View.VISIBLE);
                txt_name.setVisibility(View.VISIBLE);
            }

            // The sender's record is read once per row build; the name and avatar are filled in
            // when it arrives, and they stay unset if the record has no value.
            MyUtils.mDatabase.child(MyUtils.tbl_user).child(messageOld.sender_id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        User sender = dataSnapshot.getValue(User.class);
                        // The name is shown with a trailing comma and space.
                        txt_name.setText(sender.name + ", ");
                        // The Glide load is only started while the context reference is still set.
                        if (context != null) {
                            try {
                                Glide.with(context)
                                        .load(sender.photo)
                                        .apply(new RequestOptions().placeholder(R.drawable.ic_account)
                                                .centerCrop().dontAnimate())
                                        .into(img_photo);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            return convertView;
        }
    }
    // A failed like or unlike closes the progress dialog and shows the error.
    OnFailureListener likeFailure = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            // The dialog is dismissed before the toast, so it never stays open after a failed like
            // or unlike.
            context.progressDialog.dismiss();
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    /** Removes the header's like listener; GroupChatActivity calls it in onDestroy too. */
    public void removeLikeListener() {
        // Removal uses the same query as registration. Before the header is first built no
        // listener exists, and nothing is removed.
        if (likeListener != null)
            MyUtils.mDatabase.child(MyUtils.tbl_threat_like).orderByChild("threat_id").equalTo(context.myThreat._id).removeEventListener(likeListener);
    }

    /**
     * Downloads the image at the given URL into the app's image folder, with a blocking progress
     * dialog and a toast when it is done.
     */
    void do_download(String url) {
        // The dialog cannot be cancelled by touch or back press, so it only closes through the
        // completed or error callbacks below.
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getResources().getString(R.string.download));
        mProgressDialog.setIndeterminate(true);
        // Number and percent labels are cleared because the bar is indeterminate and shows no
        // progress values.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        // The file name comes from the current timestamp string and always ends in .jpg, so each
        // download goes to a new name in App.MY_IMAGE_PATH.
        String cur_time = MyUtils.getTimestampString();
        String outPutPath = App.MY_IMAGE_PATH + File.separator + cur_time + ".jpg";

        DownloadTask downloadTask = new DownloadTask(context, outPutPath, new OnTaskResult() {
            @Override
            public void onTaskStarted() {
                // The dialog is only shown once the task reports that it has started, with its
                // message switched to the downloading text.
                mProgressDialog.setMessage(context.getResources().getString(R.string.downloading_image_));
                mProgressDialog.show();
            }

            @Override
            public void onTaskCompleted() {
                mProgressDialog.dismiss();
                // The toast names the folder, not the full file path.
                Toast.makeText(context, context.getResources().getString(R.string.downloaded_in_) + App.MY_IMAGE_PATH, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTaskError(String errMessage) {
                mProgressDialog.dismiss();
                Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
            }

            // Progress values are ignored because the dialog stays indeterminate.
            @Override
            public void onTaskUpdated(Integer... values) {

            }
        });
        // The URL is passed to the task here; the output path was fixed when the task was built.
        downloadTask.execute(url);
    }
}
