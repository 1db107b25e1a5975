package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.debug.MetricV1;
import com.hp.tpd.foundation.web.v1.model.debug.PerfMetricsStatusV1;
import com.hp.tpd.foundation.web.v1.model.debug.RestHistoryV1;
import com.hp.tpd.share.BaseException;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * What the server measures of the requests it serves: the time of each REST method, the
 * performance-metric tests (the requests served while a named test runs) and the history of the
 * last requests. For the local administrator only.
 */
public interface DebugLogic {

    List<MetricV1> getMetrics(URI baseUri, String token) throws BaseException;

    /** The classes of the current or last performance-metric test, in order. */
    List<PerfMetricsStatusV1> getPerfMetricsStatus(URI baseUri, String token) throws BaseException;

    void clearMetrics(URI baseUri, String token) throws BaseException;

    /** Starts a test, its requests counted under the test class (409 while one runs). */
    void startPerfMetricsTest(URI baseUri, String testClassName, String token) throws BaseException;

    /** Counts the running test's next requests under another test class (409 when none runs). */
    void setPerfMetricsCurrentTestClass(URI baseUri, String testClassName, String token) throws BaseException;

    /** Ends the running test (409 when none runs). */
    void endPerfMetricsTest(URI baseUri, String token) throws BaseException;

    /** The last requests, oldest first; detailed adds the resource method, the user and the headers. */
    List<RestHistoryV1> getRestHistory(URI baseUri, String token, Boolean detailed) throws BaseException;

    /** Takes {"enabled": true|false}: whether the history records the request and response headers. */
    void enableEnhancedRestHistory(URI baseUri, String token, Map<String, Object> parameters) throws BaseException;
}
