// Stand-in for Google Play Services vision: a piece of recognized text (a block, a line or a
// word) with its box in the bitmap's pixels and its parts (a block's lines, a line's words).
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

public interface Text {
    String getValue();

    Rect getBoundingBox();

    List<? extends Text> getComponents();
}
