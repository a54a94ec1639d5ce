package com.syvirel.fwk.serialization.impl;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import com.sun.xml.bind.api.JAXBRIContext;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.serialization.InterfaceAdapter;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/**
 * The JAXB configuration of the project: the classes of the packages {@code com.syvirel} and
 * {@code com.selsaren} annotated {@link XmlRootElement}, and the JAXB context made of them. Each
 * concrete {@link XmlAdapter} of those packages binds the interface of those packages it adapts: wherever a property
 * is typed with the interface, JAXB writes and reads it through the adapter (an
 * {@link InterfaceAdapter}, as its class). Of several adapters of one interface, an
 * {@link InterfaceAdapter} comes first, then the most general one.
 */
public class JaxbConfiguration {

	/** The scanned packages */
	protected static final String[] PACKAGES = { "com.syvirel", "com.selsaren" };

	protected Class<?>[] classes;

	protected JAXBContext context;

	/** The annotation reader binding the interfaces to their adapters */
	protected InterfaceBindingAnnotationReader annotationReader;

	public JaxbConfiguration() {
	}

	/**
	 * Finds the annotated classes and makes the JAXB context.
	 *
	 * @throws QuartetRuntimeException if the context cannot be made
	 */
	public synchronized void configure() {
		// Runs once; a later call keeps the first context. If making the context failed, the
		// context stays null and the next call scans again.
		if (context != null) {
			return;
		}
		final List<Class<?>> found = new ArrayList<>();
		final Map<Class<?>, Class<? extends XmlAdapter>> adapters = new HashMap<>();
		try (ScanResult result = new ClassGraph()
				.enableClassInfo()
				.enableAnnotationInfo()
				.acceptPackages(PACKAGES)
				.scan()) {
			for (ClassInfo info : result.getClassesWithAnnotation(XmlRootElement.class.getName())) {
				final Class<?> clazz = info.loadClass();
				// Interfaces and non-public classes annotated XmlRootElement are left out of the
				// context.
				if (!clazz.isInterface() && Modifier.isPublic(clazz.getModifiers())) {
					found.add(clazz);
				}
			}
			// Only adapters found in the scanned packages are considered, whatever interface they
			// adapt.
			for (ClassInfo info : result.getSubclasses(XmlAdapter.class.getName())) {
				final Class<?> adapter = info.loadClass();
				final Class<?> intf = boundInterface(adapter);
				final Class<?> bound = intf == null ? null : adapters.get(intf);
				// The adapter takes the interface when none is bound yet, when it is a superclass
				// of the bound one (the more general), or when it is an InterfaceAdapter and the
				// bound one is not. Abstract adapters never bind.
				if (intf != null && intf.isInterface() && inPackages(intf) && !Modifier.isAbstract(adapter.getModifiers())
						&& (bound == null || adapter.isAssignableFrom(bound)
								|| InterfaceAdapter.class.isAssignableFrom(adapter) && !InterfaceAdapter.class.isAssignableFrom(bound))) {
					adapters.put(intf, adapter.asSubclass(XmlAdapter.class));
				}
			}
		}
		this.classes = found.toArray(new Class<?>[found.size()]);
		this.annotationReader = new InterfaceBindingAnnotationReader(adapters);
		try {
			// The reader is handed through the reference implementation's annotation reader
			// property, so properties typed with a bound interface go through its adapter.
			this.context = JAXBContext.newInstance(classes, Collections.<String, Object>singletonMap(
					JAXBRIContext.ANNOTATION_READER, annotationReader));
		} catch (JAXBException e) {
			throw new QuartetRuntimeException("Cannot make the JAXB context of " + classes.length + " classes", e);
		}
	}

	/** @return whether a class is in the scanned packages */
	protected static boolean inPackages(Class<?> clazz) {
		// Matching the prefix with its dot: "com.syvirelx.Foo" is not in "com.syvirel".
		for (String p : PACKAGES) {
			if (clazz.getName().startsWith(p + ".")) {
				return true;
			}
		}
		return false;
	}

	/** @return the type an adapter binds (its second type argument), or null */
	protected static Class<?> boundInterface(Class<?> adapter) {
		// Stops at InterfaceAdapter and XmlAdapter themselves, which declare the type arguments
		// rather than give them.
		for (Class<?> c = adapter; c != null && c != InterfaceAdapter.class && c != XmlAdapter.class; c = c.getSuperclass()) {
			final Type superType = c.getGenericSuperclass();
			if (superType instanceof ParameterizedType
					&& (((ParameterizedType) superType).getRawType() == InterfaceAdapter.class
							|| ((ParameterizedType) superType).getRawType() == XmlAdapter.class)) {
				// Index 1 is the bound type: for A extends XmlAdapter<String, Foo> this gives Foo,
				// and for List<Foo> it gives List. A type variable gives no class, and the walk
				// goes on to a superclass.
				final Type intf = ((ParameterizedType) superType).getActualTypeArguments()[1];
				if (intf instanceof Class) {
					return (Class<?>) intf;
				} else if (intf instanceof ParameterizedType) {
					return (Class<?>) ((ParameterizedType) intf).getRawType();
				}
			}
		}
		return null;
	}

	/** @return the annotated classes, once configured */
	public Class<?>[] getClasses() {
		return classes;
	}

	/** @return the annotation reader binding the interfaces to their adapters, once configured */
	public InterfaceBindingAnnotationReader getAnnotationReader() {
		return annotationReader;
	}

	/** @return the JAXB context, once configured */
	public JAXBContext getContext() {
		return context;
	}

}
