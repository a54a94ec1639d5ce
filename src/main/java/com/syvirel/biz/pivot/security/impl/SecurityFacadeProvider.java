/*
 * Supplies the ISecurityFacade through ASingletonFactory, taking its factory from the Registry's
 * type factory for ISecurityFacade. A setter also lets a facade be installed directly.
 */
package com.syvirel.biz.pivot.security.impl;

import com.selsaren.logging.MessagesServer;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.types.IFactory;
import com.syvirel.fwk.types.impl.ASingletonFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Auxiliary class that provide the security facade.
 */
public class SecurityFacadeProvider extends ASingletonFactory<ISecurityFacade> {

	/**
	 * Class logger
	 */
	private static Logger logger = MessagesServer.getLogger(SecurityFacadeProvider.class);

	/** {@inheritDoc} */
	@Override
	protected IFactory<? extends ISecurityFacade> getFactory() {
		final IFactory<? extends ISecurityFacade> factory = Registry.getRegistry().getTypeFactory(ISecurityFacade.class);
		if (factory == null) {
			// A missing factory is only logged, and null is returned to the caller.
			logger.log(Level.WARNING, "There is no security facade installed (" + ISecurityFacade.class + ")");
		}
		return factory;
	}

	/** Setter for the {@link ISecurityFacade} singleton */
	public void setSecurityFacade(ISecurityFacade securityFacade) {
		// Assigns the inherited INSTANCE field directly rather than going through getFactory.
		INSTANCE = securityFacade;
	}
}
