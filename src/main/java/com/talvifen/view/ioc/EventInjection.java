/*
 * Runtime-kept field annotation giving a setter name and an optional listener name; ViewInjection
 * uses it as its event.
 */
package com.talvifen.view.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface EventInjection {
	String setterName();

	String listenerName() default "";
}
