// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// hands out one instance of each value (a flyweight) and counts the instances it made and those
// it saved. All interners of one class share one pool: the builders of the value classes.
package com.tpd.inform.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Interner<T> {

    private record Pool(Map<Object, Object> instances, AtomicInteger saved) {
    }

    private static final Map<Class<?>, Pool> pools = new ConcurrentHashMap<>();

    private final Pool pool = pools.computeIfAbsent(getClass(),
            c -> new Pool(new ConcurrentHashMap<>(), new AtomicInteger()));

    /** The pool's instance equal to the value; the value itself when it is the first. */
    @SuppressWarnings("unchecked")
    public T intern(T value) {
        Object first = pool.instances.putIfAbsent(value, value);
        if (first == null) {
            return value;
        }
        pool.saved.incrementAndGet();
        return (T) first;
    }

    public int getInternedCount() {
        return pool.instances.size();
    }

    public int getSavedInstanceCount() {
        return pool.saved.get();
    }
}
