// Stand-in for DesignToast: shows the message as a plain android.widget.Toast; the design type is kept only.
package com.chad.designtoast;

import android.content.Context;
import android.widget.Toast;

public class DesignToast {
    private final Toast toast;
    private final int type;

    private DesignToast(Context context, String text, int duration, int type) {
        // Any duration other than LENGTH_LONG shows briefly, as with Toast.
        toast = Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        this.type = type;
    }

    public static DesignToast makeText(Context context, String text, int duration) {
        return new DesignToast(context, text, duration, 0);
    }

    public static DesignToast makeText(Context context, String text, int duration, int type) {
        return new DesignToast(context, text, duration, type);
    }

    public void show() {
        toast.show();
    }
}
