package com.syvirel.biz.xmla.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.impl.Catalog;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_CubesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_CubesHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_PropertiesDefinition;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.impl.RowSet;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The rules discover requests rest on: restrictions read and checked against the rowset
 * definition, and rows written and sorted.
 */
public class DiscoveryRowsetTest {

	@Test
	public void testRestrictions() {
		// Restriction values come as strings. A column with several values allows any one of them.
		RestrictionHelper helper = new RestrictionHelper(Map.of(
				"CUBE_NAME", List.of("Sales", "Risk"),
				"MEMBER_TYPE", List.of("3"),
				"TREE_OP", List.of("8")), new MDSchema_MembersDefinition());
		assertTrue(helper.isAllowed(MDSchema_MembersDefinition.CUBE_NAME, "Risk"));
		assertFalse(helper.isAllowed(MDSchema_MembersDefinition.CUBE_NAME, "Other"));
		// Restriction values take the type of their column, and numbers compare by value
		assertEquals(8, (Integer) helper.getRestriction(MDSchema_MembersDefinition.TREE_OP).iterator().next());
		// The restriction "3" matches a long 3 because numbers compare by value.
		assertTrue(helper.isAllowed(MDSchema_MembersDefinition.MEMBER_TYPE, 3L));
		// A column with no restriction allows everything
		assertNull(helper.getRestriction(MDSchema_MembersDefinition.LEVEL_NUMBER));
		assertTrue(helper.isAllowed(MDSchema_MembersDefinition.LEVEL_NUMBER, 5));

		RestrictionHelper properties = new RestrictionHelper(Map.of("PROPERTY_TYPE", List.of("2")), new MDSchema_PropertiesDefinition());
		// PROPERTY_TYPE restrictions become shorts.
		assertEquals((short) 2, properties.getRestriction(MDSchema_PropertiesDefinition.PROPERTY_TYPE).iterator().next());

		RestrictionHelper visibility = new RestrictionHelper(Map.of("CUBE_SOURCE", List.of("2")), new MDSchema_CubesDefinition());
		// 3 & 2 = 2 shares the restricted bit, but 1 & 2 = 0 does not.
		assertTrue(visibility.isBitAllowed("CUBE_SOURCE", 3));
		assertFalse(visibility.isBitAllowed("CUBE_SOURCE", 1));
	}

	@Test
	public void testBadRestrictions() {
		// Not a column, not a restriction column, not a value of the column's type
		assertThrows(IllegalArgumentException.class,
				() -> new RestrictionHelper(Map.of("NOT_A_COLUMN", List.of("x")), new MDSchema_CubesDefinition()));
		// DESCRIPTION is a column of the definition but cannot be restricted.
		assertThrows(IllegalArgumentException.class,
				() -> new RestrictionHelper(Map.of("DESCRIPTION", List.of("x")), new MDSchema_CubesDefinition()));
		assertThrows(IllegalArgumentException.class,
				() -> new RestrictionHelper(Map.of("CUBE_SOURCE", List.of("one")), new MDSchema_CubesDefinition()));
	}

	@Test
	public void testCubeInTwoCatalogs() throws Exception {
		IActivePivotManager manager = CubeTestSupport.manager();
		Map<String, IMultiVersionActivePivot> cubes = Map.of("Trading", CubeTestSupport.cube(manager));
		// The same cube map is in both catalogs.
		Map<String, ICatalog> catalogs = Map.of("A", new Catalog("A", cubes), "B", new Catalog("B", cubes));
		MDSchema_CubesHandler handler = new MDSchema_CubesHandler();
		handler.setActivePivotManager((IActivePivotManager) Proxy.newProxyInstance(IActivePivotManager.class.getClassLoader(),
				new Class<?>[] { IActivePivotManager.class }, (p, m, a) -> m.getName().equals("getCatalogs") ? catalogs : m.invoke(manager, a)));
		// The discover request has no restrictions and no properties.
		IRowset rows = handler.discover(new XmlaDiscover("MDSCHEMA_CUBES", Map.of(), new Properties()), null);
		// Each catalog holding the cube gets its row
		assertEquals(2, rows.getRowCount());
		int catalog = rows.getDefinition().getColumnOrdinal("CATALOG_NAME");
		// Map.of gives no iteration order, so A before B depends on the rows coming in catalog
		// order.
		assertEquals("A", rows.read(0, catalog));
		assertEquals("B", rows.read(1, catalog));
	}

	@Test
	public void testRowsWrittenAndSorted() {
		MDSchema_CubesDefinition definition = new MDSchema_CubesDefinition();
		RowSet rowset = new RowSet(definition);
		IRowWriter writer = rowset.createRowWriter();
		writer.write(MDSchema_CubesDefinition.CATALOG_NAME, "B");
		writer.write(MDSchema_CubesDefinition.CUBE_NAME, "Sales");
		writer.next();
		// A row copied from another one, with its catalog rewritten
		writer.copy(0);
		writer.write(MDSchema_CubesDefinition.CATALOG_NAME, "A");
		writer.next();
		// next() without any value written adds no row; a last row without next() is kept
		writer.next();
		// Columns can be written by name as well as by ordinal. This row is counted with no
		// next().
		writer.write("CATALOG_NAME", "C");
		// The rows are B/Sales, the copy rewritten to A/Sales, and C.
		assertEquals(3, rowset.getRowCount());
		assertThrows(IllegalArgumentException.class, () -> writer.write("NOT_A_COLUMN", 1));

		// After sorting, the rows run by catalog name: A, B, C.
		definition.sort(rowset);
		int catalog = definition.getColumnOrdinal("CATALOG_NAME");
		int cube = definition.getColumnOrdinal("CUBE_NAME");
		assertEquals("A", rowset.read(0, catalog));
		assertEquals("Sales", rowset.read(0, cube));
		assertEquals("B", rowset.read(1, catalog));
		assertEquals("C", rowset.read(2, catalog));
		// A column never written reads null.
		assertNull(rowset.read(2, cube));
	}

}
