package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IDescriptionWithImports;
import com.syvirel.biz.pivot.definitions.impl.ADescriptionWithImports;

/**
 * <p>Helper class that should be extended when the description to build from JAXB has no parameter other than
 * a list of {@link ToImport}</p>
 * 
 *
 * @param <Wrapper> the wrapper representing the current description
 * @param <ToImport> the type of the imported values
 */
public abstract class ABasicImportsAdapter <Wrapper extends AImportsWrapper<? extends ToImport>,ToImport>
	extends AImportsAdapter<Wrapper, IDescriptionWithImports<ToImport>, ToImport, ADescriptionWithImports<ToImport>> {

	/**
	 * Simply add imported values to the description
	 */
	@Override
	protected void afterImportsResolution(ADescriptionWithImports<ToImport> importDesc, Wrapper wrapper) {
		// Values are appended in the order the wrapper holds them, which for a wrapper with
		// imports is the resolved imports first, then any inline values declared after them.
		importDesc.addValues(wrapper.getImported());
	}

}
