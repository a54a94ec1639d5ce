package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.Set;

/**
 *          <p>
 *          Versioned instance of {@link BitmapAggregateProviderBase}.
 *          <p>
 *          Provides access of the point indices and aggregates in a consistent (isolated) view, with respect to the transactions.
 */
public class BitmapAggregateProviderVersion extends AAggregateProviderVersion<BitmapAggregateProviderVersion, BitmapAggregateProviderBase, BitmapAggregateProviderTransaction> implements IPointAggregateStore {
  /**
   * Mapping between the point index and the rows of the aggregate table.
   */
  protected final ISquashableIntegerArrayVersion pointToAggregateMapping;
  /**
   * The size of the aggregate store of the base when this version was created.
   */
  protected final int size;

  /**
   * Whether this version has been discarded.
   * <p>
   * Used to protect against some access to already-freed resources (detection is not guaranteed).
   */
  protected volatile boolean isDiscarded = false;

  /**
   * Constructs a new instance of {@link BitmapAggregateProviderVersion} with a mapping between the available
   * locations and the rows of the aggregate tables which are valid in the input epoch.
   *
   * @param epoch
   * @param base
   */
  public BitmapAggregateProviderVersion(IEpoch epoch, BitmapAggregateProviderBase base) {
    super(epoch, base);

    // Captured once, so later growth of the base aggregate store does not change the size this
    // version reports.
    this.size = base.aggregateStoreSize;
    this.pointToAggregateMapping = (ISquashableIntegerArrayVersion) base.pointToAggregateMapping.getMostRecentVersion();
    // The mapping may not be newer than this version's epoch; otherwise this version would expose
    // rows written by a later transaction.
    if (pointToAggregateMapping.getEpochId() > epoch.getId()) {
      throw new IllegalStateException("Provider version=" + epoch + ", mapping version=" + pointToAggregateMapping.getEpochId());
    }
  }

  /**
   * Creates a new version but using a newly created base range provider as the data source.
   *
   * @param oldV
   * @param newBase
   * @param newPointToAggregateMapping
   */
  public BitmapAggregateProviderVersion(BitmapAggregateProviderVersion oldV, BitmapAggregateProviderBase newBase, ISquashableIntegerArrayVersion newPointToAggregateMapping) {
    // Keeps the old version's epoch and hierarchies, so the rebuilt version presents the same view
    // and only its data source changes.
    super(oldV.epoch, newBase, oldV.hierarchies);

    this.pointToAggregateMapping = newPointToAggregateMapping;
    // The size is carried over from the old version, not read from the new base.
    this.size = oldV.size;
  }

  /**
   * Recreates a linked list of versions by switching the base used by the versions.
   *
   * @param oldestVersion The oldest version of the list.
   * @param newBase The new range provider to link to the versions.
   * @param newPointToAggregateMapping The vector of the new range provider.
   * @return The new oldest version.
   */
  public static BitmapAggregateProviderVersion createVersionsByChangingBase(
      BitmapAggregateProviderVersion oldestVersion,
      BitmapAggregateProviderBase newBase,
      ISquashableIntegerArrayVersion newPointToAggregateMapping) {
    BitmapAggregateProviderVersion newOldestVersion = null;
    ISquashableIntegerArrayVersion newNextPointMapping = newPointToAggregateMapping;
    BitmapAggregateProviderVersion version = oldestVersion;
    BitmapAggregateProviderVersion newVersion = null;
    BitmapAggregateProviderVersion prevNewVersion = null;

    // Walks the old chain from oldest to newest and advances the mapping chain in lockstep, so the
    // n-th new version gets the n-th mapping version. The mapping chain must therefore have at
    // least as many links as the version chain.
    while (version != null) {
      newVersion = new BitmapAggregateProviderVersion(version, newBase, newNextPointMapping);
      if (prevNewVersion != null) {
        // Links the previous new version to this one, rebuilding the transitions in the same order
        // as the old chain.
        prevNewVersion.setTransition(new Transition<BitmapAggregateProviderVersion>(newVersion));
      } else {
        // First iteration: this is the new oldest version
        assert version == oldestVersion : "Expected oldest version (" + oldestVersion + "), was " + version;
        assert newOldestVersion == null : "Expected null, was " + newOldestVersion;
        newOldestVersion = newVersion;
      }

      prevNewVersion = newVersion;

      // A null transition marks the newest version and ends the loop.
      version = version.getTransition() == null ? null : version.getTransition().getVersion();
      newNextPointMapping = newNextPointMapping.getTransition() == null ? null : newNextPointMapping.getTransition().getVersion();
    }

    return newOldestVersion;
  }

