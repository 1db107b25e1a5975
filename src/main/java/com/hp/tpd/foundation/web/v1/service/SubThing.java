/*
 * A JSON bean holding three nullable values, a string, an integer and a boolean, with ordering,
 * equality and hashing all built from these same three fields. Equality is defined through
 * compareTo, so two instances are equal exactly when they compare as 0.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.share.summary.FooterSummarize;
import com.hp.tpd.share.summary.FooterTotalSummarizer;

import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class SubThing implements Comparable<SubThing> {

    private String subString;
    private Integer subInteger;
    private Boolean subBoolean;

    public SubThing() {
    }

    public SubThing(final String subString, final Integer subInteger, final Boolean subBoolean) {
        this.subString = subString;
        this.subInteger = subInteger;
        this.subBoolean = subBoolean;
    }

    @JsonProperty("subString")
    public String getSubString()
    {
        return subString;
    }

    @JsonProperty("subString")
    public void setSubString( final String subString )
    {
        this.subString = subString;
    }

    /**
     * Marks the integer for footer totals through FooterTotalSummarizer.
     */
    @JsonProperty("subInteger")
    @FooterSummarize( using = FooterTotalSummarizer.class )
    public Integer getSubInteger()
    {
        return subInteger;
    }

    @JsonProperty("subInteger")
    public void setSubInteger( final Integer subInteger )
    {
        this.subInteger = subInteger;
    }

    @JsonProperty("subBoolean")
    public Boolean getSubBoolean()
    {
        return subBoolean;
    }

    @JsonProperty("subBoolean")
    public void setSubBoolean( final Boolean subBoolean )
    {
        this.subBoolean = subBoolean;
    }

    @Override
    public int compareTo( final SubThing other )
    {
        // Compares subString, then subInteger, then subBoolean; e.g. ("a",5,true) vs ("a",7,false)
        // stops at 5<7 and is negative, and a null field sorts before a non-null one.
        return new CompareToBuilder().append(subString, other.subString).append(subInteger, other.subInteger)
                .append(subBoolean, other.subBoolean).toComparison();
    }

    @Override
    public boolean equals( final Object obj )
    {
        // A null or non-SubThing argument fails instanceof and gives false before compareTo runs.
        return obj instanceof SubThing && compareTo((SubThing) obj) == 0;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that compareTo uses, so equal objects get equal hashes.
        return Objects.hash(subString, subInteger, subBoolean);
    }

}
