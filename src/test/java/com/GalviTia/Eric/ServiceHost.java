/*
 * Keeps each service by class name, together with the last start id it was given, and holds
 * AsyncTask work in a list instead of running it. Tests call idle after each action. It repeats
 * deliverStarts, the queued tasks and the background loopers until a pass finds nothing to do. On
 * the way it destroys each service whose stop id matches its latest start. The constructor creates
 * the two bindable services and registers their binders.
 */
package com.GalviTia.Eric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, on a device with its storage
 * mounted: creates each service the app starts or binds, gives bindService the service's own onBind
 * binder, delivers each started intent to onStartCommand, runs AsyncTasks and idles the loopers
 * until nothing is pending. A service that stops itself with its last start id, or with stopSelf(),
 * is destroyed, and the next start creates a new one.
 */
class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Set to 0 when a service is created, so its first start gets id 1 and its second gets 2.
     */
    private final Map<String, Integer> startIds = new HashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();

    ServiceHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks wait in tasks and run only inside idle, on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        bindable(AudioCacheService.class, "com.GalviTia.Eric.AudioCache.action.START");
        bindable(AudioService.class, "com.GalviTia.Eric.audio.action.START", "com.GalviTia.Eric.audio.action.PLAY");
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = get(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind runs once here for each action, so every bind with that action gets this
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** The running service of that class, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
            startIds.put(className, 0);
        }
        return controller;
    }

    /** Delivers the started intents, idling the main looper between them. */
    void deliverStarts() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; main.idle()) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = controller(name);
            ShadowService shadow = shadowOf(controller.get());
            // Reset before each start so that only this start's stop counts; a stop id still at 0
            // afterwards is taken as stopSelf() without an id.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            int id = startIds.merge(name, 1, Integer::sum);
            controller.get().onStartCommand(intent, 0, id);
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0)
                destroy(name);
        }
    }

    /** Runs everything that is pending, until nothing more is. */
    void idle() {
        while (true) {
            deliverStarts();
            // Tasks may start services or post work, so a pass that ran any is followed by
            // another.
            boolean ran = !tasks.isEmpty();
            while (!tasks.isEmpty())
                tasks.remove(0).run();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers that are quitting, or whose thread has ended, are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && !(boolean) ReflectionHelpers.getField(looper.getQueue(), "mQuitting"))
                    shadowOf(looper).idle();
            }
            // Copied because destroy changes the map. Only a stop with the latest start id
            // destroys the service: after starts 1 and 2, stopSelf(1) leaves it running.
            for (String name : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf(services.get(name).get());
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == startIds.get(name))
                    destroy(name);
            }
            // Work on the background loopers does not count toward this check.
            if (!ran && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null)
                return;
        }
    }

    void destroy(String name) {
        // The name must belong to a running service; otherwise remove gives null and this throws.
        services.remove(name).destroy();
    }
}
