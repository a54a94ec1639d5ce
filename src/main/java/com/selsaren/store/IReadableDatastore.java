package com.selsaren.store;

import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IFavoredCompositeSelection;
import com.selsaren.store.selection.impl.ATransactionPublishingScheduler;

import java.util.Set;

/**
 * A datastore as read: its schema, its versions per branch, and the selections registered in it.
 *
 */
public interface IReadableDatastore {

	/** @return the metadata of the schema */
	IDatastoreSchemaMetadata getSchemaMetadata();

	/** @return the manager of the epochs of the datastore */
	IEpochManager getEpochManager();

	/** @return a creator of epochs following the datastore's epoch ids */
	IEpochCreator getEpochCreator();

	/** @return the version of the greatest epoch, whatever its branch */
	IDatastoreVersion getMostRecentVersion();

	/** @return the head of the master branch */
	IDatastoreVersion getHead();

	/**
	 * @param branch a branch
	 * @return the head of the branch
	 * @throws com.selsaren.multiversion.UnknownBranchException if there is no such branch
	 */
	IDatastoreVersion getHead(String branch);

	/**
	 * @param branch a branch
	 * @param epochId an epoch id
	 * @return the latest version of the branch whose epoch is not after the given one
	 * @throws com.selsaren.multiversion.UnknownBranchException if there is no such branch
	 * @throws com.selsaren.multiversion.AbandonedEpochException if that version is no longer kept
	 */
	IDatastoreVersion getVersion(String branch, long epochId);

	/** @return the names of the branches */
	Set<String> getBranches();

	/**
	 * Registers a selection whose listeners receive the changes of each commit.
	 *
	 * @param selection the selection
	 * @param scheduler plans how the changes are published
	 * @return the registered selection
	 */
	IContinuousCompositeSelection register(IFavoredCompositeSelection selection, ATransactionPublishingScheduler scheduler);

}
