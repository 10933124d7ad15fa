/*
 * Collects a photo, a name, an address point and a radius, checks them on submit, then uploads the
 * photo and writes the record. Photo path: camera permission, gallery or camera, cropper, then
 * place_photo is set. Address path: SetAddressActivity returns the text, the point into position
 * and the radius. Submit runs uploadPlacePhoto, then the download URL, then save(), then store(),
 * which writes the row, indexes it with GeoFire and closes. layout(), nameField(), storageFolder()
 * and save() are package-private and overridable, so the same flow can serve another record kind.
 */
package com.belreno.alertstar;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.MyGeofence;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.chad.designtoast.DesignToast;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.elasticviews.ElasticLayout;

import java.io.File;
import java.io.IOException;

/**
 * Adds a geofence of the current user: a photo, a name, and the address and radius picked on
 * SetAddressActivity. The photo goes to Storage; the geofence is stored in tbl_geofence and
 * indexed by GeoFire in tbl_geo_geofence under the same key. AddThreatActivity reports a threat
 * area the same way, with a description instead of the name.
 */
public class AddGeofenceActivity extends AppCompatActivity {

    ImageView img_photo;
    ElasticLayout ly_photo;
    EditText edit_place_name, edit_address, edit_radius;
    ElasticButton btn_submit;
    ProgressDialog progressDialog;

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult reopens the photo
     * choice only for this code.
     */
    int REQUEST_CAMERA_PERMISSIONS = 101;
    /**
     * Content URI of the cropped photo; null until a crop succeeds, and submit stops while it is
     * null.
     */
    Uri place_photo;
    // Set with the address from SetAddressActivity; null while no point is picked.
    LatLng position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // The layout and name field come from overridable methods, so every id looked up below
        // must exist in whatever layout() returns.
        setContentView(layout());
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        img_photo = findViewById(R.id.img_photo);
        ly_photo = findViewById(R.id.ly_photo);
        edit_place_name = findViewById(nameField());
        edit_address = findViewById(R.id.edit_address);
        edit_radius = findViewById(R.id.edit_radius);
        btn_submit = findViewById(R.id.btn_submit);

        findViewById(R.id.img_back).setOnClickListener(view -> finish());

        // A true result from checkPermissionFirst is taken as permission already held; otherwise
        // the choice dialog opens later from onRequestPermissionsResult.
        ly_photo.setOnClickListener(view -> {
            if (MyUtils.checkPermissionFirst(this, REQUEST_CAMERA_PERMISSIONS, new String[]{Manifest.permission.CAMERA}))
                displayChoiceDialog();
        });

        // The address field is filled only by SetAddressActivity, with its point and radius.
        edit_address.setOnClickListener(view -> setAddress.launch(new Intent(this, SetAddressActivity.class)));

