/*
 * Registers a new user after phone verification: the screen shows the passed phone number and asks
 * for a name and a profile photo from the gallery or camera. The chosen picture goes through the
 * cropper, and handleCropImageResult stores its URI in user_photo, which the sign-up click
 * requires. Sign-up first uploads the photo to Firebase Storage, then writes its download URL, the
 * name and the phone into a new database user record before moving to the main page. While the
 * screen lives, a network callback registered in App toggles an offline banner.
 */
package com.belreno.alertstar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.chad.designtoast.DesignToast;
import com.belreno.alertstar.Utils.MyUtils;
import com.belreno.alertstar.model.User;
import com.belreno.alertstar.model.UserManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.elasticviews.ElasticLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SignupActivity extends AppCompatActivity {

//<editor-fold desc="important variable">

    CircleImageView img_photo;

    EditText edit_name;
    EditText edit_phone;

    ElasticButton btn_signup;

    private static final int MY_PERMISSION_STORAGE = 202;

    /**
     * Request code that onRequestPermissionsResult compares against to know the result belongs to
     * the photo permission request.
     */
    int REQUEST_CAMERA_PERMISSIONS = 101;

    /**
     * Set only after a successful crop; null means no photo yet, so the sign-up click shakes the
     * photo field instead of uploading.
     */
    Uri user_photo;

    TextView txt_network_disabled;
    /**
     * Captured from the name field when sign-up is clicked and read later by uploadUserInfo when
     * building the User.
     */
    String name;
    String phone;
    String country_name;

    ProgressDialog progressDialog;
    // The callback this screen set in App; onDestroy clears it unless a newer screen set its own.
    App.NetworkChangeCallbackSignup networkChangeCallback;
//</editor-fold>

//<editor-fold desc="onCreate() Method">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // The launching intent must carry a "phone" extra, or this call throws; it is displayed
        // below with a "+" prepended.
        phone = getIntent().getStringExtra("phone").toString();

        //<editor-fold desc="init Dialog">

        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // Not cancelable, so the user can't dismiss it while an upload runs; the upload callbacks
        // dismiss it, or it is handed to App.goToMainPage.
        progressDialog.setCancelable(false);

        //</editor-fold>

//<editor-fold desc="init views">

        img_photo=findViewById(R.id.img_photo);

        edit_phone=findViewById(R.id.edit_phone);
        edit_phone.setText("+"+phone);

        edit_name=findViewById(R.id.edit_name);

        txt_network_disabled = findViewById(R.id.txt_network_disabled);

        btn_signup=findViewById(R.id.btn_signup);

        LinearLayout ly_name=findViewById(R.id.ly_name);
        ElasticLayout ly_photo=findViewById(R.id.ly_photo);


//</editor-fold>

//<editor-fold desc="back click event">

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

//</editor-fold>

// <editor-fold desc="user photo click">

        ly_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the check returns false the chooser is not opened here;
                // onRequestPermissionsResult opens it after the user answers the request.
                if(checkAndRequestCAMERAPermissions())
                {
                    displayChoiceDialog();
                }
            }
        });

//</editor-fold>

//<editor-fold desc="sign up button click">

       btn_signup.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

               name=edit_name.getText().toString().trim();

               // Photo is validated before name; each failure shakes the matching layout and
               // returns before any network work starts.
               if(user_photo==null)
               {
                   MyUtils.shakeView(ly_photo);
                   return;
               }

               if(name.length()==0)
               {
                   MyUtils.shakeView(ly_name);
                   return;
               }

               App.hideKeyboard(SignupActivity.this);

               // Disabled to block a second upload; the shared failure listener re-enables it, and
               // uploadUserInfo enables it again at its end.
               btn_signup.setEnabled(false);


               uploadUserPhotoToFirebase();
           }
       });
//</editor-fold>

