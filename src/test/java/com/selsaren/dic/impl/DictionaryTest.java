package com.selsaren.dic.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * Ids are dense, given in mapping order, and never change while the dictionaries grow.
 */
public class DictionaryTest {

	@Test
	public void idsStayStableThroughGrowth() {
		final Dictionary<String> dic = new Dictionary<>(2);
		for (int i = 0; i < 5000; i++) {
			assertEquals(i, dic.map("k" + i));
		}
		assertEquals(17, dic.map("k17"));
		assertEquals(4999, dic.getPosition("k4999"));
		assertEquals(-1, dic.getPosition("absent"));
		assertEquals("k1234", dic.read(1234));
		assertEquals(5000, dic.size());
	}

	@Test
	public void pointIdsStayStableInEveryStorage() {
		for (AIntegerArrayDictionary dic : new AIntegerArrayDictionary[] { new IntegerArrayDictionary(1),
				new ColumnarIntegerArrayDictionary(2, 4, true, true), new BucketedIntegerArrayDictionary(2, 4) }) {
			for (int i = 0; i < 300; i++) {
				assertEquals(i, dic.map(new int[] { i, i % 7 }));
			}
			assertEquals(42, dic.map(new int[] { 42, 0 }));
			assertEquals(-1, dic.getPosition(new int[] { 42, 1 }));
			assertArrayEquals(new int[] { 299, 5 }, dic.readCoordinates(299));
		}
	}

	@Test
	public void columnarDictionaryAndItsCloneKeepTheGivenTransientFlag() {
		final ColumnarIntegerArrayDictionary dic = new ColumnarIntegerArrayDictionary(2, 4, false, true);
		dic.map(new int[] { 1, 2 });
		assertFalse(dic.isTransient);
		assertFalse(dic.clone().isTransient);
	}
}
