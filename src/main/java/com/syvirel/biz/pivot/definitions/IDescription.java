package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Serializable;
import java.util.List;

/**
 * Description
 * 
 */
public interface IDescription extends Serializable {

	/**
	 * Validates the current description of the pivot.
	 * 
	 * <p>
	 * Validation is usually done manually in {@link #validate(Object... arguments)} with simple tests but can also rely
	 * on JSR-303 bean validation in some custom scenario (like in {@link ICalculatedMemberDescription}).
	 * </p>
	 * 
	 * <p>
	 * Sub-fields/attributes/field descriptions (e.g. the measure description within the cube description) are also
	 * validated. If so, arguments are passed on to sub-fields.
	 * </p>
	 * 
	 * @param arguments The arguments are usually a {@link Set} of {@link ActivePivotDescription} that are the parent of
	 *          the description calling this method (or the parents of its parents). If the {@link Set} is empty, the
	 *          description validates all it can without going deeper in the hierarchy. If not, it also validates those
	 *          parents and respects their constraints (e.g. a PostProcessor that is already there needs to be in the
	 *          cube).
	 * @throws QuartetRuntimeException Throws an exception is there are some constraints errors.
	 */
	void validate(Object... arguments) throws QuartetRuntimeException;

	/**
	 * @return the {@link IPluginsDefinition plugin} {@link IUnresolvedImport}
	 */
	List<IUnresolvedImport> getUnresolvedImports();

}
