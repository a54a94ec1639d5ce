package com.selsaren.index.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.impl.Epoch;

import gnu.trove.list.array.TIntArrayList;

import org.junit.jupiter.api.Test;

/**
 * A version never sees a later transaction or commit; a squashed version can no longer be read,
 * and the values only it held are handed to the discard procedure.
 */
public class MultiVersionIntegerArrayTest {

	@Test
	public void versionsAreIsolatedAndDiscardedOnesUnreadable() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(false);
		final TIntArrayList freed = new TIntArrayList();
		array.setDiscardProcedure(freed::add);

		IIntegerArrayTransaction t = array.getOrCreateTransaction();
		t.set(3, 30);
		t.set(2000, 7);
		final IntegerArrayVersion v1 = array.commit(new Epoch(1L));

		t = array.getOrCreateTransaction();
		t.set(3, 31);
		assertEquals(31, t.getValue(3));
		assertEquals(30, v1.getValue(3));
		final IntegerArrayVersion v2 = array.commit(new Epoch(2L));
		assertEquals(30, v1.getValue(3));
		assertEquals(7, v2.getValue(2000));

		array.getOrCreateTransaction().set(5, 50);
		array.rollback();
		assertEquals(v2.getEmptyValue(), array.getOrCreateTransaction().getValue(5));

		v2.squash(null, null);
		assertThrows(DiscardedEpochException.class, () -> v1.getValue(3));
		assertArrayEquals(new int[] { 30 }, freed.toArray());
		assertEquals(31, v2.getValue(3));
	}

	@Test
	public void squashAllAfterFreesTheValuesNoKeptVersionHolds() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(false);
		final TIntArrayList freed = new TIntArrayList();
		array.setDiscardProcedure(freed::add);
		IIntegerArrayTransaction t = array.getOrCreateTransaction();
		t.set(3, 30);
		t.set(4, 40);
		array.commit(new Epoch(1L));
		array.getOrCreateTransaction().set(4, 41);
		final IntegerArrayVersion v2 = array.commit(new Epoch(2L));
		t = array.getOrCreateTransaction();
		t.set(3, 31);
		t.set(4, 42);
		array.commit(new Epoch(3L));

		v2.squashAllAfter();
		assertArrayEquals(new int[] { 41 }, freed.toArray());
		assertEquals(31, v2.getValue(3));
	}
}
