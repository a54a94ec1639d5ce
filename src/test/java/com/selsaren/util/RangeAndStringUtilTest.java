package com.selsaren.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selsaren.util.IRangeUnion.Range;
import com.selsaren.util.impl.QfsStrings;
import com.selsaren.util.impl.RangeUtil;

import org.junit.jupiter.api.Test;

class RangeAndStringUtilTest {

	@Test
	void discardRemovesOnlyContainedRanges() {
		final Range[] ranges = { new Range(1, 3), new Range(5, 8), new Range(10, Long.MAX_VALUE) };
		assertSame(ranges, RangeUtil.discard(ranges, new Range(4, 4)));
		assertArrayEquals(new Range[] { ranges[0], ranges[2] }, RangeUtil.discard(ranges, new Range(4, 9)));
		assertNull(RangeUtil.discard(ranges, new Range(0, Long.MAX_VALUE)));
	}

	@Test
	void splitKeepsEscapedSeparators() {
		assertArrayEquals(new String[] { "a@b", "c", "" }, QfsStrings.splitAndUnescape("a/@b@c@", '@', '/'));
		assertArrayEquals(new String[] { "x/y" }, QfsStrings.splitAndUnescape("x//y", '@', '/'));
	}
}
