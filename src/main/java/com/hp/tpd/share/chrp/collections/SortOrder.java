package com.hp.tpd.share.chrp.collections;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The direction in which a property sorts (on its getter or its setter): NATURAL (ascending, the
 * default of a property without it) or REVERSE.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SortOrder {

    enum SortOrderValue {
        NATURAL, REVERSE
    }

    SortOrderValue value();
}
