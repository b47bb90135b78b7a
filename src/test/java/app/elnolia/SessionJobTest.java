/*
 * Covers the session jobs: saving settings, the outcomes of login, losing and regaining the
 * server, closing the shift and leaving the app. Each test gets a fresh Session in @Before and
 * closes it in @After. Server failure is simulated by stopping the server, then restarting it from
 * the same data file on port 10000. Checks read the screen, the phone log, the server log and, for
 * settings, a freshly loaded initClass.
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

/** Jobs: settings, login, connection lost and back, close shift and exit. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {
	private Session s;

	@Before
	public void start() throws Exception {
		s = new Session();
	}

	@After
	public void stop() throws Exception {
		s.close();
	}

	@Test
	public void settingsAreSavedAndShownAgain() throws Exception {
		s.settings("7", "ivan", "secret");
		s.run("tap setSettings");
		s.run("tap pushNewOrderButton");
		s.run("tap pushCancelButton");
		// A type command with no text follows the two toggles, yet cid must still show 7
		// afterwards.
		s.run("type cid");
		s.run("tap Сохранить");
		assertShows(s.run("tap setSettings"), "[cid] 7", "[user] ivan", "[password] secret",
				"[pushNewOrderButton] ON", "[pushOrderButton] OFF", "[pushCancelButton] ON");
		// Reloads the settings from storage to confirm that they were saved.
		initClass stored = new initClass(RuntimeEnvironment.getApplication());
		stored.loadData();
		assertEquals("7", stored.getCID());
		assertEquals("ivan", stored.getUsername());
		assertEquals(true, stored.getPushStatus(initClass.PUSH_CANCEL));
	}

	@Test
	public void withoutCidLoginOpensSettings() throws Exception {
		assertShows(s.run("tap button1"), "[cid] \n", "[user] \n", "Сохранить");
	}

	@Test
	public void goodCredentialsLoadTheDataWhileTheMainThreadStaysFree() throws Exception {
		s.settings("7", "ivan", "secret");
		// Times the login tap and each 200 ms pump while the data loads, up to 30 seconds in all.
		// The longest single span must stay under 4 seconds.
		long t = System.currentTimeMillis();
		s.run("tap button1");
		long longest = System.currentTimeMillis() - t;
		for (int i = 0; i < 150 && !s.phone.screen().contains("0: ВСЕ ТОЧКИ | 3"); i++) {
			t = System.currentTimeMillis();
			s.phone.pump(200);
			longest = Math.max(longest, System.currentTimeMillis() - t);
		}
		assertTrue("the main thread was held for " + longest + " ms", longest < 4000);
		assertShows(s.phone.screen(), "0: ВСЕ ТОЧКИ | 3", "1: Склад Север | 1", "3: Склад Запад | 1",
				"[freeOrdersCounter] 3", "[mainOrdersCounter] 2");
		// The app must also have sent the server its app: 512 message.
		s.waitForServer("app: 512 ");
	}

	@Test
	public void wrongPasswordIsRefusedThenSettingsOpen() throws Exception {
		s.settings("7", "ivan", "wrong");
		s.run("tap button1");
		s.waitFor("Авторизация не прошла!");
		// After the refusal dialog, the settings open with the wrong password kept for editing.
		assertShows(s.run("dialog ОК"), "[password] wrong", "Сохранить");
	}

	@Test
	public void withoutServerTheNoConnectionDialogLeadsToSettings() throws Exception {
		// The server is stopped before login, so connecting must fail.
		s.server.stop();
		s.settings("7", "ivan", "secret");
		s.run("tap button1");
		s.waitFor("Невозможно установить соединение с сервером!");
		assertShows(s.run("dialog ОК"), "[user] ivan", "Сохранить");
	}

	@Test
	public void lostConnectionShowsItsScreenUntilTheServerIsBack() throws Exception {
		s.login();
		s.server.stop();
		s.waitFor("screen seven");
		// A new server starts from the same data file on the same port, and the app must reconnect
		// and show the picker again without a tap.
		s.startServer();
		s.waitFor("0: ВСЕ ТОЧКИ | 3");
	}

	@Test
	public void closingTheShiftClearsStatisticsAndQuits() throws Exception {
		s.login();
		s.run("tap Меню");
		s.run("tap Закрыть смену");
		s.run("dialog Да");
		s.waitFor("Смена закрыта.");
		// The server must report clearing the one closed order of the default data.
		s.waitForServer("shift of ivan closed, 1 closed orders cleared");
		s.run("dialog ОК");
		s.waitFor("(the app is closed)");
		assertShows(s.phone.log.toString(), "service stopped: .netService");
		// Waits up to 15 seconds for each named network thread, after which none may be left.
		Session.awaitNetworkThreadsEnd();
		assertFalse(Session.networkThreadsAlive());
	}

	@Test
	public void backButtonExitsAfterConfirming() throws Exception {
		s.login();
		assertShows(s.run("back"), "Вы уверены, что хотите выйти из программы?");
		s.run("dialog Да");
		s.waitFor("(the app is closed)");
		assertShows(s.phone.log.toString(), "service stopped: .netService");
	}
}
