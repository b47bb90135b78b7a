package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The staff, pattern and district lists fill again after a clear, with nothing chosen. */
public class ManagerClearingTest {
	@Test
	public void aClearedListFillsAgain() {
		staffManager staffs = new staffManager();
		staffs.setStaffDesc(new staffClass(1, "Север", 0, 0, 0));
		staffs.setActualStaff(1);
		// Clearing also drops the chosen staff, so getActualStaff gives null until one is chosen
		// again.
		staffs.clearStaffs();
		assertNull(staffs.getActualStaff());
		staffClass south = new staffClass(2, "Юг", 0, 0, 0);
		// After a clear, the first entry added returns 0, as on an empty list.
		assertEquals(0, staffs.setStaffDesc(south));
		staffs.setActualStaff(2);
		assertSame(south, staffs.getActualStaff());

		patternManager patterns = new patternManager();
		patterns.setPattern(new patternClass(1, "Утро"));
		patterns.clearPatterns();
		patternClass evening = new patternClass(2, "Вечер");
		// After the clear, choosing by ID finds only entries added since then.
		assertEquals(0, patterns.setPattern(evening));
		patterns.setActualPattern(2);
		assertSame(evening, patterns.getActualPattern());

		districtManager districts = new districtManager();
		districts.setDistrictsDesc(new districtClass(1, "Центр", 0, 0, 0));
		districts.clearDistricts();
		districtClass east = new districtClass(2, "Восток", 0, 0, 0);
		assertEquals(0, districts.setDistrictsDesc(east));
		// The count and getNext see only the entry added after the clear.
		assertEquals(1, districts.getNumbers());
		assertSame(east, districts.getNext());
	}
}
