package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.io.Externalizable;

/**
 * Dedicated transporter which gives an access to the data to
 * recreate a {@link IScopedCellSet cell set}.
 * 
 * @see IAggregatesRetrievalResult
 */
public interface IAggregatesRetrievalResultTransporter extends Externalizable {

	/**
	 * Rebuilds the transported result with its name, scope, measures and location translator;
	 * usePrimitives chooses the primitive storage form.
	 */
	IAggregatesRetrievalResult createResult(String name, IScopeLocation resultScope, IMeasuresProvider measuresProvider,
			boolean usePrimitives, ILocationTranslator translator);

	/**
	 * Scope of the transported result.
	 */
	ILocation getScope();
}
