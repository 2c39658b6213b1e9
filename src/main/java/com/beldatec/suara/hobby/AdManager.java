/*
 * Gives pages two static banner entry points, loadBanner with an activity and its container and
 * reset with no arguments. Both bodies are empty, so a call changes nothing; the private
 * constructor blocks instances.
 */
package com.beldatec.suara.hobby;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which this project does not rebuild: no ad is requested or
 * shown, and the banner container stays empty.
 */
public final class AdManager {

    private AdManager() {}

    /** Would load a banner into the container; the container, which may be null, stays empty */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would reset the ad state */
    public static void reset() {
    }
}
