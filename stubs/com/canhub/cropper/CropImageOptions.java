// Stand-in for the image cropper's CropImageOptions: the settings CropImageContractOptions' setters fill in.
// Serializable so it can travel to CropImageActivity in the Intent; URIs and texts are kept as Strings.
package com.canhub.cropper;

import android.graphics.Bitmap;

import java.io.Serializable;

public class CropImageOptions implements Serializable {
    // Used by the stand-in CropImageActivity.
    public int aspectRatioX = 1, aspectRatioY = 1;
    public boolean fixAspectRatio;
    public int[] initialCropWindowRectangle; // left, top, right, bottom; null = whole image
    public int minCropResultWidth, minCropResultHeight;
    public int maxCropResultWidth = 99999, maxCropResultHeight = 99999;
    public int outputRequestWidth, outputRequestHeight;
    public CropImageView.RequestSizeOptions outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
    public boolean flipHorizontally, flipVertically;
    public String outputUri;
    public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    public int outputCompressQuality = 90;
    public String activityTitle;

    // Kept only: they steer the interactive crop window, which the stand-in does not have.
    public CropImageView.ScaleType scaleType = CropImageView.ScaleType.FIT_CENTER;
    public CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    public CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
    public int maxZoom = 4;
    public boolean autoZoomEnabled = true, multiTouchEnabled, centerMoveEnabled = true, showCropOverlay = true;
    public boolean allowFlipping = true, allowRotation = true, allowCounterRotation, noOutputImage;
    public float snapRadius, touchRadius, initialCropWindowPaddingRatio;
    public float borderLineThickness, borderCornerThickness, borderCornerOffset, borderCornerLength, guidelinesThickness;
    public int borderLineColor, borderCornerColor, guidelinesColor, backgroundColor;
    public int minCropWindowWidth, minCropWindowHeight;
    public int activityMenuIconColor, cropMenuCropButtonIcon;
    public String cropMenuCropButtonTitle;
}
