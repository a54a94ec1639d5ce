package com.syvirel.fwk;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactory;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.fwk.types.impl.Plugin;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/**
 * The registry of plugins and types.
 * <p>
 * On first use it scans the packages {@code com.syvirel} and {@code com.selsaren} of the classpath,
 * once, for:
 * <ul>
 * <li>plugins: subclasses of {@link Plugin} and {@link ExtendedPlugin}, or classes annotated
 * {@link QuartetPlugin} / {@link QuartetExtendedPlugin}; each is built once and serves the
 * interface of the annotation, or else the type argument of its plugin superclass,</li>
 * <li>values annotated {@link QuartetPluginValue}, built once and added to the plugin of their
 * interface,</li>
 * <li>classes annotated {@link QuartetExtendedPluginValue}, added under their key to the extended
 * plugin of their interface,</li>
 * <li>classes annotated {@link QuartetType}, built by {@link #create(Class, Object...)} for their
 * interface.</li>
 * </ul>
 * An interface without plugin gets a plain plugin, without values until some are added.
 */
public final class Registry {

	private static final Logger LOGGER = Logger.getLogger(Registry.class.getName());

	/** The scanned packages */
	static final String[] SCANNED_PACKAGES = { "com.syvirel", "com.selsaren" };

	/** The registry, made on first use */
	private static volatile Registry registry;

	/** Plugins by interface */
	private final Map<Class<?>, IPlugin<?>> plugins = new ConcurrentHashMap<>();

	/** Extended plugins by interface */
	private final Map<Class<?>, IExtendedPlugin<?>> extendedPlugins = new ConcurrentHashMap<>();

	/** Types by interface */
	private final Map<Class<?>, Class<?>> types = new ConcurrentHashMap<>();

	private Registry() {
	}

	/** The registry being filled, seen only by the thread scanning (which holds the lock) */
	private static Registry inProgress;

	/**
	 * @return the registry, scanning the classpath on first call. A plugin built during the scan
	 *         that calls the registry sees what is registered so far.
	 */
	public static Registry getRegistry() {
		// The volatile field is read once into a local, so the fast path costs one volatile read
		// and returns the very value it tested.
		Registry r = registry;
		if (r == null) {
			synchronized (Registry.class) {
				r = registry;
				if (r == null) {
					// A plugin built during the scan may call back on the scanning thread. The
					// lock is reentrant, so that thread gets here; it gets the partly filled
					// registry instead of starting a second scan that would recurse without end.
					// Other threads wait on the lock until the scan ends.
					if (inProgress != null) {
						return inProgress;
					}
					r = new Registry();
					inProgress = r;
					try {
						r.scan();
					} finally {
						inProgress = null;
					}
					// The registry is published only after the scan ends, so the fast path never
					// returns a half-filled registry.
					registry = r;
				}
			}
		}
		return r;
	}

	/**
	 * @param intf an interface
	 * @return the plugin of that interface (a plugin without values if none is registered)
	 * @param <T> the type of the values
	 */
	@SuppressWarnings("unchecked")
	public static <T> IPlugin<T> getPlugin(Class<T> intf) {
		return (IPlugin<T>) getRegistry().pluginFor(intf);
	}

	/**
	 * @param intf an interface
	 * @return the extended plugin of that interface (a plugin without values if none is
	 *         registered)
	 * @param <T> the type of the built objects: the interface or one of its implementations
	 */
	@SuppressWarnings("unchecked")
	public static <T> IExtendedPlugin<T> getExtendedPlugin(Class<? super T> intf) {
		return (IExtendedPlugin<T>) getRegistry().extendedPluginFor(intf);
	}

	/**
	 * Builds an object through the extended plugin of an interface.
	 *
	 * @param intf the interface
	 * @param key the key of the class to build
	 * @param args the constructor arguments
	 * @return the new object
	 * @param <T> the interface of the built object
	 * @throws QuartetRuntimeException if there is no plugin or no value for that key
	 */
	public static <T> T createExtendedPluginValue(Class<T> intf, Object key, Object... args) {
		// An unknown interface gets an empty extended plugin here, so it too ends in the exception
		// below, with no available keys.
		final IExtendedPlugin<T> plugin = getExtendedPlugin(intf);
		final IFactoryValue<T> factory = plugin.valueOf(key);
		if (factory == null) {
			throw new QuartetRuntimeException("No plugin value with key '" + key + "' for " + intf.getName()
					+ ". Available keys: " + plugin.keys());
		}
		return factory.create(args);
	}

