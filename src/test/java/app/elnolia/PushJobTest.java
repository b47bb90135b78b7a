/*
 * Checks the chat, the dispatcher's console pushes, background notifications and sounds against
 * the dispatch server. A fresh Session is built before each test and closed after it. Besides the
 * screen, the tests read the phone log for toasts, sounds, intents and notifications, polling up
 * to 30 seconds for the app to react to each console command.
 */
package app.elnolia;

import static app.elnolia.Session.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs: chat, the dispatcher's pushes, notifications and sounds. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
	private Session s;

	@Before
	public void start() throws Exception {
		// Each test gets its own server and phone, so the counts start from the default data
		// again.
		s = new Session();
	}

	@After
	public void stop() throws Exception {
		s.close();
	}

	@Test
	public void chatLinesGoBothWaysWithToastAndBadge() throws Exception {
		s.login();
		s.run("tap chatButton");
		s.run("type message Еду на заказ");
		// A sent line appears under Я ( and the message field is left empty.
		assertShows(s.run("tap Отправить"), "[chatMessagesBox] Я (", "Еду на заказ", "[message] \n");
		s.waitForServer("app: 553 Еду на заказ");
		// The dispatcher's line arrives while the orders screen is open, so it must show as a
		// badge of 1 and a toast with the Д: prefix.
		s.run("tap ordersButton");
		s.server.console("say Заберите заказ 1003");
		assertShows(s.waitFor("[chatMessages] 1"));
		assertShows(s.phone.log.toString(), "toast: Д: Заберите заказ 1003");
		String chat = s.run("tap chatButton");
		assertShows(chat, "Диспетчер (", "Заберите заказ 1003");
		// Opening the chat clears the badge.
		assertFalse(chat.contains("[chatMessages]"));
	}

	@Test
	public void dispatcherPushesNewAssignedCancelledOrdersAndMoves() throws Exception {
		s.login();
		s.server.console("new ул. Пушкина, 10");
		// A new order lifts the free counter from 3 to 4 and plays raw/neworder.
		s.waitFor("[freeOrdersCounter] 4");
		assertShows(s.phone.log.toString(), "sound: raw/neworder");
		s.server.console("assign 102");
		// An assignment shows a dialog and lifts the own counter from 2 to 3; the cancel below
		// drops it back to 2.
		assertShows(s.waitFor("Диспетчер назначил заказ!"), "Вам назначен заказ N 1002", "[mainOrdersCounter] 3");
		s.run("dialog ОК");
		s.server.console("cancel 102");
		assertShows(s.waitFor("Диспетчер отменил заказ!"), "Заказ N 1002", "[mainOrdersCounter] 2");
		s.run("dialog ОК");
		// Remembers the log's length so that the searches below see only lines written after the
		// move.
		int before = s.server.log.length();
		// Moves the app to the same address and port, so it must reconnect and log ivan in again
		// within 30 seconds.
		s.server.console("move 127.0.0.1 10000");
		for (int i = 0; i < 150 && s.server.log.indexOf("ivan logged in", before) < 0; i++) s.phone.pump(200);
		assertTrue(s.server.log.indexOf("app connected", before) > 0 && s.server.log.indexOf("ivan logged in", before) > 0);
		s.server.console("refuse");
		s.waitFor("Работа запрещена!");
		// After the refusal, OK leads to the settings with cid 7 still filled in.
		assertShows(s.run("dialog ОК"), "[cid] 7", "Сохранить");
	}

	@Test
	public void inTheBackgroundPushesNotifyWhenTheirToggleIsOn() throws Exception {
		s.settings("7", "ivan", "secret");
		s.run("tap setSettings");
		// Switches on only the assigned-order toggle.
		s.run("tap pushOrderButton");
		s.run("tap Сохранить");
		s.run("tap button1");
		s.waitFor("0: ВСЕ ТОЧКИ | 3");
		s.server.console("assign 102");
		s.waitFor("Диспетчер назначил заказ!");
		// Home sends the app to the background. 1002 was assigned while the app was in front, so
		// only 1001 may notify, and the new order may not because its toggle is off.
		s.run("home");
		s.server.console("new ул. Гоголя, 3");
		s.server.console("assign 101");
		s.waitForPhone("notification: Elnolia.ru / Назначен заказ N1001");
		String log = s.phone.log.toString();
		assertFalse(log.contains("notification: Elnolia.ru / Новый заказ"));
		assertFalse(log.contains("notification: Elnolia.ru / Назначен заказ N1002"));
	}

	@Test
	public void aPickedSoundIsKeptAndPlayedInsteadOfTheAppsOwn() throws Exception {
		s.settings("7", "ivan", "secret");
		s.run("tap setSettings");
		s.run("tap chatSound");
		// Tapping the chat sound must fire the ringtone picker intent; the pick command returns
		// the chosen URI to the app.
		assertShows(s.phone.log.toString(), "intent: ringtone picker \"Выберите звук сообщения чата:\"");
		s.run("pick content://media/internal/audio/media/7");
		s.run("tap Сохранить");
		// A fresh initClass reloads the stored settings to prove that the URI was saved.
		initClass stored = new initClass(RuntimeEnvironment.getApplication());
		stored.loadData();
		assertEquals("content://media/internal/audio/media/7", stored.getSound(initClass.CHAT_SOUND));
		s.run("tap button1");
		s.waitFor("0: ВСЕ ТОЧКИ | 3");
		s.server.console("say Привет");
		s.server.console("assign 101");
		s.waitFor("Диспетчер назначил заказ!");
		// The chat line must play the picked URI, while the assignment still plays raw/order.
		assertShows(s.phone.log.toString(), "sound: content://media/internal/audio/media/7", "sound: raw/order");
	}
}
