/*
 * Holds the name of a toy accessory and maps it to JSON as "name". equals, hashCode and compareTo
 * use only the name, so two extras with equal names count as one in sets and sorts. The
 * no-argument constructor and the setter let Jackson build one.
 */
package com.hp.tpd.foundation.web.v1.service;

import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An accessory of a sample toy (a bell, a scent ...).
 */
public class ToyExtra implements Comparable<ToyExtra> {

    private String name;

    public ToyExtra() {
    }

    public ToyExtra(String name) {
        this.name = name;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(ToyExtra other) {
        // CompareToBuilder puts a null name before any non-null name instead of throwing.
        return new CompareToBuilder().append(name, other.name).toComparison();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ToyExtra && Objects.equals(name, ((ToyExtra) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
