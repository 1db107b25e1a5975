package com.hp.tpd.foundation.web.v1.model.debug;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * One request the server served: when (ms since 1970), its method, URI, status and time
 * (milliseconds). In detail also the resource method and the session's user, and, when the
 * enhanced history was on, the request's and the response's headers (the secrets left out).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class RestHistoryV1 {

    private final long time;
    private final String method;
    private final String uri;
    private final int status;
    private final long duration;
    private final String resource;
    private final String user;
    private final Map<String, String> requestHeaders;
    private final Map<String, String> responseHeaders;

    public RestHistoryV1(long time, String method, String uri, int status, long duration, String resource, String user,
            Map<String, String> requestHeaders, Map<String, String> responseHeaders) {
        this.time = time;
        this.method = method;
        this.uri = uri;
        this.status = status;
        this.duration = duration;
        this.resource = resource;
        this.user = user;
        this.requestHeaders = requestHeaders;
        this.responseHeaders = responseHeaders;
    }

    /** The entry without its details. */
    public RestHistoryV1 plain() {
        return new RestHistoryV1(time, method, uri, status, duration, null, null, null, null);
    }
}
