// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the pool of the instances of a value class that its builders share. The value classes here
// are not pooled, so the pools are empty and save nothing.
package com.tpd.inform.data;

public abstract class Interner<T> {

    public int getInternedCount() {
        return 0;
    }

    public int getSavedInstanceCount() {
        return 0;
    }
}
