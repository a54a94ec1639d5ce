package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.security.IEntitlement;
import com.syvirel.biz.pivot.security.IGlobalEntitlement;
import com.syvirel.biz.pivot.security.IPivotEntitlement;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.serialization.IJaxbSerializer;
import com.syvirel.fwk.serialization.ISerializer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A simple implementation of a {@link IEntitlementsProvider} for role-based applications using a file or resource to load data. For real applications, the roles should be either retrieved from a
 * database or from an external authority.
 */
public class BasicEntitlementsProvider extends ABasicEntitlementsProvider {
	/**
	 * Map of role_name to {@link IPivotEntitlement}s.
	 */
	protected Map<String, List<IPivotEntitlement>> entitlements = new HashMap<>();

	/**
	 * Map of role_name to {@link IGlobalEntitlement}s.
	 */
	protected Map<String, IGlobalEntitlement> globalEntitlements = new HashMap<>();
	/**
	 * The {@link ISerializer} that will be used in {@link #setEntitlement(Properties mappings)} to deserialize the entitlement files.
	 */
	protected ISerializer serializer;

	/**
	 * Access role definitions from a property file / JavaConfig configuration.
	 * 
	 * Load the {@link IEntitlement}s for each specified role.
	 * 
	 * @param mappings
	 *            the mapping from user role to resource path.
	 * @throws com.syvirel.fwk.QuartetException
	 *             if an exception occurs while parsing a resource.
	 */
	public void setEntitlement(Properties mappings) throws QuartetException {

		if (mappings != null) {

			// Each property key is an identifier (a role or user name) and its value is a
			// classpath resource path; a non-String key or value fails the cast.
			for (Map.Entry<Object, Object> mapping : mappings.entrySet()) {
				final String identifier = (String) mapping.getKey();
				final String resourceName = (String) mapping.getValue();
				// The resource is looked up through this class's class loader, so the path is
				// relative to the classpath root.
				final URL url = this.getClass().getClassLoader().getResource(resourceName);

				// One missing resource aborts the whole load; mappings read earlier in the loop
				// stay registered.
				if (url == null) {
					throw new QuartetException("Resource not found: " + resourceName);
				}

				try {
					final InputStream resourceStream = url.openStream();

					// The serializer must produce a UserEntitlement, otherwise the cast throws and
					// is reported below as a load error for this resource.
					final UserEntitlement userRole = (UserEntitlement) getSerializer().deserialize(resourceStream);

					// A second mapping for the same identifier replaces the earlier pivot list
					// instead of adding to it.
					this.entitlements.put(identifier, new ArrayList<>(userRole.getPivotEntitlements()));
					// The global entitlement is optional; with none, any global entitlement stored
					// earlier for this identifier is kept.
					if(null != userRole.getGlobalEntitlement()) {
						this.globalEntitlements.put(identifier, userRole.getGlobalEntitlement());
					}
				} catch (Throwable t) {
					t.printStackTrace();
					throw new QuartetException("An error occurred while loading resource " + resourceName, t);
				}
			}
		}
	}

	/**
	 * Get the entitlements (security) associated to a user or its role(s)
	 */
	protected List<IEntitlement> retrieveRoles(String identifier) {
		final List<IEntitlement> rolesForIdentifier = new ArrayList<IEntitlement>();
		
		// The global entitlement is added before the pivot entitlements, so consumers see it first
		// for each identifier.
		if(globalEntitlements.containsKey(identifier)) {
			rolesForIdentifier.add(globalEntitlements.get(identifier));
		}
		
		if(entitlements.containsKey(identifier)) {
			rolesForIdentifier.addAll(entitlements.get(identifier));
		}
		
		return rolesForIdentifier;
	}

	// --------------------------------------------------------------------
	// Getters / Setters
	// --------------------------------------------------------------------

	/**
	 * Getter for the {@link ISerializer} used in {@link #setEntitlement(Properties mappings)} to deserialize the entitlement files.
	 * 
	 * @return a {@link ISerializer} used in {@link #setEntitlement(Properties mappings)} to deserialize the entitlement files.
	 */
	public ISerializer getSerializer() {
		// The serializer is created lazily from the registry on first use, unless one was set
		// explicitly.
		if (serializer == null) {
			serializer = (ISerializer) Registry.create(IJaxbSerializer.class);
		}
		return serializer;
	}

	/**
	 * Setter for the {@link ISerializer} used in {@link #setEntitlement(Properties mappings)} to deserialize the entitlement files.
	 */
	public void setSerializer(ISerializer serializer) {
		this.serializer = serializer;
	}

	@Override
	public List<IEntitlement> retrieveEntitlements(Collection<String> identifiers) {
		List<IEntitlement> roles = new ArrayList<>();

		// Results are concatenated in identifier order, so the order given by the base class is
		// kept; an unknown identifier adds nothing.
		for (String securityRole : identifiers) {
			roles.addAll(retrieveRoles(securityRole));
		}

		return roles;
	}
}
