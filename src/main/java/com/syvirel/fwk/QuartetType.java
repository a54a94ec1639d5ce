package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the class that {@link Registry#create(Class, Object...)} builds for the given interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetType {

	/** @return the interface this class implements */
	Class<?> intf();

	/** @return a description of the type */
	String description() default "";

}
