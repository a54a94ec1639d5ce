package com.selsaren.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method exposed as a JMX operation, naming its parameters and describing it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxOperation {

	/**
	 * @return the names of the parameters, in order
	 */
	String[] params() default {};

	/**
	 * @return the description of the operation
	 */
	String desc() default "";

}
