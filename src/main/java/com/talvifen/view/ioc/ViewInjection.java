/*
 * Runtime-kept field annotation tying a field to a view id, with optional handler-method names for
 * four events and an event whose default has an empty setterName.
 */
package com.talvifen.view.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ViewInjection {

	int viewId();

	String clickMethod() default "";

	String longClickMethod() default "";

	String itemClickMethod() default "";

	String itemLongClickMethod() default "";

	EventInjection event() default @EventInjection(setterName = "");

}
