/*
 * Keeps one process-wide list of listeners and broadcasts an int event code to all of them.
 * Adding, removing and taking notify's snapshot all lock on the class.
 */
package cn.garvotor.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands an event to every listener added and not yet removed.
 */
public class Sp2pListener {
    private static final List<Sp2pListenerInterface> listeners = new ArrayList<>();

    public static synchronized void addListener(Sp2pListenerInterface listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(Sp2pListenerInterface listener) {
        listeners.remove(listener);
    }

    public static void notify(int eventCode) {
        List<Sp2pListenerInterface> current;
        synchronized (Sp2pListener.class) {
            // The list is copied under the lock and walked outside it, so a listener may add or
            // remove listeners inside onEvent; such changes apply from the next notify.
            current = new ArrayList<>(listeners);
        }
        for (Sp2pListenerInterface listener : current) {
            listener.onEvent(eventCode);
        }
    }
}
