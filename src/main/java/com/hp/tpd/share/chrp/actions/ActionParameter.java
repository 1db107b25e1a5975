package com.hp.tpd.share.chrp.actions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One parameter of a {@link ChrpAction}: its name, type and description; a parameter that is not
 * optional must be given.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionParameter {

    String name();

    String type();

    String description();

    boolean optional() default false;
}
