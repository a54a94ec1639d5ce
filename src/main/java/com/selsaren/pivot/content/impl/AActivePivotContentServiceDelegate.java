/*
 * Forwards every IActivePivotContentService operation to a wrapped service supplied at
 * construction, and returns its results unchanged. A subclass can override selected methods and
 * leave the rest forwarded. The only state is the final delegate reference. Lifecycle calls (init,
 * close) and all permission, description, context-value, calculated-member and KPI operations
 * reach the same delegate, so any required call order is the delegate's own.
 */
package com.selsaren.pivot.content.impl;

import com.selsaren.content.service.IPrefixedContentService;
import com.selsaren.pivot.content.IActivePivotContentService;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IMdxElementDescription;
import com.syvirel.biz.pivot.security.IPivotEntitlement;

import java.util.List;
import java.util.Map;

/**
 * Abstract {@link IActivePivotContentService} implementation that delegates
 * everything to a given content service.
 *
 */
public abstract class AActivePivotContentServiceDelegate implements IActivePivotContentService {

	/** The delegate */
	protected final IActivePivotContentService delegate;

	/**
	 * Constructor.
	 * 
	 * @param delegate Delegate
	 */
	public AActivePivotContentServiceDelegate(IActivePivotContentService delegate) {
		// There is no null check, so a null delegate only shows up as a NullPointerException on
		// the first forwarded call.
		this.delegate = delegate;
	}

	@Override
	public void init() {
		// The wrapper holds no resources of its own; initialization is entirely the delegate's.
		delegate.init();
	}

	@Override
	public <D extends IDescription> D getDescription(String path) {
		// The cast is unchecked because of erasure, so the caller chooses D. A mismatch surfaces
		// as a ClassCastException where the result is used as D, not here.
		return (D) delegate.getDescription(path);
	}

	@Override
	public String getDescriptionAsString(String path) {
		return delegate.getDescriptionAsString(path);
	}

	@Override
	public void setDescription(String path, String contentAsString, String owner, String reader) {
		// Owner and reader strings pass through untouched; their meaning and format are defined by
		// the delegate.
		delegate.setDescription(path, contentAsString, owner, reader);
	}

	@Override
	public void removeAllDescriptions() {
		delegate.removeAllDescriptions();
	}

	@Override
	public IPivotEntitlement getEntitlement(String role, String pivotId) {
		return delegate.getEntitlement(role, pivotId);
	}

	@Override
	public void setContextValue(String owner, String role, String pivotId, IContextValue value) {
		delegate.setContextValue(owner, role, pivotId, value);
	}

	@Override
	public <T extends IContextValue> T getContextValue(String role, String pivotId, Class<T> type) {
		// The class token is passed on so the delegate decides which stored context value matches
		// the requested type.
		return delegate.getContextValue(role, pivotId, type);
	}

	@Override
	public void changeContextValuesDirectoryPermissions(String owner, String reader) {
		delegate.changeContextValuesDirectoryPermissions(owner, reader);
	}

	@Override
	public void removeContextValue(String role, String pivotId, Class<? extends IContextValue> type) {
		delegate.removeContextValue(role, pivotId, type);
	}

	@Override
	public Map<String, Map<String, List<IContextValue>>> getPivotContextValues() {
		// The nested map comes straight from the delegate; this wrapper neither copies nor filters
		// it.
		return delegate.getPivotContextValues();
	}

	@Override
	public Map<String, List<IContextValue>> getGlobalContextValues() {
		return delegate.getGlobalContextValues();
	}

	@Override
	public void removeAllContextValues() {
		delegate.removeAllContextValues();
	}

	@Override
	public void createMdxElement(String pivotId, IMdxElementDescription description, String owner, String reader) {
		// Both create and put forward identical arguments; how they differ when the element
		// already exists is up to the delegate.
		delegate.createMdxElement(pivotId, description, owner, reader);
	}

	@Override
	public void putMdxElement(String pivotId, IMdxElementDescription description, String owner, String reader) {
		delegate.putMdxElement(pivotId, description, owner, reader);
	}

	@Override
	public IDescriptionWithPermissions<ICalculatedMemberDescription> getCalculatedMember(String pivotId,
			String uniqueName) {
		// A missing member yields whatever the delegate returns; there is no fallback here.
		return delegate.getCalculatedMember(pivotId, uniqueName);
	}

	@Override
	public List<IDescriptionWithPermissions<ICalculatedMemberDescription>> getCalculatedMembers(String pivotId) {
		return delegate.getCalculatedMembers(pivotId);
	}

	@Override
	public void changeCalculatedMemberPermissions(String pivotId, String name, String owner, String reader) {
		delegate.changeCalculatedMemberPermissions(pivotId, name, owner, reader);
	}

	@Override
	public void changeKpiDirectoryPermissions(String owner, String reader) {
		delegate.changeKpiDirectoryPermissions(owner, reader);
	}

	@Override
	public void removeCalculatedMember(String pivotId, String name) {
		delegate.removeCalculatedMember(pivotId, name);
	}

	@Override
	public void changeCalculatedMembersDirectoryPermissions(String owner, String reader) {
		delegate.changeCalculatedMembersDirectoryPermissions(owner, reader);
	}

	@Override
	public IDescriptionWithPermissions<IKpiDescription> getKpi(String pivotId, String name) {
		return delegate.getKpi(pivotId, name);
	}

	@Override
	public List<IDescriptionWithPermissions<IKpiDescription>> getKpis(String pivotId) {
		return delegate.getKpis(pivotId);
	}

	@Override
	public void changeKpiPermissions(String pivotId, String name, String owner, String reader) {
		delegate.changeKpiPermissions(pivotId, name, owner, reader);
	}

	@Override
	public IPrefixedContentService getContentService() {
		// Callers that use the returned content service talk to it directly, bypassing any
		// overrides a subclass adds to this wrapper.
		return delegate.getContentService();
	}

	@Override
	public void close() {
		// Closing the wrapper closes the delegate, so a delegate shared with other wrappers is
		// closed for them too.
		delegate.close();
	}
}
