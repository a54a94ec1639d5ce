package com.syvirel.fwk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;
import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcherFactory;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.impl.Property;

class RegistryTest {

	@Test
	void findsPluginsValuesAndTypes() throws QuartetException {
		// A plugin found as a subclass of Plugin, holding the values its constructor adds
		final IPatternMatcher matcher = Registry.getPlugin(IPatternMatcherFactory.class)
				.valueOf("MEMBERS_SEARCH_CASE_SENSITIVE").create("ab*");
		assertTrue(matcher.match("abc"));
		assertFalse(matcher.match("Abc"));

		// A class annotated as extended plugin value, built with the matching constructor
		final IMatchingCondition equal = Registry.createExtendedPluginValue(IMatchingCondition.class, "EQUAL", 3);
		assertInstanceOf(EqualCondition.class, equal);
		assertTrue(equal.evaluate(3L));

		// Logical conditions take their operands one by one or as a list
		final ILogicalCondition and = Registry.getExtendedPlugin(ILogicalCondition.class).valueOf("AND")
				.create(equal, Registry.createExtendedPluginValue(IMatchingCondition.class, "LOWER", 5));
		assertTrue(and.evaluate(3));
		final ILogicalCondition not = Registry.getExtendedPlugin(ILogicalCondition.class).valueOf("NOT").create(equal);
		assertFalse(not.evaluate(3));
		assertEquals(1, Registry.getExtendedPlugin(ILogicalCondition.class).valueOf("OR")
				.create(Collections.singletonList(equal)).getConditions().length);

		// The type registered for an interface
		final IProperty property = Registry.create(IProperty.class, "left");
		assertInstanceOf(Property.class, property);
		assertEquals("x", property.getValue(Collections.singletonMap("left", "x")));

		assertThrows(QuartetRuntimeException.class, () -> Registry.createExtendedPluginValue(IMatchingCondition.class, "NO_SUCH_KEY"));
	}

}
