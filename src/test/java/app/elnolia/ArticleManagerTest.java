/*
 * Checks how articleManager parses tab-separated lines that each begin with a type code. Item and
 * heading lines become articles in order, and the other codes fill totals such as positions,
 * quantity, sums, discount, margin, note and bonus.
 */
package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArticleManagerTest {
	@Test
	public void eachLineTypeIsRead() {
		articleManager a = new articleManager("1\tПицца\n2\tМаргарита\t1\t450\n12\tБортик\t2\t60\n3\t2\n4\t3\n"
				+ "5\t510\n6\t100\n7\t10\n8\t5\n9\t605\n10\t1000\n11\t20");
		assertEquals(1, a.getArticle(0).getType());
		assertEquals("Пицца", a.getArticle(0).getName());
		assertEquals("Маргарита", a.getArticle(1).getName());
		assertEquals(1, a.getArticle(1).getNumber());
		assertEquals(450, a.getArticle(1).getPrice(), 0);
		// The code 12 line is read as the third article, with type 3 and number 2.
		assertEquals(3, a.getArticle(2).getType());
		assertEquals(2, a.getArticle(2).getNumber());
		// Only the three item and heading lines make articles, and the totals lines add none, so
		// index 3 is null.
		assertNull(a.getArticle(3));
		assertEquals(2, a.getPositions());
		assertEquals(3, a.getQuantity());
		assertEquals(510, a.getOrderSumm(), 0);
		assertEquals(100, a.getDeliverySumm(), 0);
		assertEquals(10, a.getDiscount(), 0);
		assertEquals(5, a.getMargin(), 0);
		assertEquals(605, a.getSumm(), 0);
		assertEquals(1000, a.getNote(), 0);
		assertEquals(20, a.getBonus(), 0);
	}

	@Test
	public void malformedLinesAreSkipped() {
		// Every line but the last has a missing field, text where a number goes, or the unknown
		// code 42. All are expected to be skipped, "9\tnan-ish" included, so the total stays 0.
		articleManager a = new articleManager("1\n1\t\nx\tjunk\n2\tБез цены\t1\n2\tКола\tmany\t90\n9\tnan-ish\n\n42\t1\n2\tЧай\t1\t50");
		assertEquals("Чай", a.getArticle(0).getName());
		assertNull(a.getArticle(1));
		assertEquals(0, a.getSumm(), 0);
	}

	@Test
	public void moreThanTenItemsAreKept() {
		StringBuilder s = new StringBuilder();
		// Twenty-five items, more than ten, check that the article list grows.
		for (int i = 0; i < 25; i++) s.append("2\titem").append(i).append("\t1\t").append(i).append('\n');
		articleManager a = new articleManager(s.toString());
		assertEquals("item24", a.getArticle(24).getName());
		assertNull(a.getArticle(25));
	}
}
