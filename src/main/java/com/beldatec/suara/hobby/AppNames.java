/*
 * Supplies the app's display name. There is one name choice, index 0, and the index passed in does
 * not change the result.
 */
package com.beldatec.suara.hobby;

import android.content.Context;

/** The names the app goes by */
public final class AppNames {

    private AppNames() {}

    /** Index of the app name to use */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The app's label, used as the "listening to" fallback */
    public static String getName(Context context, int index) {
        // The label comes from the application info through the package manager, so it follows the
        // app's current locale resources.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
