package com.hp.tpd.foundation.registration.model;

import java.net.URI;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A registered plugin or service: its name, its address as registered (uri, absolute or relative
 * to the server's REST root) and that address as the client reaches it (href).
 */
public class RegisteredItemV1 {

    private String name;

    private URI uri;

    private URI href;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("uri")
    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    @JsonProperty("href")
    public URI getHref() {
        return href;
    }

    public void setHref(URI href) {
        this.href = href;
    }
}
