/*
 * Checks that chatManager drops chatNone and null lines, keeps only its last three lines in order,
 * and labels driver and dispatcher lines.
 */
package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChatManagerTest {
	@Test
	public void keepsTheLastLinesOfBothSidesOnly() {
		chatManager chat = new chatManager(3, 0);
		assertEquals("", chat.getText());
		chat.add(chatManager.chatDriver, "one");
		chat.add(chatManager.chatNone, "nobody");
		chat.add(chatManager.chatDispatcher, null);
		chat.add(chatManager.chatDispatcher, "two");
		// With the none and null lines dropped, four lines remain: one, two, three and four. A
		// limit of 3 then pushes out "one".
		chat.add(chatManager.chatDriver, "three");
		chat.add(chatManager.chatDispatcher, "four");
		String text = chat.getText();
		assertFalse(text.contains("one") || text.contains("nobody"));
		assertTrue(text.indexOf("two") < text.indexOf("three") && text.indexOf("three") < text.indexOf("four"));
		assertTrue(text.contains("<b>Я (") && text.contains("<b>Диспетчер ("));
		// Each kept line ends in "</font><br>", so three lines split into four parts.
		assertEquals(3, text.split("</font><br>", -1).length - 1);
	}
}