//<editor-fold desc="NetworkChangeCallbackSignup">

        App.networkChangeCallbackSignup=networkChangeCallback=new App.NetworkChangeCallbackSignup() {
            @Override
            public void networkChanged(boolean isConnected) {

                // networkChanged is not assumed to arrive on the UI thread, so the banner change
                // is run through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isConnected)
                            txt_network_disabled.setVisibility(View.VISIBLE);
                        else
                            txt_network_disabled.setVisibility(View.GONE);

                    }
                });

            }

        };

//</editor-fold>

    }

    //</editor-fold>

//<editor-fold desc="upload user photo to firebase storage">

    public void uploadUserPhotoToFirebase()
    {
        // Shown before any work starts; each failure goes through onFailure, which dismisses it,
        // and success dismisses it before the user record is written.
        progressDialog.show();

        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build();

        // The current epoch milliseconds, as decimal text, become the object name under
        // MyUtils.storage_user.
        String fileName=Long.valueOf(System.currentTimeMillis()).toString();

        StorageReference       file_refer=MyUtils.mStorage.child(MyUtils.storage_user+ fileName);

        // One listener serves both the upload and the download-URL lookup: it hides the dialog,
        // re-enables sign-up and shows the error text.
        OnFailureListener onFailure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                btn_signup.setEnabled(true);
                DesignToast.makeText(SignupActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT, 2).show();
            }
        };

        file_refer.putFile(user_photo,metadata).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // The download URL is requested only after the upload succeeds, because the stored
                // object must exist before Storage can issue its URL.
                file_refer.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        // Exceptions from uploadUserInfo are caught and printed here; onFailure is
                        // not called for them.
                        try
                        {
                            progressDialog.dismiss();

                            uploadUserInfo(uri.toString());

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }).addOnFailureListener(onFailure);
            }
        }).addOnFailureListener(onFailure);

    }

//</editor-fold>

//<editor-fold desc="upload user data to server">

    private void uploadUserInfo(String user_photo)
    {
        // uid starts empty and is filled from the push key below; name and phone come from the
        // values captured in onCreate and the click handler.
        User user=new User("",name,phone,user_photo, 1,MyUtils.getDeviceToken(this),0,false, MyUtils.getDateString(new Date()));

        // push() generates a new unique child key under the user table without writing data; that
        // key is used both as the record path and as user.uid.
        String id_key= MyUtils.mDatabase.child(MyUtils.tbl_user).push().getKey();

        user.uid=id_key;

        // Writes the whole User object first; the timestamp and created children are then written
        // as separate children of the same node.
        MyUtils.mDatabase.child(MyUtils.tbl_user).child(id_key).setValue(user);

        Map<String, Object> timeStamp = new HashMap<>();
        // ServerValue.TIMESTAMP is a placeholder the database replaces with its own clock in
        // milliseconds, so the stored time doesn't depend on the device clock.
        timeStamp.put("value", ServerValue.TIMESTAMP);

        //To get that timestamp value, we just get the value stored
        //in "value" in the "timestamp" location
        MyUtils.mDatabase.child(MyUtils.tbl_user).child(id_key).child("timestamp")
                .setValue(timeStamp);

        // Reads the timestamp back once; only when the node exists is its "value" cast to Long and
        // formatted into the "created" child, and a cancelled read is ignored.
        MyUtils.mDatabase.child(MyUtils.tbl_user).child(id_key).child("timestamp")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            Long current_timestamp = (Long) snapshot.child("value").getValue();
                            String created_date = MyUtils.getDateStringFromTimestamp(current_timestamp);

                            MyUtils.mDatabase.child(MyUtils.tbl_user).child(id_key).child("created").setValue(created_date);

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });

        // The new user is kept in memory, persisted through UserManager, and its phone saved as
        // the authenticated phone, all before navigating away.
        MyUtils.cur_user=user;

        UserManager.setUser(SignupActivity.this,user);

        App.setPreference(App.auth_phone,phone);

        DesignToast.makeText(SignupActivity.this, getResources().getString(R.string.user_registered_successfully),Toast.LENGTH_SHORT,1).show();

        App.goToMainPage(SignupActivity.this,progressDialog);

        btn_signup.setEnabled(true);
    }




