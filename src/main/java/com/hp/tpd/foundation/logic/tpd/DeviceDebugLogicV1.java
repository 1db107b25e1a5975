/*
 * Records timings and history for the requests the logging filter reports through served, in
 * static state shared by every instance. It keeps a metric per resource method, the timings of the
 * open performance-test class, and a bounded history of recent requests. The DebugLogic methods
 * first check that the token belongs to the local administrator, then read or reset that state. A
 * performance test is a sequence of test classes: start clears the list and opens the first class,
 * and setting the current class closes the open one and opens the next. End closes the open class,
 * and served adds each timing to whichever class is open at that moment.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.DebugLogic;
import com.hp.tpd.foundation.web.v1.model.debug.MetricV1;
import com.hp.tpd.foundation.web.v1.model.debug.PerfMetricsStatusV1;
import com.hp.tpd.foundation.web.v1.model.debug.RestHistoryV1;
import com.hp.tpd.share.BaseException;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

/**
 * The debug logic of API version 1, over what the logging filter reports of each request served
 * ({@link #served}): the metrics of each REST method, the running performance-metric test and
 * the last 100 requests, all in memory.
 */
public class DeviceDebugLogicV1 implements DebugLogic {

    /**
     * The history keeps at most this many entries, so the 101st request drops the oldest one.
     */
    private static final int HISTORY_SIZE = 100;

    /** The metrics by resource method and path. */
    private static final Map<String, MetricV1> metrics = new ConcurrentSkipListMap<String, MetricV1>();

    /** The test classes of the current or last test; its running class is currentTest. */
    private static final List<PerfMetricsStatusV1> perfTest = new ArrayList<PerfMetricsStatusV1>();

    /**
     * Volatile so that served, which reads it without the perfTest lock, sees the class that start
     * or set opened last; it is null while no test is running.
     */
    private static volatile PerfMetricsStatusV1 currentTest;

    /**
     * An ArrayDeque is not thread-safe, so every read and write of it is synchronized on the deque
     * itself.
     */
    private static final Deque<RestHistoryV1> history = new ArrayDeque<RestHistoryV1>();

    /**
     * While true, served also copies the request and response headers into each history entry;
     * only enableEnhancedRestHistory sets it.
     */
    private static volatile boolean enhanced;

    /** Records a request that the resource method served in millis. */
    public static void served(ContainerRequestContext request, ContainerResponseContext response,
            ResourceInfo resourceInfo, long millis) {
        Method method = resourceInfo.getResourceMethod();
        String name = resourceInfo.getResourceClass().getSimpleName() + "." + method.getName();
        // The template starts empty and takes the resource class's path, then the method's own
        // path when the method has one, so a method without its own @Path is labelled with the
        // class template alone.
        UriBuilder path = UriBuilder.fromPath("").path(resourceInfo.getResourceClass());
        if (method.isAnnotationPresent(Path.class)) {
            path.path(method);
        }
        String label = request.getMethod() + " " + path.toTemplate();
        // computeIfAbsent creates the metric atomically, so concurrent first requests to one
        // method share a single MetricV1, and the skip-list map keeps getMetrics in key order.
        metrics.computeIfAbsent(name + " " + label, key -> new MetricV1(name, label)).add(millis);
        // Reading the volatile field once into a local prevents a concurrent end that nulls the
        // field from causing a null dereference between the check and the add.
        PerfMetricsStatusV1 test = currentTest;
        if (test != null) {
            test.add(millis);
        }
        // The user is looked up from the Authorization header, and a request without a session is
        // still recorded, with a null user.
        String user = null;
        try {
            user = SessionCommunicator.getSessionUserName(null, request.getHeaderString("Authorization"));
        } catch (BaseException e) {
            // no session
        }
        // The start time is derived by subtracting the duration from now, so a 40 ms request
        // recorded at 10000 starts at 9960. Headers are copied only while enhanced is on;
        // otherwise both are null.
        RestHistoryV1 entry = new RestHistoryV1(System.currentTimeMillis() - millis, request.getMethod(),
                request.getUriInfo().getRequestUri().toString(), response.getStatus(), millis, name, user,
                enhanced ? headers(request.getHeaders()) : null, enhanced ? headers(response.getStringHeaders()) : null);
        synchronized (history) {
            // Appending and then trimming the head keeps the newest HISTORY_SIZE entries, oldest
            // first.
            history.addLast(entry);
            if (history.size() > HISTORY_SIZE) {
                history.removeFirst();
            }
        }
    }

