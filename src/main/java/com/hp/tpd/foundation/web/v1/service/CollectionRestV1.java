/*
 * Builds fixed sample data: getDogs returns four dogs, and getThings returns one of two three-item
 * sets of Things, the second with null values. Every call builds new objects inside a new
 * ArrayList, so sorting or changing a result leaves later calls unaffected. thing gives every item
 * the same constant lists and arrays and derives only the text parts from the name.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.web.wrappers.base.OverallState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sample data of the test view service: dogs with their toys, and numbered data sets of
 * things. Each call makes new objects, so a caller may change or sort them.
 */
public class CollectionRestV1 {

    public static List<Dog> getDogs() {
        // All the dogs in one result share these three Toy objects. For example, ball is in the
        // toy lists of Rex, Max and Daisy and is the favourite of Rex and Daisy, so changing it
        // changes it for each of them.
        Toy ball = new Toy("ball", "red", true, Arrays.asList(new ToyExtra("bell")));
        Toy rope = new Toy("rope", "blue", false);
        Toy bone = new Toy("bone", "white", true, Arrays.asList(new ToyExtra("bacon scent"), new ToyExtra("glow")));
        // Arrays.asList alone gives a fixed-size list; copying it into an ArrayList lets callers
        // add or remove dogs.
        return new ArrayList<Dog>(Arrays.asList(
                new Dog("Rex", "Shepherd", 5, "2015-03-14T08:30:00.000-0500", Arrays.asList(ball, rope), ball, 32.5,
                        62.0f, OverallState.NORMAL, Arrays.asList("black", "tan")),
                new Dog("bella", "Beagle", 3, "2017-06-01T12:00:00.000-0500", Arrays.asList(bone), bone, 10.2, 38.5f,
                        OverallState.DEGRADED, Arrays.asList("white", "brown")),
                new Dog("Max", "Labrador", 7, "2013-11-20T18:45:00.000-0500", Arrays.asList(ball, bone, rope), rope,
                        30.0, 57.0f, OverallState.FAILED, Arrays.asList("yellow")),
                new Dog("Daisy", "Beagle", 2, "2018-02-09T07:15:00.000-0500", Arrays.asList(rope, ball), ball, 9.1,
                        36.0f, OverallState.NORMAL, Arrays.asList("white", "brown", "black"))));
    }

    /**
     * Data set 0 or 1 (the second has empty values); another number is not found.
     */
    public static List<Thing> getThings(int dataSet) throws BaseException {
        switch (dataSet) {
        case 0:
            return new ArrayList<Thing>(Arrays.asList(thing("alpha", 10, 40, 3, 1.5, true, 7),
                    thing("beta", 20, 50, -2, 2.5, false, 3), thing("gamma", 30, 100, 0, 3.5, true, null)));
        case 1:
            return new ArrayList<Thing>(Arrays.asList(thing("delta", 5, null, 1, null, false, 2),
                    thing("epsilon", null, 10, 4, 4.0, true, 5), thing("zeta", 15, 20, null, 6.0, null, null)));
        default:
            // Any other number, for example 2 or -1, throws the not-found error built from "data
            // set" and the number as text.
            throw ErrorsUtil.makeObjectNotFound("data set", String.valueOf(dataSet));
        }
    }

    private static Thing thing(String name, Integer anInteger, Integer anotherInteger, Integer thirdInteger,
            Double aDouble, Boolean aBoolean, Integer subInteger) {
        // For the name "alpha", the SubThing is "alpha part" with subInteger and aBoolean, and the
        // string list is ["alpha", "ALPHA"].
        return new Thing(name, anInteger, anotherInteger, thirdInteger, aDouble, aBoolean,
                new SubThing(name + " part", subInteger, aBoolean), Arrays.asList(name, name.toUpperCase()),
                new String[] { name }, Arrays.asList(1, 2), new Integer[] { 3 }, Arrays.asList(4L), new Long[] { 5L },
                Arrays.asList(0.5f), new Float[] { 1.5f }, Arrays.asList(2.25), new Double[] { 3.25 },
                Arrays.asList(new BigDecimal("9.99")), new BigDecimal[] { new BigDecimal("0.01") });
    }
}
