package com.hp.tpd.foundation.web.v1.wrappers.preferences;

import com.hp.tpd.share.web.wrappers.base.OverallState;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Whether the server can use a shared directory: NORMAL or FAILED, and the message that says it.
 */
public class SharedDirectoryWrapper {

    private OverallState state;

    private String testDirectoryResponse;

    @JsonProperty("state")
    public OverallState getState() {
        return state;
    }

    public void setState(OverallState state) {
        this.state = state;
    }

    @JsonProperty("testDirectoryResponse")
    public String getTestDirectoryResponse() {
        return testDirectoryResponse;
    }

    public void setTestDirectoryResponse(String testDirectoryResponse) {
        this.testDirectoryResponse = testDirectoryResponse;
    }
}
