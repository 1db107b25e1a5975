package com.hp.tpd.foundation.web.v1.model.lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * A stored list: its id (given when it is stored), a name and its items (any JSON values).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ListV1 {

    private String id;
    private String name;
    private List<Object> items;

    public void setId(String id) {
        this.id = id;
    }
}
