/*
 * Tests filtering, sorting and footer summaries of the collection view, using sample dogs and
 * things from CollectionRestV1 and the summarizers on their own. ChrpFilter parses a query string
 * from a URI, and filter applies it to a view whose members and footer are then read back.
 */
package com.hp.tpd.share.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.web.v1.service.CollectionRestV1;
import com.hp.tpd.foundation.web.v1.service.Dog;
import com.hp.tpd.foundation.web.v1.service.Thing;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.chrp.collections.ChrpFilter;
import com.hp.tpd.share.summary.FooterAverageSummarizer;
import com.hp.tpd.share.summary.FooterPercentSummarizer;
import com.hp.tpd.share.summary.FooterPositiveValueSummarizer;
import com.hp.tpd.share.summary.FooterTotalSummarizer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.resteasy.spi.ResteasyUriInfo;
import org.junit.jupiter.api.Test;

/** The rules of filtering, sorting and footer summaries. */
class FilterableViewCollectionTest {

    /**
     * Builds a filter from a dogs URI with the given query string.
     */
    private static ChrpFilter query(String query) throws BaseException {
        return new ChrpFilter(new ResteasyUriInfo("https://h/REST/testviewservice/dogs", query, "/REST"));
    }

    /**
     * Applies the query to all sample dogs and returns their names in the resulting order.
     */
    private static List<String> dogNames(String query) throws BaseException {
        return new FilterableViewCollection<Dog>(CollectionRestV1.getDogs(), Dog.class).filter(query(query))
                .getMembers().stream().map(Dog::getName).collect(Collectors.toList());
    }

    @Test
    void eachSummarizerSkipsNullsAndTheEmpty() {
        List<Object> values = Arrays.asList(3, null, -2, 0.5, 0);
        // Nulls are skipped: 3 - 2 + 0.5 + 0 = 1.5.
        assertEquals(new BigDecimal("1.5"), new FooterTotalSummarizer().summarize(values, null));
        // The average is taken over the four non-null values: 1.5 / 4 = 0.375. A list holding only
        // null gives null.
        assertEquals(0.375, new FooterAverageSummarizer().summarize(values, null));
        assertNull(new FooterAverageSummarizer().summarize(Collections.singletonList(null), null));
        // Only 3 and 0.5 count as positive; zero does not.
        assertEquals(2L, new FooterPositiveValueSummarizer().summarize(values, null));
        List<Object> used = Arrays.asList(10, null);
        // Each column is summed with nulls skipped: 10 out of 30 + 10 = 40 gives 25.0 percent.
        assertEquals(25.0, new FooterPercentSummarizer().summarize(null, Arrays.asList(used, Arrays.asList(30, 10))));
        // A total of zero gives null instead of a division.
        assertNull(new FooterPercentSummarizer().summarize(null, Arrays.asList(used, Arrays.asList(0, null))));
    }

    @Test
    void sortIsNaturalOrReverseAsThePropertySays() throws Exception {
        // name: natural, by its comparator (case aside); weight: natural; height: reverse
        assertEquals(List.of("bella", "Daisy", "Max", "Rex"), dogNames("sort=name"));
        assertEquals(List.of("Daisy", "bella", "Max", "Rex"), dogNames("sort=weight"));
        assertEquals(List.of("Rex", "Max", "bella", "Daisy"), dogNames("sort=height"));
        // Keys are separated by commas; breed first, then height, gives the same order as name for
        // the sample dogs.
        assertEquals(List.of("bella", "Daisy", "Max", "Rex"), dogNames("sort=breed,height"));
    }

    @Test
    void filterThatMatchesNothingLeavesAnEmptyFooterAndAnUnknownPropertyIsABadRequest() throws Exception {
        // No sample thing has "nothing" in aString, so no members remain.
        FilterableViewCollection<Thing> none = new FilterableViewCollection<Thing>(CollectionRestV1.getThings(1),
                Thing.class).filter(query("filter=aString:nothing"));
        assertTrue(none.getMembers().isEmpty());
        Map<String, Object> footer = none.getFooter();
        // An empty view still has a footer: anInteger's total is zero, while anotherInteger's
        // entry is null.
        assertEquals(BigDecimal.ZERO, footer.get("anInteger"));
        assertNull(footer.get("anotherInteger"));
        // An unknown property, and a filter term with no value, both give 400.
        assertEquals(400, assertThrows(BaseException.class, () -> dogNames("filter=color:red")).getHttpStatusCode());
        assertEquals(400, assertThrows(BaseException.class, () -> dogNames("filter=name")).getHttpStatusCode());
    }
}
