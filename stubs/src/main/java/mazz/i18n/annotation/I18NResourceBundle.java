/*
 * Stand-in for an outside library (i18n message annotations) that no package registry serves.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose {@link I18NMessage} constants belong to the named resource bundle.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface I18NResourceBundle {

	/** Base name of the resource bundle holding the messages. */
	String baseName();

}
