// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the cache of the objects of the connected arrays. The array manager puts an array's objects
// here (the object.<n> lines of its description) when it connects the array, and takes them out
// when it disconnects it; each is one commit, which TransactionManager tells its listeners of.
package com.tpd.inform.datastore;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.datastore.immutable.TransactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TPDDataStore {

    private static final TPDDataStore instance = new TPDDataStore();

    /** The objects of each connected array, by its UID. */
    private final Map<String, List<TPDBaseObject>> objects = new HashMap<>();

    /** The version that the last commit made. */
    private long version;

    public static TPDDataStore getInstance() {
        return instance;
    }

    /** Puts the array's objects, as its description says, in place of those it had. */
    public void load(TPDStorageArray array) {
        List<TPDBaseObject> read = new ArrayList<>();
        String line;
        for (int n = 1; (line = array.getDescription().props.getProperty("object." + n)) != null; n++) {
            read.add(TPDBaseObject.read(line));
        }
        commit(array.getUID(), read);
    }

    /** Takes out the objects of the array of that UID. */
    public void unload(String arrayUID) {
        commit(arrayUID, null);
    }

    private synchronized void commit(String arrayUID, List<TPDBaseObject> after) {
        List<TPDBaseObject> before = after == null ? objects.remove(arrayUID) : objects.put(arrayUID, after);
        TransactionManager.committed(this, before == null ? List.of() : before, after == null ? List.of() : after,
                version, ++version);
    }

    /** The number of objects of each of the classes (exactly that class), over all arrays. */
    public synchronized Map<Class, Integer> getCacheStats(Set<Class<? extends TPDBaseObject>> classes) {
        Map<Class, Integer> stats = new HashMap<>();
        classes.forEach(c -> stats.put(c, 0));
        for (List<TPDBaseObject> ofArray : objects.values()) {
            ofArray.forEach(object -> stats.computeIfPresent(object.getClass(), (c, count) -> count + 1));
        }
        return stats;
    }

    /** The number of objects of each of the arrays that the store holds. */
    public synchronized Map<String, Integer> getCacheStatsByArray(Set<String> arrayUIDs) {
        Map<String, Integer> stats = new HashMap<>();
        for (String arrayUID : arrayUIDs) {
            if (objects.containsKey(arrayUID)) {
                stats.put(arrayUID, objects.get(arrayUID).size());
            }
        }
        return stats;
    }
}
