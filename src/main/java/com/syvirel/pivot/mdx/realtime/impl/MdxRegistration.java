package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps an MDX select registered on its cube: the select is executed when the registration
 * starts, then again on each version a commit makes; the callback receives the whole cell set
 * when the axes or the default members change, and otherwise only the cells whose value
 * changed.
 * <p>
 * The first execution is tried a number of times in the thread that starts the registration,
 * then a number of times in a thread of its own; when all the tries fail the callback is told of
 * the failure.
 */
public class MdxRegistration implements ITransactionListener<IActivePivotTransactionInfo> {

	private static final Logger LOGGER = Logger.getLogger(MdxRegistration.class.getName());

	/**
	 * Receives the results of a registered select.
	 */
	public interface IRTCallback {

		/** The select failed on the version of that epoch. */
		void onFailure(IEpoch epoch, MdxException e);

		/** The whole result (first one, or axes or default members changed). */
		void onCellSet(MdxCellSet cellSet);

		/** The cells whose value a commit changed. */
		void onCells(IEpoch epoch, CellPlanResult.ICellPlanResultIterator cellUpdated);

		/** An update starts. */
		void beforeUpdate();

		/** An update ends. */
		void afterUpdate();

		/** The select is executed again from the start. */
		void atRestart();
	}

	protected final ICatalog catalog;

	protected final String mdx;

	protected final IRTCallback callback;

	protected final int syncAttempts;

	protected final int asyncAttempts;

	protected IMultiVersionActivePivot pivot;

	/** The last result sent. */
	protected MdxCellSet current;

	/** The values of the cells of the last result, by ordinal. */
	protected List<Object> currentValues;

	/**
	 * volatile: cancel() may run in any thread, while the retry loops and the commit listener read
	 * it.
	 */
	protected volatile boolean cancelled = false;

	/**
	 * @param catalog the cubes
	 * @param mdx the MDX select
	 * @param callback receives the results
	 * @param syncAttempts number of tries of the first execution in the starting thread
	 * @param asyncAttempts number of tries of the first execution in a thread of its own
	 */
	public MdxRegistration(ICatalog catalog, String mdx, IRTCallback callback, int syncAttempts, int asyncAttempts) {
		this.catalog = catalog;
		this.mdx = mdx;
		this.callback = callback;
		this.syncAttempts = syncAttempts;
		this.asyncAttempts = asyncAttempts;
	}

	/**
	 * Registers the select on its cube and executes it.
	 *
	 * @throws MdxException if the select does not parse or its cube is unknown
	 */
	public void start() throws MdxException {
		pivot = new BasicSelectExecutor(catalog, mdx, null).parseAndGetPivot();
		// Listening starts before the first try, so a commit during the tries also runs update.
		// update is synchronized, so the two do not interleave.
		pivot.getListeners().add(this);
		MdxException failure = null;
		// Stops at the first success; failure keeps the last exception. Zero tries, or cancel,
		// leaves it null.
		for (int i = 0; i < syncAttempts && !cancelled; i++) {
			failure = tryFirst();
			if (failure == null) {
				return;
			}
		}
		if (asyncAttempts > 0) {
			// The remaining tries run in a daemon thread, so start() returns at once and the
			// thread does not keep the JVM alive.
			final Thread t = new Thread(() -> {
				MdxException last = null;
				for (int i = 0; i < asyncAttempts && !cancelled; i++) {
					last = tryFirst();
					if (last == null) {
						return;
					}
				}
				// The failure is reported once, after the last try, and not after cancel.
				if (last != null && !cancelled) {
					callback.onFailure(pivot.getHead().getEpoch(), last);
				}
			}, "MDX registration " + getContinuousQueryName());
			t.setDaemon(true);
			t.start();
		} else if (failure != null) {
			callback.onFailure(pivot.getHead().getEpoch(), failure);
		}
	}

	/** Executes the select on the head; returns the failure, or null. */
	protected MdxException tryFirst() {
		try {
			// Each try reads the head again, so a retry sees any version committed since.
			update(pivot.getHead());
			return null;
		} catch (MdxException e) {
			LOGGER.log(Level.FINE, "Execution of the registered select failed: " + mdx, e);
			return e;
		}
	}

	/** Stops following the cube. */
	public void cancel() {
		cancelled = true;
		if (pivot != null) {
			// Null when cancel() runs before start() or when parsing failed.
			pivot.getListeners().remove(this);
		}
	}

	/** @return the name of the registration */
	public String getContinuousQueryName() {
		return "MDX registration: " + mdx;
	}

