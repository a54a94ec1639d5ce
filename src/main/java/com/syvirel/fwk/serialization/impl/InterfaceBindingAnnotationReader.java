package com.syvirel.fwk.serialization.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import com.sun.xml.bind.v2.model.annotation.Locatable;
import com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader;
import com.sun.xml.bind.v2.model.annotation.RuntimeInlineAnnotationReader;
import com.sun.xml.bind.v2.model.core.ErrorHandler;

/**
 * Reads the JAXB annotations of the classes as they are written, and in addition binds each
 * interface of the given map to its {@link com.syvirel.fwk.serialization.InterfaceAdapter}: JAXB
 * sees the interface as annotated with {@link XmlJavaTypeAdapter} of that adapter, so properties
 * typed with the interface are written and read as the implementing class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class InterfaceBindingAnnotationReader implements RuntimeAnnotationReader {

	/** Reader of the written annotations */
	protected final RuntimeInlineAnnotationReader delegate = new RuntimeInlineAnnotationReader();

	/** Adapter by bound interface */
	protected final Map<Class<?>, Class<? extends XmlAdapter>> adapters;

	/**
	 * @param adapters adapter by bound interface
	 */
	public InterfaceBindingAnnotationReader(Map<Class<?>, Class<? extends XmlAdapter>> adapters) {
		// The map is kept as given, not copied. Classes that are not keys of the map get only
		// their written annotations.
		this.adapters = adapters;
	}

	@Override
	public <A extends Annotation> A getClassAnnotation(Class<A> annotation, Class clazz, Locatable srcPos) {
		final A written = delegate.getClassAnnotation(annotation, clazz, srcPos);
		// An XmlJavaTypeAdapter written on the class wins. The built one is returned only when
		// none is written and the class is a key of the map.
		if (written == null && annotation == XmlJavaTypeAdapter.class && adapters.containsKey(clazz)) {
			return (A) adapterAnnotation(adapters.get(clazz));
		}
		return written;
	}

	@Override
	public boolean hasClassAnnotation(Class clazz, Class<? extends Annotation> annotationType) {
		// This must agree with getClassAnnotation, or JAXB could see the annotation as present yet
		// read null, or never ask for it.
		return delegate.hasClassAnnotation(clazz, annotationType)
				|| annotationType == XmlJavaTypeAdapter.class && adapters.containsKey(clazz);
	}

	/** @return an {@link XmlJavaTypeAdapter} annotation naming the adapter */
	protected static XmlJavaTypeAdapter adapterAnnotation(final Class<? extends XmlAdapter> adapter) {
		// Built by hand, this annotation keeps Object's equals and hashCode, so it equals only
		// itself.
		return new XmlJavaTypeAdapter() {
			@Override
			public Class<? extends XmlAdapter> value() {
				return adapter;
			}

			@Override
			public Class type() {
				// DEFAULT is the annotation's own default for type, as if the annotation had been
				// written without a type.
				return XmlJavaTypeAdapter.DEFAULT.class;
			}

			@Override
			public Class<? extends Annotation> annotationType() {
				return XmlJavaTypeAdapter.class;
			}
		};
	}

	@Override
	public void setErrorHandler(ErrorHandler errorHandler) {
		// Problems with written annotations are reported by the delegate, so it needs the handler.
		delegate.setErrorHandler(errorHandler);
	}

	@Override
	public <A extends Annotation> A getFieldAnnotation(Class<A> annotation, Field field, Locatable srcPos) {
		// Only class annotations are extended. Fields, methods, parameters and packages are read
		// exactly as written.
		return delegate.getFieldAnnotation(annotation, field, srcPos);
	}

	@Override
	public boolean hasFieldAnnotation(Class<? extends Annotation> annotationType, Field field) {
		return delegate.hasFieldAnnotation(annotationType, field);
	}

	@Override
	public Annotation[] getAllFieldAnnotations(Field field, Locatable srcPos) {
		return delegate.getAllFieldAnnotations(field, srcPos);
	}

	@Override
	public <A extends Annotation> A getMethodAnnotation(Class<A> annotation, Method getter, Method setter, Locatable srcPos) {
		return delegate.getMethodAnnotation(annotation, getter, setter, srcPos);
	}

	@Override
	public boolean hasMethodAnnotation(Class<? extends Annotation> annotation, String propertyName, Method getter, Method setter, Locatable srcPos) {
		return delegate.hasMethodAnnotation(annotation, propertyName, getter, setter, srcPos);
	}

	@Override
	public Annotation[] getAllMethodAnnotations(Method method, Locatable srcPos) {
		return delegate.getAllMethodAnnotations(method, srcPos);
	}

	@Override
	public <A extends Annotation> A getMethodAnnotation(Class<A> annotation, Method method, Locatable srcPos) {
		return delegate.getMethodAnnotation(annotation, method, srcPos);
	}

	@Override
	public boolean hasMethodAnnotation(Class<? extends Annotation> annotation, Method method) {
		return delegate.hasMethodAnnotation(annotation, method);
	}

	@Override
	public <A extends Annotation> A getMethodParameterAnnotation(Class<A> annotation, Method method, int paramIndex, Locatable srcPos) {
		return delegate.getMethodParameterAnnotation(annotation, method, paramIndex, srcPos);
	}

	@Override
	public <A extends Annotation> A getPackageAnnotation(Class<A> annotation, Class clazz, Locatable srcPos) {
		return delegate.getPackageAnnotation(annotation, clazz, srcPos);
	}

	@Override
	public Type getClassValue(Annotation annotation, String name) {
		return delegate.getClassValue(annotation, name);
	}

	@Override
	public Type[] getClassArrayValue(Annotation annotation, String name) {
		return delegate.getClassArrayValue(annotation, name);
	}

}
