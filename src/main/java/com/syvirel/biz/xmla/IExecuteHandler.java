package com.syvirel.biz.xmla;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.fwk.types.IExtendedPluginValue;

public interface IExecuteHandler extends IExtendedPluginValue {

	/**
	 * Relies on the context value manager and ActivePivot manager set below, so inject both before
	 * the first call.
	 */
	IResultSet execute(IExecute request, IXmlaContext context);

	/** Context value manager to secure the query */
	void setContextValueManager(IContextValueManager contextValueManager);

	/** ActivePivot manager to retrieve the selected cubes */
	void setActivePivotManager(IActivePivotManager activePivotManager);
}
