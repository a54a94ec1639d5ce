package com.syvirel.fwk.filtering;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.syvirel.fwk.filtering.impl.AndCondition;
import com.syvirel.fwk.filtering.impl.GreaterEqualCondition;
import com.syvirel.fwk.filtering.impl.InCondition;
import com.syvirel.fwk.filtering.impl.LikeCondition;
import com.syvirel.fwk.filtering.impl.MultipleAccessor;
import com.syvirel.fwk.filtering.impl.NotCondition;
import com.syvirel.fwk.filtering.impl.SingleAccessor;
import com.syvirel.fwk.filtering.impl.SubCondition;

class ConditionTest {

	@Test
	void conditionsOnReadValues() {
		final Map<String, Object> trade = new HashMap<>();
		trade.put("desk", "Equity Paris");
		trade.put("qty", 10);
		final Map<String, Object> book = new HashMap<>();
		book.put("id", 7L);
		trade.put("book", book);

		// Like: % is any text, _ one character, case ignored, regex characters are literal
		assertTrue(new SubCondition(new SingleAccessor("desk"), new LikeCondition("equity%")).evaluate(trade));
		assertFalse(new SubCondition(new SingleAccessor("desk"), new LikeCondition("Equity.Paris")).evaluate(trade));
		assertTrue(new LikeCondition("a_c").evaluate("abc"));

		// Numbers compare by value whatever their class; a null value never matches
		final ICondition bigTrade = new SubCondition(new SingleAccessor("qty"), new GreaterEqualCondition(10.0));
		assertTrue(bigTrade.evaluate(trade));
		assertFalse(new GreaterEqualCondition(1).evaluate(null));

		// Paths read nested values; logical conditions combine
		final ICondition inBook = new SubCondition(new SingleAccessor("book.id"), new InCondition(Arrays.asList(7L, 8L)));
		assertTrue(new AndCondition(bigTrade, inBook).evaluate(trade));
		assertFalse(new NotCondition(inBook).evaluate(trade));

		// A multiple accessor reads an array of values
		final Object[] values = (Object[]) new MultipleAccessor(new String[] { "desk", "qty" }).getValue(trade);
		assertTrue(Arrays.equals(new Object[] { "Equity Paris", 10 }, values));
	}

}
