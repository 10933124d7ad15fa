// Stand-in for Google Maps' BitmapDescriptor: the marker image, kept as a default-pin hue or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final float hue;
    final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** Stand-in only: the hue of a default pin, or -1 for a bitmap icon. */
    public float getHue() {
        return hue;
    }

    /** Stand-in only: the bitmap of a bitmap icon, or null for a default pin. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
