package com.syvirel.biz.pivot.webservices;

import com.sun.xml.bind.api.JAXBRIContext;
import com.syvirel.fwk.serialization.impl.JaxbConfiguration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.jaxws.support.JaxWsServiceFactoryBean;

/**
 * Publishes the web services of this package with CXF. Their messages are bound by the JAXB
 * configuration of the project: its classes are known, and the interfaces it binds to their
 * adapters are written and read as their classes. Only the methods of an endpoint interface
 * annotated {@link WebMethod} are operations; the others configure the service.
 */
public class WebServicePublisher {

	/** The JAXB configuration of the project */
	protected static final JaxbConfiguration CONFIGURATION = new JaxbConfiguration();

	private WebServicePublisher() {
	}

	/**
	 * Publishes a service.
	 *
	 * @param bus the bus serving the address
	 * @param service the service, an implementation of an interface annotated {@link WebService}
	 * @param address the address of the service on the bus
	 * @return the published end point
	 */
	public static EndpointImpl publish(Bus bus, Object service, String address) {
		// Must run before the classes and the annotation reader are read below.
		CONFIGURATION.configure();
		final JAXBDataBinding binding = new JAXBDataBinding();
		// Classes of the configuration that the service signatures do not reach still become known
		// to JAXB.
		binding.setExtraClass(CONFIGURATION.getClasses());
		// This reader binds the interfaces mapped to adapters as their classes.
		binding.setContextProperties(Collections.<String, Object>singletonMap(JAXBRIContext.ANNOTATION_READER, CONFIGURATION.getAnnotationReader()));
		final List<String> configuration = new ArrayList<>();
		// getInterfaces lists only the interfaces a class declares itself, so superclasses are
		// walked too.
		for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				if (i.isAnnotationPresent(WebService.class)) {
					for (Method m : i.getMethods()) {
						if (!m.isAnnotationPresent(WebMethod.class)) {
							configuration.add(signature(m));
						}
					}
				}
			}
		}
		final JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean(new JaxWsServiceFactoryBean() {

			@Override
			protected boolean isValidMethod(Method method) {
				// The implementation's Method differs from the interface's, so methods are matched
				// by signature. For example, setSecurityFacade becomes
				// "setSecurityFacade[interface com.syvirel.fwk.security.ISecurityFacade]".
				return !configuration.contains(signature(method)) && super.isValidMethod(method);
			}
		});
		factory.setDataBinding(binding);
		final EndpointImpl endpoint = new EndpointImpl(bus, service, factory);
		endpoint.publish(address);
		return endpoint;
	}

	/** @return the name and parameter types of a method */
	protected static String signature(Method method) {
		// The declaring class and return type are left out. Overloads such as the execute methods
		// stay distinct through their parameter types.
		return method.getName() + Arrays.toString(method.getParameterTypes());
	}

}