//</editor-fold>

//<editor-fold desc="check camera permission">

    private boolean checkAndRequestCAMERAPermissions() {

        // Requested in the order write storage, read storage, camera; onRequestPermissionsResult
        // relies on camera being the last entry.
        return MyUtils.checkPermissionFirst(this,REQUEST_CAMERA_PERMISSIONS,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA});

    }

//</editor-fold>

//<editor-fold desc="choose from gallery or take photo from camera">

    private void displayChoiceDialog()
    {
        final String[] strings={getResources().getString(R.string.gallery),getResources().getString(R.string.camera)};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setIcon(R.drawable.app_icon);
        alertDialog.setTitle(getResources().getString(R.string.select_image_from));

        alertDialog.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Index 0 is the gallery entry and any other index is the camera, matching the
                // order of the strings array.
                if(which==0)
                    chooseGallery.launch("image/*");
                else
                {
                    startTakePicture();
                }

            }
        }).show();
    }

//</editor-fold>

//<editor-fold desc="cropper library  , Activity results for launching ImageCropper">

    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onTakePictureResult);

    private final ActivityResultLauncher<String> chooseGallery = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onChooseGalleryResult);

    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this::onCropImageResult);

    static final String AUTHORITY_SUFFIX = ".cropper.fileprovider";  // check that this file provider authority ends with .cropper.fileprovider
    static final String DATE_FORMAT = "yyyyMMdd_HHmmss";
    static final String FILE_NAMING_PREFIX = "JPEG_";
    static final String FILE_NAMING_SUFFIX = "_";
    static final String FILE_FORMAT = ".jpg";

    /**
     * Holds the URI the camera writes into; onTakePictureResult reads it back because the
     * TakePicture result is only a boolean.
     */
    private Uri cameraUri;

    private void startTakePicture() {

        try {

            cameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + AUTHORITY_SUFFIX,
                    createImageFile()
            );
            // Only an IOException from createImageFile is caught; in that case no camera is
            // launched and the user sees nothing.
            takePicture.launch(cameraUri);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onTakePictureResult(boolean result) {
        // false covers both a cancelled and a failed capture, and either is only logged through
        // showErrorMessage.
        if (result) {
            cropPictureWithUri(cameraUri);
        } else {
            showErrorMessage(getResources().getString(R.string.taking_picture_failed));
        }
    }

    public void onChooseGalleryResult(Uri result) {

        // A null result means the user left the picker without choosing, so nothing happens.
        if (result != null) {

            cropPictureWithUri(result);

        }
    }

    public void handleCropImageResult(String pictureFilePath) {

        try {

            Glide.with(this)
                    .load(pictureFilePath)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.avatar)
                            .centerCrop())
                    .into(img_photo);

            Uri uri = null;

            // On API 30 and above the crop result string is parsed straight into a URI; on older
            // versions the file is inserted into MediaStore and the returned content URI string is
            // used instead.
            if (Build.VERSION.SDK_INT > 29) {

                // newer versions use the cropped content uri directly
                uri = Uri.parse(pictureFilePath);

            } else {

                ContentResolver contentResolver = getContentResolver();
                try {

                    pictureFilePath = MediaStore.Images.Media.insertImage(contentResolver, pictureFilePath, null, null);
                    uri = Uri.parse(pictureFilePath);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // user_photo is replaced only when a URI was obtained; otherwise the previous choice,
            // or null, stays.
            if (uri != null) {
                user_photo = uri;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCropImageResult(CropImageView.CropResult result) {


        try {

            if (result.isSuccessful()) {

                // Only a successful crop passes on its URI, with any "file:" text removed so the
                // string can serve as a path; requireNonNull throws on a missing URI and the catch
                // below prints it.
                handleCropImageResult(Objects.requireNonNull(result.getUriContent()).toString().replace("file:",""));

            } else if (result.equals(CropImage.CancelledResult.INSTANCE)) {

                showErrorMessage(getResources().getString(R.string.cropping_image_was_cancelled_by_the_user));
            } else {

                showErrorMessage(getResources().getString(R.string.cropping_image_failed));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void cropPictureWithUri(Uri pictureUri) {


        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(pictureUri, new CropImageOptions());

        // Output is JPEG at quality 20, between 20x20 and 1000x1000 pixels, which bounds the file
        // that is later uploaded; setOutputUri(null) leaves the output location to the cropper.
        cropImageContractOptions = cropImageContractOptions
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
                .setGuidelinesColor(getColor(R.color.white))
                .setBackgroundColor(Color.argb(119, 0, 0, 0))
                .setMinCropWindowSize(24, 24)
                .setMinCropResultSize(20, 20)
                .setMaxCropResultSize(1000, 1000)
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

        // launch the cropper with the chosen image
        cropImage.launch(cropImageContractOptions);
    }

    /**
     * The name is "JPEG_" plus local date and time in yyyyMMdd_HHmmss plus "_"; createTempFile
     * adds random characters and ".jpg" and creates the empty file in the app's external Pictures
     * folder for the camera to fill.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String imageFileName = FILE_NAMING_PREFIX + sdf.format(new Date()) + FILE_NAMING_SUFFIX;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                FILE_FORMAT,         /* suffix */
                storageDir      /* directory */
        );
    }

    public void showErrorMessage(String message) {
        // Errors are only logged under the tag "Camera Error:"; no message reaches the user.
        Log.e("Camera Error:", message);
    }

//</editor-fold>

//<editor-fold desc="create directory">

    void createDirectory()
    {
        getExternalFilesDir(null);
        // Sets three App-wide paths: an assets folder in app-specific external storage, an audio
        // folder inside it, and a folder named after the app under the shared Pictures directory;
        // mkdir creates only one level, so each parent must already exist.
        File parentFile = getExternalFilesDir("assets");
        if (!parentFile.exists())
        {
            parentFile.mkdir();
        }
        App.MY_APP_PATH=parentFile.getAbsolutePath();

        File audioDir=new File(App.MY_APP_PATH, "audio");

        if(!audioDir.exists())
            audioDir.mkdir();

        App.MY_AUDIO_PATH=audioDir.getAbsolutePath();

        File imgDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES,getResources().getString(R.string.app_name));

        if (!imgDir.exists())
        {
            imgDir.mkdir();
        }

        App.MY_IMAGE_PATH = imgDir.getAbsolutePath();
    }

//</editor-fold>

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for the photo permission request are handled; an empty array means the
        // request was interrupted, and then nothing happens.
        if (grantResults.length > 0 && requestCode==REQUEST_CAMERA_PERMISSIONS)
        {
            // With all three results only the last, CAMERA, is checked, so denied storage does not
            // block the chooser; with any other count the chooser opens without a check.
            if(grantResults.length==3)
            {
                if (grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED)
                {
                    createDirectory();

                    displayChoiceDialog();
                }
                else
                {
                    DesignToast.makeText(this,getResources().getString(R.string.please_allow_camera),Toast.LENGTH_SHORT,2).show();
                }
            }
            else
            {
                createDirectory();
                displayChoiceDialog();
            }
        }
    }

//<editor-fold desc="onResume() Method">

    @Override
    protected void onResume() {
        super.onResume();

        // The banner is refreshed from current connectivity on every resume instead of waiting for
        // the network callback.
        if(!MyUtils.isNetworkAvailable(this))
            txt_network_disabled.setVisibility(View.VISIBLE);
        else
            txt_network_disabled.setVisibility(View.GONE);

    }
    //</editor-fold>

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(App.networkChangeCallbackSignup==networkChangeCallback)
            App.networkChangeCallbackSignup=null;
    }

}
