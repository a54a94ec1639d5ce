package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.pivot.mdx.IExecutor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IDropStatement;

import java.util.Properties;

/**
 * Executes DROP MEMBER, DROP SET and DROP KPI: the element is removed from the MDX context of
 * the sessions of the cube when a context value manager is given, from the context of the cube
 * otherwise.
 */
public class BasicDropExecutor implements IExecutor<Object> {

	protected final ICatalog catalog;

	protected final IDropStatement statement;

	protected final String mdx;

	protected final IContextValueManager contextValueManager;

	protected final Properties properties;

	/**
	 * @param catalog the cubes
	 * @param statement the drop statement
	 * @param mdx its text
	 * @param contextValueManager the manager of the session context values (null to change the
	 *        context of the cube itself)
	 * @param properties properties of the query (may be null)
	 */
	public BasicDropExecutor(ICatalog catalog, IDropStatement statement, String mdx, IContextValueManager contextValueManager,
			Properties properties) {
		this.catalog = catalog;
		this.statement = statement;
		this.mdx = mdx;
		this.contextValueManager = contextValueManager;
		this.properties = properties;
	}

	@Override
	public void execute() throws MdxException {
		final String cube = statement.getCubeName();
		final IMultiVersionActivePivot pivot = MdxUtil.getPivot(catalog, cube);
		final String name = statement.getElementName();
		// With a manager, removal is left to it for this cube's id, and the cube's own context is
		// not changed.
		if (contextValueManager != null) {
			try {
				contextValueManager.dropElement(pivot.getId(), name, statement.getDropType());
			} catch (RuntimeException e) {
				throw new MdxException("Can not drop " + statement.getDropType() + " " + name + ": " + e.getMessage(), e);
			}
			return;
		}
		final IMdxContext ctx = pivot.getContext().get(IMdxContext.class);
		final boolean removed;
		if (ctx == null) {
			removed = false;
		} else if ("member".equals(statement.getDropType())) {
			removed = MdxContextUtil.removeCalculatedMember(ctx, name);
		} else if ("set".equals(statement.getDropType())) {
			removed = MdxContextUtil.removeNamedSet(ctx, name);
		} else {
			removed = MdxContextUtil.removeKpi(ctx, name);
		}
		// A cube with no context counts as not having the element.
		if (!removed) {
			throw new MdxException("The cube " + cube + " has no " + statement.getDropType() + " " + name);
		}
		// Stored back after the removal.
		pivot.getContext().set(IMdxContext.class, ctx);
	}

	@Override
	public Object getResult() {
		return null;
	}

}
