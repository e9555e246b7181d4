/*
 * Drives the app under Robolectric as the Android system would. launch() clears the process state,
 * creates and binds AudioCacheService, and starts the launcher activity. settle() then loops over
 * the main looper, starting each service the app asked for through start() and destroying services
 * that stopped themselves. The static services and lastStartIds maps are that shared process
 * state, which newProcess() clears and service() reads. describe() renders the resulting view tree
 * as text.
 */
package com.daldavan.vannyvabiola;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start. Robolectric stands in for Android, and this class plays the system's part and
 * no more: it launches the activity of the launcher intent, creates and runs each service that the
 * app starts, binds or sends a PendingIntent to, runs the loopers until the app is idle and prints
 * the screen. Run it with {@code mvn test -Dtest=AppStart}. It is not a test: tests reuse its host
 * code.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The running services, one instance per class, as Android keeps them. */
    static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The startId last handed to each class, matched against stopSelf(int) to decide whether a
     * service may be destroyed.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    /** Robolectric records a bindService call as a started service too: such records are skipped. */
    private static final Intent boundIntent = new Intent();
    /**
     * Shared by all service classes and not cleared by newProcess, so ids keep rising over the
     * whole run.
     */
    private static int startId;

    @Test
    public void start() {
        Activity activity = launch();
        // No condition: returns after half a second with nothing happening, or after 20 seconds at
        // most.
        settle(null, 20000);
        System.out.println(describe(activity.getWindow().getDecorView(), ""));
    }

    /** As in a new process: the services and local receivers of an earlier start are gone. */
    static void newProcess() {
        services.clear();
        lastStartIds.clear();
        // LocalBroadcastManager keeps its instance in this static field, so clearing it drops
        // every receiver the earlier start registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Binds AudioCacheService as Android would and launches the app from its launcher intent. */
    static Activity launch() {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Created and registered before the activity is built, so a bindService call made while
        // the activity starts up receives this binder.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        // settle() compares start records with this intent through filterEquals, so only a record
        // naming just this component is skipped.
        boundIntent.setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                cache.get().onBind(new Intent().setComponent(name)));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // The launcher's class is loaded by name, so this harness needs no compile-time
            // reference to the main activity.
            Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible before
            // returning it.
            return Robolectric.buildActivity(cls, launcher).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service class, or null. */
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        // Services destroyed by settle() are removed from the map, so they read as null here.
        return (controller == null) ? null : cls.cast(controller.get());
    }

    /**
     * Runs the main looper and Android's clock, starts the services that were asked for and destroys those that
     * stopped themselves, until {@code until} holds (or, when it is null, until nothing has
     * happened for half a second).
     */
    static void settle(BooleanSupplier until, long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        // Both timers count real time, not the looper clock that idleFor advances.
        long end = System.currentTimeMillis() + timeoutMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Main-looper work that was waiting counts as activity for the quiet timer.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // Android's clock runs on as the real one does, so delayed work and frames come due.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Intent intent;
            // Every start record is drained each round, so a service started from another's
            // onStartCommand is picked up in the same loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (!intent.filterEquals(boundIntent))
                    start(intent);
            }
            // Iterates over a copy because destroyed entries are removed from the map inside the
            // loop.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf(services.get(cls).get());
                Integer last = lastStartIds.get(cls);
                // A service counts as stopped after stopSelf() with no id (0 or less) or
                // stopSelf(id) with the last startId it got; with last 5, stopSelf(4) keeps it
                // running.
                if (last != null && shadow.isStoppedBySelf() && (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() == last)) {
                    services.remove(cls).destroy();
                    busy = true;
                }
            }
            if (until != null && until.getAsBoolean()) {
                // Runs whatever the main looper still has queued before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (busy)
                quietSince = System.currentTimeMillis();
            else if (until == null && System.currentTimeMillis() - quietSince > 500)
                return;
            // The real sleep gives background threads time to post their results to the main
            // looper.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Without a condition, running out of time just returns.
        if (until != null)
            throw new AssertionError("timed out waiting for the app");
    }

    /** Creates the service of the intent if it is not running and hands it the intent. */
    static Service start(Intent intent) {
        try {
            // The intent must name its component; an implicit intent throws NullPointerException
            // here.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // The id is recorded before onStartCommand, so a stopSelf(startId) made inside it
            // already matches.
            lastStartIds.put(cls, ++startId);
            // A running service only gets onStartCommand again, as on Android, keeping its state
            // between starts.
            controller.get().onStartCommand(intent, 0, startId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view tree with each view's id and text, one view a line. */
    static String describe(View view, String indent) {
        StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // getResourceEntryName throws for ids that are not resource entries, such as generated
        // ones, so the raw number is printed instead.
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        // Children follow their parent, indented two spaces deeper.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
        return out.toString();
    }
}
