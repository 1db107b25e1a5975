package com.hp.tpd.share.web.wrappers.base;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One string as a JSON body: {"value": ...} (an empty object when the value is null).
 */
public class StringValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }
}
