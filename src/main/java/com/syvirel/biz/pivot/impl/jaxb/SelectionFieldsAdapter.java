/*
 * Converts a description of selection fields with imports to and from SelectionFieldsWrapper.
 * Unmarshalling and import handling come from ABasicImportsAdapter; createRoot supplies the empty
 * SelectionFieldsDescription that it fills.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.impl.SelectionField;
import com.syvirel.biz.pivot.definitions.IDescriptionWithImports;
import com.syvirel.biz.pivot.definitions.impl.ADescriptionWithImports;
import com.syvirel.biz.pivot.definitions.impl.SelectionFieldsDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic JAXB adapter for parsing XML representations of {@link ISelectionField}
 * and creating the corresponding {@link SelectionFieldsDescription}.
 */
public class SelectionFieldsAdapter extends ABasicImportsAdapter<SelectionFieldsWrapper, ISelectionField> {


	@Override
	public SelectionFieldsWrapper marshal(IDescriptionWithImports<ISelectionField> v) throws Exception {
		// Wraps each selection field of the description
		SelectionFieldsWrapper wrapper = new SelectionFieldsWrapper();

		List<SelectionField> fields = new ArrayList<SelectionField>(v.getValues().size());
		for (ISelectionField dim :v.getValues()){
			// Every value must be a SelectionField, or the cast throws ClassCastException.
			fields.add((SelectionField)dim);
		}

		// setFields copies the list into the wrapper; no import resources are set, so only the
		// fields are written.
		wrapper.setFields(fields);
		return wrapper;
	}


	@Override
	protected ADescriptionWithImports<ISelectionField> createRoot() {
		return (ADescriptionWithImports)(new SelectionFieldsDescription());
	}

}
