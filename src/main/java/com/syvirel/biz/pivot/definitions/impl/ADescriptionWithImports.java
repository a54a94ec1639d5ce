package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IDescriptionWithImports;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class of the descriptions that hold a list of values, some of which may come from
 * imported resources that are resolved later.
 *
 * @param <T> the type of the held values
 */
@XmlTransient
public abstract class ADescriptionWithImports<T> implements IDescriptionWithImports<T> {
	private static final long serialVersionUID = 2873402781395327735L;

	/** The values of this description. */
	protected List<T> values = new ArrayList<T>();

	/** The imports that still wait for their resolution. */
	protected List<IUnresolvedImport> unresolvedImports = new ArrayList<IUnresolvedImport>();

	/** Builds an empty description. */
	public ADescriptionWithImports() {
	}

	@Override
	public List<T> getValues() {
		// The live list is returned, so a caller that changes it changes this description.
		return values;
	}

	@Override
	public void addValues(Collection<? extends T> values) {
		// The list is replaced by a copy first, so a list given at construction is never changed.
		final List<T> newValues = new ArrayList<T>(this.values == null ? 0 : this.values.size() + values.size());
		if (this.values != null) {
			newValues.addAll(this.values);
		}
		newValues.addAll(values);
		// The field now points to a new list, so a list obtained earlier from getValues no longer
		// sees later additions.
		this.values = newValues;
	}

	@Override
	public void addUnresolvedImport(IUnresolvedImport unresolvedImport) {
		// Neither null nor duplicates are rejected; every import given is kept in order.
		unresolvedImports.add(unresolvedImport);
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return unresolvedImports;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Each value that is itself a description validates with the same arguments.
		if (values != null) {
			// Values that are not descriptions, including null values, are skipped because
			// instanceof is false for them.
			for (T value : values) {
				if (value instanceof com.syvirel.biz.pivot.definitions.IDescription) {
					((com.syvirel.biz.pivot.definitions.IDescription) value).validate(arguments);
				}
			}
		}
	}

	@Override
	public String toString() {
		// The unresolved imports are left out of the text.
		return getClass().getSimpleName() + " [values=" + values + "]";
	}
}
