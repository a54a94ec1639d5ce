package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;

/**
 * Adds a periodically interruption check to {@link IValuesProcedure#execute(IPointLocationReader, int, IRecordReader)}.
 */
public abstract class AInterruptibleValuesProcedure implements IValuesProcedure {


	/** Mask used to throttle interruption checks */
	protected static final int INTERRUPTION_MASK = 0xff;


	/** The number of times the {@link #execute(IPointLocationReader, int, IRecordReader)} method is invoked. */
	protected int count;

	/** Object use to check for interruption */
	protected IInterruptor interruptor;

	@Override
	public boolean execute(IPointLocationReader pointReader, int lmcValueRowId, IRecordReader fieldReaders){
		// check for interruptions every so often
		if ((++count & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
			// The mask keeps the low 8 bits, so the check runs once every 256 calls, first when
			// count reaches 255. It keeps working after count overflows.
			checkInterruption();
		}

		return doExecute(pointReader, lmcValueRowId, fieldReaders);
	}

	protected abstract boolean doExecute(IPointLocationReader pointReader, int lmcValueRowId, IRecordReader fieldReaders);

	protected void checkInterruption() {
		// The interruptor is looked up on the first check and cached, so later checks reuse the
		// one found then.
		IInterruptor interruptor = this.interruptor;

		if (interruptor == null) {
			interruptor = this.interruptor = CancellationUtils.getCurrentInterruptor();
		}

		interruptor.checkInterruption();
	}
}
