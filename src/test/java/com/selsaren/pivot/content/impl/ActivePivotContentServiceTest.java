package com.selsaren.pivot.content.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.content.service.impl.InMemoryContentService;
import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.pivot.content.IActivePivotContentService;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.webservices.impl.ConfigurationService;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Calculated members, KPIs and context values of the cube Trading stored by an admin for the
 * readers of a role, on the in-memory content service.
 */
public class ActivePivotContentServiceTest {

	private static final String CM = "[Measures].[Double]";

	private final ISecurityFacade security = Registry.create(ISecurityFacade.class);

	private ActivePivotContentService service;

	@BeforeEach
	public void setUp() {
		service = new ActivePivotContentService(new InMemoryContentService(security));
		final IActivePivotContentService root = service.withRootPrivileges();
		root.init();
		root.changeCalculatedMembersDirectoryPermissions("ROLE_ADMIN", "ROLE_USER");
		root.changeContextValuesDirectoryPermissions("ROLE_ADMIN", "ROLE_USER");
		signIn("admin", "ROLE_ADMIN");
	}

	@AfterEach
	public void tearDown() {
		security.clearSecurityDetails();
	}

	private void signIn(String name, String role) {
		security.setSecurityDetails(new ISecurityDetails() {

			@Override
			public String getUserName() {
				return name;
			}

			@Override
			public Set<String> getGrantedAuthorities() {
				return Set.of(role);
			}
		});
	}

	@Test
	public void testCalculatedMembers() {
		service.createMdxElement("Trading", new CalculatedMemberDescription(CM, "[Measures].[Amount.SUM] * 2"), "ROLE_ADMIN", "ROLE_USER");
		assertThrows(IllegalArgumentException.class, () -> service.createMdxElement("Trading",
				new CalculatedMemberDescription("[Measures].[Bad]", "[Measures].[Amount.SUM] * ("), "ROLE_ADMIN", "ROLE_USER"));
		assertEquals(1, service.getCalculatedMembers("Trading").size());
		final IMdxContext entitled = (IMdxContext) service.getEntitlement("ROLE_USER", "Trading").getContexts().get(0);
		assertEquals("[Measures].[Amount.SUM] * 2", entitled.getCalculatedMembers().get(0).getExpression());

		signIn("user", "ROLE_USER");
		final IActivePivotContentService.IDescriptionWithPermissions<ICalculatedMemberDescription> read = service.getCalculatedMember("Trading", CM);
		assertEquals("ROLE_ADMIN ROLE_USER [Measures].[Amount.SUM] * 2",
				read.getOwner() + " " + read.getReader() + " " + read.getDescription().getExpression());
		assertThrows(SecurityException.class, () -> service.removeCalculatedMember("Trading", CM));

		signIn("admin", "ROLE_ADMIN");
		service.changeCalculatedMemberPermissions("Trading", CM, "ROLE_ADMIN", "ROLE_ADMIN");
		signIn("user", "ROLE_USER");
		assertNull(service.getCalculatedMember("Trading", CM));
		signIn("admin", "ROLE_ADMIN");
		service.removeCalculatedMember("Trading", CM);
		assertEquals(0, service.getCalculatedMembers("Trading").size());
	}

	@Test
	public void testKpiNeedsTheMonitoringLicence() {
		assertThrows(UnsupportedOperationException.class,
				() -> service.createMdxElement("Trading", new KpiDescription("Target", "[Measures].[Amount.SUM]"), "ROLE_ADMIN", "ROLE_USER"));
		assertEquals(0, service.getKpis("Trading").size());

	}

	@Test
	public void testContextValues() {
		final ConfigurationService configuration = new ConfigurationService();
		configuration.setContentService(service);
		configuration.setSecurityFacade(security);
		configuration.changeLocale("MDX_CONTEXT");
		assertThrows(BadArgumentException.class, () -> configuration.changeLocale("fr-FR"));
		assertEquals("MDX_CONTEXT", service.getContextValue("admin", null, IMdxContext.class).getCubeFormatter());

		final MdxContext trading = new MdxContext();
		trading.setCaseSensitive(true);
		service.setContextValue("ROLE_ADMIN", "ROLE_USER", "Trading", trading);
		assertEquals("{ROLE_USER={Trading=[" + trading + "]}}", service.getPivotContextValues().toString());
		signIn("user", "ROLE_USER");
		assertEquals(trading, service.getContextValue("ROLE_USER", "Trading", IMdxContext.class));
		assertNull(service.getContextValue("admin", null, IMdxContext.class));
		assertThrows(SecurityException.class, () -> service.removeContextValue("ROLE_USER", "Trading", IMdxContext.class));

		signIn("admin", "ROLE_ADMIN");
		service.removeContextValue("ROLE_USER", "Trading", IMdxContext.class);
		assertNull(service.getContextValue("ROLE_USER", "Trading", IMdxContext.class));
	}

}
