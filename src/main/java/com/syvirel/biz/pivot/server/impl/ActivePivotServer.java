package com.syvirel.biz.pivot.server.impl;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.selsaren.content.service.impl.InMemoryContentService;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.monitoring.statistic.memory.impl.BasicMemoryStatistic;
import com.selsaren.pivot.content.impl.ActivePivotContentService;
import com.selsaren.pivot.rest.discovery.impl.DiscoveryRestService;
import com.selsaren.pivot.rest.export.impl.ExportRestService;
import com.selsaren.pivot.rest.export.impl.ExportService;
import com.selsaren.pivot.rest.monitoring.impl.MonitoringRestService;
import com.selsaren.pivot.rest.query.impl.JsonQueryService;
import com.selsaren.pivot.rest.query.impl.QueriesRestService;
import com.selsaren.pivot.servlet.impl.ContextValueFilter;
import com.selsaren.service.store.DatastoreServicePermissions;
import com.selsaren.service.store.IDatastoreServiceConfiguration;
import com.selsaren.service.store.IStoreSecurity;
import com.selsaren.store.IDatastore;
import com.selsaren.store.service.impl.DatastoreService;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.service.impl.JsonDatastoreService;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.impl.ActivePivotManagerBuilder;
import com.syvirel.biz.pivot.monitoring.impl.DynamicActivePivotManagerMBean;
import com.syvirel.biz.pivot.monitoring.impl.DynamicStreamingServiceMBean;
import com.syvirel.biz.pivot.monitoring.impl.StreamSnapshotService;
import com.syvirel.biz.pivot.monitoring.impl.StreamingServiceMonitor;
import com.syvirel.biz.pivot.security.IUserDetailsService;
import com.syvirel.biz.pivot.security.impl.ContextValueManager;
import com.syvirel.biz.pivot.security.impl.ContextValuePropagator;
import com.syvirel.biz.pivot.streaming.impl.DrillthroughStreamRegister;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamRegister;
import com.syvirel.biz.pivot.webservices.WebServicePublisher;
import com.syvirel.biz.pivot.webservices.impl.AdministrationService;
import com.syvirel.biz.pivot.webservices.impl.ConfigurationService;
import com.syvirel.biz.pivot.webservices.impl.LicensingService;
import com.syvirel.biz.pivot.webservices.impl.QueriesService;
import com.syvirel.biz.xmla.servlet.impl.XmlaServlet;
import com.syvirel.biz.xmla.servlet.pivot.impl.ActivePivotXmlaServlet;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.serialization.impl.JaxbSerializer;
import com.syvirel.tech.streaming.impl.StreamingService;
import com.syvirel.tech.streaming.sharing.IStreamRegister;

import java.io.File;
import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.security.AbstractLoginService.RolePrincipal;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.PropertyUserStore;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Starts the server: builds the manager from its description, inits and starts it, then serves it
 * on 127.0.0.1 with Jetty and CXF: XMLA at {@code /xmla}, the REST services under {@code /rest},
 * the SOAP services under {@code /soap}. The monitoring beans go in the platform MBean server.
 * <p>
 * Users sign in with HTTP basic authentication against the users file (user: password, roles).
 * As a filter, this class puts the signed-in user on the thread for the services; it also gives
 * the details of a user by name, for the streams loaded from a snapshot.
 * <p>
 * Settings, each a system property or else an environment variable: {@code cube.server.port} /
 * {@code CUBE_SERVER_PORT} (default 9090), {@code cube.server.users} / {@code CUBE_SERVER_USERS}
 * (the users file, default the shipped {@code users.properties}), {@code cube.server.exports} /
 * {@code CUBE_SERVER_EXPORTS} (the directory of the CSV exports, default {@code exports}). The description read is the file given
 * as first argument, else the shipped {@code manager.xml}.
 */
public class ActivePivotServer implements Filter, IUserDetailsService {

	/** logger */
	private static final Logger logger = Logger.getLogger(ActivePivotServer.class.getName());

	/** The users and roles allowed to change the stores through the datastore service */
	public static final Set<String> DATASTORE_WRITERS = Collections.singleton("ROLE_ADMIN");

	/** The users */
	protected final UserStore users;

	/** The facade the services read the current user from */
	protected final ISecurityFacade securityFacade = Registry.create(ISecurityFacade.class);

