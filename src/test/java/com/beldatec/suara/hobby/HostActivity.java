/*
 * Replaces ShadowActivity's handling of showDialog, dismissDialog and removeDialog with calls into
 * the real Activity code, so Android's own managed-dialog bookkeeping runs.
 */
package com.beldatec.suara.hobby;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: removeDialog dismisses the dialog, and the dialogs
 * showing are saved with the instance state and shown again after a recreation.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void showDialog(int id) {
        // The one-argument form goes through the two-argument path with null args, so both forms
        // reach the same real code.
        showDialog(id, null);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }
}
