package com.mivorio.dev638744.app785905;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for services, which Robolectric does not run by itself: creates them, registers
 * their binders for bindService, hands started intents to onStartCommand, and waits for
 * broadcasts (from services' own threads too) while idling the main looper. One per test.
 */
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;
    private int seen;

    /** The device's part: every sound the player is given lasts two seconds. */
    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Creates the service and registers its binder for binding: for bind intents naming just its
     * class or its class and one of bindActions; other bind intents get the last service created.
     */
    public <T extends Service> T create(Class<T> cls, String... bindActions) {
        T service = Robolectric.buildService(cls).create().get();
        ComponentName name = new ComponentName(app, cls);
        IBinder binder = service.onBind(new Intent().setComponent(name));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        for (String action : bindActions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        services.put(cls.getName(), service);
        return service;
    }

    /** Delivers every intent started so far to its service (created on first use). */
    public void deliverStarted() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = intent.getComponent().getClassName();
            if (!services.containsKey(cls)) {
                create(Class.forName(cls).asSubclass(Service.class));
            }
            services.get(cls).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Waits (up to 10 s) for the next broadcast with this action, delivering and idling meanwhile. */
    public Intent await(String action) throws Exception {
        for (int tries = 0; tries < 1000; tries++) {
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = null;
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            synchronized (sent) {
                for (int i = seen; i < sent.size() && found == null; i++) {
                    if (action.equals(sent.get(i).getAction())) {
                        seen = i + 1;
                        found = sent.get(i);
                    }
                }
            }
            if (found != null) {
                settle();
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No broadcast " + action);
    }

    /**
     * A broadcast from another thread is listed before its delivery is posted to the main looper:
     * idles a little longer, so the receivers have it.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
