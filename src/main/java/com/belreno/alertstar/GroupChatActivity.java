package com.belreno.alertstar;

import android.Manifest;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.adapter.GroupChatListAdapter;
import com.belreno.alertstar.model.GroupJoin;
import com.belreno.alertstar.model.MyMessage;
import com.belreno.alertstar.model.MyThreat;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.chad.designtoast.DesignToast;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.skydoves.elasticviews.ElasticImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A threat's group chat. The group lives at tbl_chat_group/<threat id>: members/<uid> holds a GroupJoin
 * for each user who opened the chat, messages/<key> the MyMessages posted there. Row 0 of the list is the
 * threat itself with its like toggle (GroupChatListAdapter).
 */
public class GroupChatActivity extends AppCompatActivity {
    public MyThreat myThreat;
    public ProgressDialog progressDialog;

    DatabaseReference group;
    ArrayList<MyMessage> array_message = new ArrayList<>();
    GroupChatListAdapter listAdapter;
    ListView listView;
    EditText edit_message;
    ElasticImageView img_send;
    TextView txt_member_count;

    public int REQUEST_CAMERA_PERMISSIONS = 501;
    private Uri cameraUri;
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), success -> { if (success) cropPicture(cameraUri); });
    private final ActivityResultLauncher<String> chooseGallery = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> { if (uri != null) cropPicture(uri); });
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(
            new CropImageContract(), result -> { if (result.isSuccessful()) uploadImage(result.getUriContent()); });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_group_chat);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        myThreat = (MyThreat) getIntent().getSerializableExtra("myThreat");
        group = MyUtils.mDatabase.child(MyUtils.tbl_chat_group).child(myThreat._id);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        txt_member_count = findViewById(R.id.txt_member_count);
        listView = findViewById(R.id.listView);
        listAdapter = new GroupChatListAdapter(this, array_message);
        listAdapter.roomId = myThreat._id;
        listView.setAdapter(listAdapter);

        edit_message = findViewById(R.id.edit_message);
        img_send = findViewById(R.id.img_send);
        img_send.setEnabled(false);
        edit_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                boolean any = s.toString().trim().length() > 0;
                img_send.setColorFilter(getResources().getColor(any ? R.color.blue : R.color.dark_gray));
                img_send.setEnabled(any);
            }
        });
        img_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = edit_message.getText().toString().trim();
                if (message.isEmpty()) return;
                sendMessage(message, "");
                edit_message.setText("");
            }
        });
        findViewById(R.id.img_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                if (MyUtils.checkPermissionFirst(GroupChatActivity.this, REQUEST_CAMERA_PERMISSIONS, permissions)) {
                    displayChoiceDialog();
                }
            }
        });

        // Downloads from the list go to the same folder as the private chat's.
        File imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures", getResources().getString(R.string.app_name));
        imageDir.mkdirs();
        App.MY_IMAGE_PATH = imageDir.getAbsolutePath();

        joinGroup();
        loadMessages();
    }

    /** Opening the chat joins the group once; the member count follows the members node. */
    void joinGroup() {
        DatabaseReference me = group.child("members").child(MyUtils.cur_user.uid);
        me.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) me.setValue(new GroupJoin("", MyUtils.cur_user.uid));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
        group.child("members").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                txt_member_count.setText(getResources().getString(R.string.people_joined) + ": " + snapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    void loadMessages() {
        group.child("messages").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                array_message.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    MyMessage message = ds.getValue(MyMessage.class);
                    message._id = ds.getKey();
                    array_message.add(message);
                }
                listAdapter.notifyDataSetChanged();
                listView.post(() -> listView.smoothScrollToPosition(array_message.size()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                DesignToast.makeText(GroupChatActivity.this, error.getMessage(), 3, 1).show();
            }
        });
    }

    /** A text message, or an image message (empty content, the image's URL as file). */
    void sendMessage(String content, String file) {
        MyMessage message = new MyMessage("", MyUtils.cur_user.uid, myThreat._id, "Message from " + MyUtils.cur_user.name, content, file, MyUtils.TYPE_CHAT, false);
        group.child("messages").push().setValue(message);
    }

    public void delete_message(MyMessage message) {
        group.child("messages").child(message._id).setValue(null);
    }

    void displayChoiceDialog() {
        String[] items = {getResources().getString(R.string.gallery), getResources().getString(R.string.camera)};
        new AlertDialog.Builder(this).setTitle(R.string.select_image_from).setItems(items, (dialog, which) -> {
            if (which == 0) {
                chooseGallery.launch("image/*");
                return;
            }
            try {
                File photo = File.createTempFile("JPEG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".cropper.fileprovider", photo);
                takePicture.launch(cameraUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).show();
    }

    void cropPicture(Uri uri) {
        cropImage.launch(new CropImageContractOptions(uri, new CropImageOptions())
                .setAspectRatio(1, 1)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputCompressQuality(20));
    }

    void uploadImage(Uri file) {
        progressDialog.setMessage(getResources().getString(R.string.uploading));
        progressDialog.show();
        StorageReference ref = MyUtils.mStorage.child(MyUtils.storage_chat + System.currentTimeMillis());
        ref.putFile(file, new StorageMetadata.Builder().setContentType("image/jpeg").build())
                .addOnSuccessListener(snapshot -> ref.getDownloadUrl().addOnSuccessListener(url -> {
                    progressDialog.dismiss();
                    sendMessage("", url.toString());
                }))
                .addOnFailureListener(e -> {
                    progressDialog.dismiss();
                    DesignToast.makeText(GroupChatActivity.this, e.getLocalizedMessage(), 3, 1).show();
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSIONS || grantResults.length == 0) return;
        if (grantResults[grantResults.length - 1] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            displayChoiceDialog();
        } else {
            DesignToast.makeText(this, getResources().getString(R.string.please_allow_camera), Toast.LENGTH_SHORT, 2).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listAdapter.removeLikeListener();
    }
}
