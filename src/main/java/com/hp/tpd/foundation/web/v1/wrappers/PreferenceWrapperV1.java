package com.hp.tpd.foundation.web.v1.wrappers;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One named preference of a user or of the globals, in name order. The preferences service keeps
 * them in preferences.dat (serialized).
 */
public class PreferenceWrapperV1 implements Comparable<PreferenceWrapperV1>, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    private String uri;

    private String uri2;

    private boolean hasDefault;

    private boolean isDefaultValue;

    private List<PreferenceExampleWrapperV1> exampleValues;

    private Boolean menuItemChanged;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @JsonProperty("uri")
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @JsonProperty("uri2")
    public String getUri2() {
        return uri2;
    }

    public void setUri2(String uri2) {
        this.uri2 = uri2;
    }

    /** Whether the system defaults name this preference. */
    @JsonProperty("hasDefault")
    public boolean isHasDefault() {
        return hasDefault;
    }

    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    /** Whether the value is the system default. */
    @JsonProperty("isDefaultValue")
    public boolean getIsDefaultValue() {
        return isDefaultValue;
    }

    public void setIsDefaultValue(boolean isDefaultValue) {
        this.isDefaultValue = isDefaultValue;
    }

    @JsonProperty("exampleValues")
    public List<PreferenceExampleWrapperV1> getExampleValues() {
        return exampleValues;
    }

    public void setExampleValues(List<PreferenceExampleWrapperV1> exampleValues) {
        this.exampleValues = exampleValues;
    }

    /** Set on the answer of a mass update: whether it changed a main menu preference. */
    @JsonProperty("menuItemChanged")
    public Boolean getMenuItemChanged() {
        return menuItemChanged;
    }

    public void setMenuItemChanged(boolean menuItemChanged) {
        this.menuItemChanged = menuItemChanged;
    }

    @Override
    public int compareTo(PreferenceWrapperV1 other) {
        return name == null ? (other.name == null ? 0 : -1) : other.name == null ? 1 : name.compareTo(other.name);
    }
}
