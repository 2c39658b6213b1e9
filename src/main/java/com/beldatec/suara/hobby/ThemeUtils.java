/*
 * Reads colours from the current or a given theme and derives control colours from a background:
 * getPrimaryColor picks white or near-black by luminance, and getSecondaryColor blends that
 * halfway toward the opaque background.
 */
package com.beldatec.suara.hobby;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours of the theme, for the music controls */
public final class ThemeUtils {

    private ThemeUtils() {}

    /** The colour of a theme attribute */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour given as a resource reference is loaded from resources; an inline colour is
        // taken from value.data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource id that a theme attribute points to, 0 if it does not resolve */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The background colour of a theme: its colorPrimary, else its android:colorBackground */
    public static int getThemeBackgroundColor(Context context, int themeRes) {
        // obtainStyledAttributes wants the attributes in ascending order
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground, R.attr.colorPrimary});
        try {
            // colorPrimary wins; without it colorBackground is used, and without either, opaque
            // white. Index 1 is colorPrimary because of the array order above.
            return values.getColor(1, values.getColor(0, 0xFFFFFFFF));
        } finally {
            values.recycle();
        }
    }

    /** White on a dark background, near-black on a light one */
    public static int getPrimaryColor(int backgroundColor) {
        // A background whose luminance is under 0.5 counts as dark; pure black, luminance 0, gets
        // white.
        return ColorUtils.calculateLuminance(backgroundColor) < 0.5 ? 0xFFFFFFFF : 0xDE000000;
    }

    /** A softer tint of the primary colour, halfway to the background, for inactive indicators */
    public static int getSecondaryColor(int backgroundColor, int primaryColor) {
        // The background's alpha is forced to FF so it cannot make the mix more transparent; white
        // over black gives about 0xFF7F7F7F.
        return ColorUtils.blendARGB(primaryColor, backgroundColor | 0xFF000000, 0.5f);
    }
}