        btn_submit.setOnClickListener(view -> {
            String name = edit_place_name.getText().toString().trim();
            String radius = edit_radius.getText().toString().trim();

            // Checks run in screen order and stop at the first failure, shaking that view: photo,
            // name, point and address, radius present, radius not zero, radius at most 500.
            if (place_photo == null) {
                warn(ly_photo, R.string.please_select_a_photo);
                return;
            }
            if (name.isEmpty()) {
                warn(edit_place_name, R.string.please_fill_in_blank_field);
                return;
            }
            if (position == null || edit_address.getText().toString().trim().isEmpty()) {
                warn(edit_address, R.string.please_fill_in_blank_field);
                return;
            }
            if (radius.isEmpty()) {
                warn(edit_radius, R.string.please_fill_in_blank_field);
                return;
            }
            // For example "250" passes both bounds, while "0" and "600" are each stopped with
            // their own message.
            if (Integer.parseInt(radius) == 0) {
                warn(edit_radius, R.string.radius_cannot_be_zero);
                return;
            }
            if (Integer.parseInt(radius) > 500) {
                warn(edit_radius, R.string.radius_cannt_be_more_than_500m);
                return;
            }

            App.hideKeyboard(this);
            // Disabled so a second tap cannot start another upload; it is enabled again on upload
            // failure, while success finishes the activity.
            btn_submit.setEnabled(false);
            uploadPlacePhoto(name, Integer.parseInt(radius));
        });
    }

    /**
     * Shakes the view at fault and shows the message as a short toast, with the same style
     * argument as the other errors here.
     */
    void warn(View view, int message) {
        MyUtils.shakeView(view);
        DesignToast.makeText(this, getResources().getString(message), Toast.LENGTH_SHORT, 2).show();
    }

    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires.
     */
    private final ActivityResultLauncher<Intent> setAddress = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSetAddressResult);

    void onSetAddressResult(ActivityResult result) {
        Intent data = result.getData();
        // A cancelled or empty result leaves the form as it was.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) return;
        edit_address.setText(data.getStringExtra("address"));
        // SetAddressActivity leaves out lat/lng when its selection was cleared.
        position = data.hasExtra("lat") ? new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)) : null;
        // A missing radius extra fills "0", which submit then refuses.
        edit_radius.setText(String.valueOf(data.getIntExtra("radius", 0)));
    }

    void uploadPlacePhoto(String name, int radius) {
        progressDialog.show();
        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpeg").build();
        // The object name is the folder plus the current time in milliseconds, so each upload gets
        // its own name.
        StorageReference file_refer = MyUtils.mStorage.child(storageFolder() + System.currentTimeMillis());

        // Upload, then fetch the download URL, then save with that URL; a failed upload hides the
        // dialog, re-enables submit and shows the error text.
        file_refer.putFile(place_photo, metadata)
                .addOnSuccessListener(taskSnapshot -> file_refer.getDownloadUrl()
                        .addOnSuccessListener(uri -> save(name, uri.toString(), radius)))
                .addOnFailureListener(e -> {
                    progressDialog.dismiss();
                    btn_submit.setEnabled(true);
                    DesignToast.makeText(this, e.getMessage(), Toast.LENGTH_LONG, 2).show();
                });
    }

    int layout() { return R.layout.activity_add_geofence; }

    int nameField() { return R.id.edit_place_name; }

    String storageFolder() { return MyUtils.storage_geofence; }

    void save(String name, String photo, int radius) {
        // push() makes a new unique key on the device; the same key names the row and its GeoFire
        // entry.
        String key = MyUtils.mDatabase.child(MyUtils.tbl_geofence).push().getKey();
        // Reads cur_user and position, both expected to be set here; submit has already checked
        // position.
        MyGeofence geofence = new MyGeofence(key, MyUtils.cur_user.uid, name, photo,
                edit_address.getText().toString().trim(), position.latitude, position.longitude, radius);

        store(MyUtils.tbl_geofence, MyUtils.tbl_geo_geofence, key, geofence, R.string.geofence_added_successfully);
    }

    /** Writes the record under key in table, indexes it by GeoFire in geoTable under the same key, and closes. */
    void store(String table, String geoTable, String key, Object record, int doneMessage) {
        // The dialog is dismissed and the screen closes only after the row write succeeds.
        MyUtils.mDatabase.child(table).child(key).setValue(record).addOnSuccessListener(unused -> {
            // Indexed after the row exists, so a GeoFire hit always finds its record.
            new GeoFire(MyUtils.mDatabase.child(geoTable)).setLocation(key, new GeoLocation(position.latitude, position.longitude));
            progressDialog.dismiss();
            DesignToast.makeText(this, getResources().getString(doneMessage), Toast.LENGTH_SHORT, 1).show();
            finish();
        });
    }

    // Photo: gallery or camera, then the cropper, as on SignupActivity.

    private void displayChoiceDialog() {
        final String[] strings = {getResources().getString(R.string.gallery), getResources().getString(R.string.camera)};
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.app_icon)
                .setTitle(getResources().getString(R.string.select_image_from))
                .setItems(strings, (dialog, which) -> {
                    // Item 0 is the gallery; any other choice opens the camera.
                    if (which == 0) chooseGallery.launch("image/*");
                    else startTakePicture();
                }).show();
    }

    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onTakePictureResult);

    private final ActivityResultLauncher<String> chooseGallery = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onChooseGalleryResult);

    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this::onCropImageResult);

    private Uri cameraUri;

    private void startTakePicture() {
        try {
            // The camera writes into a temp file in the app's pictures folder, shared through the
            // FileProvider authority of the package name plus SignupActivity.AUTHORITY_SUFFIX;
            // cameraUri keeps the URI for the result.
            File photo = File.createTempFile("JPEG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + SignupActivity.AUTHORITY_SUFFIX, photo);
            takePicture.launch(cameraUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onTakePictureResult(boolean result) {
        // False means no picture was taken, so nothing goes to the cropper.
        if (result) cropPictureWithUri(cameraUri);
    }

    public void onChooseGalleryResult(Uri result) {
        if (result != null) cropPictureWithUri(result);
    }

    public void cropPictureWithUri(Uri pictureUri) {
        // Square crop, at most 1000 by 1000 pixels, saved as JPEG at quality 20 to keep the upload
        // small.
        cropImage.launch(new CropImageContractOptions(pictureUri, new CropImageOptions())
                .setAspectRatio(1, 1)
                .setMaxCropResultSize(1000, 1000)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputCompressQuality(20));
    }

    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            place_photo = result.getUriContent();
            Glide.with(this).load(place_photo).apply(new RequestOptions().placeholder(R.drawable.default_pic).centerCrop()).into(img_photo);
        } else if (!result.equals(CropImage.CancelledResult.INSTANCE)) {
            DesignToast.makeText(this, getResources().getString(R.string.cropping_image_failed), Toast.LENGTH_SHORT, 2).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and an empty result, which the platform gives when the
        // request is interrupted.
        if (requestCode != REQUEST_CAMERA_PERMISSIONS || grantResults.length == 0) return;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) displayChoiceDialog();
        else DesignToast.makeText(this, getResources().getString(R.string.please_allow_camera), Toast.LENGTH_SHORT, 2).show();
    }
}
