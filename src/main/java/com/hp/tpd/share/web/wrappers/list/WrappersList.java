package com.hp.tpd.share.web.wrappers.list;

import com.hp.tpd.share.web.model.base.BaseHypermedia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A list as a JSON body: {"total": its size, "members": [...], "links": [...]} (no links while
 * there are none). The list is kept, not copied.
 */
public class WrappersList<T> implements BaseHypermedia {

    private final List<T> members;

    private final List<Map<String, String>> links = new ArrayList<Map<String, String>>();

    public WrappersList(List<T> members) {
        this.members = members;
    }

    @JsonProperty("total")
    public int getTotal() {
        return members.size();
    }

    @JsonProperty("members")
    public List<T> getMembers() {
        return members;
    }

    @Override
    @JsonProperty("links")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public List<Map<String, String>> getLinks() {
        return links;
    }
}
