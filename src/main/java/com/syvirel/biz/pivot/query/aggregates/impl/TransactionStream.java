package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;

/**
 * {@link IStream} implementation able to alert the engine upon transaction commit.
 */
public class TransactionStream extends AStream<IActivePivotTransactionInfo> implements ITransactionListener<IActivePivotTransactionInfo>{
	private static final long serialVersionUID = 2L;
	
	public static final String PLUGIN_TYPE = "TRANSACTION";

	protected final AAggregatesContinuousQueryEngine engine;
	
	protected IStreamListener multiListener;
	
	/**
	 * Constructor
	 * @param engine the engine to inform upon transaction commit
	 * @param pivot a {@link IMultiVersionActivePivot}
	 */
	public TransactionStream(final IAggregatesContinuousQueryEngine engine, IMultiVersionActivePivot pivot) {
		super(engine, pivot);
		// For other engine types both fields stay null, and add/remove fall through to the plain
		// stream behaviour.
		if (engine instanceof AAggregatesContinuousQueryEngine) {
			this.engine = (AAggregatesContinuousQueryEngine) engine;
			this.multiListener = this.engine.getMultiListener();
		} else {
			this.engine = null;
			this.multiListener = null;
		}
	}

	@Override
	/** Register to the {@link IActivePivot} transaction service */
	public void enable() {
		pivot.getListeners().add(this);
	}

	@Override
	/** Removes the instance from the {@link IActivePivot} transaction listeners */
	public void disable() {
		pivot.getListeners().remove(this);
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public boolean getIsEnabled() {
		// Enabled exactly when this stream is among the pivot's transaction listeners.
		return pivot.getListeners().contains(this);
	}

	@Override
	public Class<IActivePivotTransactionInfo> getEventType() {
		return IActivePivotTransactionInfo.class;
	}
	
	@Override
	public void transactionCommitted(String transactionManagerId,
			long transactionId, IActivePivotTransactionInfo transactionInfo) {
		sendEvent(transactionInfo, transactionInfo.getEpoch());
	}

	@Override
	public void transactionRolledBack(String transactionManagerId,
			long transactionId) {
		// No op
	}

	@Override
	public void transactionStarted(String transactionManagerId,
			long transactionId) {
		// No op
	}
	
	@Override
	public void addListener(IStreamListener listener) {
		// The multi-listener is attached and detached only through ensureMultiListener,
		// removeMultiListener and the engine branch of removeListener.
		if (listener == multiListener) {
			throw new IllegalStateException();
		}
		
		// The engine and the multi-listener are kept mutually exclusive. The swap happens under
		// the listeners lock so events never reach both.
		if (listener == engine && null != multiListener) {
			synchronized (listeners) {
				removeMultiListener();
				
				super.addListener(engine);
			}
		} else {
			super.addListener(listener);
		}
	}
	
	@Override
	public void removeListener(IStreamListener listener) {
		if (listener == multiListener) {
			throw new IllegalStateException();
		}
		
		if (listener == engine && null != multiListener) {
			engine.acquireReadLockSubscriptions();
			try {
				synchronized (listeners) {
					// The multi-listener is added before the engine is removed, so
					// transaction-interested sources are not left without a listener.
					if (engine.needListenerForTransaction()) {
						// if at least one registered source is interested in transactions,
						// we restore the multi listener.
						super.addListener(multiListener);
					}

					if (listeners.contains(engine)) {
						super.removeListener(engine);
					}
				}
			} finally {
				engine.releaseReadLockSubscriptions();
			}			
		} else {
			super.removeListener(listener);
		}
	}

	/**
	 * Ensures this stream has a multi-listener, toward engine's listener.
	 */
	public void ensureMultiListener() {
		synchronized (listeners) {
			// Adds the multi-listener only when neither it nor the engine is attached, which
			// avoids duplicates.
			if (!listeners.contains(engine) && !listeners.contains(multiListener)) {
				super.addListener(multiListener);
			}
		}
	}

	/**
	 * Removes the multi-listener from this stream, if present.
	 */
	public void removeMultiListener() {
		synchronized (listeners) {
			if (listeners.contains(multiListener)) {
				super.removeListener(multiListener);
			}
		}
	}
}
