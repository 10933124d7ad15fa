// Stand-in for the image cropper's crop screen: shows the crop of the source image the options ask for
// (the given window or the whole image, narrowed to the aspect ratio when it is fixed, flipped, scaled down
// to the maximum and requested size) with Crop and Cancel buttons. Crop writes it in the output format to
// the output Uri, or to a new file in the cache directory, and returns that Uri.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the source as soon as the screen opens, before anything is shown, so the user can only
 * accept or cancel a fixed preview; the real CropImageActivity instead lets the user move, resize,
 * rotate and flip the crop window before cropping.
 */
public class CropImageActivity extends Activity {
    static final String EXTRA_SOURCE = "com.canhub.cropper.SOURCE";
    static final String EXTRA_OPTIONS = "com.canhub.cropper.OPTIONS";
    static final String EXTRA_RESULT = "com.canhub.cropper.RESULT";
    static final String EXTRA_ERROR = "com.canhub.cropper.ERROR";

    private CropImageOptions options;
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = (CropImageOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
        if (options == null) options = new CropImageOptions();
        if (options.activityTitle != null && !options.activityTitle.isEmpty()) setTitle(options.activityTitle);
        try {
            cropped = crop(decode(getIntent().getParcelableExtra(EXTRA_SOURCE)), options);
        } catch (Exception e) {
            fail(e);
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(cropped);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button done = new Button(this);
        // The button only ever shows a title here and cropMenuCropButtonIcon is ignored, whereas
        // the real activity shows that icon on its crop menu item when it is set.
        done.setText(options.cropMenuCropButtonTitle != null ? options.cropMenuCropButtonTitle : "Crop");
        done.setOnClickListener(v -> save());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    private Bitmap decode(Uri source) throws IOException {
        if (source == null) throw new IOException("no image to crop");
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("cannot read image " + source);
            return bitmap;
        }
    }

    static Bitmap crop(Bitmap source, CropImageOptions o) {
        int left = 0, top = 0, right = source.getWidth(), bottom = source.getHeight();
        if (o.initialCropWindowRectangle != null) {
            int[] r = o.initialCropWindowRectangle;
            left = Math.max(0, r[0]);
            top = Math.max(0, r[1]);
            right = Math.min(right, r[2]);
            bottom = Math.min(bottom, r[3]);
            if (right <= left || bottom <= top) throw new IllegalArgumentException("crop window outside the image");
        }
        int width = right - left, height = bottom - top;
        if (o.fixAspectRatio && o.aspectRatioX > 0 && o.aspectRatioY > 0) {
            // The largest window of the ratio, centred in the current one.
            if ((long) width * o.aspectRatioY > (long) height * o.aspectRatioX) {
                int w = Math.max(1, (int) ((long) height * o.aspectRatioX / o.aspectRatioY));
                left += (width - w) / 2;
                width = w;
            } else {
                int h = Math.max(1, (int) ((long) width * o.aspectRatioY / o.aspectRatioX));
                top += (height - h) / 2;
                height = h;
            }
        }
        float scale = Math.min(1f, Math.min((float) o.maxCropResultWidth / width, (float) o.maxCropResultHeight / height));
        if (o.outputRequestSizeOptions == CropImageView.RequestSizeOptions.RESIZE_INSIDE) {
            if (o.outputRequestWidth > 0) scale = Math.min(scale, (float) o.outputRequestWidth / width);
            if (o.outputRequestHeight > 0) scale = Math.min(scale, (float) o.outputRequestHeight / height);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(o.flipHorizontally ? -scale : scale, o.flipVertically ? -scale : scale);
        return Bitmap.createBitmap(source, left, top, width, height, matrix, true);
    }

    /**
     * noOutputImage is not checked here, so an image is always written; with that option set, the
     * real activity returns a result without producing an output image.
     */
    private void save() {
        try {
            Uri output;
            OutputStream out;
            if (options.outputUri != null) {
                output = Uri.parse(options.outputUri);
                out = getContentResolver().openOutputStream(output);
            } else {
                String extension = options.outputCompressFormat == Bitmap.CompressFormat.PNG ? ".png"
                        : options.outputCompressFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
                File file = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + extension);
                // From Android Q on, the output is handed over as a content Uri of the cropper's FileProvider.
                output = android.os.Build.VERSION.SDK_INT >= 29
                        ? androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".cropper.fileprovider", file)
                        : Uri.fromFile(file);
                out = new FileOutputStream(file);
            }
            if (out == null) throw new IOException("cannot write " + output);
            try (OutputStream stream = out) {
                if (!cropped.compress(options.outputCompressFormat, options.outputCompressQuality, stream)) {
                    throw new IOException("cannot encode the cropped image");
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, output));
            finish();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        setResult(RESULT_FIRST_USER, new Intent().putExtra(EXTRA_ERROR, String.valueOf(e.getMessage())));
        finish();
    }
}
