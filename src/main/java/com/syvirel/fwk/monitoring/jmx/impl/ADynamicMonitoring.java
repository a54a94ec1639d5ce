package com.syvirel.fwk.monitoring.jmx.impl;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.ToStringFormatter;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;

/**
 * Base JMX bean exposing a monitored object.
 * <p>
 * When the object is an {@link IMonitoredComponent}, the bean exposes as attributes its statistics
 * and its available attributes, as operations its available operations (calls of the public
 * method of that name) and the enabling of its statistics, and its monitored children as child
 * beans, built by {@link #buildChild(String, ADynamicMonitoring, Object)}. Subclasses add their
 * own attributes and operations in {@link #attributes} and {@link #operations}, answered by
 * {@link #doGetAttribute(String)} and {@link #doInvoke(String, Object[], String[])}.
 * <p>
 * Attribute values are formatted by the formatter of their class when there is one (the
 * formatters of the root bean apply to the whole tree).
 *
 * @param <T> the type of the monitored object
 */
public abstract class ADynamicMonitoring<T> implements IDynamicMonitoring<T> {

	private static final Logger LOGGER = Logger.getLogger(ADynamicMonitoring.class.getName());

	/** JMX domain of the beans */
	public static final String DOMAIN = "com.syvirel.monitoring";

	/** Prefix of the statistics operations */
	protected static final String STATISTICS_PREFIX = "Statistics - ";

	protected static final String ENABLE_ALL = STATISTICS_PREFIX + "ENABLE ALL";
	protected static final String DISABLE_ALL = STATISTICS_PREFIX + "DISABLE ALL";
	protected static final String ENABLE_ALL_RECURSIVELY = STATISTICS_PREFIX + "ENABLE ALL RECURSIVELY";
	protected static final String DISABLE_ALL_RECURSIVELY = STATISTICS_PREFIX + "DISABLE ALL RECURSIVELY";
	protected static final String ENABLE = STATISTICS_PREFIX + "ENABLE ";
	protected static final String DISABLE = STATISTICS_PREFIX + "DISABLE ";

	/** Formatters used when no other is given: arrays and collections are shown as texts */
	public static final Map<Class<?>, IFormatter> DEFAULT_TYPE_FORMATTERS;
	static {
		// An Object entry matches every class in format's superclass walk, so by default all
		// non-array values go through ToStringFormatter.
		final Map<Class<?>, IFormatter> formatters = new HashMap<>();
		formatters.put(Object.class, ToStringFormatter.INSTANCE);
		DEFAULT_TYPE_FORMATTERS = Collections.unmodifiableMap(formatters);
	}

	protected final String name;

	protected final ADynamicMonitoring<?> parent;

	protected final T underlying;

	/** Formatters of attribute values by class */
	protected final Map<Class<?>, IFormatter> formatters;

	/** Attributes by name */
	protected final Map<String, MBeanAttributeInfo> attributes = new LinkedHashMap<>();

	/** Operations by name */
	protected final Map<String, MBeanOperationInfo> operations = new LinkedHashMap<>();

	/** Child beans by name */
	protected final Map<String, IDynamicMonitoring<?>> children = new LinkedHashMap<>();

	/** The child beans made by {@link #createChildren()}, once registered */
	private List<IDynamicMonitoring<?>> createdChildren;

	/** The server this bean is registered in, or null */
	protected MBeanServer server;

	/**
	 * Root bean.
	 *
	 * @param name the name of the bean
	 * @param underlying the monitored object
	 * @param formatters formatters of attribute values by class
	 */
	protected ADynamicMonitoring(String name, T underlying, Map<Class<?>, IFormatter> formatters) {
		this.name = name;
		this.parent = null;
		this.underlying = underlying;
		// Null formatters fall back to DEFAULT_TYPE_FORMATTERS.
		this.formatters = formatters == null ? DEFAULT_TYPE_FORMATTERS : formatters;
		// This runs inside the constructor, before subclass fields are initialized. Overrides of
		// describeComponent or getComponent must not depend on them.
		describeComponent();
	}

