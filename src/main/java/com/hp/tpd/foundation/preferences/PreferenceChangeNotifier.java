package com.hp.tpd.foundation.preferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Tells the listeners (the keepers of users' preferences) that a user's preferences changed.
 */
public class PreferenceChangeNotifier {

    private static final List<Consumer<String>> listeners = new CopyOnWriteArrayList<Consumer<String>>();

    public static void addListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    /** The preferences of userid ("user" or "user\domain") changed. */
    public static void notifyListeners(String userid) {
        for (Consumer<String> listener : listeners) {
            listener.accept(userid);
        }
    }
}
