package com.hp.tpd.share.web.model.base;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object with links: its JSON carries them as "links", [{"rel": ..., "href": ...}].
 */
public interface BaseHypermedia {

    /** The links, in the order they were added; links are added to this list. */
    List<Map<String, String>> getLinks();

    /** Adds the link to the relation rel at href. */
    default void addLink(String rel, String href) {
        Map<String, String> link = new LinkedHashMap<String, String>();
        link.put("rel", rel);
        link.put("href", href);
        getLinks().add(link);
    }
}
