package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the support library's AppCompatDialog, which the rating dialog library (built
 * before AndroidX) extends; it hands on to AndroidX's AppCompatDialog.
 */
public class AppCompatDialog extends androidx.appcompat.app.AppCompatDialog {
    public AppCompatDialog(Context context) {
        super(context);
    }
}
