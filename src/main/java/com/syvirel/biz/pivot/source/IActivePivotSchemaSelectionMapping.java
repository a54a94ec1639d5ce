package com.syvirel.biz.pivot.source;

import com.selsaren.store.selection.ISelection;

/**
 * Mapping between a sequence of sources and {@link ISelection} listeners.
 * 
 * 
 */
public interface IActivePivotSchemaSelectionMapping extends
		IActivePivotSchemaSourceMapping<ISelection> {
}
