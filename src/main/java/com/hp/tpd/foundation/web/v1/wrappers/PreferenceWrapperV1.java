package com.hp.tpd.foundation.web.v1.wrappers;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One named preference of a user or of the globals.
 */
public class PreferenceWrapperV1 implements Comparable<PreferenceWrapperV1> {

    private String name;

    private String value;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** By name. */
    @Override
    public int compareTo(PreferenceWrapperV1 other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
