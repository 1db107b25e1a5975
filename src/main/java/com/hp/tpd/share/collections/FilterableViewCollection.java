/*
 * Adds a table footer that is computed each time the collection is serialized. getFooter walks the
 * properties that ChrpFilter.getProperties gives for the row type. A property whose getter carries
 * FooterSummarize is handed to a fresh instance of its using class, with that column's values and
 * the values of each named extra field. A property whose type has a FooterSummarize method is
 * summarized by recursing into that type, with the column's values as rows. filter is overridden
 * so that the filtered result still has a footer.
 */
package com.hp.tpd.share.collections;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.chrp.collections.ChrpFilter;
import com.hp.tpd.share.summary.FooterSummarize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.BeanPropertyDefinition;

/**
 * A filterable collection shown as a table: its JSON adds "footer", the summary of each column
 * with {@link FooterSummarize} over the members, by property name (a nested object's columns in
 * an object of their own); no footer when no column has one.
 */
public class FilterableViewCollection<T> extends FilterableCollection<T> {

    public FilterableViewCollection(List<T> items, Class<T> type) {
        super(items, type);
    }

    @Override
    public FilterableViewCollection<T> filter(ChrpFilter filter) throws BaseException {
        // Builds a FilterableViewCollection; the inherited filter would return a plain
        // FilterableCollection with no footer.
        return new FilterableViewCollection<T>(filter.apply(getMembers(), getType()), getType());
    }

    @JsonProperty("footer")
    public Map<String, Object> getFooter() throws BaseException {
        Map<String, Object> footer = summarize(getMembers(), getType());
        // Returns null rather than an empty map when no column is summarized.
        return footer.isEmpty() ? null : footer;
    }

    private static Map<String, Object> summarize(List<?> rows, Class<?> type) throws BaseException {
        Map<String, Object> footer = new LinkedHashMap<String, Object>();
        for (BeanPropertyDefinition property : ChrpFilter.getProperties(type).values()) {
            FooterSummarize summarize = property.getGetter().getAnnotated().getAnnotation(FooterSummarize.class);
            Class<?> valueType = property.getGetter().getRawType();
            if (summarize != null) {
                List<List<Object>> fields = new ArrayList<List<Object>>();
                for (String name : summarize.fieldNames()) {
                    // Extra field names are looked up on the row type, so they name sibling
                    // columns of this property.
                    fields.add(values(rows, ChrpFilter.getProperty(type, name)));
                }
                try {
                    // A summarizer is built for each column on every call and needs a no-argument
                    // constructor; any reflection failure becomes a 500.
                    footer.put(property.getName(), summarize.using().getDeclaredConstructor().newInstance()
                            .summarize(values(rows, property), fields));
                } catch (ReflectiveOperationException e) {
                    throw new BaseException("Cannot make " + summarize.using().getName(), 500, e);
                }
            } else if (Arrays.stream(valueType.getMethods()).anyMatch(m -> m.isAnnotationPresent(FooterSummarize.class))) {
                // Puts the nested map even when it is empty.
                footer.put(property.getName(), summarize(values(rows, property), valueType));
            }
        }
        return footer;
    }

    /** The property's value of each row. */
    private static List<Object> values(List<?> rows, BeanPropertyDefinition property) {
        List<Object> values = new ArrayList<Object>();
        for (Object row : rows) {
            // Gives one entry per row, in member order, so that the value lists of all columns
            // line up row by row.
            values.add(ChrpFilter.getValue(property, row));
        }
        return values;
    }
}
