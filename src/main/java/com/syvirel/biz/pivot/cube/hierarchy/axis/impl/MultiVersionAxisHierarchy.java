package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.util.IRangeUnion;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.impl.MultiVersionCube;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Optimized implementation of a {@link IAxisHierarchy}.
 * <p>
 * Implements {@link IMultiVersionAxisHierarchy} to offer advanced operations with two epochs as parameters.
 */
public class MultiVersionAxisHierarchy extends ATransactionalMultiVersion<AxisHierarchyBase, IAxisHierarchyTransaction, AxisHierarchyVersion>
                                       implements IMultiVersionAxisHierarchy {

	private static final long serialVersionUID = 8284418874078062374L;
	
	public static final String STORE_NAME_PROPERTY = "storeName";
	public static final String FIELD_NAME_PROPERTY = "fieldName";
	
	public static final String PLUGIN_KEY = "Axis";
	
	/**
	 * Constructor.
	 * 
	 * @param hierarchyInfo the hierarchy information
	 * @param levels the level information
	 */
	public MultiVersionAxisHierarchy(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levels) {
		this(new AxisHierarchyBase(hierarchyInfo, levels));
	}
	
	/**
	 * Backdoor constructor.
	 * @param base the underlying base.
	 */
	public MultiVersionAxisHierarchy(AxisHierarchyBase base) {
		this(base, Epoch.INITIAL_EPOCH);
	}
	
	/**
	 * Backdoor constructor used to set up the initial epoch explicitly.
	 * @param base the underlying base.
	 * @param initialEpoch the initial epoch.
	 */
	protected MultiVersionAxisHierarchy(AxisHierarchyBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}
	
	/**
	 * Backdoor constructor used to set up the initial version explicitly.
	 * @param base the underlying base.
	 * @param initialVersion the initial version.
	 * @param initialTransaction initial transaction to commit right after version creation.
	 */
	protected MultiVersionAxisHierarchy(AxisHierarchyBase base, AxisHierarchyVersion initialVersion, IAxisHierarchyTransaction initialTransaction) {
		super(base, initialVersion, initialTransaction);
	}

	// Multi-version methods
	
	@Override
	protected IAxisHierarchyTransaction createNewTransaction() {
		// Each transaction gets its own member factory and its own pair of collectors. All of them
		// work over the same shared base.
		return new AxisHierarchyTransaction(this.base);
	}

	/**
	 * The version only holds the shared base and the epoch. The transaction argument is not used
	 * here.
	 */
	@Override
	protected AxisHierarchyVersion createVersion(IEpoch epoch, IAxisHierarchyTransaction transaction) {
		// No transaction is expected
		return new AxisHierarchyVersion(this.base, epoch);
	}
	
	@Override
	public void discard(IRangeUnion.Range deallocatedVersions) {
		// All versions share the one base, so discarding epochs is done there once.
		this.base.discard(deallocatedVersions);
	}

	// Transaction methods
	
	@Override
	protected void afterTransactionCommit(final AxisHierarchyVersion newLatest) {
		// The new version gets its own copy of the base's emptiness and per-level MDX leaf state.
		// This happens before the superclass step, so the version already carries these flags when
		// that step runs.
		newLatest.setEmpty(newLatest.getBase().isEmpty());
		int[] leaves = newLatest.getBase().mdxLeafMemberCount;
		// Each level ordinal is flagged when the base count for that level is above zero. For
		// example, counts {0, 3} give {false, true}. The version's flag array must be at least as
		// long as the base count array.
		for (int i = 0; i < leaves.length; i++) {
			newLatest.hasMdxLeafMember[i] = leaves[i] > 0;
		}
		super.afterTransactionCommit(newLatest);
	}
	
	/**
	 * Whether there exists at least one MDX leaf member.
	 * 
	 * @param lvlOrdinal the level ordinal.
	 * @return whether there exists at least one MDX leaf member.
	 */
	public boolean hasMdxLeafMember(int lvlOrdinal) {
		// We use the most recent version of the virtual snapshot. Since scopes should be created after
		// the publication of hierarchy tasks anyway, this should be fine. However, consistency issues
		// may occur when the virtual snapshot is refreshed *during* a query :). 
		return ((AxisHierarchyVersion) getMostRecentVersion()).hasMdxLeafMember(lvlOrdinal);
	}	

	/**
	 * Transaction used to manage specific hierarchy tasks.
	 */
	public static class AxisHierarchyTransaction implements IAxisHierarchyTransaction {
		
		/** The associated base. */
		protected final AxisHierarchyBase base;
		
		/** The current transaction addition delta. */
		protected IAxisHierarchyCollector addedDelta;
		
		/** the current transaction removal delta. */
		protected IAxisHierarchyCollector removedDelta;
		
		/** Non-empty added members. */
		protected List<IMember> addedMembers;
		
		/** Non-empty removed members. */
		protected List<IMember> removedMembers;
		
		/** A specific member factory. */
		protected final AxisHierarchyBase.MultiVersionAxisMemberFactory memberFactory;
		
		/**
		 * Constructor.
		 * @param base the AxisHierarchyBase.
		 */
		public AxisHierarchyTransaction(AxisHierarchyBase base) {
			this.base = base;
			this.memberFactory = base.createMemberFactory();
			this.addedDelta = createCollector(base);
			this.removedDelta = createCollector(base);
		}
		
		/**
		 * Creates a new collector.
		 * @param base the parent base.
		 * @return an empty {@link IAxisHierarchyCollector}.
		 */
		protected IAxisHierarchyCollector createCollector(AxisHierarchyBase base) {
			return base.asAxisHierarchy();
		}

		/**
		 * A transaction counts as empty only when both its added and removed deltas are empty.
		 */
		@Override
		public boolean isEmpty() {
			return addedDelta.isEmpty() && removedDelta.isEmpty();
		}

		@Override
		public void prepareCommit(IEpoch epoch) { }

		/**
		 * Both member lists are created afresh on every commit. The two merge passes append into
		 * the same pair of lists, so the getters report only this commit's changes.
		 */
		@Override
		public void commit(IEpoch epoch) {		
			String timer = MultiVersionCube.getTimer(this.base.hierarchyInfo);
			try {
				addedMembers = new ArrayList<>();
				removedMembers = new ArrayList<>();
				StopWatch.get().start(timer);
				if (this.addedDelta != null) {
					// Additions are merged before removals. The boolean argument is false for the
					// addition pass and true for the removal pass.
					this.base.merge(epoch, addedDelta, memberFactory, false, addedMembers, removedMembers);
				}
				if (this.removedDelta != null) {
					this.base.merge(epoch, removedDelta, memberFactory, true, addedMembers, removedMembers);
				}
				// afterMerge runs once, after both deltas, and still inside the timed section.
				this.base.afterMerge(epoch);
			} catch (MergeException ex) {
				// Wrap as a runtime exception, as a transaction should not throw a checked exception
				throw new QuartetRuntimeException(ex);
			} finally {
				// The timer is stopped in finally, so a failed merge still closes it.
				StopWatch.get().stop(timer);
			}
		}

		@Override
		public void rollback() {
			// Rollback drops pending deltas by replacing them with fresh collectors from the same
			// hook the constructor uses. Both member lists become null, as they are before any
			// commit.
			this.addedDelta = createCollector(this.base);
			this.removedDelta = createCollector(this.base);
			this.addedMembers = null;
			this.removedMembers = null;
		}

		@Override
		public IAxisHierarchyCollector getAddedDelta() {
			return this.addedDelta;
		}

		@Override
		public IAxisHierarchyCollector getRemovedDelta() {
			return this.removedDelta;
		}
		
		@Override
		public List<? extends IMember> getAddedMembers() {
			return this.addedMembers;
		}

		@Override
		public List<? extends IMember> getRemovedMembers() {
			return this.removedMembers;
		}
		
	}

	// Other

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	/**
	 * Every single-epoch accessor below reads the most recent version at call time. Two successive
	 * calls may therefore see different commits.
	 */
	@Override
	public List<? extends ILevel> getLevels() {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getLevels();
	}

	@Override
	public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		// The clone is built from the base's axis-hierarchy view, not from a particular version.
		return (IAxisHierarchy) ((AxisHierarchyBase) this.base).asAxisHierarchy().cloneWithMembers(members);
	}

	@Override
	public boolean isEmpty() {
		return ((AxisHierarchyVersion) getMostRecentVersion()).isEmpty();
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).retrieveMembers(depth);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).retrieveMembers(stringPath);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).retrieveMembers(objectPath);
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getHierarchyInfo();
	}
	
	@Override
	public int getOrdinal() {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getOrdinal();
	}

	@Override
	public String getName() {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getName();
	}

	@Override
	public Properties getProperties() {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getProperties();
	}

	@Override
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getChild(parent, discriminator);
	}
	
	@Override
	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).retrieveChild(parent, name);
	}

	@Override
	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getChildren(parent);
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).getChildrenIterator(parent);
	}

	@Override
	public int estimateLevelCardinality(int levelOrdinal) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).estimateLevelCardinality(levelOrdinal);
	}
	
	@Override
	public int estimateChildren(IAxisMember parent) {
		return ((AxisHierarchyVersion) getMostRecentVersion()).estimateChildren(parent);
	}
	
	@Override
	public IAxisHierarchy getRange(long fromEpoch, long toEpoch)
	{
		// The range view reads the shared base directly and pins no version. Both epoch bounds are
		// inclusive.
		return new RangeAxisHierarchy((AxisHierarchyBase) this.base, fromEpoch, toEpoch);
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName());
		b.append(", info=").append(this.getHierarchyInfo());
		b.append(')');
		return b.toString();
	}
}
