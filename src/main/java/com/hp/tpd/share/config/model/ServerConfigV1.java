package com.hp.tpd.share.config.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;

/**
 * The server's settings as a flat JSON object: each setting's name and its value as text.
 */
public class ServerConfigV1 {

    private final Map<String, String> settings = new LinkedHashMap<String, String>();

    @JsonAnyGetter
    public Map<String, String> getSettings() {
        return settings;
    }
}
