package com.syvirel.biz.pivot.security.impl;

import com.selsaren.logging.MessagesServer;
import com.selsaren.pivot.content.IActivePivotContentService;
import com.selsaren.util.impl.QfsMaps;
import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueAdapter;
import com.syvirel.biz.pivot.context.IUserAuthentication;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.context.impl.UserAuthentication;
import com.syvirel.biz.pivot.security.IAuthorityComparator;
import com.syvirel.biz.pivot.security.IEntitlement;
import com.syvirel.biz.pivot.security.IEntitlementsProvider;
import com.syvirel.biz.pivot.security.IPivotEntitlement;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Context values are stored per user or authority, either globally or per pivot, and are rebuilt
 * into a snapshot on each getContextValues call.
 */
public class ContextValueManager extends AContextValueManager {

	private static Logger logger = MessagesServer.getLogger(ContextValueManager.class);

	/** Authority comparator used by default is the {@link NaturalOrderComparator}. */
	public static IAuthorityComparator DEFAULT_AUTHORITY_COMPARATOR = new AuthorityComparatorAdapter(new NaturalOrderComparator());

	/** Entitlement provider (can be <code>null</code>) */
	protected IEntitlementsProvider entitlementsProvider;

	/** Factory of security facades */
	protected final SecurityFacadeProvider securityFacadeProvider = new SecurityFacadeProvider();

	/** Comparator of the authorities */
	protected IAuthorityComparator authorityComparator;

	/** Maps: user or authority identifier ---> global {@link IContextValue}s */
	protected final ConcurrentMap<String, ConcurrentMap<Class<? extends IContextValue>, IContextValue>> globalContextValues = new ConcurrentHashMap<>();

	/** Maps: user or authority identifier ---> {@link IContextValue}s transient to the session */
	protected final ConcurrentMap<String, ConcurrentMap<ContextValueManagerKey, IContextValue>> transientContextValues = new ConcurrentHashMap<>();

	/** {@link IContextValueAdapter} */
	protected IContextValueAdapter contextValueAdapter;

	/**
	 * The {@link IActivePivotContentService} providing entitlements per authority and pivot.
	 */
	protected IActivePivotContentService cService;

	public ContextValueManager() {
		super();
	}

	public ContextValueManager(long timerPeriod, long lifetime) {
		super(timerPeriod, lifetime);
	}

	/**
	 * Setter for the entitlement provider.
	 *
	 * @param entitlementsProvider
	 *            a {@link IEntitlementsProvider} implementation
	 */
	public void setEntitlementsProvider(IEntitlementsProvider entitlementsProvider) {
		this.entitlementsProvider = entitlementsProvider;
	}

	/**
	 * Setter for {@link #cService}
	 *
	 * @param service
	 *            set the {@link IActivePivotContentService}
	 */
	public void setActivePivotContentService(IActivePivotContentService service) {
		this.cService = service;
	}

	/**
	 * Setter for the authority comparator.
	 *
	 * @param authorityComparator
	 *            the {@link IAuthorityComparator} to set
	 */
	public void setAuthorityComparator(IAuthorityComparator authorityComparator) {
		this.authorityComparator = authorityComparator;
	}

	/** Setter for the {@link ISecurityFacade} singleton */
	public void setSecurityFacade(ISecurityFacade securityFacade) {
		securityFacadeProvider.setSecurityFacade(securityFacade);
	}

	/**
	 * Getter for the {@link ISecurityFacade} singleton
	 *
	 * @return the {@link ISecurityFacade} singleton
	 */
	public ISecurityFacade getSecurityFacade() {
		return securityFacadeProvider.create();
	}


	/** {@inheritDoc} */
	@Override
	public IContextValueAdapter getContextValueAdapter() {
		if (contextValueAdapter == null) {
			// Double-checked lazy creation; the field is not volatile, so another thread may still
			// see it as unset and pass through the synchronized block.
			synchronized (this) {
				if (contextValueAdapter == null) {
					contextValueAdapter = new ContextValueAdapter();
				}
			}

		}
		return contextValueAdapter;
	}

