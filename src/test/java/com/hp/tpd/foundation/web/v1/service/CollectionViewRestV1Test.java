/*
 * Opens the server once and queries the test view service through Rest.call, giving each call the
 * status it expects. Covered are filtering and sorting of dogs, one dog alone or as a view, a
 * not-found message, and a data set of things with its footer. The last test calls
 * CollectionRestV1.getThings and the Toy constructor directly to check equality, hashing and
 * ordering without the server.
 */
package com.hp.tpd.foundation.web.v1.service;

import static com.hp.util.Rest.base;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.util.Rest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test view service (dogs and things) through the server, over HTTPS. */
class CollectionViewRestV1Test {
    /**
     * Path prefix of the view service, put before every request path and before the expected self
     * links.
     */
    private static final String V = "testviewservice/";

    @BeforeAll
    static void start() throws Exception {
        Rest.open();
    }

    @AfterAll
    static void stop() throws Exception {
        Rest.stop();
    }

    private static JsonNode get(String path, int status) throws Exception {
        // No token and no body; the expected status goes to Rest.call along with the method and
        // the path.
        return Rest.call("GET", V + path, null, null, status);
    }

    private static List<String> texts(JsonNode members, String property) {
        List<String> texts = new ArrayList<String>();
        // path() rather than get(), so a member without the property still adds an entry instead
        // of throwing.
        members.forEach(member -> texts.add(member.path(property).asText()));
        return texts;
    }

    @Test
    void dogsAreFilteredAndSortedWithTheirToysAndLocalizedState() throws Exception {
        JsonNode dogs = get("dogs?filter=breed:beagle&sort=height", 200);
        // The filter keeps two beagles, and sort=height sets their order, not the names.
        assertEquals(List.of("bella", "Daisy"), texts(dogs.get("members"), "name"));
        assertEquals(List.of("Degraded", "Normal"), texts(dogs.get("members"), "localizedState"));
        assertEquals("bone", dogs.get("members").get(0).path("toys").get(0).path("type").asText());
        // The first link echoes the request URI, query included.
        assertEquals(base + V + "dogs?filter=breed:beagle&sort=height", dogs.get("links").get(0).path("href").asText());
    }

    @Test
    void oneDogIsBareOrItsViewAndAnUnknownOneIsNotFound() throws Exception {
        JsonNode rex = get("dogs/Rex", 200);
        assertEquals("Shepherd", rex.path("breed").asText());
        assertEquals(base + V + "dogs/Rex", rex.get("links").get(0).path("href").asText());
        // getSimple=false wraps the same dog in an "object" member, so the bare answer must equal
        // that member.
        assertEquals(rex, get("dogs/Rex?getSimple=false", 200).get("object"));
        JsonNode error = get("dogs/Fido", 404);
        assertEquals("The dog Fido was not found.", error.get("messages").get(0).path("message").asText());
    }

    @Test
    void thingsAndADataSetWithItsFooter() throws Exception {
        JsonNode things = get("things", 200);
        // Without a data-set index there are 3 things and no footer key at all.
        assertEquals(3, things.path("total").asInt());
        assertFalse(things.has("footer"));
        // Data set 0, filtered to aBoolean true and sorted by aDouble, leaves alpha then gamma.
        JsonNode set = get("things/0?filter=aBoolean:true&sort=aDouble", 200);
        assertEquals(List.of("alpha", "gamma"), texts(set.get("members"), "aString"));
        // The footer is compared as exact JSON text, so field order and number formatting both
        // matter.
        assertEquals("{\"anInteger\":40,\"anotherInteger\":70.0,\"thirdInteger\":1,\"aDouble\":2.5,"
                + "\"aBoolean\":28.571428571428573,\"subThing\":{\"subInteger\":7}}", set.get("footer").toString());
        get("things/abc", 404);
        get("things/7", 404);
    }

    /** Sample things and toys made twice are equal, hash alike and compare as 0; lists compare by their elements. */
    @Test
    void thingsAndToysOfTheSameValuesAreEqualAndOrdered() throws Exception {
        List<Thing> things = CollectionRestV1.getThings(0);
        assertEquals(things, CollectionRestV1.getThings(0));
        assertEquals(new HashSet<Thing>(things), new HashSet<Thing>(CollectionRestV1.getThings(0)));
        Thing alpha = CollectionRestV1.getThings(0).get(0);
        assertEquals(0, things.get(0).compareTo(alpha));
        // Only listOfIntegers now differs, so the negative result comes from comparing that list.
        alpha.setListOfIntegers(List.of(1, 3));
        assertTrue(things.get(0).compareTo(alpha) < 0);
        Toy ball = new Toy("ball", "red", true, List.of(new ToyExtra("bell")));
        assertEquals(0, ball.compareTo(new Toy("ball", "red", true, List.of(new ToyExtra("bell")))));
        // The toys differ only in their extra's text, and "bell" sorts before "glow".
        assertTrue(ball.compareTo(new Toy("ball", "red", true, List.of(new ToyExtra("glow")))) < 0);
    }
}
