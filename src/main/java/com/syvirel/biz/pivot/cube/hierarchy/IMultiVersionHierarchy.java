package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.selsaren.util.IRangeUnion;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Versioned hierarchy: writes go through a transaction, commit(epoch) yields an immutable
 * IHierarchyVersion, and discard drops a range of versions. getRange reads data between two
 * transaction ids and returns a plain IHierarchy, not a version.
 */
public interface IMultiVersionHierarchy extends ITransactionalMultiVersion, IHierarchy, IExtendedPluginValue{
	
	
	
    // ////////////////////////////////
    // /// Specific multi version codes ///
    // ////////////////////////////////

    // //////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////// Transaction read

    /**
     * @param transactionFrom
     * @param transactionTo
     * @return an {@link IHierarchy} with data in this range
     */
    IHierarchy getRange(long transactionFrom, long transactionTo);

    /** {@inheritDoc} */
    @Override
    IHierarchyVersion getMostRecentVersion();

    /** {@inheritDoc} */
    @Override
    IHierarchyVersion commit(IEpoch epoch);

    /** {@inheritDoc} */
    @Override
    IHierarchyTransaction getTransaction();

    /** {@inheritDoc} */
    @Override
    IHierarchyTransaction getOrCreateTransaction();

    /**
     * Discards the given range of versions
     *
     * @param range
     */
    void discard(IRangeUnion.Range range);

}
