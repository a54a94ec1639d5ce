package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class the {@link Registry} adds, under the given key, to the extended plugin of the
 * given interface. Each creation through that plugin builds a new instance of the class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPluginValue {

	/** @return the interface of the extended plugin */
	Class<?> intf();

	/** @return the key of this class in the extended plugin */
	String key();

	/** @return a description of the value */
	String description() default "";

}
