/*
 * Holds the summary of one committed schema transaction: its id, epoch, properties, contribution
 * and removal counts and the per-pivot transaction infos, read back through getters. The fields
 * are final, and the commit time is stamped at construction rather than passed in.
 */
package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.List;
import java.util.Properties;

/**
 * Default implementation of {@link IActivePivotSchemaTransactionInfo}.
 *
 */
public class SchemaTransactionInfo implements IActivePivotSchemaTransactionInfo {

	protected final long id;
	protected final IEpoch epoch;
	protected final Properties properties;
	protected final int contributionCount;
	protected final int removalCount;
	protected final List<IActivePivotTransactionInfo> activePivotsTransactionInfo;
	protected final long commitTime;

	public SchemaTransactionInfo(
		long id,
		IEpoch epoch,
		Properties properties,
		int contributionCount,
		int removalCount,
		List<IActivePivotTransactionInfo> activePivotsTransactionInfo) {
		super();
		this.id = id;
		this.epoch = epoch;
		this.properties = properties;
		this.contributionCount = contributionCount;
		this.removalCount = removalCount;
		// The list is stored by reference, not copied, so later changes made by the caller through
		// their own reference show up in getActivePivotsTransactionInfo.
		this.activePivotsTransactionInfo = activePivotsTransactionInfo;

		// The wall-clock milliseconds when this object is created; callers cannot supply or change
		// it.
		commitTime = System.currentTimeMillis();
	}

	@Override
	public long getId() {
		return id;
	}

	public IEpoch getEpoch() {
		return epoch;
	}

	public Properties getProperties() {
		return properties;
	}

	public List<IActivePivotTransactionInfo> getActivePivotsTransactionInfo() {
		return activePivotsTransactionInfo;
	}


	public long getCommitTime() {
		return commitTime;
	}

	@Override
	public int getContributionCount() {
		return contributionCount;
	}

	@Override
	public int getRemovalCount() {
		return removalCount;
	}
}
