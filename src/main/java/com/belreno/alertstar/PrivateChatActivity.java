/*
 * Runs a one-to-one chat between MyUtils.cur_user and the User passed in the intent, reading and
 * writing the Firebase Realtime Database and uploading photos to Firebase Storage. onCreate wires
 * the views, then getChatRoom looks up a room id; once adChatRoom._id is set, loadMessages and
 * watchTypingEvent attach live listeners, and sendMessage creates the id itself if none was found.
 * Each send writes to the room's messages and to MyUtils.tbl_message, and may trigger a push.
 * Attachments pass through permission check, choice dialog, camera or gallery, cropper, storage
 * upload and then sendMessage. Every live listener goes into liveListeners for removal in
 * onDestroy.
 */
package com.belreno.alertstar;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.adapter.PrivateChatListAdapter;
import com.belreno.alertstar.model.ChatRoom;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.skydoves.elasticviews.ElasticImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

public class PrivateChatActivity extends AppCompatActivity {
    /**
     * Read from the "user" intent extra; onCreate dereferences it at once, so the extra must be
     * present. watchOnlineEvent keeps its status current.
     */
    public User user;
    /**
     * _id stays empty until getChatRoom finds a room or sendMessage creates one, and most database
     * writes check it first. The messages list is handed to the adapter, so loadMessages clears
     * and refills it in place rather than replacing it.
     */
    public ChatRoom adChatRoom = new ChatRoom();

    EditText edit_message;
    ListView listView;
    PrivateChatListAdapter listAdapter;
    View view_status;
    CircleImageView img_user;
    ElasticImageView img_send;
    TextView txt_username, txt_typing;
    public KProgressHUD progressHUD;
    // The live listeners with what they listen to, kept so that onDestroy can remove them.
    HashMap<ValueEventListener, Query> liveListeners = new HashMap<>();

    /**
     * Passed when asking for permissions and matched again in onRequestPermissionsResult.
     */
    public int REQUEST_CAMERA_PERMISSIONS = 501;
    private int REQUEST_PROFILE = 123;
    public int REQUEST_DETAIL_AD = 3;

