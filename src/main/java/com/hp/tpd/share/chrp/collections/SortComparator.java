package com.hp.tpd.share.chrp.collections;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a property's values compare when a list is sorted by it (on its getter or its setter): with
 * the static method compareMethod(a, b) of compareClass, which returns an int as
 * Comparator.compare does.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SortComparator {

    Class<?> compareClass();

    String compareMethod();
}
