package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's DrawableCompat, called by the rating dialog library (built
 * before AndroidX); it hands on to AndroidX's DrawableCompat.
 */
public class DrawableCompat {
    public static void setTint(Drawable drawable, int tint) {
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, tint);
    }
}
