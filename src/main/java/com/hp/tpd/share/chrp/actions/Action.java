package com.hp.tpd.share.chrp.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * An action that a client asks a resource to run, as a request body:
 * {"action": name, "parameters": {name: value, ...}}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Action {

    private String action;

    private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public String getAction() {
        return action;
    }

    /** The parameter's value, null when it is not given. */
    public Object getParameter(String name) {
        return parameters == null ? null : parameters.get(name);
    }
}