	/**
	 * @param users the users
	 */
	public ActivePivotServer(UserStore users) {
		this.users = users;
	}

	/**
	 * Builds the manager and serves it until the process ends.
	 *
	 * @param args args[0] (optional): the file of the manager description
	 * @throws Exception if the manager cannot be built or the server cannot start
	 */
	public static void main(String[] args) throws Exception {
		// A relative path is resolved against the working directory; without an argument the
		// description comes from the classpath.
		final URL description = args.length > 0 ? new File(args[0]).toURI().toURL() : ActivePivotServer.class.getResource("/manager.xml");
		final IActivePivotManager manager = new ActivePivotManagerBuilder(
				(IActivePivotManagerDescription) new JaxbSerializer().deserialize(description)).build();
		manager.init(new Properties());
		// Only an AgentException is caught; any other failure of start ends main before anything
		// is served.
		try {
			manager.start();
		} catch (AgentException e) {
			// The licence refuses the start of the cubes: what needs no started cube is still served.
			logger.log(Level.WARNING, "The manager " + manager.getDescription().getName() + " did not start, serving it anyway: " + e.getMessage(), e);
		}
		// A port setting that is not an integer makes parseInt throw, so the process stops before
		// serving.
		final Server server = serve(manager, Integer.parseInt(setting("cube.server.port", "CUBE_SERVER_PORT", "9090")));
		logger.info("Serving " + server.getURI());
		// Blocks the main thread until Jetty stops.
		server.join();
	}

	/**
	 * @param property the system property
	 * @param variable the environment variable read when the property is not set
	 * @param defaultValue the value when neither is set
	 * @return the setting
	 */
	protected static String setting(String property, String variable, String defaultValue) {
		// The system property wins over the environment variable; a property set to an empty
		// string counts as set and is returned instead of the default.
		final String value = System.getProperty(property, System.getenv(variable));
		return value == null ? defaultValue : value;
	}

	/**
	 * Serves a manager and registers its monitoring beans.
	 *
	 * @param manager the manager, once built and initialized
	 * @param port the port on 127.0.0.1 (0: any free port)
	 * @return the started server
	 * @throws Exception if the server cannot start
	 */
	public static Server serve(IActivePivotManager manager, int port) throws Exception {
		final PropertyUserStore users = new PropertyUserStore();
		// The users file must be loaded by start before the login service and loadByUserName read
		// it.
		users.setConfig(setting("cube.server.users", "CUBE_SERVER_USERS", ActivePivotServer.class.getResource("/users.properties").toString()));
		users.start();
		// This one instance is the filter, the user details service and the holder of the security
		// facade, so all three read the same user store.
		final ActivePivotServer authentication = new ActivePivotServer(users);

		// Security of the queries and the content service
		final ActivePivotContentService contentService = new ActivePivotContentService(new InMemoryContentService(authentication.securityFacade));
		final ContextValueManager contextValueManager = new ContextValueManager();
		contextValueManager.setActivePivotContentService(contentService);
		final ContextValuePropagator propagator = new ContextValuePropagator(manager, contextValueManager);

		// Streams
		final StreamingService streamingService = new StreamingService();
		final MdxStreamRegister mdxStreams = new MdxStreamRegister();
		final DrillthroughStreamRegister drillthroughStreams = new DrillthroughStreamRegister();
		streamingService.setDependencies(Arrays.asList(manager, mdxStreams, drillthroughStreams));
		final StreamSnapshotService snapshotService = new StreamSnapshotService();
		snapshotService.setStreamingService(streamingService);
		// Streams restored from a snapshot look their owners up through loadByUserName; an unknown
		// name gives null details.
		snapshotService.setUserDetailsService(authentication);
		snapshotService.setContextValuePropagator(propagator);
		final StreamingServiceMonitor streamingMonitor = new StreamingServiceMonitor(streamingService);
		streamingMonitor.setStreamRegisters(Arrays.<IStreamRegister>asList(mdxStreams, drillthroughStreams));
		streamingMonitor.setLongPollingService(streamingService);
		streamingMonitor.setStreamsSnapshotService(snapshotService);

		// Monitoring beans (the manager bean adds those of its schemas, a schema bean those of its cubes)
		final DynamicActivePivotManagerMBean managerBean = new DynamicActivePivotManagerMBean(manager);
		managerBean.register();
		new DynamicStreamingServiceMBean("StreamingService", managerBean, streamingMonitor).register();

		// REST and SOAP services
		final Bus bus = BusFactory.newInstance().createBus();
		// Only the first schema backs the datastore service. With no schema, next() throws
		// NoSuchElementException; with several schemas, the choice follows the iteration order of
		// the map.
		final IActivePivotSchema schema = manager.getSchemas().values().iterator().next();
		// The datastore service needs an IDatastore; a session holding another kind of datastore
		// fails here with a ClassCastException.
		final IDatastore datastore = (IDatastore) schema.getDatastoreSession().getDatastore();
		final JAXRSServerFactoryBean rest = new JAXRSServerFactoryBean();
		rest.setBus(bus);
		rest.setAddress("/rest");
		rest.setProvider(new JacksonJsonProvider(JacksonSerializer.getObjectMapper()));
		rest.setServiceBeans(Arrays.<Object>asList(
				new DatastoreService(new JsonDatastoreService(datastore, datastoreConfiguration(schema.getDescription().getDatastoreSelection()), authentication.securityFacade)),
				new DiscoveryRestService(manager),
				new QueriesRestService(new JsonQueryService(manager)),
				new ExportRestService(new ExportService(manager), new File(setting("cube.server.exports", "CUBE_SERVER_EXPORTS", "exports")).getAbsolutePath()),
				new MonitoringRestService(() -> new BasicMemoryStatistic("JVM", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(),
						ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).stream().mapToLong(BufferPoolMXBean::getMemoryUsed).sum()), manager)));
		// Service beans must all be set before create; beans set afterwards are not served.
		rest.create();

