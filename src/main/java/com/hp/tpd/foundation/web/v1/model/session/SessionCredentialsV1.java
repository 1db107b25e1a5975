/*
 * Holds a user name and a local-administrator flag, both fixed by the constructor. The annotated
 * getters write them to JSON as "userName" and "localAdmin". It has no password field.
 */
package com.hp.tpd.foundation.web.v1.model.session;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Who a session's user is (never its password).
 */
public class SessionCredentialsV1 {

    private final String userName;

    private final boolean localAdmin;

    public SessionCredentialsV1(String userName, boolean localAdmin) {
        this.userName = userName;
        this.localAdmin = localAdmin;
    }

    @JsonProperty("userName")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("localAdmin")
    public boolean isLocalAdmin() {
        return localAdmin;
    }
}
