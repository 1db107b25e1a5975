package com.hp.tpd.share.web.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The versions of the sessions that cached request results are kept under: a new version of a
 * session makes the results cached for it stale.
 */
public enum RequestCache {
    INSTANCE;

    private final Map<String, Long> sessionVersions = new ConcurrentHashMap<String, Long>();

    /** The session's next version (the first is 1). */
    public long incrementSessionVersion(String sessionToken) {
        return sessionVersions.merge(sessionToken, 1L, Long::sum);
    }
}
