// Stand-in for the image cropper's CropImageContractOptions: the source image and its CropImageOptions,
// with the chained setters the app calls (each one sets the matching option).
package com.canhub.cropper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Pairs the source Uri with a CropImageOptions object that is kept by reference, not copied, so
 * every chained setter writes straight into it and the change shows through getCropImageOptions
 * and in any other holder of that object.
 */
public class CropImageContractOptions {
    private final Uri uri;
    private final CropImageOptions o;

    public CropImageContractOptions(Uri uri, CropImageOptions cropImageOptions) {
        this.uri = uri;
        this.o = cropImageOptions;
    }

    public Uri getUri() { return uri; }
    public CropImageOptions getCropImageOptions() { return o; }

    public CropImageContractOptions setScaleType(CropImageView.ScaleType scaleType) { o.scaleType = scaleType; return this; }
    public CropImageContractOptions setCropShape(CropImageView.CropShape cropShape) { o.cropShape = cropShape; return this; }
    public CropImageContractOptions setGuidelines(CropImageView.Guidelines guidelines) { o.guidelines = guidelines; return this; }
    public CropImageContractOptions setAspectRatio(int aspectRatioX, int aspectRatioY) { o.aspectRatioX = aspectRatioX; o.aspectRatioY = aspectRatioY; o.fixAspectRatio = true; return this; }
    public CropImageContractOptions setMaxZoom(int maxZoom) { o.maxZoom = maxZoom; return this; }
    public CropImageContractOptions setAutoZoomEnabled(boolean enabled) { o.autoZoomEnabled = enabled; return this; }
    public CropImageContractOptions setMultiTouchEnabled(boolean enabled) { o.multiTouchEnabled = enabled; return this; }
    public CropImageContractOptions setCenterMoveEnabled(boolean enabled) { o.centerMoveEnabled = enabled; return this; }
    public CropImageContractOptions setShowCropOverlay(boolean show) { o.showCropOverlay = show; return this; }
    public CropImageContractOptions setAllowFlipping(boolean allow) { o.allowFlipping = allow; return this; }
    public CropImageContractOptions setSnapRadius(float radius) { o.snapRadius = radius; return this; }
    public CropImageContractOptions setTouchRadius(float radius) { o.touchRadius = radius; return this; }
    public CropImageContractOptions setInitialCropWindowPaddingRatio(float ratio) { o.initialCropWindowPaddingRatio = ratio; return this; }
    public CropImageContractOptions setBorderLineThickness(float thickness) { o.borderLineThickness = thickness; return this; }
    public CropImageContractOptions setBorderLineColor(int color) { o.borderLineColor = color; return this; }
    public CropImageContractOptions setBorderCornerThickness(float thickness) { o.borderCornerThickness = thickness; return this; }
    public CropImageContractOptions setBorderCornerOffset(float offset) { o.borderCornerOffset = offset; return this; }
    public CropImageContractOptions setBorderCornerLength(float length) { o.borderCornerLength = length; return this; }
    public CropImageContractOptions setBorderCornerColor(int color) { o.borderCornerColor = color; return this; }
    public CropImageContractOptions setGuidelinesThickness(float thickness) { o.guidelinesThickness = thickness; return this; }
    public CropImageContractOptions setGuidelinesColor(int color) { o.guidelinesColor = color; return this; }
    public CropImageContractOptions setBackgroundColor(int color) { o.backgroundColor = color; return this; }
    public CropImageContractOptions setMinCropWindowSize(int width, int height) { o.minCropWindowWidth = width; o.minCropWindowHeight = height; return this; }
    public CropImageContractOptions setMinCropResultSize(int width, int height) { o.minCropResultWidth = width; o.minCropResultHeight = height; return this; }
    public CropImageContractOptions setMaxCropResultSize(int width, int height) { o.maxCropResultWidth = width; o.maxCropResultHeight = height; return this; }
    public CropImageContractOptions setActivityTitle(CharSequence title) { o.activityTitle = title == null ? null : title.toString(); return this; }
    public CropImageContractOptions setActivityMenuIconColor(int color) { o.activityMenuIconColor = color; return this; }
    public CropImageContractOptions setOutputUri(Uri outputUri) { o.outputUri = outputUri == null ? null : outputUri.toString(); return this; }
    public CropImageContractOptions setOutputCompressFormat(Bitmap.CompressFormat format) { o.outputCompressFormat = format; return this; }
    public CropImageContractOptions setOutputCompressQuality(int quality) { o.outputCompressQuality = quality; return this; }
    public CropImageContractOptions setRequestedSize(int width, int height) { return setRequestedSize(width, height, CropImageView.RequestSizeOptions.RESIZE_INSIDE); }
    public CropImageContractOptions setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) { o.outputRequestWidth = width; o.outputRequestHeight = height; o.outputRequestSizeOptions = options; return this; }
    /**
     * Copies the Rect's edges at call time, so a later change to the Rect no longer reaches the
     * options, whereas the real class keeps the Rect itself.
     */
    public CropImageContractOptions setInitialCropWindowRectangle(Rect rect) { o.initialCropWindowRectangle = rect == null ? null : new int[]{rect.left, rect.top, rect.right, rect.bottom}; return this; }
    public CropImageContractOptions setAllowCounterRotation(boolean allow) { o.allowCounterRotation = allow; return this; }
    public CropImageContractOptions setFlipHorizontally(boolean flip) { o.flipHorizontally = flip; return this; }
    public CropImageContractOptions setFlipVertically(boolean flip) { o.flipVertically = flip; return this; }
    public CropImageContractOptions setCropMenuCropButtonTitle(CharSequence title) { o.cropMenuCropButtonTitle = title == null ? null : title.toString(); return this; }
    public CropImageContractOptions setCropMenuCropButtonIcon(int drawableRes) { o.cropMenuCropButtonIcon = drawableRes; return this; }
    public CropImageContractOptions setAllowRotation(boolean allow) { o.allowRotation = allow; return this; }
    public CropImageContractOptions setNoOutputImage(boolean noOutputImage) { o.noOutputImage = noOutputImage; return this; }
    public CropImageContractOptions setFixAspectRatio(boolean fix) { o.fixAspectRatio = fix; return this; }
}
