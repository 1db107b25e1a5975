/*
 * Holds one toy as a JSON-mapped record of type, color, a squeak flag and a list of ToyExtra
 * objects, with package-private fields read and written through the annotated accessors. equals,
 * hashCode and compareTo all use the same four fields, and extras is compared in list order.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.share.json.util.JsonCollectionType;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

//POJO class for our toy objects
public class Toy extends BaseGetWrapper<Toy>
{
  // Data that holds values for toy
  String type = null;
  String color = null;
  Boolean isSqueaky = null;
  List<ToyExtra> extras;

  public Toy()
  {
  }

  public Toy(String type, String color, Boolean squeaky)
  {
    super();
    this.type = type;
    this.color = color;
    this.isSqueaky = squeaky;
  }

  /**
   * Chains to the three-argument constructor, which leaves extras null, then stores the given list
   * itself without copying it.
   */
  public Toy(String type, String color, Boolean squeaky, List<ToyExtra> extras)
  {
    this(type, color, squeaky);
    this.extras = extras;
  }

  @JsonProperty("type")
  public String getType()
  {
    return type;
  }

  @JsonProperty("color")
  public String getColor()
  {
    return color;
  }

  /**
   * The getter is named isSqueaky and returns a Boolean. The explicit JSON name keeps it paired
   * with setIsSqueaky under one property.
   */
  @JsonProperty("isSqueaky")
  public Boolean isSqueaky()
  {
    return isSqueaky;
  }

  @JsonProperty("type")
  public void setType(String type)
  {
    this.type = type;
  }

  @JsonProperty("color")
  public void setColor(String color)
  {
    this.color = color;
  }

  @JsonProperty("isSqueaky")
  public void setIsSqueaky(Boolean isSqueaky)
  {
    this.isSqueaky = isSqueaky;
  }

  @JsonCollectionType(type = ToyExtra.class)
  @JsonProperty("extras")
  public List<ToyExtra> getExtras()
  {
    return extras;
  }

  @JsonProperty("extras")
  public void setExtras(List<ToyExtra> extras)
  {
    this.extras = extras;
  }

  @Override
  public String toString()
  {
    //Convenience method for displaying the toy as a string
    return "Type=" + this.type + ", color=" + this.color + ", Squeaky=" + this.isSqueaky + ", extras = " + this.extras;
  }

  @Override
  public int compareTo(Toy o)
  {
    // Extras are turned into arrays for CompareToBuilder. A null list sorts first, a shorter list
    // sorts before a longer one, and only equal-length lists are compared element by element,
    // which casts each ToyExtra to Comparable.
    return new CompareToBuilder().append(this.type, o.type).append(this.color, o.color).append(this.isSqueaky, o.isSqueaky).append(this.extras == null ? null : this.extras.toArray(), o.extras == null ? null : o.extras.toArray()).toComparison();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    if (obj.getClass() != getClass())
      return false;

    Toy rhs = (Toy) obj;
    // Extras are compared with List.equals, so the same extras in a different order make two toys
    // unequal.
    return new EqualsBuilder().append(this.type, rhs.type).append(this.color, rhs.color).append(this.isSqueaky, rhs.isSqueaky).append(this.extras, rhs.extras).isEquals();
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(type, color, isSqueaky, extras);
  }


}