		// The administrators add the calculated members and KPIs, the users read them
		contentService.withRootPrivileges().init();
		contentService.withRootPrivileges().changeCalculatedMembersDirectoryPermissions("ROLE_ADMIN", "ROLE_USER");
		contentService.withRootPrivileges().changeKpiDirectoryPermissions("ROLE_ADMIN", "ROLE_USER");
		final ConfigurationService configurationService = new ConfigurationService();
		configurationService.setManager(manager);
		configurationService.setContentService(contentService);
		configurationService.setSecurityFacade(authentication.securityFacade);
		final AdministrationService administrationService = new AdministrationService();
		administrationService.setManager(manager);
		final QueriesService queriesService = new QueriesService();
		queriesService.setManager(manager);
		// The SOAP endpoints share the bus of the REST services, so the single CXF servlet below
		// serves /rest and /soap alike.
		WebServicePublisher.publish(bus, configurationService, "/soap/ConfigurationService");
		WebServicePublisher.publish(bus, administrationService, "/soap/AdministrationService");
		WebServicePublisher.publish(bus, new LicensingService(), "/soap/LicensingService");
		WebServicePublisher.publish(bus, queriesService, "/soap/QueriesService");

		// Jetty: authentication, then the user on the thread, then the user's context values
		final Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		// The SECURITY option gives the context a ConstraintSecurityHandler, which the cast below
		// relies on.
		final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
		final HashLoginService loginService = new HashLoginService("Server");
		loginService.setUserStore(users);
		// ANY_AUTH admits any authenticated user, whatever roles it has.
		final Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		constraint.setAuthenticate(true);
		final ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		final ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(loginService);
		security.addConstraintMapping(mapping);
		// Filters run in the order added, after authentication. This one sets the user on the
		// thread before ContextValueFilter reads it. Only REQUEST dispatches are filtered, not
		// forwards or includes.
		context.addFilter(new FilterHolder(authentication), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(new FilterHolder(new ContextValueFilter(propagator)), "/*", EnumSet.of(DispatcherType.REQUEST));

		// The XMLA servlet finds the manager and the context value manager as context attributes
		// under these names, so they must be set before the server starts.
		context.setAttribute(ActivePivotXmlaServlet.DEFAULT_APMANAGER_BEAN_NAME, manager);
		context.setAttribute(ActivePivotXmlaServlet.DEFAULT_CONTEXT_VALUE_MANAGER_BEAN_NAME, contextValueManager);
		final ServletHolder xmla = context.addServlet(ActivePivotXmlaServlet.class, "/xmla");
		xmla.setInitParameter(XmlaServlet.BINARY_ENABLED, "true");
		xmla.setInitParameter(XmlaServlet.COMPRESSED_ENABLED, "true");
		final CXFNonSpringServlet cxf = new CXFNonSpringServlet();
		cxf.setBus(bus);
		context.addServlet(new ServletHolder(cxf), "/*");

		server.setHandler(context);
		// With port 0, the port actually bound shows in server.getURI().
		server.start();
		return server;
	}

