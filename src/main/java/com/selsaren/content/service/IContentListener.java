package com.selsaren.content.service;

import com.selsaren.content.service.impl.ContentUpdate;

import java.util.List;

/**
 * Listens to the changes under a path of the content service.
 *
 */
public interface IContentListener {

	/**
	 * Called when the listener is registered.
	 *
	 * @param id the id of the registration
	 */
	void onConnection(String id);

	/** Called when the listener is unregistered */
	void onDisconnection();

	/**
	 * Called after each change under the listened path.
	 *
	 * @param updates the changes
	 */
	void onContentUpdates(List<? extends ContentUpdate> updates);

}
