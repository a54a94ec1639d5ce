package com.syvirel.biz.pivot.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.pivot.servlet.impl.ContextValueFilter;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The context values of each user of the shipped manager: from the entitlements of the user's
 * roles and from the user, set on the cubes for each request by the filter.
 */
class SecurityTest {

	/**
	 * A single role mapped to a single entitlements resource.
	 */
	static Properties mapping(String identifier, String resource) {
		final Properties mapping = new Properties();
		mapping.put(identifier, resource);
		return mapping;
	}

	/**
	 * Details with exactly one granted authority.
	 */
	static ISecurityDetails details(String name, String role) {
		return new ISecurityDetails() {
			public String getUserName() {
				return name;
			}

			public Set<String> getGrantedAuthorities() {
				return Set.of(role);
			}
		};
	}

	@Test
	void contextValuesOfEachUser() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		final BasicEntitlementsProvider provider = new BasicEntitlementsProvider();
		provider.setEntitlement(mapping("ROLE_USER", "entitlements/user.xml"));
		// The setter itself refuses this mapping, not a later lookup.
		assertThrows(QuartetException.class, () -> provider.setEntitlement(mapping("ROLE_X", "entitlements/none.xml")));
		final SecurityFacadeProvider facades = new SecurityFacadeProvider();
		final ISecurityFacade facade = facades.create();
		// create returns the same facade every time, so the details set on it are seen through
		// values and the filter.
		assertSame(facade, facades.create());
		final ContextValueManager values = new ContextValueManager();
		values.setEntitlementsProvider(provider);
		values.setSecurityFacade(facade);
		final ContextValueFilter filter = new ContextValueFilter(new ContextValuePropagator(manager, values));
		final IContext cube = CubeTestSupport.cube(manager).getContext();
		// A one-element array lets the filter chain lambda write out a value, which a captured
		// local could not.
		final String[] seen = new String[1];

		// no user: refused
		assertThrows(QuartetRuntimeException.class, () -> filter.doFilter(null, null, (request, response) -> {}));
		try {
			facade.setSecurityDetails(details("user", "ROLE_USER"));
			assertEquals("trading", values.getContextValue("Trading", IBranch.class).getName());
			filter.doFilter(null, null, (request, response) -> seen[0] = cube.get(IBranch.class).getName());
			assertEquals("trading", seen[0]);
			// The branch is on the cube context only while the chain runs.
			assertNull(cube.get(IBranch.class));

			// The value is kept for this user only; another user of the same role still gets the
			// role's "trading".
			values.setContextValue("Trading", new Branch("mine"));
			assertEquals("mine", values.getContextValue("Trading", IBranch.class).getName());
			facade.setSecurityDetails(details("other", "ROLE_USER"));
			assertEquals("trading", values.getContextValue("Trading", IBranch.class).getName());
			facade.setSecurityDetails(details("guest", "ROLE_GUEST"));
			// A role with no entitlement mapping yields no branch.
			assertNull(values.getContextValue("Trading", IBranch.class));
		} finally {
			// The facade is shared, so the details are cleared even when an assertion fails.
			facade.clearSecurityDetails();
		}
	}
}
