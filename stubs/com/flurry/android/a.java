package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's agent: an analytics service is not rebuilt here. It keeps the
 * session, its properties and the logged events in memory so that they can be read back.
 */
public final class a {

    /** One logged event: its name and parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final List<Event> events = new ArrayList<Event>();
    public static final Map<String, String> properties = new HashMap<String, String>();
    private static boolean active;

    private a() {
    }

    /** Starts a session and tells the listener, if any. */
    public static synchronized void a(Context context, b listener) {
        active = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is running. */
    public static synchronized boolean a() {
        return active;
    }

    /** Sets a session property. */
    public static synchronized void a(String key, String value) {
        properties.put(key, value);
    }

    /** Logs an event with its parameters. */
    public static synchronized void a(String name, Map<String, String> params) {
        events.add(new Event(name, new HashMap<String, String>(params)));
    }

    /** Ends the session. */
    public static synchronized void b() {
        active = false;
    }
}
