package com.syvirel.tech.streaming.sharing;

import com.syvirel.fwk.query.IContinuouslyQueryable;

import java.io.Serializable;

/**
 * Identifies what a stream follows. Streams with equal identifiers share one stream node, which
 * runs the query once for all of them.
 */
public interface IStreamIdentifier extends Serializable {

	/** @return the component the identified streams query continuously */
	IContinuouslyQueryable getContinuouslyQueryable();
}
