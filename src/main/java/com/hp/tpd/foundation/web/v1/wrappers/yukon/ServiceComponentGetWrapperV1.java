package com.hp.tpd.foundation.web.v1.wrappers.yukon;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One REST service component of this server: its uid (the name it registers its service under)
 * and its URI.
 */
public class ServiceComponentGetWrapperV1 {

    private final String uid;

    private final URI uri;

    public ServiceComponentGetWrapperV1(String uid, URI uri) {
        this.uid = uid;
        this.uri = uri;
    }

    @JsonProperty("uid")
    public String getUid() {
        return uid;
    }

    @JsonProperty("uri")
    public URI getUri() {
        return uri;
    }
}