	/**
	 * Builds the type registered for an interface.
	 *
	 * @param intf the interface
	 * @param args the constructor arguments
	 * @return the new object
	 * @param <T> the interface
	 * @throws QuartetRuntimeException if no type is registered for that interface
	 */
	public static <T> T create(Class<T> intf, Object... args) {
		final IFactory<? extends T> factory = getRegistry().getTypeFactory(intf);
		if (factory == null) {
			throw new QuartetRuntimeException("No type registered for " + intf.getName());
		}
		return factory.create(args);
	}

	/**
	 * @param intf an interface
	 * @return a factory of the type registered for that interface, or null if there is none
	 * @param <T> the interface
	 */
	public <T> IFactory<? extends T> getTypeFactory(Class<T> intf) {
		final Class<?> type = types.get(intf);
		if (type == null) {
			return null;
		}
		// A new factory is made per call and keeps the class found now; a later change of the map
		// does not reach it.
		return new IFactory<T>() {
			@Override
			public T create(Object... args) {
				return ExtendedPlugin.instantiate(type, args);
			}
		};
	}

	/** Scans the classpath and fills the registry. */
	private void scan() {
		try (ScanResult result = new ClassGraph()
				.enableClassInfo()
				.enableAnnotationInfo()
				.ignoreClassVisibility()
				.acceptPackages(SCANNED_PACKAGES)
				.scan()) {

			// Plugins
			for (ClassInfo info : result.getSubclasses(Plugin.class.getName())) {
				registerPlugin(info);
			}
			for (ClassInfo info : result.getClassesWithAnnotation(QuartetPlugin.class.getName())) {
				registerPlugin(info);
			}
			for (ClassInfo info : result.getClassesWithAnnotation(QuartetExtendedPlugin.class.getName())) {
				registerPlugin(info);
			}

			// Plugin values
			for (ClassInfo info : result.getClassesWithAnnotation(QuartetPluginValue.class.getName())) {
				final Class<?> clazz = load(info);
				// Interfaces and abstract classes cannot be built and are skipped without a
				// warning.
				if (clazz == null || clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
					continue;
				}
				final Class<?> intf = clazz.getAnnotation(QuartetPluginValue.class).intf();
				// A value that fails to build is logged and skipped, so the rest of the scan goes
				// on.
				try {
					final Object value = ExtendedPlugin.instantiate(clazz);
					pluginFor(intf).add(value);
				} catch (RuntimeException | LinkageError e) {
					LOGGER.log(Level.WARNING, "Could not register the plugin value " + clazz.getName(), e);
				}
			}

			// Extended plugin values
			for (ClassInfo info : result.getClassesWithAnnotation(QuartetExtendedPluginValue.class.getName())) {
				final Class<?> clazz = load(info);
				if (clazz == null || clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
					continue;
				}
				final QuartetExtendedPluginValue annotation = clazz.getAnnotation(QuartetExtendedPluginValue.class);
				// Extended values are kept as classes, not instances; each creation builds a new
				// one.
				extendedPluginFor(annotation.intf()).add(annotation.key(), annotation.description(), clazz);
			}

			// Types
			for (ClassInfo info : result.getClassesWithAnnotation(QuartetType.class.getName())) {
				final Class<?> clazz = load(info);
				if (clazz == null || clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
					continue;
				}
				final Class<?> intf = clazz.getAnnotation(QuartetType.class).intf();
				// When two classes claim one interface, the one scanned last wins. Finding the
				// same class twice gives no warning.
				final Class<?> previous = types.put(intf, clazz);
				if (previous != null && previous != clazz) {
					LOGGER.warning("Two types are registered for " + intf.getName() + ": " + previous.getName()
							+ " and " + clazz.getName() + ". " + clazz.getName() + " is used.");
				}
			}
		}
		LOGGER.fine("Registry: " + plugins.size() + " plugins, " + extendedPlugins.size() + " extended plugins, "
				+ types.size() + " types.");
	}

