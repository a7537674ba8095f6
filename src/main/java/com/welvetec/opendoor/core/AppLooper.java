package com.welvetec.opendoor.core;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Background looper threads of the SDK, started on first use and shared: one default, one per name
 * (a thread that has ended is started anew).
 */
public final class AppLooper {
    /**
     * Guarded by the class lock that the synchronized getLooper holds.
     */
    private static final Map<String, HandlerThread> threads = new HashMap<>();

    public static Looper getLooper() {
        return getLooper("AppLooper");
    }

    public static synchronized Looper getLooper(String name) {
        HandlerThread thread = threads.get(name);
        // A thread that has quit is replaced under the same name.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread(name);
            thread.start();
            threads.put(name, thread);
        }
        // HandlerThread.getLooper waits until the new thread has its looper ready.
        return thread.getLooper();
    }
}
