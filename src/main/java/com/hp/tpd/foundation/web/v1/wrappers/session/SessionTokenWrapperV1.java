package com.hp.tpd.foundation.web.v1.wrappers.session;

import com.hp.tpd.foundation.web.v1.model.session.SessionTokenV1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A session as its login gives it; systemsCount is left out until it is set.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SessionTokenWrapperV1 implements SessionTokenV1 {

    @JsonProperty("Authorization")
    private final String token;

    private final Calendar creationDate;

    private boolean localAdmin;

    private Integer systemsCount;

    private final List<Map<String, String>> links = new ArrayList<Map<String, String>>();

    public SessionTokenWrapperV1(String token, Calendar creationDate) {
        this.token = token;
        this.creationDate = creationDate;
    }

    @Override
    public void setLocalAdmin(boolean localAdmin) {
        this.localAdmin = localAdmin;
    }

    @Override
    public void setSystemsCount(int systemsCount) {
        this.systemsCount = systemsCount;
    }

    @Override
    public List<Map<String, String>> getLinks() {
        return links;
    }
}