	/**
	 * The configuration of the datastore service: the stores are changed by
	 * {@link #DATASTORE_WRITERS}; the fields of the selection, which the generic datastore holds as
	 * objects, read numbers as numbers and any other text as text.
	 *
	 * @param selection the selection of the schema
	 * @return the configuration
	 */
	protected static IDatastoreServiceConfiguration datastoreConfiguration(ISelectionDescription selection) {
		// Every permission gets the same one-role set, so only ROLE_ADMIN can change the stores.
		final Map<DatastoreServicePermissions, Set<String>> permissions = new EnumMap<>(DatastoreServicePermissions.class);
		for (DatastoreServicePermissions permission : DatastoreServicePermissions.values()) {
			permissions.put(permission, DATASTORE_WRITERS);
		}
		final Map<String, IParser<?>> parsers = new HashMap<>();
		// Parsers are keyed by field expression; fields with the same expression share one entry.
		for (ISelectionField field : selection.getFields()) {
			parsers.put(field.getExpression(), NUMBER_OR_TEXT);
		}
		return new IDatastoreServiceConfiguration() {

			@Override
			public Map<String, Map<String, IParser<?>>> getCustomParsers() {
				// The parsers apply to the base store of the selection only.
				return Collections.singletonMap(selection.getBaseStore(), parsers);
			}

			@Override
			public Map<String, Map<String, IFormatter>> getCustomFormatters() {
				return Collections.emptyMap();
			}

			@Override
			public Map<DatastoreServicePermissions, Set<String>> getPermissions() {
				return permissions;
			}

			@Override
			public Map<String, IStoreSecurity> getStoresSecurity() {
				return Collections.emptyMap();
			}

			@Override
			public long getDefaultQueryTimeout() {
				return 30_000L;
			}
		};
	}

	/** Parses an integer as a long, a decimal number as a double, any other text as itself */
	public static final IParser<Object> NUMBER_OR_TEXT = new IParser<Object>() {

		@Override
		public Object parse(CharSequence text) {
			// Long is tried first. "42" gives 42L, "4.2" gives 4.2, "1e3" gives 1000.0 and "abc"
			// gives "abc". Double also takes what Long refuses: " 42" (surrounding whitespace),
			// "42d", "NaN", "Infinity", and integers beyond the long range such as
			// "9223372036854775808".
			final String value = text.toString();
			try {
				return Long.valueOf(value);
			} catch (NumberFormatException notLong) {
				try {
					return Double.valueOf(value);
				} catch (NumberFormatException notDouble) {
					return value;
				}
			}
		}

		@Override
		public Object key() {
			// The key identifies the parser; the description is only display text.
			return "NUMBER_OR_TEXT";
		}

		@Override
		public String description() {
			return "Number, else text";
		}
	};

	@Override
	public ISecurityDetails loadByUserName(String name) {
		final UserIdentity user = users.getUserIdentity(name);
		if (user == null) {
			return null;
		}
		// Only RolePrincipal names become authorities; the principal of the user name is left out.
		final Set<String> roles = user.getSubject().getPrincipals(RolePrincipal.class).stream()
				.map(RolePrincipal::getName).collect(Collectors.toSet());
		return new SecurityDetails(name, roles);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		final Principal user = ((HttpServletRequest) request).getUserPrincipal();
		// When the request has no principal, null details are set for the duration of the request.
		securityFacade.setSecurityDetails(user == null ? null : loadByUserName(user.getName()));
		try {
			chain.doFilter(request, response);
		} finally {
			// Cleared in finally, even when the chain throws, so a pooled thread does not carry
			// this user into its next request.
			securityFacade.clearSecurityDetails();
		}
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	/**
	 * The name and roles of a user.
	 */
	protected record SecurityDetails(String getUserName, Set<String> getGrantedAuthorities) implements ISecurityDetails {
	}

}
