/*
 * Small static helpers that read theme attributes and styles through a Context, and adjust a
 * colour's alpha.
 */
package com.GalviTia.Eric;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the current theme. */
final class ThemeUtils {

    /** The resource an attribute of the theme points at, or 0. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; resourceId stays 0 when the attribute
        // holds a literal value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme style, white when it names none. */
    static int resolveStyleColor(Context context, int styleResId) {
        TypedArray array = new ContextThemeWrapper(context, styleResId).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = array.getColor(0, Color.WHITE);
        // TypedArray instances are pooled, so the array is recycled once the colour has been read.
        array.recycle();
        return color;
    }

    /** The colour at the alpha the transport icons and texts are tinted with. */
    static int toTintColor(int color) {
        // Keeps the RGB bits and sets alpha to 0xDF: 0x80FF0000 becomes 0xDFFF0000.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
