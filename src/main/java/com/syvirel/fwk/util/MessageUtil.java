package com.syvirel.fwk.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * Forms messages from a bundle name, a message key and parameters.
 * <p>
 * The text of a key is read from the resource bundle of that name when one is on the classpath,
 * else from the default text that the message classes of the bundle (classes annotated
 * {@link I18NResourceBundle}) give with {@link I18NMessage}. A key known nowhere gives the key
 * followed by the parameters. Texts use the {@link MessageFormat} syntax.
 */
public class MessageUtil {

	/** Default texts by bundle name then key, read once from the message classes */
	private static volatile Map<String, Map<String, String>> defaultMessages;

	private MessageUtil() {
	}

	/**
	 * @param bundle the bundle name
	 * @param key the message key
	 * @param parameters the parameters of the message
	 * @return the formed message
	 */
	public static String formMessage(String bundle, String key, Object... parameters) {
		final String pattern = getPattern(bundle, key);
		if (pattern == null) {
			// Without a text: the key, then the parameters, each after a space. Key "a.b" with (3,
			// "x") gives "a.b 3 x".
			if (parameters == null || parameters.length == 0) {
				return key;
			}
			final StringBuilder sb = new StringBuilder(String.valueOf(key));
			for (Object parameter : parameters) {
				sb.append(' ').append(parameter);
			}
			return sb.toString();
		}
		// Without parameters the text is returned unformatted, so quotes stay doubled: "it''s"
		// stays "it''s".
		if (parameters == null || parameters.length == 0) {
			return pattern;
		}
		// Formats with the default locale.
		return new MessageFormat(pattern).format(parameters);
	}

	/**
	 * @param level the level of the record
	 * @param thrown the exception to attach to the record
	 * @param bundle the bundle name
	 * @param key the message key
	 * @param parameters the parameters of the message
	 * @return a log record carrying the formed message
	 */
	public static LogRecord logRecord(Level level, Throwable thrown, String bundle, String key, Object... parameters) {
		final LogRecord record = new LogRecord(level, formMessage(bundle, key, parameters));
		record.setThrown(thrown);
		return record;
	}

	/** @return the text of a key, or null if it is known nowhere */
	static String getPattern(String bundle, String key) {
		if (bundle == null || key == null) {
			return null;
		}
		try {
			// Uses the default locale. A bundle found without the key falls back to the default
			// texts.
			final ResourceBundle resourceBundle = ResourceBundle.getBundle(bundle);
			if (resourceBundle.containsKey(key)) {
				return resourceBundle.getString(key);
			}
		} catch (MissingResourceException e) {
			// No such bundle: the default texts are used
		}
		final Map<String, String> messages = getDefaultMessages().get(bundle);
		return messages == null ? null : messages.get(key);
	}

	private static Map<String, Map<String, String>> getDefaultMessages() {
		// Double-checked on the volatile field: the scan runs once, and the map is not changed
		// after it is published.
		Map<String, Map<String, String>> messages = defaultMessages;
		if (messages == null) {
			synchronized (MessageUtil.class) {
				messages = defaultMessages;
				if (messages == null) {
					messages = readDefaultMessages();
					defaultMessages = messages;
				}
			}
		}
		return messages;
	}

	private static Map<String, Map<String, String>> readDefaultMessages() {
		final Map<String, Map<String, String>> messages = new HashMap<>();
		try (ScanResult result = new ClassGraph()
				.enableClassInfo()
				.enableAnnotationInfo()
				.ignoreClassVisibility()
				.acceptPackages("com.syvirel", "com.selsaren")
				.scan()) {
			for (ClassInfo info : result.getClassesWithAnnotation(I18NResourceBundle.class.getName())) {
				final Class<?> clazz;
				try {
					// A class that fails to load is skipped, so the other bundles still get their
					// texts.
					clazz = info.loadClass();
				} catch (RuntimeException | LinkageError e) {
					continue;
				}
				final String bundle = clazz.getAnnotation(I18NResourceBundle.class).baseName();
				// Message classes with the same baseName share one map. For the same key, the
				// field read last wins.
				final Map<String, String> bundleMessages = messages.computeIfAbsent(bundle, b -> new HashMap<>());
				for (Field field : clazz.getDeclaredFields()) {
					final I18NMessage message = field.getAnnotation(I18NMessage.class);
					if (message != null && Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
						try {
							field.setAccessible(true);
							// The constant's value is the message key; the annotation gives its
							// text. Reading the static field initializes the class.
							bundleMessages.put((String) field.get(null), message.value());
						} catch (IllegalAccessException | RuntimeException e) {
							// Field not readable: its default text is not known
						}
					}
				}
			}
		}
		return messages;
	}

}
