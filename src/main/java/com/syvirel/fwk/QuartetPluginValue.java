package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin value: the {@link Registry} builds it with its constructor without arguments and
 * adds it, under its own key, to the plugin of the given interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetPluginValue {

	/** @return the interface of the plugin this value belongs to */
	Class<?> intf();

	/** @return a description of the value */
	String description() default "";

}