    /** The headers, each with its values joined. */
    private static Map<String, String> headers(MultivaluedMap<String, String> headers) {
        // A LinkedHashMap keeps the source order, and a header with the values a and b becomes "a,
        // b".
        Map<String, String> joined = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            joined.put(header.getKey(), String.join(", ", header.getValue()));
        }
        return joined;
    }

    @Override
    public List<MetricV1> getMetrics(URI baseUri, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        // The copy is a snapshot, so later requests do not change the list the caller holds.
        return new ArrayList<MetricV1>(metrics.values());
    }

    @Override
    public void clearMetrics(URI baseUri, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        // The next request to each method recreates its metric from zero.
        metrics.clear();
    }

    @Override
    public List<PerfMetricsStatusV1> getPerfMetricsStatus(URI baseUri, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        // Copying under the lock keeps the snapshot from catching a start halfway through clearing
        // and refilling the list.
        synchronized (perfTest) {
            return new ArrayList<PerfMetricsStatusV1>(perfTest);
        }
    }

    @Override
    public void startPerfMetricsTest(URI baseUri, String testClassName, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        synchronized (perfTest) {
            // Only one test runs at a time: a second start while a class is open fails with 409
            // and leaves the running test as it was.
            if (currentTest != null) {
                throw new BaseException("A performance-metric test is running", HttpURLConnection.HTTP_CONFLICT)
                        .setExtendedErrorMessage("Debug.perfTestRunning");
            }
            // A finished test's classes stay visible to getPerfMetricsStatus until the next start
            // discards them here.
            perfTest.clear();
            perfTest.add(currentTest = new PerfMetricsStatusV1(testClassName));
        }
    }

    @Override
    public void setPerfMetricsCurrentTestClass(URI baseUri, String testClassName, String token)
            throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        synchronized (perfTest) {
            // Ending first makes this fail with 409 when no test is running, so a class can only
            // be set inside a started test; on success the new class follows the ended one in the
            // list.
            endCurrentTest();
            perfTest.add(currentTest = new PerfMetricsStatusV1(testClassName));
        }
    }

    @Override
    public void endPerfMetricsTest(URI baseUri, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        synchronized (perfTest) {
            endCurrentTest();
        }
    }

    /** Ends the running test class (called holding the lock of perfTest). */
    private static void endCurrentTest() throws BaseException {
        if (currentTest == null) {
            throw new BaseException("No performance-metric test is running", HttpURLConnection.HTTP_CONFLICT)
                    .setExtendedErrorMessage("Debug.noPerfTest");
        }
        // End runs before the field is cleared, and both happen under the perfTest lock, so no
        // start or set can open a class in between.
        currentTest.end();
        currentTest = null;
    }

    @Override
    public List<RestHistoryV1> getRestHistory(URI baseUri, String token, Boolean detailed) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        List<RestHistoryV1> entries = new ArrayList<RestHistoryV1>();
        synchronized (history) {
            // The copy is built under the history lock, because served could otherwise change the
            // deque during iteration.
            for (RestHistoryV1 entry : history) {
                // Only an explicit true returns the full entries; null or false returns plain() of
                // each entry.
                entries.add(Boolean.TRUE.equals(detailed) ? entry : entry.plain());
            }
        }
        return entries;
    }

    @Override
    public void enableEnhancedRestHistory(URI baseUri, String token, Map<String, Object> parameters)
            throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        // A missing map, a missing key and a wrong type are all rejected alike: only a JSON
        // boolean is accepted, so the string "true" gets a 400.
        Object enabled = parameters == null ? null : parameters.get("enabled");
        if (!(enabled instanceof Boolean)) {
            throw new BaseException("The parameter enabled must be true or false", HttpURLConnection.HTTP_BAD_REQUEST)
                    .setExtendedErrorMessage("Debug.enabledExpected");
        }
        enhanced = (Boolean) enabled;
    }
}
