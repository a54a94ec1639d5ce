package com.selsaren.multiversion.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A commit makes a new version from the transaction, older versions keep their values, and a
 * rollback drops the changes.
 */
public class TransactionalMultiVersionTest {

	static class Tx implements ITransaction {
		final List<String> added = new ArrayList<>();
		public boolean isEmpty() { return added.isEmpty(); }
		public void prepareCommit(IEpoch epoch) { }
		public void commit(IEpoch epoch) { }
		public void rollback() { added.clear(); }
	}

	static class Version extends ATransactionalVersion<Version, List<String>, Tx> {
		private static final long serialVersionUID = 1L;
		final List<String> values;
		Version(IEpoch epoch, List<String> base, Tx tx) {
			super(epoch, base);
			if (tx != null) {
				base.addAll(tx.added);
			}
			values = new ArrayList<>(base);
		}
	}

	static class Values extends ATransactionalMultiVersion<List<String>, Tx, Version> {
		private static final long serialVersionUID = 1L;
		Values() { super(new ArrayList<>()); }
		protected Tx createNewTransaction() { return new Tx(); }
		protected Version createVersion(IEpoch epoch, Tx tx) { return new Version(epoch, base, tx); }
	}

	@Test
	public void commitRollbackAndHistory() {
		final Values mv = new Values();
		final Version v0 = mv.getMostRecentVersion();
		mv.getOrCreateTransaction().added.add("a");
		final Version v1 = mv.commit(new Epoch(1L));
		mv.getOrCreateTransaction().added.add("b");
		mv.rollback();
		assertNull(mv.getTransaction());
		mv.getOrCreateTransaction().added.add("c");
		final Version v2 = mv.commit(new Epoch(2L));

		assertEquals(List.of(), v0.values);
		assertEquals(List.of("a"), v1.values);
		assertEquals(List.of("a", "c"), v2.values);
		assertSame(v1, v0.getNext());
		assertSame(v2, SquashUtil.getHead(v0));
		assertThrows(IllegalArgumentException.class, () -> mv.commit(new Epoch(1L)));
	}

	@Test
	public void keepLastPolicyKeepsLastAndMarkedEpochs() {
		final EpochHistory history = new EpochHistory();
		history.markEpoch(2L);
		history.markEpoch(3L);
		history.unmarkEpoch(3L);
		assertEquals(List.of(1L, 3L), new KeepLastEpochPolicy()
				.selectDiscardedEpochs(new long[] { 1L, 2L, 3L, 4L }, List.of(history)));
	}
}
