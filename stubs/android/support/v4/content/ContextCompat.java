package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat, called by the rating dialog library (built
 * before AndroidX); it hands on to AndroidX's ContextCompat.
 */
public class ContextCompat {
    public static int getColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }
}
