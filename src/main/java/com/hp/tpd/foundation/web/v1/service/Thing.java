/*
 * Holds a JSON-mapped record of scalar values, one nested SubThing, and list and array fields for
 * strings and several numeric types, exposed both as public fields and through Jackson-annotated
 * getter and setter pairs. Several getters carry FooterSummarize annotations that name a
 * summarizer class, and the percent one also names two other properties by string. equals,
 * hashCode and compareTo all walk the same nineteen fields in the same order, comparing arrays and
 * lists by their elements. A field added to the class has to be added to all three to keep them
 * consistent.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.share.summary.FooterAverageSummarizer;
import com.hp.tpd.share.summary.FooterPercentSummarizer;
import com.hp.tpd.share.summary.FooterPositiveValueSummarizer;
import com.hp.tpd.share.summary.FooterSummarize;
import com.hp.tpd.share.summary.FooterTotalSummarizer;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class Thing extends BaseGetWrapper<Thing>
{

  /**
   * The fields are public as well as reachable through the annotated accessors. The strings
   * "anInteger" and "anotherInteger" in the percent annotation on getaBoolean match these names,
   * so renaming either one means updating that annotation too.
   */
  public String aString;
  public Integer anInteger;
  public Integer anotherInteger;
  public Integer thirdInteger;
  public Double aDouble;
  public Boolean aBoolean;

  /**
   * compareTo passes this to CompareToBuilder, which casts a non-null, non-array value to
   * Comparable, so whatever is stored here must be comparable with the other Thing's value.
   */
  public SubThing subThing;
  
  /**
   * Each element type appears twice, once as a List and once as an array. In compareTo, lists are
   * first turned into arrays by elements, so both forms are ordered element by element.
   */
  public List<String> listOfStrings;
  public String[] arrayOfStrings;
  public List<Integer> listOfIntegers;
  public Integer[] arrayOfIntegers;
  public List<Long> listOfLongs;
  public Long[] arrayOfLongs;
  public List<Float> listOfFloats;
  public Float[] arrayOfFloats;
  public List<Double> listOfDoubles;
  public Double[] arrayOfDoubles;
  public List<BigDecimal> listOfBigs;
  public BigDecimal[] arrayOfBigs;

  public Thing()
  {}
  
  /**
   * Stores every argument by reference, without copying the lists or arrays. Later changes made
   * through the caller's references alter this object's equals, hashCode and ordering.
   */
  public Thing(String aString, Integer anInteger, Integer anotherInteger, Integer thirdInteger, Double aDouble, Boolean aBoolean, SubThing subThing, List<String> listOfStrings,
      String[] arrayOfStrings, List<Integer> listOfIntegers, Integer[] arrayOfIntegers, List<Long> listOfLongs, Long[] arrayOfLongs, List<Float> listOfFloats, Float[] arrayOfFloats,
      List<Double> listOfDoubles, Double[] arrayOfDoubles, List<BigDecimal> listOfBigs, BigDecimal[] arrayOfBigs)
  {
    super();
    this.aString = aString;
    this.anInteger = anInteger;
    this.anotherInteger = anotherInteger;
    this.thirdInteger = thirdInteger;
    this.aDouble = aDouble;
    this.aBoolean = aBoolean;
    this.subThing = subThing;
    this.listOfStrings = listOfStrings;
    this.arrayOfStrings = arrayOfStrings;
    this.listOfIntegers = listOfIntegers;
    this.arrayOfIntegers = arrayOfIntegers;
    this.listOfLongs = listOfLongs;
    this.arrayOfLongs = arrayOfLongs;
    this.listOfFloats = listOfFloats;
    this.arrayOfFloats = arrayOfFloats;
    this.listOfDoubles = listOfDoubles;
    this.arrayOfDoubles = arrayOfDoubles;
    this.listOfBigs = listOfBigs;
    this.arrayOfBigs = arrayOfBigs;
  }


  @JsonProperty("aString")
  public String getaString()
  {
    return aString;
  }

  @JsonProperty("aString")
  public void setaString(String aString)
  {
    this.aString = aString;
  }
  
  @FooterSummarize (using = FooterTotalSummarizer.class)
  @JsonProperty("anInteger")
  public Integer getAnInteger()
  {
    return anInteger;
  }

  @JsonProperty("anInteger")
  public void setAnInteger(Integer anInteger)
  {
    this.anInteger = anInteger;
  }
  
  @FooterSummarize (using = FooterAverageSummarizer.class)
  @JsonProperty("anotherInteger")
  public Integer getAnotherInteger()
  {
    return anotherInteger;
  }

  @JsonProperty("anotherInteger")
  public void setAnotherInteger(Integer anotherInteger)
  {
    this.anotherInteger = anotherInteger;
  }
  
  @FooterSummarize (using = FooterPositiveValueSummarizer.class)
  @JsonProperty("thirdInteger")
  public Integer getThirdInteger()
  {
    return thirdInteger;
  }

  @JsonProperty("thirdInteger")
  public void setThirdInteger(Integer thirdInteger)
  {
    this.thirdInteger = thirdInteger;
  }
  
  @FooterSummarize (using = FooterAverageSummarizer.class)
  @JsonProperty("aDouble")
  public Double getaDouble()
  {
    return aDouble;
  }

  @JsonProperty("aDouble")
  public void setaDouble(Double aDouble)
  {
    this.aDouble = aDouble;
  }
  
  /**
   * The percent summarizer is the only one given fieldNames, and it names the two Integer
   * properties by string. The compiler does not check these strings, so they must be kept equal to
   * the property names.
   */
  @FooterSummarize (using = FooterPercentSummarizer.class, fieldNames = {"anInteger", "anotherInteger"})
  @JsonProperty("aBoolean")
  public Boolean getaBoolean()
  {
    return aBoolean;
  }

  @JsonProperty("aBoolean")
  public void setaBoolean(Boolean aBoolean)
  {
    this.aBoolean = aBoolean;
  }
    
  @JsonProperty("subThing")
  public SubThing getSubThing()
  {
    return subThing;
  }

  @JsonProperty("subThing")
  public void setSubThing(SubThing subThing)
  {
    this.subThing = subThing;
  }
  
  @JsonProperty("listOfStrings")
  public List<String> getListOfStrings()
  {
    return listOfStrings;
  }

  @JsonProperty("listOfStrings")
  public void setListOfStrings(List<String> listOfStrings)
  {
    this.listOfStrings = listOfStrings;
  }
  
  /**
   * Getters return the stored array or list itself, so a caller who changes an element changes
   * this object.
   */
  @JsonProperty("arrayOfStrings")
  public String[] getArrayOfStrings()
  {
    return arrayOfStrings;
  }

  @JsonProperty("arrayOfStrings")
  public void setArrayOfStrings(String[] arrayOfStrings)
  {
    this.arrayOfStrings = arrayOfStrings;
  }

  
  @JsonProperty("listOfIntegers")
  public List<Integer> getListOfIntegers()
  {
    return listOfIntegers;
  }

  @JsonProperty("listOfIntegers")
  public void setListOfIntegers(List<Integer> listOfIntegers)
  {
    this.listOfIntegers = listOfIntegers;
  }
  
  @JsonProperty("arrayOfIntegers")
  public Integer[] getArrayOfIntegers()
  {
    return arrayOfIntegers;
  }

  @JsonProperty("arrayOfIntegers")
  public void setArrayOfIntegers(Integer[] arrayOfIntegers)
  {
    this.arrayOfIntegers = arrayOfIntegers;
  }

  
  @JsonProperty("listOfLongs")
  public List<Long> getListOfLongs()
  {
    return listOfLongs;
  }

  @JsonProperty("listOfLongs")
  public void setListOfLongs(List<Long> listOfLongs)
  {
    this.listOfLongs = listOfLongs;
  }
  
  @JsonProperty("arrayOfLongs")
  public Long[] getArrayOfLongs()
  {
    return arrayOfLongs;
  }

  @JsonProperty("arrayOfLongs")
  public void setArrayOfLongs(Long[] arrayOfLongs)
  {
    this.arrayOfLongs = arrayOfLongs;
  }

  
  @JsonProperty("listOfFloats")
  public List<Float> getListOfFloats()
  {
    return listOfFloats;
  }

  @JsonProperty("listOfFloats")
  public void setListOfFloats(List<Float> listOfFloats)
  {
    this.listOfFloats = listOfFloats;
  }
  
  @JsonProperty("arrayOfFloats")
  public Float[] getArrayOfFloats()
  {
    return arrayOfFloats;
  }

  @JsonProperty("arrayOfFloats")
  public void setArrayOfFloats(Float[] arrayOfFloats)
  {
    this.arrayOfFloats = arrayOfFloats;
  }

  
  @JsonProperty("listOfDoubles")
  public List<Double> getListOfDoubles()
  {
    return listOfDoubles;
  }

  @JsonProperty("listOfDoubles")
  public void setListOfDoubles(List<Double> listOfDoubles)
  {
    this.listOfDoubles = listOfDoubles;
  }
  
  @JsonProperty("arrayOfDoubles")
  public Double[] getArrayOfDoubles()
  {
    return arrayOfDoubles;
  }

  @JsonProperty("arrayOfDoubles")
  public void setArrayOfDoubles(Double[] arrayOfDoubles)
  {
    this.arrayOfDoubles = arrayOfDoubles;
  }

  
  @JsonProperty("listOfBigs")
  public List<BigDecimal> getListOfBigs()
  {
    return listOfBigs;
  }

  @JsonProperty("listOfBigs")
  public void setListOfBigs(List<BigDecimal> listOfBigs)
  {
    this.listOfBigs = listOfBigs;
  }
  
  @JsonProperty("arrayOfBigs")
  public BigDecimal[] getArrayOfBigs()
  {
    return arrayOfBigs;
  }

  @JsonProperty("arrayOfBigs")
  public void setArrayOfBigs(BigDecimal[] arrayOfBigs)
  {
    this.arrayOfBigs = arrayOfBigs;
  }

  
  @Override
  public int hashCode()
  {
    // Arrays go through Arrays.hashCode, so two arrays with the same elements hash alike, matching
    // equals, where EqualsBuilder compares arrays element by element. A null array hashes to 0,
    // and lists already hash by content through List.hashCode.
    return Objects.hash(aString, anInteger, anotherInteger, thirdInteger, aDouble, aBoolean, subThing, listOfStrings, Arrays.hashCode(arrayOfStrings), listOfIntegers, Arrays.hashCode(arrayOfIntegers), listOfLongs, Arrays.hashCode(arrayOfLongs), listOfFloats, Arrays.hashCode(arrayOfFloats), listOfDoubles, Arrays.hashCode(arrayOfDoubles), listOfBigs, Arrays.hashCode(arrayOfBigs));
  }

  @Override
  public boolean equals(Object obj)
  {
    // Null, identity and class are checked before the cast. The exact getClass match means a
    // subclass instance is never equal to a Thing, even with identical fields.
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    if (obj.getClass() != getClass())
      return false;
    Thing rhs = (Thing) obj;
    // EqualsBuilder stops comparing once a pair differs, treats two nulls as equal, and treats a
    // null against a non-null as unequal.
    return new EqualsBuilder().append(this.aString, rhs.aString).append(this.anInteger, rhs.anInteger).append(this.anotherInteger, rhs.anotherInteger).append(this.thirdInteger, rhs.thirdInteger).append(this.aDouble, rhs.aDouble).append(this.aBoolean, rhs.aBoolean).append(this.subThing, rhs.subThing).append(this.listOfStrings, rhs.listOfStrings).append(this.arrayOfStrings, rhs.arrayOfStrings).append(this.listOfIntegers, rhs.listOfIntegers).append(this.arrayOfIntegers, rhs.arrayOfIntegers).append(this.listOfLongs, rhs.listOfLongs).append(this.arrayOfLongs, rhs.arrayOfLongs).append(this.listOfFloats, rhs.listOfFloats).append(this.arrayOfFloats, rhs.arrayOfFloats).append(this.listOfDoubles, rhs.listOfDoubles).append(this.arrayOfDoubles, rhs.arrayOfDoubles).append(this.listOfBigs, rhs.listOfBigs).append(this.arrayOfBigs, rhs.arrayOfBigs)
        .isEquals();
  }

  @Override
  public int compareTo(Thing other)
  {
    // The same-instance check returns 0 without walking the fields.
    if (this == other)
      return 0;
    // Fields are compared in declaration order, and the first difference decides. CompareToBuilder
    // puts null before any non-null value and Boolean false before true. A shorter array sorts
    // before a longer one whatever its elements, so listOfIntegers [9] sorts before [1, 2]. Only
    // arrays of equal length are compared element by element, so [1, 2] sorts before [1, 3].
    return new CompareToBuilder().append(this.aString, other.aString).append(this.anInteger, other.anInteger).append(this.anotherInteger, other.anotherInteger).append(this.thirdInteger, other.thirdInteger).append(this.aDouble, other.aDouble).append(this.aBoolean, other.aBoolean).append(this.subThing, other.subThing).append(elements(this.listOfStrings), elements(other.listOfStrings)).append(this.arrayOfStrings, other.arrayOfStrings).append(elements(this.listOfIntegers), elements(other.listOfIntegers)).append(this.arrayOfIntegers, other.arrayOfIntegers).append(elements(this.listOfLongs), elements(other.listOfLongs)).append(this.arrayOfLongs, other.arrayOfLongs).append(elements(this.listOfFloats), elements(other.listOfFloats)).append(this.arrayOfFloats, other.arrayOfFloats).append(elements(this.listOfDoubles), elements(other.listOfDoubles)).append(this.arrayOfDoubles, other.arrayOfDoubles).append(elements(this.listOfBigs), elements(other.listOfBigs)).append(this.arrayOfBigs, other.arrayOfBigs).toComparison();
  }

  // A list is not Comparable: its elements are compared in turn, as CompareToBuilder compares arrays
  private static Object[] elements(List<?> list)
  {
    // A null list stays null so the builder's null-first rule applies. An empty list becomes an
    // empty array, which sorts before any non-empty one because it is shorter.
    return list == null ? null : list.toArray();
  }
  
}
