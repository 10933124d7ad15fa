// Stand-in for the image cropper's CropImageContract: starts the stand-in CropImageActivity with the source
// image and options, and turns its result into a CropResult (CancelledResult.INSTANCE when backed out of).
package com.canhub.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

public class CropImageContract extends ActivityResultContract<CropImageContractOptions, CropImageView.CropResult> {

    @Override
    public Intent createIntent(Context context, CropImageContractOptions input) {
        return new Intent(context, CropImageActivity.class)
                .putExtra(CropImageActivity.EXTRA_SOURCE, input.getUri())
                .putExtra(CropImageActivity.EXTRA_OPTIONS, input.getCropImageOptions());
    }

    @Override
    public CropImageView.CropResult parseResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_CANCELED || intent == null) return CropImage.CancelledResult.INSTANCE;
        if (resultCode == Activity.RESULT_OK) {
            Uri output = intent.getParcelableExtra(CropImageActivity.EXTRA_RESULT);
            if (output != null) return new CropImageView.CropResult(output, null);
        }
        String error = intent.getStringExtra(CropImageActivity.EXTRA_ERROR);
        return new CropImageView.CropResult(null, new Exception(error != null ? error : "cropping failed"));
    }
}
