/*
 * Checks orderManager against nine sample orders spread over warehouses 1 and 2, services 1 and 2,
 * several statuses, and drivers ME and OTHER. It covers list counts against positions, updating
 * against adding, growth and sorting, and the driver's statistics. ME and OTHER are shared with
 * NetManagerTest.
 */
package app.elnolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OrderManagerTest {
	static final long ME = 15, OTHER = 16;

	static orderClass order(long id, long warehouse, long service, int status, long driver, String items) {
		// The number is id + 1000. Only warehouse, service, status, driver and the items text
		// vary.
		return new orderClass(id, (int) id + 1000, "client", "address", "", "phone", warehouse, 0, status, 0,
				"cash", 0, 0, items, "", service, driver, "12:00", "13:00", 1, 55.7, 37.6, "", "");
	}

	private static orderManager sample() {
		orderManager m = new orderManager();
		m.addOrder(order(1, 1, 1, 4, 0, ""), true);
		m.addOrder(order(2, 2, 2, 4, 0, ""), true);
		m.addOrder(order(3, 1, 2, 5, OTHER, ""), true);
		m.addOrder(order(4, 1, 1, 6, ME, ""), true);
		m.addOrder(order(5, 2, 1, 8, ME, ""), true);
		m.addOrder(order(6, 1, 1, 9, ME, "5\t100\n6\t50\n7\t5\n8\t2\n9\t147\n11\t10"), true);
		m.addOrder(order(7, 2, 2, 9, ME, "6\t30\n9\t230"), true);
		m.addOrder(order(8, 1, 1, 9, OTHER, "9\t999"), true);
		m.addOrder(order(9, 1, 1, 2, 0, ""), true);
		return m;
	}

	/** Positions 0..n-1 of a list hold orders and position n none, n being the count. */
	private static void assertListLength(orderManager m, int kind, int countKind, long warehouse, long service, int expected) {
		assertEquals(expected, m.getNumbers(countKind, warehouse, service, ME));
		// getID dereferences each position, so a null one fails the test.
		for (int i = 0; i < expected; i++) m.getOrder(i, kind, warehouse, service, ME).getID();
		assertNull(m.getOrder(expected, kind, warehouse, service, ME));
	}

	@Test
	public void countsAndPositionsOfEachListAgree() {
		orderManager m = sample();
		// Warehouse and service 0 act as no filter: the count of 3 drops to 2, then to 1, as
		// filters are added.
		assertListLength(m, 0, 0, 0, 0, 3);
		assertListLength(m, 0, 0, 1, 0, 2);
		assertListLength(m, 0, 0, 1, 2, 1);
		assertListLength(m, 1, 1, 0, 0, 2);
		// Positions of list 2 agree with count kind 3. Count kind 2 gives 3 here.
		assertListLength(m, 2, 3, 0, 0, 2);
		assertEquals(3, m.getNumbers(2, 0, 0, ME));
		assertEquals(1, m.getNumbers(2, 0, 1, ME));
		assertEquals(2, m.calcFreeOrdersForWarehouse(1, 0, ME));
		assertEquals(1, m.calcFreeOrdersForWarehouse(1, 2, ME));
	}

	@Test
	public void knownOrdersAreUpdatedAndNewOnesAddedOnlyWhenAsked() {
		orderManager m = sample();
		// With false, an unknown id is not added and returns -1, while a known id is updated in
		// place and returns 1.
		assertEquals(-1, m.addOrder(order(20, 1, 1, 4, 0, ""), false));
		assertNull(m.getOrder(20));
		assertEquals(1, m.addOrder(order(1, 1, 1, 6, ME, ""), false));
		assertEquals(ME, m.getOrder(1).getDriverID());
		assertEquals(6, m.getOrder(1).getStatus());
		// Adding with true returns 0 here. Deleting returns 0, then -1 once the order is gone, and
		// adding null returns -1.
		assertEquals(0, m.addOrder(order(20, 1, 1, 4, 0, ""), true));
		assertEquals(0, m.deleteOrder(20));
		assertEquals(-1, m.deleteOrder(20));
		assertNull(m.getOrder(20));
		assertEquals(-1, m.addOrder(null, true));
	}

	@Test
	public void growsPastTenAndKeepsOrdersSortedByWarehouseThenId() {
		orderManager m = new orderManager();
		long[] ids = {14, 3, 25, 7, 19, 1, 22, 10, 5, 17, 12, 8, 21, 2, 16};
		// id % 3 spreads the orders over warehouses 0, 1 and 2. After 15 orders, length reports
		// 20.
		for (long id : ids) m.addOrder(order(id, id % 3, 0, 4, 0, ""), true);
		assertEquals(20, m.length());
		long[] listed = new long[ids.length];
		for (int i = 0; i < ids.length; i++) listed[i] = m.getOrder(i, 0, 0, 0, ME).getID();
		// Warehouse 0 comes first (3, 12, 21), then warehouses 1 and 2, each in ascending id.
		assertArrayEquals(new long[] {3, 12, 21, 1, 7, 10, 16, 19, 22, 25, 2, 5, 8, 14, 17}, listed);
	}

	@Test
	public void statisticsSumOnlyTheDriversClosedOrders() {
		// Only orders 6 and 7, status 9 for ME, count, and order 8 belongs to OTHER. Delivery is
		// 50 + 30 = 80 and total 147 + 230 = 377, while discount 5, markup 2, order sum 100 and
		// bonuses 10 come from order 6 alone.
		double[] stat = sample().makeStat(ME);
		// delivery, discount, markup, order sum, total, count, bonuses
		assertArrayEquals(new double[] {80, 5, 2, 100, 377, 2, 10}, stat, 0);
	}
}