	private void registerPlugin(ClassInfo info) {
		final Class<?> clazz = load(info);
		// A class annotated as a plugin but not extending Plugin is skipped without a warning.
		if (clazz == null || clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())
				|| !Plugin.class.isAssignableFrom(clazz)) {
			return;
		}
		if (clazz.getPackage() == Plugin.class.getPackage()) {
			// The generic plugins themselves serve no interface
			return;
		}
		final boolean extended = ExtendedPlugin.class.isAssignableFrom(clazz);
		final Class<?> intf = pluginInterface(clazz);
		if (intf == null) {
			LOGGER.warning("Cannot tell the interface of the plugin " + clazz.getName());
			return;
		}
		// Linear search over plugins of the same kind, so a class found both as subclass and by
		// annotation is built only once.
		for (IPlugin<?> existing : (extended ? extendedPlugins : plugins).values()) {
			if (existing.getClass() == clazz) {
				return;
			}
		}
		try {
			final Plugin<?> plugin = ExtendedPlugin.instantiate(clazz);
			// put replaces any earlier plugin of that interface. The last one scanned serves it
			// and receives the values added afterwards.
			final IPlugin<?> previous = extended
					? extendedPlugins.put(intf, (IExtendedPlugin<?>) plugin)
					: plugins.put(intf, plugin);
			if (previous != null) {
				LOGGER.warning("Two plugins serve " + intf.getName() + ": " + previous.getClass().getName()
						+ " and " + clazz.getName() + ". " + clazz.getName() + " is used.");
			}
		} catch (RuntimeException | LinkageError e) {
			LOGGER.log(Level.WARNING, "Could not register the plugin " + clazz.getName(), e);
		}
	}

	/** @return the interface a plugin class serves */
	private static Class<?> pluginInterface(Class<?> clazz) {
		// An annotation wins over the type argument, and QuartetPlugin is checked before
		// QuartetExtendedPlugin.
		final QuartetPlugin plugin = clazz.getAnnotation(QuartetPlugin.class);
		if (plugin != null) {
			return plugin.intf();
		}
		final QuartetExtendedPlugin extendedPlugin = clazz.getAnnotation(QuartetExtendedPlugin.class);
		if (extendedPlugin != null) {
			return extendedPlugin.intf();
		}
		Class<?> current = clazz;
		// Walks up the superclasses. For B extends A, with A extends ExtendedPlugin<ICondition>,
		// the walk skips B, which has no type argument, and returns ICondition from A.
		while (current != null && current != Plugin.class && current != ExtendedPlugin.class) {
			final Type superType = current.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				final ParameterizedType parameterized = (ParameterizedType) superType;
				final Type raw = parameterized.getRawType();
				if (raw == Plugin.class || raw instanceof Class && ExtendedPlugin.class.isAssignableFrom((Class<?>) raw)) {
					// Only the first type argument counts. A type variable, as in C<T> extends
					// Plugin<T>, is neither case, so the walk goes on and returns null.
					final Type argument = parameterized.getActualTypeArguments()[0];
					if (argument instanceof Class) {
						return (Class<?>) argument;
					} else if (argument instanceof ParameterizedType) {
						// A parameterized argument such as List<String> gives its raw class List.
						return (Class<?>) ((ParameterizedType) argument).getRawType();
					}
				}
			}
			current = current.getSuperclass();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Plugin<Object> pluginFor(Class<?> intf) {
		// computeIfAbsent makes the plain plugin at most once per interface. Asking for an unknown
		// interface leaves that empty plugin registered for good.
		return (Plugin<Object>) plugins.computeIfAbsent(intf, k -> new Plugin<>());
	}

	@SuppressWarnings("unchecked")
	private IExtendedPlugin<Object> extendedPluginFor(Class<?> intf) {
		return (IExtendedPlugin<Object>) extendedPlugins.computeIfAbsent(intf, k -> new ExtendedPlugin<>());
	}

	private static Class<?> load(ClassInfo info) {
		try {
			// A class that fails to load, for example for a missing dependency, is logged and
			// skipped.
			return info.loadClass();
		} catch (RuntimeException | LinkageError e) {
			LOGGER.log(Level.WARNING, "Could not load " + info.getName(), e);
			return null;
		}
	}

}
