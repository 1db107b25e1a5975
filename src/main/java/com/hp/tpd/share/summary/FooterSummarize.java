package com.hp.tpd.share.summary;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * On the getter of a column: the footer of a view collection (FilterableViewCollection) shows
 * for it the summary of its rows that the summarizer using computes. fieldNames names the other
 * properties (columns) that the summarizer reads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FooterSummarize {

    Class<? extends Summarizer> using();

    String[] fieldNames() default {};

    /** Computes the summary of a column; it has a public no-argument constructor. */
    interface Summarizer {
        /**
         * The summary of the column's values (a null for each row without one), given the values
         * of the fieldNames columns in the same order.
         */
        Object summarize(List<Object> values, List<List<Object>> fields);
    }
}
