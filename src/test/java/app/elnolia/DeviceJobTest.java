/*
 * Drives a logged-in Session through scripted commands and checks the text shown after each step.
 * Each test gets its own Session, closed afterwards.
 */
package app.elnolia;

import static app.elnolia.Session.assertShows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs: the map, GPS, swiping between tabs and calling the client. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobTest {
	private Session s;

	@Before
	public void start() throws Exception {
		s = new Session();
		s.login();
	}

	@After
	public void stop() throws Exception {
		s.close();
	}

	@Test
	public void mapShowsOrdersAndWarehousesAndItsBalloonOpensTheOrder() throws Exception {
		assertShows(s.run("tap mapButton"), "screen map", "marker 0 at 55.756,37.615", "marker 5 at 55.75,37.598");
		assertShows(s.run("marker 0"), "[balloonOrderAddress] ул. Ленина, 5, кв. 12", "[balloonOrderInfo] Заказ N 1001, 13:00");
		assertShows(s.run("balloon 0"), "screen six", "[orderNumber] 1001");
		assertShows(s.run("tap Назад"), "screen map");
		// A second tap on mapButton leaves the map for the fourth screen.
		assertShows(s.run("tap mapButton"), "screen fourth");
	}

	@Test
	public void aGpsFixGoesToTheServerOnTheTickAndOnTheMap() throws Exception {
		s.run("tap mapButton");
		s.run("wait 8");
		// With no fix yet, the wait lets a ping with code 4 reach the server. Once the fix comes,
		// the next message is code 82 with latitude, longitude and 1.
		s.waitForServer("app: 4\n");
		s.run("gps 55.7505 37.6105");
		assertShows(s.waitFor("marker 6 at 55.7505,37.6105"));
		s.waitForServer("app: 82 55.7505 37.6105 1");
	}

	@Test
	public void swipesMoveBetweenTabsAndTheClientCanBeCalled() throws Exception {
		assertShows(s.run("swipe left"), "screen second");
		assertShows(s.run("swipe left"), "screen third");
		assertShows(s.run("swipe right"), "screen second");
		s.run("row mainOrders 0");
		s.run("tap Позвонить");
		// The first order has a phone number, so the tap issues a CALL intent. The second has none
		// and shows a message instead.
		assertShows(s.phone.log.toString(), "intent: android.intent.action.CALL tel:+7 900 444-55-66");
		s.run("tap Назад");
		s.run("row mainOrders 1");
		assertShows(s.run("tap Позвонить"), "Не известен номер клиента. Звонок не возможен.");
	}
}
