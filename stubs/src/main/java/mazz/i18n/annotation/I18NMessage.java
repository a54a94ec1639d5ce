/*
 * Stand-in for an outside library (i18n message annotations) that no package registry serves.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a message key constant and gives the default text of that message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface I18NMessage {

	/** Default text of the message, in {@link java.text.MessageFormat} syntax. */
	String value();

}
