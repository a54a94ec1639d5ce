package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.definitions.impl.AUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract wrapper adding imports support
 */
public abstract class AImportsWrapper <T> implements IDescription {

	private static final long serialVersionUID = -1025252224069293272L;
	
	/** Resources to import */
	protected List<ImportedResource> resources = new ArrayList<ImportedResource>();
	/** Already imported */
	protected List<T> imported = new ArrayList<T>();

	/**
	 * Does not do anything
	 */
	public void validate(Object... parameters) throws QuartetRuntimeException {
		// does nothing
	}

	/**
	 * Generate the list from {@link AUnresolvedImport}
	 * @see com.syvirel.biz.pivot.definitions.IDescription#getUnresolvedImports()
	 */
	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// Builds a new list with new callbacks on each call; calling it twice gives two
		// independent insertion counters.
		List<IUnresolvedImport> toImport = new ArrayList<IUnresolvedImport>();
		
		// Shared insertion position so that resolved imports keep the declaration order
		final int[] insertIndex = new int[] {0};
		for(final ImportedResource res : resources) {
			toImport.add(new AUnresolvedImport(res.resourceName) {
				
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public void resolve(Object resolved)
						throws QuartetRuntimeException {
					if (resolved instanceof AImportsWrapper<?>) {
						final List<T> newImports = (List<T>) ((AImportsWrapper) resolved).getImported();
						// Imported values go in ahead of the inline ones while keeping declaration
						// order; with inline [x] and imports giving [a, b] then [c], the result is
						// [a, b, c, x].
						imported.addAll(insertIndex[0], newImports);
						insertIndex[0] += newImports.size();
					} else {
						// A resolved value that is not a wrapper is taken as a single element of
						// type T; the cast is unchecked, so a wrong type surfaces only when the
						// value is read.
						imported.add(insertIndex[0], (T) resolved);
						insertIndex[0]++;
					}
				}
			});
		}

		return toImport;
	}
	
	/**
	 * @return the imported values
	 */
	public List<T> getImported() {
		// Returns the live list, not a copy, so callers see and can change later insertions.
		return imported;
	}
	
	/**
	 * @return the {@link List} of {@link ImportedResource}
	 */
	public abstract List<ImportedResource> getResources();
	
	/**
	 * Set the imported resources
	 * @param resources the resources imported
	 */
	public void setResources(List<ImportedResource> resources) {
		this.resources = resources;
	}
}
