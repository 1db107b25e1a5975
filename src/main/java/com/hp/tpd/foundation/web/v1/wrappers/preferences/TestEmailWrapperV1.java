package com.hp.tpd.foundation.web.v1.wrappers.preferences;

import com.hp.tpd.share.web.wrappers.base.OverallState;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The result of sending a test e-mail: NORMAL or FAILED, and the message that says it.
 */
public class TestEmailWrapperV1 {

    private OverallState state;

    private String testEmailResponse;

    @JsonProperty("state")
    public OverallState getState() {
        return state;
    }

    public void setState(OverallState state) {
        this.state = state;
    }

    @JsonProperty("testEmailResponse")
    public String getTestEmailResponse() {
        return testEmailResponse;
    }

    public void setTestEmailRespone(String testEmailResponse) {
        this.testEmailResponse = testEmailResponse;
    }
}
