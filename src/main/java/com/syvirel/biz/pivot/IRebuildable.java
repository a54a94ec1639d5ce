package com.syvirel.biz.pivot;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IVersion;

/**
 * Interface implemented by any object that can be rebuilt according to the
 * current state of some of its internal parameters.<br>
 * This interface should further be augmented and used by {@link IVersion}
 * and particularly if the version does not have any parent and ancestor version.
 *
 * @param <V> The type of the object
 */
public interface IRebuildable<V extends IVersion> {

	/**
	 * Build a new object of the same genre as this one
	 *
	 * @param cleaner The cleaner print.
	 * @return a new obeject of the same genre as this one
	 */
	V rebuild(CancellableCountedCompleter<?> cleaner);

}
