package com.hp.tpd.foundation.web.v1.model.debug;

/**
 * The times of the requests one REST method served (milliseconds): name is the resource method,
 * label its HTTP method and path.
 */
public class MetricV1 {

    private final String name;
    private final String label;
    private long count;
    private long totalTime;
    private long low;
    private long high;

    public MetricV1(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /** Counts a request that took millis. */
    public synchronized void add(long millis) {
        low = count == 0 ? millis : Math.min(low, millis);
        high = Math.max(high, millis);
        count++;
        totalTime += millis;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public long getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getLow() {
        return low;
    }

    public long getHigh() {
        return high;
    }

    public synchronized long getAverage() {
        return count == 0 ? 0 : totalTime / count;
    }
}
