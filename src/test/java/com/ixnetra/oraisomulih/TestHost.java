/*
 * Connects test code and screens to real service instances inside one Robolectric test. The
 * constructor registers a broadcast receiver and publishes the host in the static open field; the
 * Binding shadow reads that field through current() to route each bindService to service(), which
 * shares the per-class map with run(), so a service that is both started and bound is one
 * instance. Connection callbacks are posted to the main looper, so nothing connects until run()
 * idles it; await() repeats run() until a broadcast arrives. close() must be called at the end of
 * each test to destroy the services and unregister the receiver.
 */
package com.ixnetra.oraisomulih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Android host for a test: Robolectric only records startService and bindService, so
 * this hands each recorded start intent to a real instance of its service (one per class, made
 * on first use), connects each bind to the instance of the service it names (see {@link Binding}),
 * runs the main looper, and records the local broadcasts it is asked to hear.
 */
final class TestHost {
    /** The host that binds services now, if any. */
    private static TestHost open;
    /**
     * The application is captured at construction; current() compares it with the running test's
     * application to ignore a host left open by an earlier test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Connections made through Binding and not yet unbound; the posted connect callback checks
     * membership, so unbinding or closing before the looper runs cancels delivery.
     */
    private final Set<ServiceConnection> connections = new HashSet<>();
    /**
     * Copy-on-write, so await can remove the matching intent while iterating over the list without
     * a ConcurrentModificationException.
     */
    final List<Intent> heard = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Shared by all services of this host and pre-incremented, so the first start gets id 1.
     */
    private int startId;

    TestHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast matches only if the filter holds all of its intent's categories, so this
        // lets intents that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The most recently built host replaces any earlier one.
        open = this;
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate only; onStartCommand and onBind come later from run() or
            // Binding.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Destroys the instance of a service, so the next use creates a fresh one. */
    void destroy(Class<? extends Service> cls) {
        // Removed before onDestroy, so the next service() call builds a fresh instance.
        Service service = services.remove(cls);
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Destroys every service instance and stops hearing broadcasts. The local broadcast manager
     * outlives a test, so a later test would otherwise still reach this one's receivers.
     */
    void close() {
        // The keys are copied because destroy removes entries from the map.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            destroy(cls.asSubclass(Service.class));
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clearing connections drops any connect callback still waiting on the looper.
        connections.clear();
        open = null;
    }

    /** Binds with this intent, as a screen does, and returns the bound service. */
    @SuppressWarnings("unchecked")
    <T> T bind(Intent intent) {
        final Object[] bound = new Object[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a LocalBinder, or this throws ClassCastException.
                bound[0] = ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the looper delivers the posted connection; if it never arrives, null is returned.
        run();
        return (T) bound[0];
    }

    /** A port that nothing listens on now. */
    static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed on return so the caller can bind the
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Hands every recorded start intent to its service, then runs the main looper. */
    void run() {
        Intent intent;
        // Each call takes one recorded intent off the queue, so starts made by a service during
        // onStartCommand are handed on in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The intent must name its component; an implicit intent makes getComponent return
                // null and this throws.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Idled after the starts, so work they post to the main thread runs in this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until a broadcast with this action is heard (the first not yet taken). */
    Intent await(String action) {
        // The wait is capped at 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            run();
            // The earliest matching intent is taken; other heard intents stay for later awaits.
            for (Intent intent : heard) {
                if (action.equals(intent.getAction())) {
                    heard.remove(intent);
                    return intent;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no broadcast " + action + "; heard " + heard);
    }

    /** The open host, unless an earlier test left it open. */
    private static TestHost current() {
        TestHost host = open;
        return host != null && host.app == RuntimeEnvironment.getApplication() ? host : null;
    }

    /**
     * bindService while a host is open, as Android does it: the bind connects to the instance of
     * the service that the intent names (made on first use, as BIND_AUTO_CREATE asks), and it is
     * not a start. Robolectric alone hands every bind one default binder and records each bind as
     * a started service. Installed for all tests in robolectric.properties.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
            final TestHost host = current();
            final ComponentName name = intent.getComponent();
            // With no open host or an intent that names no component, Robolectric's own behaviour
            // applies.
            if (host == null || name == null) {
                return super.bindService(intent, connection, flags);
            }
            final IBinder binder;
            try {
                // onBind runs on every bind, and the instance is made if absent whatever flags
                // were passed.
                binder = host.service(Class.forName(name.getClassName()).asSubclass(Service.class))
                        .onBind(intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            host.connections.add(connection);
            // Delivery is posted rather than immediate, so the caller must run the main looper
            // before the connection sees the binder.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (host.connections.contains(connection)) {
                        connection.onServiceConnected(name, binder);
                    }
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            TestHost host = current();
            // remove returns false for connections this host did not make, and those go to
            // Robolectric.
            if (host == null || !host.connections.remove(connection)) {
                super.unbindService(connection);
            }
        }
    }
}
