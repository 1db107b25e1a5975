package com.hp.tpd.foundation.registration.model.megamenu;

import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The navigation menu of the user interface: the GUI plugins grouped by their category.
 */
public class MegaMenuV1 {

    private final Map<String, List<RegisteredGuiItemV1>> groups = new TreeMap<String, List<RegisteredGuiItemV1>>();

    @JsonProperty("groups")
    public Map<String, List<RegisteredGuiItemV1>> getGroups() {
        return groups;
    }
}
