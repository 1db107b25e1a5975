package com.hp.tpd.foundation.web.v1.wrappers;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One example of a preference: a value and what it gives.
 */
public class PreferenceExampleWrapperV1 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    private String exampleResult;

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @JsonProperty("exampleResult")
    public String getExampleResult() {
        return exampleResult;
    }

    public void setExampleResult(String exampleResult) {
        this.exampleResult = exampleResult;
    }
}
