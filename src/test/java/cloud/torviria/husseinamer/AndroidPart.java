package cloud.torviria.husseinamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part, for the start and the tests: it creates the services that the app starts or
 * binds and hands them their intents, as the system would. An IntentService's work runs on its
 * own worker thread, as on a device.
 */
final class AndroidPart {
    /**
     * Services are kept by class name, one instance per class, as the system keeps them.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Counts across all services, so every onStartCommand gets a new id.
     */
    private int startId;

    /**
     * Creates the service and lets bindService connect to it: through intents of the given action,
     * or, with a null action, through any intent that no other registration matches.
     */
    <T extends Service> T bindable(Class<T> serviceClass, String action) {
        T service = Robolectric.buildService(serviceClass).create().get();
        running.put(serviceClass.getName(), service);
        ComponentName name = new ComponentName(app, serviceClass);
        // The binder that bindService hands the app is the one onBind returns here.
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        if (action == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), name, binder);
        }
        return service;
    }

    /** Delivers every service start the app asked for, and those they ask for in turn. */
    void runStartedServices() {
        idle();
        // Services started while a start is being handled join the queue, and this loop delivers
        // them too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent, true);
        }
    }

    /** Hands one start to its service, creating it first when it is not running. */
    @SuppressWarnings("unchecked")
    Service start(Intent intent, boolean waitForWork) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        // Passing false returns while the work is still queued, so a test can act before it runs.
        if (waitForWork && service instanceof IntentService) {
            finishWork((IntentService) service);
        }
        idle();
        return service;
    }

    /** Waits until the IntentService's worker is idle; one that stopped itself is destroyed. */
    void finishWork(IntentService service) {
        // IntentService's private looper field. The worker's queued work runs when this looper is
        // idled.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // Dropped from running, so the next start creates a new instance, as the system would.
        if (shadowOf(service).isStoppedBySelf()) {
            running.remove(service.getClass().getName());
            service.onDestroy();
        }
        // Delivers to the main thread the broadcasts that the work posted.
        idle();
    }

    /** Every local broadcast of the given actions, in the order the app sends them. */
    List<Intent> received(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app sends its broadcasts with the default category, so the filter needs it to match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Filled later as broadcasts arrive. The receiver is never unregistered and lives as long
        // as the LocalBroadcastManager instance.
        return received;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
