// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the commits of the data store (TPDDataStore) and the listeners it tells of each change.
package com.tpd.inform.datastore.immutable;

import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.datastore.TPDDataStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionManager {

    /**
     * Told of one object that a commit changed: before is null when the commit added it, after
     * when it removed it; basedOn is the store's version the commit started from, commitedAs the
     * one it made.
     */
    @FunctionalInterface
    public interface ChangeNotification {
        void changed(TPDDataStore dataStore, TPDBaseObject before, TPDBaseObject after, long basedOn,
                long commitedAs);
    }

    private record Listener(ChangeNotification notification, List<Class<?>> classes) {
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * From the next commit on, tells the notification of each change of an object of one of the
     * classes (no class: of any class).
     */
    public static void addChangeNotification(ChangeNotification notification, Class<?>... classes) {
        listeners.add(new Listener(notification, List.of(classes)));
    }

    /**
     * Tells the listeners of a commit of the store that replaced the objects before by those
     * after: an object of the same class and name is changed, another one added or removed.
     */
    public static void committed(TPDDataStore dataStore, Collection<TPDBaseObject> before,
            Collection<TPDBaseObject> after, long basedOn, long commitedAs) {
        Map<String, TPDBaseObject> removed = new HashMap<>();
        before.forEach(object -> removed.put(object.getClass().getName() + " " + object.getName(), object));
        for (TPDBaseObject object : after) {
            notify(dataStore, removed.remove(object.getClass().getName() + " " + object.getName()), object,
                    basedOn, commitedAs);
        }
        removed.values().forEach(object -> notify(dataStore, object, null, basedOn, commitedAs));
    }

    private static void notify(TPDDataStore dataStore, TPDBaseObject before, TPDBaseObject after, long basedOn,
            long commitedAs) {
        TPDBaseObject object = after != null ? after : before;
        for (Listener listener : listeners) {
            if (listener.classes.isEmpty() || listener.classes.stream().anyMatch(c -> c.isInstance(object))) {
                listener.notification.changed(dataStore, before, after, basedOn, commitedAs);
            }
        }
    }
}