	/**
	 * Executes the select on a version and sends what changed.
	 */
	protected synchronized void update(IActivePivotVersion version) throws MdxException {
		// A new executor for each version: the select is parsed and executed again.
		final BasicSelectExecutor executor = createExecutor();
		executor.parseAndGetPivot();
		executor.executeOn(version);
		final MdxCellSet result = executor.getResult();
		// Execution and reading happen before beforeUpdate, so a failure throws without a
		// beforeUpdate/afterUpdate pair.
		final List<Object> values = values(result);
		callback.beforeUpdate();
		try {
			// Send the whole cell set for the first result, or when the axes, default members or
			// slicer differ, since old and new ordinals then do not match.
			if (current == null || !MdxCellSet.areAxesEqual(current.getAxes(), result.getAxes())
					|| !Objects.equals(current.getDefaultMembers(), result.getDefaultMembers())
					|| !sameSlicer(current.getSlicerAxis(), result.getSlicerAxis())) {
				// atRestart only when an earlier result was sent.
				if (current != null) {
					callback.atRestart();
				}
				callback.onCellSet(result);
			} else {
				final List<ITuple[]> changed = new ArrayList<>();
				final List<IMdxCellSetAxis> axes = result.getAxes();
				// Same axes, so the cell count and ordinals line up with currentValues.
				for (int ordinal = 0; ordinal < values.size(); ordinal++) {
					if (!Objects.equals(values.get(ordinal), currentValues.get(ordinal))) {
						changed.add(position(axes, ordinal));
					}
				}
				if (!changed.isEmpty()) {
					// The iterator belongs to this execution's plan, so its cells read the new
					// version.
					callback.onCells(version.getEpoch(), executor.getCellPlan().new CellIterator(changed));
				}
			}
			// Stored after the callbacks. If one throws, the previous result stays the base of the
			// next comparison.
			current = result;
			currentValues = values;
		} finally {
			callback.afterUpdate();
		}
	}

	/** @return a new executor of the select */
	protected BasicSelectExecutor createExecutor() {
		return new BasicSelectExecutor(catalog, mdx, null);
	}

	protected static boolean sameSlicer(IMdxCellSetAxis a, IMdxCellSetAxis b) {
		if (a == null || b == null) {
			// Two nulls are equal; a single null differs.
			return a == b;
		}
		final List<IMdxCellSetAxis> la = new ArrayList<>();
		la.add(a);
		final List<IMdxCellSetAxis> lb = new ArrayList<>();
		lb.add(b);
		return MdxCellSet.areAxesEqual(la, lb);
	}

	/** The tuple of each axis for a cell ordinal, the first axis fastest. */
	protected static ITuple[] position(List<IMdxCellSetAxis> axes, int ordinal) {
		// Inverse of CellPlanResult.ordinal, first axis fastest. For example, axes of 3 and 4
		// tuples at ordinal 5 give 5 % 3 = 2 on axis 0, then 5 / 3 = 1 on axis 1.
		final ITuple[] p = new ITuple[axes.size()];
		int rest = ordinal;
		for (int i = 0; i < p.length; i++) {
			final int n = axes.get(i).getTupleCount();
			p[i] = axes.get(i).getTuple(rest % n);
			rest /= n;
		}
		return p;
	}

	protected static List<Object> values(MdxCellSet cellSet) {
		final List<Object> values = new ArrayList<>(cellSet.getCellCount());
		final MdxCellIterator it = new MdxCellIterator(cellSet);
		while (it.hasNextCell()) {
			it.nextCell();
			final Object v = it.getPropertyValue("VALUE");
			// Errors are kept as message text, because Throwable equality is identity and each run
			// makes new exceptions.
			values.add(v instanceof Throwable ? String.valueOf(((Throwable) v).getMessage()) : v);
		}
		return values;
	}

	@Override
	public void transactionStarted(String managerId, long transactionId) {
		// nothing changes before the commit
	}

	@Override
	public void transactionRolledBack(String managerId, long transactionId) {
		// nothing changed
	}

	@Override
	public void transactionCommitted(String managerId, long transactionId, IActivePivotTransactionInfo info) {
		// Commits after cancel are ignored, even if the listener is still attached.
		if (cancelled) {
			return;
		}
		final IActivePivotVersion version = info.getActivePivotVersion();
		try {
			update(version);
		} catch (MdxException e) {
			// A failed commit is reported with its own epoch; the registration stays active.
			callback.onFailure(version.getEpoch(), e);
		}
	}

}
