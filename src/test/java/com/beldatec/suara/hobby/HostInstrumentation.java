/*
 * Connects Robolectric's bindService and unbindService to Host. Each bind is remembered per
 * connection, the binder comes from Host.bind, and an unbind hands the remembered intent to
 * Host.unbind.
 */
package com.beldatec.suara.hobby;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.HashMap;
import java.util.Map;

/** Hands each bindService call the binder of the real service, which the Host creates on demand */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    /**
     * Lets unbindService, which only gets the connection, find the intent it must give to Host.
     */
    private final Map<ServiceConnection, Intent> bindings = new HashMap<>();

    /** Made once per test, before the test's application starts */
    public HostInstrumentation() {
        Host.resetProcess();
    }

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Recorded first; the binder that reaches the connection comes from the
        // getServiceConnectionDataWrapper override below.
        bindings.put(connection, intent);
        return super.bindService(intent, connection, flags);
    }

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        return new ServiceConnectionDataWrapper(intent.getComponent(), Host.get().bind(intent));
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        // Removing the entry means a second unbind of the same connection leaves Host's count
        // alone.
        Intent intent = bindings.remove(connection);
        if (intent != null) Host.get().unbind(intent);
    }
}