	/** {@inheritDoc} */
	@Override
	public void setContextValueAdapter(IContextValueAdapter contextValueAdapter) {
		this.contextValueAdapter = contextValueAdapter;
	}


	/**
	 * Returns the {@link ISecurityDetails} of the current session.
	 *
	 * @return The {@link ISecurityDetails} of the current user session, or <code>null</code> if there is no security facade
	 */
	public ISecurityDetails snapshotSecurityDetails() {
		final ISecurityFacade facade = getSecurityFacade();
		return facade == null ? null : facade.snapshotSecurityDetails();
	}

	/**
	 * @return the user name
	 */
	protected String getUserName() {
		final ISecurityDetails securityDetails = snapshotSecurityDetails();
		
		if(securityDetails == null){
			return null;
		}
		
		return securityDetails.getUserName();
	}

	/**
	 * This method is called each time a new query or a new message is processed and the security details of the current user session are known.
	 * <p>
	 * By default it gets the entitlements from the entitlements provider (if any).
	 *
	 * @return the {@link IEntitlement}s corresponding to the current user session
	 */
	protected List<IEntitlement> retrieveEntitlements() {
		// Without a provider, only content-service entitlements and stored values contribute.
		if (null == entitlementsProvider) {
			return Collections.emptyList();
		} else {
			return entitlementsProvider.retrieveEntitlements(snapshotSecurityDetails());
		}
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IContextValue> T getContextValue(String pivotId, Class<? extends T> contextInterface) {
		// get the data
		final IContextSnapshot snap = getContextValues(pivotId);
		@SuppressWarnings("unchecked")
		final T value = (T) snap.getContextValues().get(contextInterface);
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public IContextSnapshot getContextValues(String pivotId) {

		// The user name decides whether any security applies; with no user, an empty snapshot is
		// returned.
		final String mainIdentifier = getUserName();
		Map<Class<? extends IContextValue>, IContextValue> contextValues;

		// No user identifier, there is no security in the query!
		if (null == mainIdentifier) {
			contextValues = Collections.emptyMap();
		}
		else {
			contextValues = new HashMap<Class<? extends IContextValue>, IContextValue>();

			// (1) We start with the security context-values from the entitlement provider (if any)
			final List<IEntitlement> entitlements = retrieveEntitlements();
			if (null != entitlements) {
				for (final IEntitlement entitlement : entitlements) {
					// Pivot entitlements for other pivots are skipped; global and other non-pivot
					// entitlements apply to every pivot.
					if (entitlement instanceof IPivotEntitlement && !pivotId.equals(((IPivotEntitlement) entitlement).getId())) {
						continue;
					}
					if(entitlement.getContexts() == null) {
						continue;
					}
					for (final IContextValue value : entitlement.getContexts()) {
						ContextUtils.addToContext(value.getContextInterface(), value, contextValues, contextValues);
					}
				}
			}

			// (2) The roles are then sorted and the context are merged but
			// for the subcubes which are intersected. The security details have
			// to
			// be retrieved by a security facade here so that we are sure the
			// Authentication object is up-to-date.
			final ISecurityDetails securityDetails = snapshotSecurityDetails();
			final List<String> authorities = getAuthorities(securityDetails);
			// Authorities are visited lowest to highest precedence, with the user name last, so
			// later entries are merged over earlier ones.
			for (final String authority : authorities) {

				// get the entitlement from the content service and merge.
				IEntitlement entitlement;

				if (null != cService) {
					entitlement = cService.getEntitlement(authority, pivotId);
					if (null != entitlement) {
						// Unlike the provider loop above, these contexts are not checked for null.
						for (final IContextValue value : entitlement.getContexts()) {
							ContextUtils.addToContext(value.getContextInterface(), value, contextValues, contextValues);
						}
					}
				}

				final Map<Class<? extends IContextValue>, IContextValue> global = globalContextValues.get(authority);
				if (null != global) {
					// Global values are merged with mergeIntersectable, which may replace the map
					// instance; later steps write into the returned map.
					contextValues = ContextUtils.mergeIntersectable(contextValues, global);
				}

				// get the transient context-values and merge.
				mergeContextValue(pivotId, transientContextValues.get(authority), contextValues);
			}
			// (3) also put the user Id by default
			contextValues.put(IUserAuthentication.class, new UserAuthentication(securityDetails.getUserName()));
		}

		return new ContextSnapshot(contextValues);
	}

	/**
	 * Sort the roles.
	 *
	 * @param securityDetails
	 *            The granted Authorities
	 * @return the authorities in the comparator expected order.
	 */
	protected List<String> getAuthorities(final ISecurityDetails securityDetails) {

		final List<String> authorities = new ArrayList<>();
		final Set<String> tmp = securityDetails.getGrantedAuthorities();
		if(null != tmp) {
			authorities.addAll(tmp);

			// define the default authority comparator if necessary
			if (null == authorityComparator) {
				// A missing comparator is only replaced on first use, and the default is then kept
				// for later calls.
				logger.severe("The comparator used to define the precedence of the authorities is not defined. They will be sorted alphabetically.");
				setAuthorityComparator(DEFAULT_AUTHORITY_COMPARATOR);
			}
			// sort the roles.
			Collections.sort(authorities, authorityComparator);
		}

		// add the user name as the highest priority role
		authorities.add(securityDetails.getUserName());
		return authorities;
	}

	/**
	 * Once all authentication context-values have been merged into sink, mergeContextValue the transient context-values into the given sink.
	 *
	 * @param pivotId
	 * @param source
	 * @param sink
	 */
	@SuppressWarnings("unchecked")
	protected void mergeContextValue(String pivotId, Map<ContextValueManagerKey, IContextValue> source, Map<Class<? extends IContextValue>, IContextValue> sink) {

		if (source == null) {
			return;
		}

		if (sink == null) {
			throw new IllegalArgumentException("The parameter 'sink' should be not null");
		}

		if (pivotId == null) {
			throw new IllegalArgumentException("The parameter 'pivotId' should be not null");
		}

		for (Map.Entry<ContextValueManagerKey, IContextValue> contextEntry : source.entrySet()) {

			// Only entries whose key matches the requested pivot are merged; other pivots'
			// transient values are ignored.
			if (pivotId.equals(contextEntry.getKey().pivotId)) {

				Class<? extends IContextValue> key = contextEntry.getKey().implementation;

				final IContextValue previous = sink.get(key);
				final IContextValue newValue = contextEntry.getValue();
				final IContextValue toPut;
				if (null == previous) {
					// no previously defined context value, just add it.
					toPut = newValue;
				}
				else {
					// Intersectable values narrow what was already merged, so a higher-precedence
					// identifier can only restrict an intersectable value, never widen it.
					if (IIntersectable.class.isAssignableFrom(key)) {
						// intersectable security context-value
						toPut = (IContextValue) ((IIntersectable) newValue).intersect(previous);
					}
					else {
						// non intersectable security context-value: in this case
						// there should be no previously defined security context-value
						// but if this situation occurs, then we use the new one.
						
						toPut = newValue;
						
						// log warning!
						logger.log(Level.WARNING, "WARNING_CONTEXTINTERFACE_UNICITY", new Object[] {contextEntry.getValue().getContextInterface(), pivotId});

					}
				}

				sink.put(contextEntry.getKey().implementation, toPut);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setContextValue(String pivotId, IContextValue contextValue) {
		if (pivotId == null) {
			throw new QuartetRuntimeException("The field 'pivotId' should be not null");
		}
		final String identifier = getUserName();
		// Without an authenticated user the call is silently ignored rather than rejected.
		if (identifier != null) {
			setContextValue(identifier, pivotId, contextValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setGlobalContextValue(IContextValue contextValue) {
		final String identifier = getUserName();
		if (identifier != null) {
			// A null pivot id routes the value to the global store.
			setContextValue(identifier, null, contextValue);
		}
	}

	// ---------------------------------------------
	// Raw methods
	// ---------------------------------------------

	/**
	 * Get an existing context value
	 *
	 * @param identifier
	 *            the user name
	 * @param pivotId
	 *            if <code>null</code>, consider a global contextValue
	 * @param contextValueInterface
	 * @return the context value, or <code>null</code> if none is defined
	 */
	@Override
	public <T extends IContextValue> T getContextValue(final String identifier, final String pivotId, final Class<? extends T> contextValueInterface) {
		if (null != pivotId) {
			// A non-null pivot id builds a key, so both parts of the key must be non-null or the
			// constructor throws.
			return (T) getContextValue(identifier, new ContextValueManagerKey(pivotId, contextValueInterface), transientContextValues);
		}

		return getContextValue(identifier, contextValueInterface, globalContextValues);
	}

	private static <T extends IContextValue, K> T getContextValue(final String identifier, final K key, final ConcurrentMap<String, ConcurrentMap<K, IContextValue>> mapMap) {
		final ConcurrentMap<K, IContextValue> map = mapMap.get(identifier);
		if (null == map) {
			return null;
		}
		return (T) map.get(key);
	}

	/**
	 * Set a context value
	 *
	 * @param identifier
	 *            the user name
	 * @param pivotId
	 *            if <code>null</code>, consider a global contextValue
	 * @param value
	 *            the context value, must not be <code>null</code>
	 */
	@Override
	public <T extends IContextValue> void setContextValue(String identifier, String pivotId, T value) {
		if (null == value) {
			throw new IllegalArgumentException("The context value cannot be null. identifier: " + identifier);
		}

		// Values are keyed by their context interface, so setting a second value of the same
		// interface replaces the first.
		final Class<? extends IContextValue> implementation = value.getContextInterface();
		if (null != pivotId) {
			final ContextValueManagerKey key = new ContextValueManagerKey(pivotId, implementation);
			QfsMaps.put(identifier, key, value, transientContextValues, ConcurrentHashMap::new);
		}
		else {
			QfsMaps.put(identifier, implementation, value, globalContextValues, ConcurrentHashMap::new);
		}
	}

	/**
	 * Remove an existing context value
	 *
	 * @param identifier
	 * @param pivotId
	 *            if <code>null</code>, consider a global contextValue
	 * @param contextValueInterface
	 */
	@Override
	public void removeContextValue(final String identifier, final String pivotId, final Class<? extends IContextValue> contextValueInterface) {
		if (null != pivotId) {
			final ContextValueManagerKey key = new ContextValueManagerKey(pivotId, contextValueInterface);
			QfsMaps.remove(identifier, key, transientContextValues);
		}
		else {
			QfsMaps.remove(identifier, contextValueInterface, globalContextValues);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeContextValue(String pivotId, Class<? extends IContextValue> contextInterface) {
		if (pivotId == null) {
			throw new QuartetRuntimeException("The field 'pivotId' should be not null");
		}

		final String identifier = getUserName();
		if (identifier != null) {
			removeContextValue(identifier, pivotId, contextInterface);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeGlobalContextValue(Class<? extends IContextValue> contextInterface) {
		final String identifier = getUserName();
		if (identifier != null) {
			removeContextValue(identifier, null, contextInterface);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void clearContextValue(String pivotId) {
		final String identifier = getUserName();
		if (identifier != null) {

			Map<ContextValueManagerKey, IContextValue> contextValues = transientContextValues.get(identifier);
			if (contextValues == null) {
				return;
			}
			
			// remove all context value associated with the given pivot identifier
			// this structure not being optimal, we have to loop on all the entry
			
			final Set<ContextValueManagerKey> keysToRemove = new HashSet<ContextValueManagerKey>();
			
			for(ContextValueManagerKey contextValueKey : contextValues.keySet()) {
				// Matching keys are collected first and removed afterwards instead of being
				// removed during the scan.
				if(contextValueKey.pivotId.equals(pivotId)) {
					keysToRemove.add(contextValueKey);
				}
			}
			
			for(ContextValueManagerKey keyToRemove : keysToRemove) {
				contextValues.remove(keyToRemove);
			}
			
		}
	}

	/** {@inheritDoc} */
	@Override
	public void clearGlobalContextValue() {
		// This clears the global values of the current user only.
		final String identifier = getUserName();
		if (identifier != null) {
			globalContextValues.remove(identifier);
		}
	}

}
