package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class: the {@link Registry} finds it on the classpath, builds it once with its
 * constructor without arguments and serves it for the given interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPlugin {

	/** @return the interface of the values of this plugin */
	Class<?> intf();

	/** @return a description of the plugin */
	String description() default "";

}
