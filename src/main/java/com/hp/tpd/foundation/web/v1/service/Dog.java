/*
 * Models a dog as a JSON-serializable test row whose getters carry annotations for serialization,
 * sorting and enum localization. The full constructor copies its arguments and parses the mob
 * string into a Calendar. The setters let Jackson fill a Dog from JSON. equals and hashCode both
 * cover the same ten fields, while compareTo uses the name alone.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.share.chrp.collections.SingleColumnComparator;
import com.hp.tpd.share.chrp.collections.SortComparator;
import com.hp.tpd.share.chrp.collections.SortOrder;
import com.hp.tpd.share.json.util.JsonCollectionType;
import com.hp.tpd.share.view.menu.LocalizeEnum;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;
import com.hp.tpd.share.web.wrappers.base.OverallState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * The listed properties, breed and mob, are written first, and all remaining properties follow in
 * alphabetical order.
 */
@JsonPropertyOrder(alphabetic = true, value = { "breed", "mob" })
public class Dog extends BaseGetWrapper<Dog> {
    private String name;
    private String breed;
    // Stays 0 only for dogs built with the no-arg constructor. The full constructor overwrites it,
    // even with null.
    private Integer age = 0;
    private Calendar mob;
    private List<Toy> toys;
    private Toy favoriteToy;
    private double weight;
    private float height;
    private OverallState state;
    // Set only by setLocalizedState and read back through getLocalizedStateAsString. It plays no
    // part in equals or hashCode.
    private String localizedState;
    private List<String> coatColors;

    public Dog() {
    }

    public Dog(String name, String breed, Integer age, String mob, List<Toy> toys, Toy favoriteToy, double weight,
            float height, OverallState state, List<String> coatColors) {
        this.name = name;
        this.breed = breed;
        this.age = age;
        // Starts as the current time, so if the parse below fails the dog keeps that timestamp.
        this.mob = Calendar.getInstance();
        this.toys = toys;
        this.favoriteToy = favoriteToy;
        this.weight = weight;
        this.height = height;
        this.state = state;
        this.coatColors = coatColors;

        // The pattern needs milliseconds and an RFC 822 offset such as +0000 after the seconds. A
        // string without them raises ParseException, which is printed and swallowed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = null;
        try {
            date = sdf.parse(mob);
            this.mob.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // Sorting by name goes through SingleColumnComparator.compareStrings.
    @JsonProperty("name")
    @SortComparator(compareClass = SingleColumnComparator.class, compareMethod = "compareStrings")
    public String getName() {
        return name;
    }

    @JsonProperty("breed")
    public String getBreed() {
        return breed;
    }

    @JsonProperty("age")
    public Integer getAge() {
        return age;
    }

    @JsonProperty("mob")
    public Calendar getMob() {
        return mob;
    }

    @JsonProperty("favoriteToy")
    public Toy getFavoriteToy() {
        return favoriteToy;
    }

    @JsonProperty("weight")
    public double getWeight() {
        return weight;
    }

    // Marks height with reverse sort order, whereas name is marked natural.
    @JsonProperty("height")
    @SortOrder(SortOrder.SortOrderValue.REVERSE)
    public float getHeight() {
        return height;
    }

    @JsonCollectionType(type = Toy.class)
    @JsonProperty("toys")
    public List<Toy> getToys() {
        return toys;
    }

    @JsonProperty("state")
    public OverallState getState() {
        return state;
    }

    @JsonProperty("localizedState")
    @LocalizeEnum
    public OverallState getLocalizedState() {
        // Returns the same enum as getState under a second JSON name, marked with LocalizeEnum. On
        // input, the matching setter takes a String and stores it apart from state.
        return getState();
    }

    @JsonProperty("coatColors")
    public List<String> getCoatColors() {
        return coatColors;
    }

    @JsonProperty("name")
    // make name sortable single column
    @SortOrder(SortOrder.SortOrderValue.NATURAL)
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("breed")
    public void setBreed(String breed) {
        this.breed = breed;
    }

    @JsonProperty("age")
    public void setAge(Integer age) {
        this.age = age;
    }

    @JsonProperty("mob")
    public void setMob(Calendar mob) {
        this.mob = mob;
    }

    @JsonProperty("favoriteToy")
    public void setFavoriteToy(Toy favoriteToy) {
        this.favoriteToy = favoriteToy;
    }

    @JsonProperty("weight")
    public void setWeight(double weight) {
        this.weight = weight;
    }

    @JsonProperty("height")
    public void setHeight(float height) {
        this.height = height;
    }

    @JsonProperty("toys")
    public void setToys(List<Toy> toys) {
        this.toys = toys;
    }

    @JsonProperty("state")
    public void setState(OverallState state) {
        this.state = state;
    }

    @JsonProperty("localizedState")
    public void setLocalizedState(String state) {
        this.localizedState = state;
    }

    public String getLocalizedStateAsString() {
        return localizedState;
    }

    @JsonProperty("coatColors")
    public void setCoatColors(List<String> coatColors) {
        this.coatColors = coatColors;
    }

    @Override
    public String toString() {
        // Needs mob and favoriteToy to be non-null, because both are dereferenced while the string
        // is built.
        return "Name=" + this.name + ", breed=" + this.breed + ", age=" + this.age + ", MOB=" + this.mob.getTime().
                toString() + ", Favorite Toy=\n\t(" + this.favoriteToy.toString() + ", weight=" + this.weight +
                ", height=" + this.height + ", state=" + this.state + ", coatColors=" + coatColors + ")";
    }

    @Override
    public int compareTo(Dog other) {
        // Orders by name only, so two dogs with the same name compare as 0 even when equals says
        // they differ. Both names must be non-null.
        return (this.name.compareTo(other.name));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain Dog.
        if (obj.getClass() != getClass()) {
            return false;
        }
        Dog rhs = (Dog) obj;
        // Compares the same ten fields that hashCode hashes, so equal dogs always have equal hash
        // codes.
        return new EqualsBuilder().
                append(this.age, rhs.age).
                append(this.breed, rhs.breed).
                append(this.toys, rhs.toys).
                append(this.favoriteToy, rhs.favoriteToy).
                append(this.mob, rhs.mob).
                append(this.name, rhs.name).
                append(this.weight, rhs.weight).
                append(this.height, rhs.height).
                append(this.state, rhs.state).
                append(this.coatColors, rhs.coatColors).
                isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.age, this.breed, this.toys, this.favoriteToy, this.mob, this.name, this.weight,
                this.height, this.state, this.coatColors);
    }
}
