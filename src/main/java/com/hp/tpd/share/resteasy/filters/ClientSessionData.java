package com.hp.tpd.share.resteasy.filters;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of one client session: the HTTP headers (the Authorization token ...) that the
 * session's outgoing REST requests carry, and the user's preferences (name to value).
 */
public class ClientSessionData {

    private final Map<String, String> headers = new HashMap<String, String>();

    private final Map<String, String> preferences = new HashMap<String, String>();

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getPreferences() {
        return preferences;
    }
}
