package com.hp.tpd.share.web.wrappers.base;

import com.hp.tpd.share.web.model.base.BaseGet;
import com.hp.tpd.share.web.model.base.BaseHypermedia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The base of the GET models: ordered among themselves, with links (left out of the JSON while
 * there are none).
 */
public abstract class BaseGetWrapper<T> implements BaseGet, BaseHypermedia, Comparable<T> {

    private final List<Map<String, String>> links = new ArrayList<Map<String, String>>();

    @Override
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public List<Map<String, String>> getLinks() {
        return links;
    }
}
