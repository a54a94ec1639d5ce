package com.syvirel.biz.pivot.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.content.service.impl.InMemoryContentService;
import com.selsaren.pivot.content.impl.ActivePivotContentService;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.InvalidLicenseException;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper;
import com.syvirel.biz.pivot.webservices.impl.AdministrationService;
import com.syvirel.biz.pivot.webservices.impl.ConfigurationService;
import com.syvirel.biz.pivot.webservices.impl.LicensingService;
import com.syvirel.biz.pivot.webservices.impl.QueriesService;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SOAP services published with CXF on Jetty at 127.0.0.1 for the shipped manager, whose
 * cube start and queries the licence refuses; the cells of the queries behind the check.
 */
class WebServicesTest {

	static IActivePivotManager manager;

	/**
	 * This is created with the class so that the test can call the published instance's execute
	 * directly.
	 */
	static QueriesService queries = new QueriesService();

	static Server server;

	@BeforeAll
	static void serve() throws Exception {
		manager = CubeTestSupport.manager();
		CubeTestSupport.add(manager, null, new Object[] { 1L, "D1", "B1", "EUR", 10.0 }, new Object[] { 2L, "D2", "B2", "USD", 5.0 });
		final Bus bus = BusFactory.newInstance().createBus();
		// The content service and the request filter share this facade, so content operations see
		// the filter's caller.
		final ISecurityFacade facade = Registry.create(ISecurityFacade.class);
		final ConfigurationService configuration = new ConfigurationService();
		configuration.setManager(manager);
		final ActivePivotContentService content = new ActivePivotContentService(new InMemoryContentService(facade));
		content.withRootPrivileges().init();
		// The calculated members directory gets permissions for the two roles the filter grants.
		content.withRootPrivileges().changeCalculatedMembersDirectoryPermissions("ROLE_ADMIN", "ROLE_USER");
		configuration.setContentService(content);
		final AdministrationService administration = new AdministrationService();
		administration.setManager(manager);
		queries.setManager(manager);
		WebServicePublisher.publish(bus, configuration, "/ConfigurationService");
		WebServicePublisher.publish(bus, administration, "/AdministrationService");
		WebServicePublisher.publish(bus, new LicensingService(), "/LicensingService");
		WebServicePublisher.publish(bus, queries, "/QueriesService");
		// Port 0 takes any free port. server.getURI() gives the one chosen.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		final ServletContextHandler context = new ServletContextHandler();
		final CXFNonSpringServlet cxf = new CXFNonSpringServlet();
		cxf.setBus(bus);
		context.addServlet(new ServletHolder(cxf), "/*");
		// the caller of each request: an administrator
		context.addFilter(new FilterHolder(new Filter() {
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				// The caller is set for each request on the request's thread.
				facade.setSecurityDetails(new ISecurityDetails() {
					public String getUserName() {
						return "admin";
					}

					public Set<String> getGrantedAuthorities() {
						return Set.of("ROLE_USER", "ROLE_ADMIN");
					}
				});
				try {
					chain.doFilter(request, response);
				} finally {
					// The caller is cleared even when the call throws, so a reused thread starts
					// the next request without it.
					facade.clearSecurityDetails();
				}
			}

			public void init(FilterConfig config) {
			}

			public void destroy() {
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** @return the reply (or fault) to a SOAP request of one element, or the WSDL when body is null */
	static String call(String service, String body) throws Exception {
		// With no body the request is a GET of the WSDL. Otherwise it is a POST of a SOAP
		// envelope.
		final HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + service + (body == null ? "?wsdl" : "")).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = c.getOutputStream()) {
				out.write(("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"http://www.syvirel.com\"><e:Body>"
						+ body + "</e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws on error statuses, so faults, sent with a 4xx or 5xx status, are
		// read from the error stream and returned as text.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void licensingAndAdministration() throws Exception {
		assertTrue(call("LicensingService", "<s:getLicenseStatus/>").contains("<licenseStatus>No valid licence is installed</licenseStatus>"));
		// The reported environment is not DEV.
		assertFalse(call("LicensingService", "<s:getEnvironment/>").contains(">DEV<"));
		assertTrue(call("AdministrationService", "<s:retrieveManagerName/>").contains("<name>Manager</name>"));
		assertTrue(call("AdministrationService", "<s:retrieveSchemaIds/>").contains("TradingSchema"));
		assertTrue(call("AdministrationService", "<s:retrieveActivePivotDescription><pivotId>Trading</pivotId></s:retrieveActivePivotDescription>").contains("Amount.SUM"));
		// An unknown schema id comes back as a fault, not an empty reply.
		assertTrue(call("AdministrationService", "<s:retrieveSchemaState><schemaId>Nope</schemaId></s:retrieveSchemaState>").contains("Fault"));
	}

	@Test
	void configuration() throws Exception {
		final String wsdl = call("ConfigurationService", null);
		assertTrue(wsdl.contains("\"createCalculatedMember\""));
		// The setters used to wire the service are not published as operations.
		assertFalse(wsdl.contains("setContentService") || wsdl.contains("setSecurityFacade"));
		assertFalse(call("ConfigurationService", "<s:executeMdxDefinitionStatement><statement>CREATE MEMBER [Trading].[Measures].[Twice] AS [Measures].[Amount.SUM] * 2</statement>"
				+ "<owner>admin</owner><reader>ROLE_USER</reader></s:executeMdxDefinitionStatement>").contains("Fault"));
		assertTrue(call("ConfigurationService", "<s:getCalculatedMembers><pivotId>Trading</pivotId></s:getCalculatedMembers>").contains("Twice"));
		assertTrue(call("ConfigurationService", "<s:removeKpi><pivotId>Nope</pivotId><name>k</name></s:removeKpi>").contains("Fault"));
	}

	@Test
	void queries() throws Exception {
		assertTrue(call("QueriesService", "<s:retrievePivotIds/>").contains("<pivotId>Trading</pivotId>"));
		// Both queries come back as faults because the licence refuses them.
		assertTrue(call("QueriesService", "<s:executeMDXQuery><query><content>SELECT FROM [Trading]</content></query></s:executeMDXQuery>").contains("Fault"));
		assertTrue(call("QueriesService", "<s:executeGetAggregatesQuery><query><pivotId>Trading</pivotId><locations>AllMember|AllMember|AllMember</locations>"
				+ "</query></s:executeGetAggregatesQuery>").contains("Fault"));
		Throwable refusal = assertThrows(RuntimeException.class, () -> queries.execute(new MDXQuery("SELECT FROM [Trading]")));
		// The walk stops at the refusal or at the end of the cause chain. The check after the loop
		// tells the two apart.
		while (refusal.getCause() != null && !(refusal instanceof InvalidLicenseException)) {
			refusal = refusal.getCause();
		}
		assertTrue(refusal instanceof InvalidLicenseException);

		// behind the check: the MDX engine on the head version, whose queries run through their attached queries
		final ActivePivotVersion head = CubeTestSupport.head(manager);
		final IActivePivotVersion behind = (IActivePivotVersion) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IActivePivotVersion.class },
				(proxy, method, args) -> method.getName().equals("execute") ? CubeTestSupport.run(head, (IQuery<?>) args[0]) : method.invoke(head, args));
		final String mdx = "SELECT [Measures].[Amount.SUM] ON 0 FROM [Trading]";
		final BasicSelectExecutor select = new BasicSelectExecutor(manager.getCatalogs().get("Catalog"), mdx, null, MdxParsingUtils.parseSelect(mdx));
		// The select runs on the proxy, so the licence check is bypassed.
		select.executeOn(behind);
		final CellSetDTO cells = MdxStreamHelper.convertToCellSetDTO(select.getResult(), false);
		// The rows add up to 10.0 + 5.0 = 15.0.
		assertEquals(15.0, ((Number) cells.getCells().get(0).getValue()).doubleValue());
	}
}
