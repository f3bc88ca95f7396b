package com.ixnetra.oraisomulih;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Android host for a test: Robolectric only records startService and bindService, so
 * this hands each recorded start intent to a real instance of its service (one per class, made
 * on first use), makes bound services reachable, runs the main looper, and records the local
 * broadcasts it is asked to hear.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private int startId;

    TestHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * The running instance of a service, created on first use. One that has a binder is made the
     * one that binds answer (Robolectric keeps one), so one without does not take its place.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            IBinder binder = service.onBind(new Intent(app, cls));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
            }
        }
        return (T) service;
    }

    /** Destroys the instance of a service, so the next use creates a fresh one. */
    void destroy(Class<? extends Service> cls) {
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
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            destroy(cls.asSubclass(Service.class));
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Hands every recorded start intent to its service, then runs the main looper. Robolectric
     * records bindService's intent among the starts; one with neither action nor extras asks
     * nothing of onStartCommand (the app binds with such intents), so it is not handed on.
     */
    void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until a broadcast with this action is heard (the first not yet taken). */
    Intent await(String action) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            run();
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
}
