package com.hp.tpd.foundation.web.v1.model.session;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * The context of a session: the systems (WWN) selected in it, which a client changes, and the
 * user's role on each system it may reach.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SessionContextV1 {

    private List<String> selectedSystems;

    private Map<String, String> roles;

    public SessionContextV1() {
    }

    public SessionContextV1(List<String> selectedSystems, Map<String, String> roles) {
        this.selectedSystems = selectedSystems;
        this.roles = roles;
    }

    public List<String> getSelectedSystems() {
        return selectedSystems;
    }
}