  /**
   * Creates an execution context reflecting the current state of this provider and its hierarchies
   *
   * @return the created {@link IAggregateProviderExecutionContext}
   */
  @Override
  public IAggregateProviderExecutionContext createExecutionContext() {
    return base.createExecutionContext(getEpochId(), hierarchies);
  }

  @Override
  protected IInternalAggregatesRetrievalResult doRetrieveAggregates(
      IScopedAggregatesRetrievalDescription retrieval,
      IAggregateProviderExecutionContext executionContext) {

    return retrieveAggregatesWithoutAnalysisLevels(
        retrieval,
        StandardScopeLocation.createStandardFromScopeLocation(retrieval.getLocation(), getHierarchicalMapping()),
        executionContext);
  }

  /**
   * Retrieves the aggregated values corresponding to the input retrieval description from the version.
   *
   * @param retrieval The description for which to retrieve the aggregated values.
   * @param standardLocation The location requested by the retrieval description.
   * @param executionContext
   * @return The aggregated values which are holding only the values on the input measures.
   */
  public final IInternalAggregatesRetrievalResult retrieveAggregatesWithoutAnalysisLevels(
      IScopedAggregatesRetrievalDescription retrieval,
      StandardScopeLocation standardLocation,
      IAggregateProviderExecutionContext executionContext) {
    // The fence is held for the whole retrieval and released in the finally block, even when the
    // retrieval or the discard check throws.
    final Object fence = ActiveCollector.acquireFastFence();

    try {
      final IInternalAggregatesRetrievalResult result = base.retrieveAggregates(retrieval, standardLocation, executionContext, pointToAggregateMapping);

      // Checked after reading. A version discarded during the read may have had its resources
      // freed, so the result is rejected rather than returned.
      if (isDiscarded) {
        throw new DiscardedEpochException("This version has been discarded: " + getEpochId());
      }
      return result;
    } finally {
      ActiveCollector.releaseFastFence(fence);
    }
  }

  @Override
  public void markAsDiscarded() {
    // The field is volatile, so a retrieval running in another thread sees the flag at its next
    // check.
    isDiscarded = true;
  }

  @Override
  protected Set<ILocation> doGetAvailableLocations() {
    return base.getAvailableLocations(pointToAggregateMapping, hierarchies);
  }

  @Override
  public ColumnarIntegerArrayDictionary getPoints() {
    return base.pointIndex;
  }

  @Override
  public IAggregateStore getAggregates() {
    return base.aggregateStore;
  }

  @Override
  public void squash(ISquashableAggregateProviderVersion versionBefore,
      Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {

    // Casting null is allowed in Java, so a null versionBefore reaches the null check below.
    BitmapAggregateProviderVersion bitmapBefore = (BitmapAggregateProviderVersion) versionBefore;

    ISquashableIntegerArrayVersion pointAggMappingBefore = versionBefore == null ? null : bitmapBefore.pointToAggregateMapping;
    pointToAggregateMapping.squash((ISquashableVersion) pointAggMappingBefore,  null);

    base.freeAddedRemovedWithinTransactionRows();
    updateAfterSquash(bitmapBefore, new Transition<>(this));
  }

  /**
   * Squashes all the values across the history to this one.
   */
  public void squashAllAfter() {
    base.freeAddedRemovedWithinTransactionRows();
    pointToAggregateMapping.squashAllAfter();
    // All later history is now squashed into this version, so it has no successor.
    setTransition(null);
  }

  /**
   * @return The size of this version.
   */
  public int getSize() {
    return size;
  }

  @Override
  public BitmapAggregateProviderVersion getNext() {
    final Transition<BitmapAggregateProviderVersion> transition = getTransition();
    // Null when this is the newest version.
    return null == transition ? null : transition.getVersion();
  }

}
