package com.hp.tpd.share.resteasy.filters;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of one client session: the HTTP headers (the Authorization token ...) that the
 * session's outgoing REST requests carry.
 */
public class ClientSessionData {

    private final Map<String, String> headers = new HashMap<String, String>();

    public Map<String, String> getHeaders() {
        return headers;
    }
}
