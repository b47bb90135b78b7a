/*
 * Tests warehouseManager as a plain JUnit test. sample adds three warehouses, each listing the
 * service ids it serves, after the manager's own all entry with id 0. Orders come from
 * OrderManagerTest's order helper and ME.
 */
package app.elnolia;

import static app.elnolia.OrderManagerTest.ME;
import static app.elnolia.OrderManagerTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WarehouseManagerTest {
	private static warehouseManager sample() {
		warehouseManager w = new warehouseManager();
		w.addWarehouse(new warehouseClass(1, "Север", new long[] {1, 2}, 55.76, 37.61));
		w.addWarehouse(new warehouseClass(2, "Юг", new long[] {1}, 55.74, 37.62));
		w.addWarehouse(new warehouseClass(3, "Запад", new long[] {2, 3}, 55.75, 37.59));
		return w;
	}

	@Test
	public void recalcCountsFreeOrdersAndTheAllEntrySumsThem() {
		warehouseManager w = sample();
		orderManager m = new orderManager();
		m.addOrder(order(1, 1, 1, 4, 0, ""), true);
		m.addOrder(order(2, 1, 2, 4, 0, ""), true);
		m.addOrder(order(3, 3, 2, 5, 16, ""), true);
		m.addOrder(order(4, 2, 1, 6, ME, ""), true);
		// With service 0, the all entry sums the warehouses, 2 + 0 + 1 = 3, and Юг has none.
		w.recalc(m, 0, ME);
		assertEquals(3, w.search(0).getCount());
		assertEquals(2, w.search(1).getCount());
		assertEquals(0, w.search(2).getCount());
		assertEquals(1, w.search(3).getCount());
		// Filtering by service 2 leaves 2 in all, 1 of them at Север.
		w.recalc(m, 2, ME);
		assertEquals(2, w.search(0).getCount());
		assertEquals(1, w.search(1).getCount());
	}

	@Test
	public void aServiceLeavesOnlyItsWarehousesAndTheAllEntry() {
		warehouseManager w = sample();
		// Three warehouses plus the all entry give 4. Service 2 keeps the all entry, Север and
		// Запад, which list it, so 3: they sit at positions 0 to 2 with ids 0, 1 and 3, and past
		// the end gives null.
		assertEquals(4, w.getNumbers(0));
		assertEquals(3, w.getNumbers(2));
		assertEquals(0, w.getWarehouseForPosition(0, 2).getID());
		assertEquals(1, w.getWarehouseForPosition(1, 2).getID());
		assertEquals(3, w.getWarehouseForPosition(2, 2).getID());
		assertNull(w.getWarehouseForPosition(3, 2));
		// Service 3 is listed by Запад alone, so 2 entries remain.
		assertEquals(2, w.getNumbers(3));
	}

	@Test
	public void aKnownIdOnlyRenamesItsWarehouse() {
		warehouseManager w = sample();
		// Id 0 is already held by the all entry, so adding it returns -1, renames that entry and
		// adds no row.
		assertEquals(-1, w.addWarehouse(new warehouseClass(0, "Все склады", null, 0, 0)));
		assertEquals("Все склады", w.search(0).getName());
		assertEquals(4, w.getNumbers(0));
	}
}
