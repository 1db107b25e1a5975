package com.hp.tpd.foundation.web.v1.model.debug;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * One test class of a performance-metric test: when its requests began and ended (ms since
 * 1970; no end while it runs), how many there were and their total time (milliseconds).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class PerfMetricsStatusV1 {

    private final String testClassName;
    private final long startTime = System.currentTimeMillis();
    private Long endTime;
    private boolean running = true;
    private long requests;
    private long totalTime;

    public PerfMetricsStatusV1(String testClassName) {
        this.testClassName = testClassName;
    }

    public synchronized void add(long millis) {
        requests++;
        totalTime += millis;
    }

    public synchronized void end() {
        running = false;
        endTime = System.currentTimeMillis();
    }
}
