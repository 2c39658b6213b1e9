/*
 * Hands a bound client the service instance through a weak reference. The binder therefore does
 * not keep the service reachable, and get() can return null once the service is gone.
 */
package com.beldatec.suara.hobby;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that the app's bound services return; it hands the service itself to its clients */
public class AudioServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
