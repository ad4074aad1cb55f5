/*
 * Plays the system's part for Robolectric tests. It records local broadcasts for the actions given
 * at construction, builds services on demand, delivers the intents the app started to them, and
 * runs the main looper. Tests call await or awaitBroadcast; each pass runs started services, idles
 * the looper and checks the condition, so background work moves on without the test driving it.
 * close must run after each test to destroy every service built and to unregister the receiver.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What Android does for the tests: starts the services the app asks for (one instance of each,
 * as the system keeps), runs the main looper, and records local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in order of arrival; find returns the earliest match, and tests clear
     * the list to look only at later ones.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Holds one simple class name per intent delivered, so a service started twice is listed
     * twice.
     */
    final List<String> started = new ArrayList<String>();
    /**
     * Keyed by class name, so each class has one instance here; instances made by bind are not
     * entered in this map.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Incremented before each delivery, so the first startCommand gets id 1.
     */
    private int startId;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding the default category lets broadcasts that carry CATEGORY_DEFAULT match, since a
        // filter lacking one of an intent's categories rejects that intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Creates a service that hands a LocalBinder, for the test and for the app's bindService. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        controllers.add(controller);
        // The binder from onBind is also registered for the service's component, so the app's
        // bindService receives this same instance.
        IBinder binder = controller.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
        return ((LocalBinder<T>) binder).getService();
    }

    /** Destroys what the test created: LocalBroadcastManager outlives a test, its receivers must not. */
    void close() {
        // Destroys the services made by bind and by service alike, in the order they were created.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        String name = serviceClass.getName();
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(serviceClass).create());
            controllers.add(services.get(name));
        }
        return (T) services.get(name).get();
    }

    /** Hands every intent the app started to its service, as the system does. */
    boolean runStartedServices() throws Exception {
        boolean any = false;
        Intent intent;
        // Loops until the queue is empty, so intents started while earlier ones are handled are
        // delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass);
            started.add(serviceClass.getSimpleName());
            // Hands the intent to the service's onStartCommand with flags 0 and the next start id.
            services.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
            any = true;
        }
        // Returns true if at least one intent was delivered, which tests use to check whether a
        // call started a service.
        return any;
    }

    /** Runs services and the main looper until the condition holds, for at most ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that holds on the last
        // pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // Idling runs the main-thread work posted so far, including deliveries of local
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            // The short sleep gives background threads, such as the server's handlers, time to
            // make progress.
            Thread.sleep(10);
        }
    }

    Intent awaitBroadcast(final String action) throws Exception {
        // Returns the first broadcast with this action, which may have been recorded before this
        // call.
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> result = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            result.add(intent.getAction());
        }
        return result;
    }
}
