// Stand-in for the image cropper's CropImage: holds the result given when the user backs out of cropping.
package com.canhub.cropper;

public final class CropImage {
    private CropImage() {}

    public static final class CancelledResult extends CropImageView.CropResult {
        public static final CancelledResult INSTANCE = new CancelledResult();

        private CancelledResult() {
            super(null, new Exception("cropping cancelled"));
        }
    }
}
