package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IDescriptionWithImports;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.definitions.impl.AUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * 
 * Abstract JAXB adapter to ease the implementation of adapters for imported lists
 * 
 * 
 * @param <ValueType> The unmarshalled type
 * @param <BoundType> The resolved type
 * @param <ToImport> The marshalled type from the imports
 * @param <RootType> The type of the description created by the adapter
 */
public abstract class AImportsAdapter <ValueType extends IDescription, BoundType extends IDescriptionWithImports<ToImport>,ToImport, RootType extends BoundType>
	extends XmlAdapter<ValueType, BoundType> {

	/**
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public BoundType unmarshal(ValueType v) throws Exception {
		// The root is returned before its imports are resolved; its values are only complete once
		// the last import's resolve callback has run.
		RootType measuresDesc = createRoot();		
		addImports(measuresDesc, v);
		return measuresDesc;
	}
	
	/**
	 * Adds the imports of the description to resolve to the new description.
	 * The last import is wrapped so that {@link #afterImportsResolution} runs once it is resolved.
	 * @param importsDescription the new that needs to be completed with the imports
	 * @param descriptionToResolve the description containing the imports
	 */
	protected void addImports(final RootType importsDescription, ValueType descriptionToResolve) {
		// The list is built fresh by the wrapper on each call, so its callbacks share one
		// insertion index only within this call.
		final List<IUnresolvedImport> imports = descriptionToResolve.getUnresolvedImports();
		
		
		if(!imports.isEmpty()) {
			int i = imports.size();
			for(final IUnresolvedImport resource : imports) {
				// Counts down so that only the last import is wrapped; with three imports, the
				// first two are added as is and the third gets the wrapper.
				if(--i > 0) {
					importsDescription.addUnresolvedImport(resource);
				} else {
					final ValueType descriptionHandle = descriptionToResolve;
					importsDescription.addUnresolvedImport(new AUnresolvedImport(resource.getId()) {
						@Override
						public void resolve(Object resolved)
								throws QuartetRuntimeException {
							// The wrapped import must resolve first so that its values are in
							// place before afterImportsResolution reads them.
							resource.resolve(resolved);
							
							// This runs only when the last import resolves, so it assumes imports
							// are resolved in list order.
							afterImportsResolution(importsDescription, descriptionHandle);
						}
					});				
				}
			}
			
		} else {
			// With no imports nothing will call back, so the root is completed at once.
			afterImportsResolution(importsDescription, descriptionToResolve);
		}
	}

	/**
	 * @return the new of which the type is defined by {@link RootType} 
	 */
	protected abstract RootType createRoot();

	/**
	 * When all imports have been resolved, add/modify elements to apply the new description.
	 * @param importDesc the new to udpate
	 * @param descriptionToResolve the description containing the imports that needs to be applied
	 */
	protected abstract void afterImportsResolution(RootType importDesc, ValueType descriptionToResolve);
  
}
