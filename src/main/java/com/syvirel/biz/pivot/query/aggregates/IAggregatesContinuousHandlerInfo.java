package com.syvirel.biz.pivot.query.aggregates;

/**
 * Information objects representing an {@link IAggregatesContinuousHandler}.
 * This API is for internal uses : it is public for maintenance and testability purposes.
 * <ul>
 * <li>Not mean to be called from a vendor/integrator
 * <li> DO NOT USE this class
 * </ul>
 * <p>
 * An info should only provide the minimal information needed to reconstruct the original object,
 * and should be comparable in a light way (without instantiating any object, when possible).
 */
@SuppressWarnings("javadoc")
public interface IAggregatesContinuousHandlerInfo {

	/**
	 * Plugin key used by the registry to rebuild the handler from this info.
	 */
	String getPluginKey();

	/**
	 * Key of the stream the rebuilt handler listens on; with the plugin key, it lets two infos be
	 * compared without building a handler.
	 */
	String getStreamKey();
}
