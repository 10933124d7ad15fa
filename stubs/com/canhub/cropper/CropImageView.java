// Stand-in for the image cropper's CropImageView: only its option enums and the CropResult type are used
// (the crop itself is done by the stand-in CropImageActivity).
package com.canhub.cropper;

import android.net.Uri;

public final class CropImageView {
    private CropImageView() {}

    public enum ScaleType { FIT_CENTER }
    public enum CropShape { RECTANGLE }
    public enum Guidelines { ON_TOUCH }
    /** RESIZE_INSIDE: the result is scaled down, keeping its ratio, to fit inside the requested size. */
    public enum RequestSizeOptions { RESIZE_INSIDE }

    /** The outcome of a crop: the written image on success, else the error. */
    public static class CropResult {
        private final Uri uriContent;
        private final Exception error;

        public CropResult(Uri uriContent, Exception error) {
            this.uriContent = uriContent;
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null && uriContent != null;
        }

        public Uri getUriContent() {
            return uriContent;
        }
    }
}
