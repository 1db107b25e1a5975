package com.hp.tpd.share.lockbox;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the lockbox of a name, in the current format or in the format of the 2.x releases. Both
 * live in files under the base directory (the working directory); one instance a file is kept, so
 * that its calls are serialized.
 */
public class LockBoxFactory {

    private static final Map<String, LockBox<?>> lockboxes = new HashMap<>();

    /** The lockbox of that name in the current format. */
    public static <T> LockBox<T> getInstance(String name) {
        return get(name, false);
    }

    /** The lockbox of that name in the format of the 2.x releases, the source of an upgrade. */
    public static <T> LockBox<T> getVersion2_xInstance(String name) {
        return get(name, true);
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> LockBox<T> get(String name, boolean version2_x) {
        return (LockBox<T>) lockboxes.computeIfAbsent(name + version2_x, k -> new LockBox<>(name, version2_x));
    }
}