    /**
     * Set in startTakePicture before the camera launches; the camera writes the photo to this uri,
     * and onTakePictureResult crops from it.
     */
    private Uri cameraUri;
    /**
     * The launchers are registered as field initializers because the Activity Result API needs
     * registration before the activity is started.
     */
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), this::onTakePictureResult
    );
    private final ActivityResultLauncher<String> chooseGallery = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::onChooseGalleryResult
    );
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(
            new CropImageContract(), this::onCropImageResult
    );

    /**
     * Used by createImageFile: the temp file name is "JPEG_" plus the timestamp in this pattern
     * plus "_", then the random part that createTempFile adds, then ".jpg".
     */
    static final String DATE_FORMAT = "yyyyMMdd_HHmmss";
    static final String FILE_NAMING_PREFIX = "JPEG_";
    static final String FILE_FORMAT = ".jpg";
    static final String FILE_NAMING_SUFFIX = "_";
    /**
     * Appended to the package name to form the FileProvider authority used in startTakePicture;
     * getUriForFile throws if no provider has that authority.
     */
    static final String AUTHORITY_SUFFIX = ".cropper.fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_update_chat);
        // Edge-to-edge drawing is on, so the root view is padded by the system bar insets to keep
        // content out from under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // get intent data
        Intent intent = getIntent();
        user = (User) intent.getSerializableExtra("user");

        // init view
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        edit_message   = findViewById(R.id.edit_message);
        listView       =     findViewById(R.id.listView);
        view_status    =      findViewById(R.id.view_status);
        img_user       = findViewById(R.id.img_user);
        txt_typing    =     findViewById(R.id.txt_typing);
        txt_username   =     findViewById(R.id.txt_username);
        txt_typing.setText(user.name + " is typing..");
        img_send       =    findViewById(R.id.img_send);
        // Stays disabled until afterTextChanged sees non-blank text.
        img_send.setEnabled(false);

        // The adapter shares adChatRoom.messages, so notifyDataSetChanged after a refill is enough
        // to redraw.
        listAdapter     =   new PrivateChatListAdapter(this, adChatRoom.messages);
        listView.setAdapter(listAdapter);

        // Edittext listener
        edit_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // on typing effect
                if(!adChatRoom._id.isEmpty())
                    MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id).child("isTyping")
                            .child(MyUtils.cur_user.uid).setValue(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
                // enable send button
                if(edit_message.getText().toString().trim().length() > 0) {
                    img_send.setColorFilter(getResources().getColor(R.color.blue));
                    img_send.setEnabled(true);
                } else {
                    img_send.setColorFilter(getResources().getColor(R.color.dark_gray));
                    img_send.setEnabled(false);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // on typing effect
                        if(adChatRoom._id.length() > 0) {
                            MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id).child("isTyping")
                                    .child(MyUtils.cur_user.uid)
                                    .setValue(false);
                        }
                    }
                }, 1000);
            }
        });

        // send button click
        img_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is sent; blank text returns early as a second guard behind the
                // disabled button.
                String message = edit_message.getText().toString().trim();
                if(message.length() == 0) return;
                // A text message: empty id, sender, receiver, title, trimmed content, empty photo
                // url, TYPE_CHAT, false.
                MyMessage myMessage = new MyMessage("", MyUtils.cur_user.uid, user.uid, "Message from " + MyUtils.cur_user.name, message, "", MyUtils.TYPE_CHAT, false);
                sendMessage(myMessage);
            }
        });

        // attach button click
        findViewById(R.id.img_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAndRequestCAMERAPermissions()) {
                    displayChoiceDialog();
                }
            }
        });

        // init loading part
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progressHUD.setBackgroundColor(getResources().getColor(R.color.blue));

        // init title part and common profile part
        progressHUD.setLabel("Loading..");
        txt_username.setText(user.name);
        try {
            Glide.with(this).load(user.photo).apply(new RequestOptions().placeholder(R.drawable.ic_user).centerCrop()).into(img_user);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // get chat_room_id from realtime database
        getChatRoom();
        watchTypingEvent();
        watchOnlineEvent();
        createDirectory();

    }

    /**
     * Disables and spins the send button, writes the message under a new push key in the room, and
     * attaches the room listeners if the room was just created. It may notify the receiver, then
     * swaps this sender's earlier MyUtils.tbl_message entries to the same receiver for the new
     * message. Both text and photo messages come through here.
     */
    void sendMessage(MyMessage message) {

        img_send.setColorFilter(getResources().getColor(R.color.dark_gray)); img_send.setEnabled(false);
        MyUtils.rotatingView(img_send);
        // With no room yet, the id is the two uids joined, sender first; for example "A1" and "B2"
        // give "A1B2". getChatRoom matches on containing both uids, so either side finds it later.
        if(adChatRoom._id.isEmpty()) {
            adChatRoom._id = MyUtils.cur_user.uid + user.uid;
            String id = MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id).child("messages").push().getKey();
            MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id).child("messages")
                    .child(id).setValue(message);
            // getChatRoom found nothing, so these listeners were not attached before; they start
            // now that the id exists.
            loadMessages();
            watchTypingEvent();
        } else {
            String id = MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id).child("messages").push().getKey();
            MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id).child("messages")
                    .child(id).setValue(message);
        }

        // Status 0 is offline, as kept live by watchOnlineEvent. Photo messages have empty
        // content, so their push text falls back to "[Image attached]".
        if(user.status == 0) {
            String content = message.content.length() > 0? message.content: "[Image attached]";
            MyUtils.sendPushMessage(user.token, "Chat from " + MyUtils.cur_user.name, content, MyUtils.PUSH_CHAT);
        }

        // send message
        MyUtils.mDatabase.child(MyUtils.tbl_message).orderByChild("sender_id").equalTo(MyUtils.cur_user.uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        MyMessage mMessage = ds.getValue(MyMessage.class);
                        mMessage._id = ds.getKey();
                        if(mMessage.receiver_id.equals(user.uid))
                            ds.getRef().removeValue();
                    }
                }
                MyUtils.mDatabase.child(MyUtils.tbl_message).push().setValue(message);
                img_send.setColorFilter(getResources().getColor(R.color.dark_gray));
                // The button is re-enabled here but keeps the gray tint; afterTextChanged sets the
                // real state on the next edit.
                img_send.setEnabled(true);
                edit_message.setText("");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                img_send.setEnabled(true);
                Toast.makeText(PrivateChatActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // Clears the field without waiting for the query. This fires the TextWatcher, which marks
        // the user typing and greys the button, and the flag is reset one second later.
        edit_message.setText("");
    }

    /**
     * Shows or hides the typing label from the other user's isTyping flag in this room. It does
     * nothing while the room id is empty, which is the case on the call from onCreate. getChatRoom
     * or sendMessage calls it again once the id is known.
     */
    void watchTypingEvent() {
        if(!adChatRoom._id.isEmpty()) {
            DatabaseReference typing = MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id).child("isTyping")
                    .child(user.uid);
            liveListeners.put(typing.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.getValue() != null) {
                        // The value is read as text; Boolean.valueOf gives true only for "true" in
                        // any letter case, so any other value hides the label.
                        Boolean isTyping = Boolean.valueOf(snapshot.getValue().toString());
                        if(isTyping == true) {
                            txt_typing.setVisibility(View.VISIBLE);
                        } else {
                            txt_typing.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            }), typing);
        }
    }

    /**
     * Keeps a live listener on the other user's record to update the status dot and user.status.
     */
    void watchOnlineEvent() {
        if(!user.uid.isEmpty()) {
            DatabaseReference online = MyUtils.mDatabase.child(MyUtils.tbl_user).child(user.uid);
            liveListeners.put(online.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        User mUser = snapshot.getValue(User.class);
                        // The live status is kept, so sendMessage decides on the push by it.
                        user.status = mUser.status;
                        // Status 0, 1 and 2 pick the dark, green and orange dot; any other value
                        // leaves the dot as it was.
                        if(mUser.status == 0) { // offline
                            view_status.setBackground(getResources().getDrawable(R.drawable.circle_frame_dark));
                        } else if(mUser.status == 1) { // online
                            view_status.setBackground(getResources().getDrawable(R.drawable.circle_frame_green));
                        } else if(mUser.status == 2) { // busy
                            view_status.setBackground(getResources().getDrawable(R.drawable.circle_frame_orange));
                        }
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            }), online);
        }
    }

    /**
     * Reads the whole chat table once behind the progress HUD and takes the first key whose text
     * contains both uids. For example, with "A1" and "B2", the key "B2A1" matches just as "A1B2"
     * does, whoever created the room.
     */
    void getChatRoom() {
        progressHUD.show();
        MyUtils.mDatabase.child(MyUtils.tbl_chat).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressHUD.dismiss();
                // Reset before scanning so a failed match leaves the id empty, and sendMessage
                // then creates the room.
                adChatRoom._id = "";
                if(snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        String id = ds.getKey();
                        if(id.contains(MyUtils.cur_user.uid) && id.contains(user.uid)) {
                            adChatRoom._id = ds.getKey();
                            break;
                        }
                    }
                }

                // Listeners attach only when a room was found; otherwise the first send attaches
                // them.
                if(!adChatRoom._id.isEmpty()) {
                    loadMessages();
                    watchTypingEvent();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressHUD.dismiss();
                Toast.makeText(PrivateChatActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writing null deletes the message node; the live listener from loadMessages then rebuilds the
     * list without it.
     */
    public void delete_message(MyMessage mMessage) {
        MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id)
                .child("messages").child(mMessage._id).setValue(null);
    }

    /**
     * Attaches a live listener to the room's messages. Each change rebuilds the whole list from
     * the snapshot in key order, refreshes the adapter and scrolls to the newest item. The HUD
     * shown here is dismissed on the first callback.
     */
    void loadMessages() {
        progressHUD.show();
        DatabaseReference messages = MyUtils.mDatabase.child(MyUtils.tbl_chat).child(adChatRoom._id)
                .child("messages");
        liveListeners.put(messages.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        progressHUD.dismiss();
                        adChatRoom.messages.clear();
                        if(snapshot.exists()) {
                            for (DataSnapshot ds : snapshot.getChildren()) {
                                MyMessage mMessage = ds.getValue(MyMessage.class);
                                mMessage._id = ds.getKey();
                                adChatRoom.messages.add(mMessage);
                            }
                        }
                        listAdapter.notifyDataSetChanged();
                        // Posted so the scroll runs after the ListView has laid out the refreshed
                        // items; the empty check avoids scrolling to position -1.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!adChatRoom.messages.isEmpty())
                                    listView.smoothScrollToPosition(adChatRoom.messages.size() -1);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        progressHUD.dismiss();
                        Toast.makeText(PrivateChatActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }), messages);
    }

    /**
     * Uses its own HUD, separate from the field of the same name, so getChatRoom and loadMessages
     * do not dismiss it. It uploads the file, fetches its download URL, then sends a message whose
     * photo url is that URL and whose content is empty. Either failure dismisses the HUD and shows
     * the exception text.
     */
    void uploadFileToFirebase(Uri file, String extension) {
        // init loading part
        KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progressHUD.setBackgroundColor(getResources().getColor(R.color.blue));
        progressHUD.setLabel("Uploading image..");
        progressHUD.show();
        StorageMetadata metadata = null;
        // Content type is set only for "jpeg"; any other extension uploads with null metadata.
        if(extension.equals("jpeg")) { metadata = new StorageMetadata.Builder().setContentType("image/jpeg").build(); }
        // The storage name is the current time in milliseconds as a decimal string, placed under
        // the MyUtils.storage_chat prefix.
        String fileName = Long.valueOf(System.currentTimeMillis()).toString();
        StorageReference file_refer = MyUtils.mStorage.child(MyUtils.storage_chat + fileName);
        UploadTask uploadTask = file_refer.putFile(file, metadata);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                file_refer.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        progressHUD.dismiss();
                        String photoUrl = downloadUrl.toString();
                        MyMessage myMessage = new MyMessage("", MyUtils.cur_user.uid, user.uid, "Message from " + MyUtils.cur_user.name, "", photoUrl, MyUtils.TYPE_CHAT, false);
                        sendMessage(myMessage);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        progressHUD.dismiss();
                        DesignToast.makeText(PrivateChatActivity.this, exception.getLocalizedMessage(), 3, 1).show();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                progressHUD.dismiss();
                DesignToast.makeText(PrivateChatActivity.this, exception.getLocalizedMessage(), 3, 1).show();
            }
        });
    }

    /**
     * CAMERA is deliberately last, because onRequestPermissionsResult reads the final grant result
     * as the camera grant. A true result opens the dialog right away; otherwise the dialog waits
     * for the permission callback.
     */
    public boolean checkAndRequestCAMERAPermissions() {
        String[] permissions = new String[3];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permissions[2] = Manifest.permission.CAMERA;
        return MyUtils.checkPermissionFirst(this, REQUEST_CAMERA_PERMISSIONS, permissions);
    }
    public void displayChoiceDialog() {
        final String [] items = new String[2];
        items[0] = getResources().getString(R.string.gallery);
        items[1] = getResources().getString(R.string.camera);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(getResources().getString(R.string.select_image_from));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 opens the gallery picker for any image type; any other index starts the
                // camera.
                if(which == 0) {
                    chooseGallery.launch("image/*");
                } else {
                    startTakePicture();
                }
            }
        }).show();
    }

    /**
     * Makes a temp file in the app's pictures folder and hands the camera a FileProvider uri for
     * it. If the file cannot be made, the error is only printed and nothing launches.
     */
    private void startTakePicture() {
        try {
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + AUTHORITY_SUFFIX, createImageFile());
            takePicture.launch(cameraUri);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On success the photo written to cameraUri goes to the cropper; otherwise an error is shown.
     */
    public void onTakePictureResult(boolean success) {
        if (success) {
            cropPictureWithUri(cameraUri);
        } else {
            showErrorMessage(getResources().getString(R.string.taking_picture_failed));
        }
    }
    public void onChooseGalleryResult(Uri uri) {
        // A null uri means the picker was closed without a choice, so nothing happens.
        if (uri != null) { cropPictureWithUri(uri); }
    }

    /**
     * On Android Q and later the string is parsed straight back into a uri. On older versions the
     * file at that path is inserted into MediaStore images and the uri it returns is used. A
     * failed insert leaves uri null and skips the upload.
     */
    public void handleCropImageResult(String cropImagePath) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = Uri.parse(cropImagePath);
        } else {
            try {
                uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), cropImagePath, null, null));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(uri != null)
            uploadFileToFirebase(uri, "jpeg");
    }

    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            handleCropImageResult(Objects.requireNonNull(result.getUriContent()).toString().replace("file:", ""));
        } else if (result.equals(CropImage.CancelledResult.INSTANCE)) {
        }
    }

    /**
     * Opens the cropper on the picked or captured image. It outputs JPEG at quality 20, no larger
     * than 2000 by 2000, which matches the "jpeg" extension that handleCropImageResult passes on
     * to the upload.
     */
    public void cropPictureWithUri(Uri uri) {
        CropImageContractOptions cropContractOptions = new CropImageContractOptions(uri, new CropImageOptions())
                .setScaleType(CropImageView.ScaleType.FIT_CENTER)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setAspectRatio(1, 1)
                .setMaxZoom(4)
                .setAutoZoomEnabled(true)
                .setMultiTouchEnabled(true)
                .setCenterMoveEnabled(true)
                .setShowCropOverlay(true)
                .setAllowFlipping(true)
                .setSnapRadius(3f)
                .setTouchRadius(48f)
                .setInitialCropWindowPaddingRatio(0.1f)
                .setBorderLineThickness(3f)
                .setBorderLineColor(Color.argb(170, 255, 255, 255))
                .setBorderCornerThickness(2f)
                .setBorderCornerOffset(5f)
                .setBorderCornerLength(14f)
                .setBorderCornerColor(Color.WHITE)
                .setGuidelinesThickness(1f)
                .setGuidelinesColor(getResources().getColor(R.color.white))
                .setBackgroundColor(Color.argb(119, 0, 0, 0))
                .setMinCropWindowSize(24, 24)
                .setMinCropResultSize(20, 20)
                .setMaxCropResultSize(2000, 2000)
                .setActivityTitle("")
                .setActivityMenuIconColor(0)
                .setOutputUri(null)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputCompressQuality(20)
                .setRequestedSize(0, 0)
                .setRequestedSize(0, 0, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setInitialCropWindowRectangle(null)
                .setAllowCounterRotation(false)
                .setFlipHorizontally(false)
                .setFlipVertically(false)
                .setCropMenuCropButtonTitle(null)
                .setCropMenuCropButtonIcon(0)
                .setAllowRotation(true)
                .setNoOutputImage(false)
                .setFixAspectRatio(false);

        cropImage.launch(cropContractOptions);
    }

    /**
     * createTempFile puts random characters between the prefix and ".jpg", so two photos taken in
     * the same second still get different files.
     */
    private File createImageFile() throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                FILE_NAMING_PREFIX + sdf.format(new Date()) + FILE_NAMING_SUFFIX,
                FILE_FORMAT,
                picturesDir
        );
    }

    /**
     * Logs the error and shows it after the cropping-failed text.
     */
    public void showErrorMessage(String error) {
        Log.e("Camera Error:", error);
        DesignToast.makeText(this, getResources().getString(R.string.cropping_image_failed) + " " + error, Toast.LENGTH_SHORT, 3).show();
    }

    /**
     * Creates the app's assets and audio folders under its external files dir and a folder named
     * after the app under shared Pictures. The absolute paths go into App's static fields. mkdir
     * makes only the last level, so each parent must already exist.
     */
    private void createDirectory() {
        File directoryEr = getExternalFilesDir(null);
        File filesDataFiles;
        filesDataFiles = getExternalFilesDir("assets");
        if (!filesDataFiles.exists()) {
            filesDataFiles.mkdir();
        }
        App.MY_APP_PATH = filesDataFiles.getAbsolutePath();
        File audioDirectory = new File(App.MY_APP_PATH, "audio");
        if (!audioDirectory.exists()) {
            audioDirectory.mkdir();
        }
        App.MY_AUDIO_PATH = audioDirectory.getAbsolutePath();
        File imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures", getResources().getString(R.string.app_name));
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        App.MY_IMAGE_PATH = imageDir.getAbsolutePath();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's request code is handled. With all three results the last one, CAMERA,
        // decides whether the dialog opens; with any other non-zero count the dialog opens without
        // a check.
        if(grantResults.length > 0 &&  requestCode == REQUEST_CAMERA_PERMISSIONS) {
            if(grantResults.length == 3 ) {
                int camera_perm = grantResults[grantResults.length -1];
                if (camera_perm == PackageManager.PERMISSION_GRANTED){
                    displayChoiceDialog();
                } else{
                    DesignToast.makeText(this, getResources().getString(R.string.please_allow_camera), Toast.LENGTH_SHORT, 2).show();
                }
            } else {
                displayChoiceDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the static current user is null, it is reloaded from UserManager.
        if(MyUtils.cur_user == null)
            MyUtils.cur_user = UserManager.getUser(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches every listener stored in liveListeners, so database callbacks stop updating
        // this activity's views once it is destroyed.
        MyUtils.removeListeners(liveListeners);
    }
}
