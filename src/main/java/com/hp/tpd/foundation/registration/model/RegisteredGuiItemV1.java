package com.hp.tpd.foundation.registration.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A registered GUI plugin: a page of the user interface, shown in the mega menu under its category.
 */
public class RegisteredGuiItemV1 extends RegisteredItemV1 {

    private String category;

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
