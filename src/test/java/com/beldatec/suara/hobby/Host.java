/*
 * Runs the app's services inside Robolectric tests. HostInstrumentation routes bind and unbind
 * calls to bind and unbind here. deliver takes the start intents that Robolectric queued and calls
 * onStartCommand. Both paths go through ensure, so each service class has one live instance,
 * created on first use and kept in services until reap destroys it. settle and await loop over
 * delivering starts, idling loopers and reaping, and tests call them after each action. The single
 * Host is tied to the current Application and is replaced when a test brings a new one.
 */
package com.beldatec.suara.hobby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: runs each service the app starts, hands
 * bindService calls the real service's binder (with HostInstrumentation), destroys services that
 * stopped and have no clients, and idles the main looper and the services' worker loopers.
 */
public final class Host {
    /**
     * Shared across tests in one JVM; get compares its app with the running Application, so a
     * previous test's services are dropped.
     */
    private static Host current;

    private final Application app;
    /**
     * Live services keyed by class name; an entry exists from the first bind or start until reap
     * destroys it.
     */
    private final Map<String, Running> services = new HashMap<>();
    /**
     * Every delivered start intent in order, kept even after its service is destroyed, so
     * lastStarted can still find it.
     */
    private final List<Intent> started = new ArrayList<>();

    /**
     * Bookkeeping for one service. lastStartId counts starts from 1, bindings counts open
     * connections, and started stays true until the service stops itself for its latest start.
     */
    private static final class Running {
        ServiceController<? extends Service> controller;
        int lastStartId;
        int bindings;
        boolean started;
    }

    private Host(Application app) {
        this.app = app;
    }

    /** A new process: the app's static singletons start again. Called before each test. */
    static void resetProcess() {
        // Clearing these statics makes each test build them afresh instead of seeing the previous
        // test's instances. A page class that cannot be found fails the setup with
        // IllegalStateException.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "running", null);
        for (String page : new String[]{"152792", "152805", "152809", "152811", "152819"}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.beldatec.suara.hobby.Audio" + page + "_PlaylistManager"), "currentPlaylist", null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host of the current test's application */
    public static Host get() {
        Application app = RuntimeEnvironment.getApplication();
        if (current == null || current.app != app) current = new Host(app);
        return current;
    }

    /** The running instance of a service, or null */
    public <T extends Service> T service(Class<T> type) {
        Running running = services.get(type.getName());
        return running != null ? type.cast(running.controller.get()) : null;
    }

    @SuppressWarnings("unchecked")
    private Running ensure(Intent intent) {
        // The intent must name an explicit component, or getComponent returns null here. A new
        // service only gets onCreate; the start and bind calls come from the callers.
        String name = intent.getComponent().getClassName();
        Running running = services.get(name);
        if (running == null) {
            running = new Running();
            try {
                running.controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, running);
        }
        return running;
    }

    /** The last intent that started the service, or null */
    public Intent lastStarted(Class<? extends Service> type) {
        // Walks backwards so that, after several starts of the same class, the latest one wins.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(type.getName())) return started.get(i);
        }
        return null;
    }

    IBinder bind(Intent intent) {
        Running running = ensure(intent);
        // onBind runs on every bind, and each bind adds to the count that unbind takes back.
        running.bindings++;
        return running.controller.get().onBind(intent);
    }

    void unbind(Intent intent) {
        Running running = services.get(intent.getComponent().getClassName());
        // Only the last client leaving triggers onUnbind and a reap, which destroys the service
        // unless it is still started.
        if (running != null && --running.bindings == 0) {
            running.controller.get().onUnbind(intent);
            reap();
        }
    }

    /** Runs the onStartCommand of every service started since the last call; true if any */
    private boolean deliver() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            Running running = ensure(intent);
            running.started = true;
            ShadowService shadow = shadowOf(running.controller.get());
            // Clearing the shadow's stop state before each start keeps a stopSelf from an earlier
            // start from counting against this one. Start ids run 1, 2, 3 for one instance.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            running.controller.get().onStartCommand(intent, 0, ++running.lastStartId);
            any = true;
        }
        return any;
    }

    /** Destroys the services that stopped themselves, or were never started, and have no clients */
    private void reap() {
        // Iterates over a copy because entries are removed inside the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            Running running = services.get(name);
            ShadowService shadow = shadowOf(running.controller.get());
            // A stop with id 0, or with the latest start id, ends the started state. With two
            // starts, stopSelf for id 1 does not match lastStartId 2, so the service keeps
            // running.
            if (running.started && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == running.lastStartId)) {
                running.started = false;
            }
            // A service that was only bound, never started, is destroyed as soon as its bindings
            // reach zero.
            if (!running.started && running.bindings == 0) {
                services.remove(name);
                running.controller.destroy();
            }
        }
    }

    private void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Dead threads are skipped. A looper that quits between this check and idle throws
            // IllegalStateException, which is ignored.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quitting) {
                    // the looper quit meanwhile
                }
            }
        }
    }

    private static boolean asyncTasksRunning() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Busy while any task runs or waits in the shared AsyncTask pool.
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Runs until the app is quiet: no new services, an idle main looper, idle workers and AsyncTasks */
    public void settle() {
        // Gives up after 20 s, so a page that keeps posting work fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) throw new AssertionError("The app did not settle");
            boolean busy = deliver();
            shadowOf(Looper.getMainLooper()).idle();
            idleWorkers();
            reap();
            // A round is busy if it delivered a start, if the main looper got new messages while
            // workers and reaping ran, or if AsyncTasks are pending. Three quiet rounds in a row
            // are needed, so one busy round followed by three quiet ones ends the loop after four
            // rounds.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle() || asyncTasksRunning();
            quiet = busy ? 0 : quiet + 1;
            // The short sleep lets background threads make progress between rounds.
            pause();
        }
    }

    /** Runs the main looper and the started services until condition holds, without waiting on workers */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Unlike settle, this loop does not idle worker loopers or check AsyncTasks; only the
        // condition ends it.
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            reap();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition met in the last round
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
