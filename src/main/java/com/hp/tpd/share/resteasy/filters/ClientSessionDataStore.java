package com.hp.tpd.share.resteasy.filters;

/**
 * The client session data of the current thread.
 */
public enum ClientSessionDataStore {
    INSTANCE;

    private final ThreadLocal<ClientSessionData> sessionData = new ThreadLocal<ClientSessionData>();

    /**
     * The current thread's session data, or null when it has no session.
     */
    public ClientSessionData getSessionData() {
        return sessionData.get();
    }

    public void setSessionData(ClientSessionData data) {
        sessionData.set(data);
    }
}
