package com.syvirel.biz.pivot.definitions;

import com.selsaren.store.selection.ISelectionField;

/**
 * A tagging interface for the extended capabilities of
 * {@link IDescriptionWithImports#getValue()} on selection fields.
 */
public interface ISelectionFieldsDescription extends IDescriptionWithImports<ISelectionField> {

}