	/**
	 * Child bean.
	 *
	 * @param name the name of the bean
	 * @param parent the parent bean
	 * @param underlying the monitored object
	 */
	protected ADynamicMonitoring(String name, ADynamicMonitoring<?> parent, T underlying) {
		this.name = name;
		this.parent = parent;
		this.underlying = underlying;
		// Children share the parent's formatter map, so the root's formatters apply to the whole
		// tree.
		this.formatters = parent == null ? DEFAULT_TYPE_FORMATTERS : parent.formatters;
		describeComponent();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public T getUnderlying() {
		return underlying;
	}

	@Override
	public ObjectName getObjectName() {
		final StringBuilder sb = new StringBuilder(DOMAIN).append(':');
		final List<String> path = new ArrayList<>();
		// The path is built root first. For example, root "app" with child "db" gives
		// com.syvirel.monitoring:node0="app",node1="db".
		for (ADynamicMonitoring<?> bean = this; bean != null; bean = bean.parent) {
			path.add(0, bean.name);
		}
		for (int i = 0; i < path.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Quoting lets names with commas, colons or equals signs still form one key value. A
			// null name becomes "null".
			sb.append("node").append(i).append('=').append(ObjectName.quote(String.valueOf(path.get(i))));
		}
		try {
			return new ObjectName(sb.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the monitored object as a monitored component, or null */
	protected IMonitoredComponent getComponent() {
		return underlying instanceof IMonitoredComponent ? (IMonitoredComponent) underlying : null;
	}

	/** @return the statistics of the monitored component, or null */
	protected IStatistics getStatistics() {
		final IMonitoredComponent component = getComponent();
		return component == null ? null : component.getStatistics();
	}

	/** Declares the attributes and operations of the monitored component. */
	protected void describeComponent() {
		final IMonitoredComponent component = getComponent();
		if (component == null) {
			return;
		}
		final IStatistics statistics = component.getStatistics();
		if (statistics != null) {
			for (String statistic : statistics.getStatisticNames()) {
				// Statistics are declared as read-only String attributes, named and described by
				// the statistic name.
				attributes.put(statistic, new MBeanAttributeInfo(statistic, "java.lang.String", statistic, true, false, false));
				// Enable and disable operations are the prefix followed by the statistic name;
				// invoke strips the prefix to recover the name.
				operations.put(ENABLE + statistic, operation(ENABLE + statistic, "Enable " + statistic));
				operations.put(DISABLE + statistic, operation(DISABLE + statistic, "Disable " + statistic));
			}
			operations.put(ENABLE_ALL, operation(ENABLE_ALL, "Enable all statistics"));
			operations.put(DISABLE_ALL, operation(DISABLE_ALL, "Disable all statistics"));
			operations.put(ENABLE_ALL_RECURSIVELY, operation(ENABLE_ALL_RECURSIVELY, "Enable all statistics of this node and its children"));
			operations.put(DISABLE_ALL_RECURSIVELY, operation(DISABLE_ALL_RECURSIVELY, "Disable all statistics of this node and its children"));
		}
		// An attribute named like a statistic replaces the statistic's entry here, while
		// getAttribute still reads the statistic.
		for (IProperty attribute : orEmpty(component.getAvailableAttributes())) {
			attributes.put(attribute.getName(), new MBeanAttributeInfo(attribute.getName(), "java.lang.String", attribute.getExpression(), true, false, false));
		}
		for (IOperationInfo info : orEmpty(component.getAvailableOperations())) {
			final MBeanParameterInfo[] parameters = new MBeanParameterInfo[info.getParameterNames().length];
			for (int i = 0; i < parameters.length; i++) {
				parameters[i] = new MBeanParameterInfo(info.getParameterNames()[i], info.getParameterTypes()[i].getName(), info.getParameterNames()[i]);
			}
			// A null return type is declared as "void".
			operations.put(info.getName(), new MBeanOperationInfo(info.getName(), info.getDescription(), parameters,
					info.getReturnType() == null ? "void" : info.getReturnType().getName(), MBeanOperationInfo.ACTION));
		}
	}

	/**
	 * A null list from the component is treated as empty.
	 */
	private static <E> List<E> orEmpty(List<E> list) {
		return list == null ? Collections.<E>emptyList() : list;
	}

	/**
	 * @return the child beans that this bean makes itself, registered and unregistered with it;
	 *         none by default
	 */
	protected List<IDynamicMonitoring<?>> createChildren() {
		return Collections.emptyList();
	}

	private static MBeanOperationInfo operation(String operationName, String description) {
		// Statistics operations take no parameters and return a status text.
		return new MBeanOperationInfo(operationName, description, new MBeanParameterInfo[0], "java.lang.String", MBeanOperationInfo.ACTION);
	}

	/**
	 * Builds the bean of a child of the monitored component.
	 *
	 * @param name the name of the child
	 * @param parent the parent bean
	 * @param underlying the child
	 * @return the child bean
	 */
	protected IDynamicMonitoring<?> buildChild(String name, ADynamicMonitoring<?> parent, Object underlying) {
		// The default builds a BasicMBean; override it to give some children another bean type.
		return new BasicMBean<Object>(name, parent, underlying);
	}

	/**
	 * Brings the child beans in line with the monitored children: new children get a bean,
	 * removed ones lose theirs. When this bean is registered, so are its children.
	 */
	public synchronized void refreshChildren() {
		final IMonitoredComponent component = getComponent();
		final Map<String, ? extends IMonitoredComponent> current = component == null
				? Collections.<String, IMonitoredComponent>emptyMap()
				: component.getMonitoredChildren();
		// The loop iterates a copy because entries are removed during it.
		for (String childName : new ArrayList<>(children.keySet())) {
			final IDynamicMonitoring<?> child = children.get(childName);
			// This is an identity comparison. A child replaced by another object under the same
			// name loses its bean here and gets a new one below. A null children map removes every
			// child bean.
			if (current == null || current.get(childName) != child.getUnderlying()) {
				children.remove(childName);
				if (child instanceof ADynamicMonitoring) {
					((ADynamicMonitoring<?>) child).unregister();
				}
			}
		}
		if (current != null) {
			for (Map.Entry<String, ? extends IMonitoredComponent> entry : current.entrySet()) {
				if (!children.containsKey(entry.getKey())) {
					final IDynamicMonitoring<?> child = buildChild(entry.getKey(), this, entry.getValue());
					children.put(entry.getKey(), child);
					// A new child is registered only while this bean is; otherwise register() does
					// it later.
					if (server != null && child instanceof ADynamicMonitoring) {
						((ADynamicMonitoring<?>) child).register(server);
					}
				}
			}
		}
		// Each call walks the whole subtree.
		for (IDynamicMonitoring<?> child : children.values()) {
			if (child instanceof ADynamicMonitoring) {
				((ADynamicMonitoring<?>) child).refreshChildren();
			}
		}
	}

	/** Enables all statistics of this bean and of its children. */
	public void enableAllStatisticsRecursively() {
		final IStatistics statistics = getStatistics();
		if (statistics != null) {
			statistics.enableAll();
		}
		// This method is not synchronized; it iterates a snapshot of the children.
		for (IDynamicMonitoring<?> child : new ArrayList<>(children.values())) {
			if (child instanceof ADynamicMonitoring) {
				((ADynamicMonitoring<?>) child).enableAllStatisticsRecursively();
			}
		}
	}

	/** Disables all statistics of this bean and of its children. */
	public void disableAllStatisticsRecursively() {
		final IStatistics statistics = getStatistics();
		if (statistics != null) {
			statistics.disableAll();
		}
		for (IDynamicMonitoring<?> child : new ArrayList<>(children.values())) {
			if (child instanceof ADynamicMonitoring) {
				((ADynamicMonitoring<?>) child).disableAllStatisticsRecursively();
			}
		}
	}

	/**
	 * Registers this bean and its children.
	 *
	 * @param mBeanServer the server
	 */
	public synchronized void register(MBeanServer mBeanServer) {
		// The server is stored before the children are handled, so refreshChildren registers the
		// children it builds.
		this.server = mBeanServer;
		try {
			final ObjectName objectName = getObjectName();
			// Calling register again leaves an existing registration in place. A failure is logged
			// and the children are still registered.
			if (!mBeanServer.isRegistered(objectName)) {
				mBeanServer.registerMBean(this, objectName);
			}
		} catch (JMException e) {
			LOGGER.log(Level.WARNING, "Cannot register the monitoring bean " + name, e);
		}
		// Children kept from an earlier registration are registered again; new ones are
		// registered as refreshChildren builds them.
		for (IDynamicMonitoring<?> child : new ArrayList<>(children.values())) {
			if (child instanceof ADynamicMonitoring) {
				((ADynamicMonitoring<?>) child).register(mBeanServer);
			}
		}
		// This runs after re-registering the kept children, so it only adds and removes beans to
		// match the component's current children.
		refreshChildren();
		// createChildren is called once per bean. Later registrations reuse the same beans.
		if (createdChildren == null) {
			createdChildren = createChildren();
		}
		for (IDynamicMonitoring<?> child : createdChildren) {
			if (child instanceof ADynamicMonitoring) {
				((ADynamicMonitoring<?>) child).register(mBeanServer);
			}
		}
	}

	/** Registers this bean and its children in the platform server. */
	public void register() {
		register(ManagementFactory.getPlatformMBeanServer());
	}

	/** Unregisters this bean and its children. */
	public synchronized void unregister() {
		// Created children are unregistered but kept, so a later register() puts the same beans
		// back.
		for (IDynamicMonitoring<?> child : orEmpty(createdChildren)) {
			if (child instanceof ADynamicMonitoring) {
				((ADynamicMonitoring<?>) child).unregister();
			}
		}
		for (IDynamicMonitoring<?> child : children.values()) {
			if (child instanceof ADynamicMonitoring) {
				((ADynamicMonitoring<?>) child).unregister();
			}
		}
		if (server != null) {
			try {
				final ObjectName objectName = getObjectName();
				if (server.isRegistered(objectName)) {
					server.unregisterMBean(objectName);
				}
			} catch (JMException e) {
				LOGGER.log(Level.WARNING, "Cannot unregister the monitoring bean " + name, e);
			}
			// Clearing the server stops refreshChildren from registering new children until the
			// next register().
			server = null;
		}
	}

	/**
	 * Reads an attribute declared by a subclass.
	 *
	 * @param attribute the name of the attribute
	 * @return its value
	 * @throws AttributeNotFoundException if there is no such attribute
	 * @throws MBeanException if reading failed
	 * @throws ReflectionException if reading failed
	 */
	protected abstract Object doGetAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException;

	/**
	 * Runs an operation declared by a subclass.
	 *
	 * @param actionName the name of the operation
	 * @param params its parameters
	 * @param signature the types of its parameters
	 * @return its result
	 * @throws MBeanException if the operation failed
	 * @throws ReflectionException if the operation failed
	 */
	protected abstract Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException;

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		final IMonitoredComponent component = getComponent();
		Object value = null;
		boolean found = false;
		if (component != null) {
			final IStatistics statistics = component.getStatistics();
			// Statistics take precedence over attributes of the same name. The statistic names are
			// fetched on every read.
			if (statistics != null && statistics.getStatisticNames().contains(attribute)) {
				value = statistics.retrieveStatistic(attribute);
				found = true;
			} else {
				for (IProperty property : orEmpty(component.getAvailableAttributes())) {
					if (property.getName().equals(attribute)) {
						try {
							// Any failure of the getter, unchecked ones included, reaches the
							// client as an MBeanException.
							value = property.getValue(component);
						} catch (Exception e) {
							throw new MBeanException(e, "Cannot read " + attribute);
						}
						found = true;
						break;
					}
				}
			}
		}
		if (!found) {
			// Names unknown here go to the subclass, which is expected to throw
			// AttributeNotFoundException.
			value = doGetAttribute(attribute);
		}
		return format(value);
	}

	/** @return the value formatted by the formatter of its class, if any */
	protected Object format(Object value) {
		if (value == null || value instanceof String || value instanceof String[]) {
			return value;
		}
		// Other object arrays become String[], with each element formatted recursively and null
		// elements shown as "null". Primitive arrays are not Object[] and go through the formatter
		// lookup.
		if (value instanceof Object[]) {
			final Object[] array = (Object[]) value;
			final String[] texts = new String[array.length];
			for (int i = 0; i < array.length; i++) {
				texts[i] = String.valueOf(format(array[i]));
			}
			return texts;
		}
		// The loop walks the class and its superclasses, but not interfaces. For example, Integer
		// tries Integer, Number, then Object, so with the default map every value stops at Object.
		for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
			final IFormatter formatter = formatters.get(c);
			if (formatter != null) {
				return formatter.format(value);
			}
		}
		// This is reached only with a formatter map that has no entry on the value's class chain.
		return String.valueOf(value);
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Every attribute is read-only.
		throw new AttributeNotFoundException("The attribute " + attribute.getName() + " cannot be written");
	}

	@Override
	public AttributeList getAttributes(String[] names) {
		final AttributeList list = new AttributeList();
		for (String attribute : names) {
			try {
				list.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (JMException | RuntimeException e) {
				LOGGER.log(Level.FINE, "Cannot read the attribute " + attribute + " of " + name, e);
			}
		}
		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList list) {
		// Writes are ignored, and an empty list tells the client that nothing was set.
		return new AttributeList();
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		final IMonitoredComponent component = getComponent();
		final IStatistics statistics = getStatistics();
		// Statistics operations are answered only when declared. Any other name falls through to
		// the component's operations, then to doInvoke.
		if (statistics != null && operations.containsKey(actionName)) {
			// Exact names are tested before prefixes because "Statistics - ENABLE ALL" also starts
			// with the ENABLE prefix. Otherwise it would be read as enabling a statistic named
			// "ALL".
			if (ENABLE_ALL.equals(actionName)) {
				statistics.enableAll();
				return "All statistics enabled";
			} else if (DISABLE_ALL.equals(actionName)) {
				statistics.disableAll();
				return "All statistics disabled";
			} else if (ENABLE_ALL_RECURSIVELY.equals(actionName)) {
				enableAllStatisticsRecursively();
				return "All statistics enabled recursively";
			} else if (DISABLE_ALL_RECURSIVELY.equals(actionName)) {
				disableAllStatisticsRecursively();
				return "All statistics disabled recursively";
			} else if (actionName.startsWith(ENABLE)) {
				statistics.enable(actionName.substring(ENABLE.length()));
				return "Statistic enabled";
			} else if (actionName.startsWith(DISABLE)) {
				statistics.disable(actionName.substring(DISABLE.length()));
				return "Statistic disabled";
			}
		}
		if (component != null) {
			for (IOperationInfo info : orEmpty(component.getAvailableOperations())) {
				if (info.getName().equals(actionName)) {
					try {
						// The method must be public, since getMethod looks it up on the
						// component's runtime class by name and the declared parameter types.
						final Method method = component.getClass().getMethod(actionName, info.getParameterTypes());
						// Null params stand for a call without arguments, and the result is
						// formatted like an attribute value.
						return format(method.invoke(component, params == null ? new Object[0] : params));
					} catch (InvocationTargetException e) {
						final Throwable cause = e.getCause();
						// The cause is unwrapped, and an Error is wrapped in a RuntimeException
						// because MBeanException takes an Exception.
						throw new MBeanException(cause instanceof Exception ? (Exception) cause : new RuntimeException(cause),
								"Operation " + actionName + " failed");
					} catch (ReflectiveOperationException e) {
						throw new ReflectionException(e, "Cannot call " + actionName);
					}
				}
			}
		}
		return doInvoke(actionName, params, signature);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		// The info is built on each call from the current maps, with no constructors and no
		// notifications.
		return new MBeanInfo(getClass().getName(), name,
				attributes.values().toArray(new MBeanAttributeInfo[attributes.size()]),
				null,
				operations.values().toArray(new MBeanOperationInfo[operations.size()]),
				null);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}

}
