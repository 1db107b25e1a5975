package com.hp.tpd.share.chrp.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an {@link ActionableServerResource} as the action of that name, with its
 * parameters. The method takes (Action action, String... ids) and returns the Response.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ChrpAction {

    String action();

    ActionParameter[] parameters() default {};
}
