/*
 * Drives the app through the free-order jobs end to end. Each test builds a Session, which starts
 * the dispatch server from its data file on port 10000 and boots the phone, then sends text
 * commands and checks the rendered screen, the phone log and the server log. Server changes come
 * from console commands, and each check then polls in 200 ms steps for up to 30 seconds until the
 * app catches up. The expected counts build on the default data, where the picker first shows 3
 * free orders in all.
 */
package app.elnolia;

import static app.elnolia.Session.assertShows;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs: free orders, warehouses and services, viewing, taking, receiving, completing, history and statistics. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest {
	private Session s;

	@After
	public void stop() throws Exception {
		s.close();
	}

	@Test
	public void warehousePickerListsFreeOrdersPerWarehouseAndRefreshes() throws Exception {
		s = new Session();
		s.login();
		// Row 2 of the picker opens Склад Юг with its one free order, 1002, so the header takes
		// row 0 and the order row 1.
		assertShows(s.run("row warehouses 2"), "screen first", "0: Склад Юг | 1", "1: 1002 | 12:20 | 00:00 | пр. Мира, 20, кв. 7 | Склад Юг");
		assertShows(s.run("tap backToWarehouses"), "screen fourth", "[warehouses] 4 rows");
		s.server.console("new ул. Пушкина, 10");
		// A second tap on backToWarehouses must make the app ask the server again, seen as the log
		// line app: 556. The all entry then rises from the login's 3 to 4, and Склад Север from 1
		// to 2.
		s.run("tap backToWarehouses");
		s.waitForServer("app: 556");
		assertShows(s.waitFor("0: ВСЕ ТОЧКИ | 4"), "1: Склад Север | 2");
	}

	@Test
	public void withTwoWarehousesFreeOrdersShowAtOnceWithTheOnlyService() throws Exception {
		List<String> data = new ArrayList<String>();
		// Drops every line that starts with warehouse or service, a tab, id 2 or 3 and a tab, so
		// only one service is left; all other lines are copied as they are.
		for (String line : Files.readAllLines(new File("stubs/dispatch-data.txt").toPath())) {
			if (!line.matches("(warehouse|service)\t[23]\t.*")) data.add(line);
		}
		// Session reads its data from a path, so the filtered lines go to a temporary file that is
		// removed when the JVM exits.
		File file = File.createTempFile("dispatch", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		s = new Session(file.getPath());
		// Logs in by hand rather than through login(), which would wait for the picker's ВСЕ ТОЧКИ
		// row, while this data is expected to open the free orders at once.
		s.settings("7", "ivan", "secret");
		s.run("tap button1");
		String screen = s.waitFor("1: 1001");
		assertShows(screen, "[service] Пицца", "[freeOrders] 2 rows", "1: 1001");
		// With a single service, the screen must carry no ▼ mark.
		assertFalse(screen.contains("▼"));
	}

	@Test
	public void choosingAServiceFiltersWarehousesAndOrders() throws Exception {
		s = new Session();
		s.login();
		// The chooser lists ВСЕ СЛУЖБЫ at row 0. Picking Суши at row 2 keeps the all entry, Склад
		// Север and Склад Запад, and the counter falls from 3 to 1.
		assertShows(s.run("tap serviceChoiceButton"), "screen five", "0: ВСЕ СЛУЖБЫ", "2: Суши");
		assertShows(s.run("row services 2"), "screen fourth", "[service] Суши", "[warehouses] 3 rows",
				"1: Склад Север | 0", "2: Склад Запад | 1", "[freeOrdersCounter] 1");
	}

	@Test
	public void viewingAFreeOrderShowsItAndLeavingReleasesIt() throws Exception {
		s = new Session();
		s.login();
		s.run("row warehouses 0");
		s.run("row freeOrders 1");
		// Order 1001 at row 1 must show every field from the data; the change line is the paid
		// 1000.0 minus the 700.0 total, which gives 300.0.
		assertShows(s.waitFor("screen six"), "[orderNumber] 1001", "[address] Склад Север", "[clientFamily] Смирнова Анна",
				"[clientPhone] +7 900 111-22-33", "[clientAdress] ул. Ленина, 5, кв. 12", "[code1] 1234", "[code2] К2",
				"[clientOptions] Позвонить за 10 минут", "[persons] Персон: 2", "Маргарита 30 см\n1\n     450.0",
				"Итого к оплате\n     700.0", "Сдача с 1000.0\n     300.0", "[orderCreateTime] 12:05",
				"[deliveryTime] 13:00", "[typePayment] Наличные", "[orderActionText] взять");
		// Opening the order and then leaving it each put a line with 101 into the server log.
		// Waiting for each line keeps the next step from racing the app.
		s.waitForServer("app: 506 101");
		assertShows(s.run("tap Назад"), "screen first");
		s.waitForServer("app: 507 101");
		// Order 1003 at row 3 has no persons value, so its field shows the tag with nothing after
		// it.
		s.run("row freeOrders 3");
		assertShows(s.waitFor("[orderNumber] 1003"), "[persons] \n");
	}

	@Test
	public void anOrderSomeoneElseViewsCanNeitherBeViewedNorTaken() throws Exception {
		s = new Session();
		s.login();
		// A second connection logs petr in and opens order 101 first. After that, both the app's
		// open and its take from the list icon are refused with a dialog.
		s.anotherDriverViews(101);
		s.run("row warehouses 0");
		s.run("row freeOrders 1");
		assertShows(s.waitFor("Просмотреть заказ нельзя!"), "screen first");
		s.run("dialog ОК");
		s.run("icon freeOrders 1");
		s.run("dialog Да");
		s.waitFor("Взять заказ нельзя!");
	}

	@Test
	public void anOpenOrderCancelledMeanwhileTakesNoAction() throws Exception {
		s = new Session();
		s.login();
		s.run("row warehouses 0");
		s.run("row freeOrders 1");
		s.waitFor("screen six");
		s.server.console("cancel 101");
		// Pumps the phone in 200 ms steps for up to 30 seconds until the app no longer holds order
		// 101, so the tap below meets an order that is already gone.
		for (int i = 0; i < 150 && clientNetClass.getInstance().getOrderForID(101) != null; i++) s.phone.pump(200);
		String screen = s.run("tap orderActionText");
		assertShows(screen, "screen six");
		// No confirmation may appear for the gone order.
		assertFalse(screen.contains("Вы уверены"));
	}

	@Test
	public void takenOrderIsReceivedAndCompletedIntoHistory() throws Exception {
		s = new Session();
		s.login();
		s.run("row warehouses 0");
		s.run("row freeOrders 1");
		s.waitFor("screen six");
		// Taking, receiving and completing each ask for confirmation first.
		assertShows(s.run("tap orderActionText"), "Вы уверены, что хотите взять этот заказ?");
		s.run("dialog Да");
		// After the take, the own list grows from 2 to 3 rows and the free orders fall from 3 to
		// 2.
		assertShows(s.waitFor("0: 1001"), "screen second", "[mainOrders] 3 rows", "[freeOrdersCounter] 2");
		s.server.console("ready 101");
		// Waits until the app holds 101 with status 7, because only then does the icon tap offer
		// receiving.
		s.waitForStatus(101, 7);
		assertShows(s.run("icon mainOrders 0"), "Вы уверены, что хотите получить этот заказ?");
		s.run("dialog Да");
		s.waitForStatus(101, 8);
		s.run("row mainOrders 0");
		assertShows(s.run("tap orderActionText"), "Вы уверены, что хотите выполнить этот заказ?");
		s.run("dialog Да");
		// Completing drops the order from the own list, back to 2 rows. The server must have
		// logged three messages for 101.
		assertShows(s.waitFor("[mainOrders] 2 rows"), "screen second");
		assertShows(s.server.log.toString(), "app: 508 101", "app: 509 101", "app: 511 101");
		s.run("tap Меню");
		// History holds the closed order from the data plus this one, which makes 2 rows.
		assertShows(s.run("tap История"), "screen closeorders", "[closeOrders] 2 rows", "1001 | 12:05");
	}

	@Test
	public void statisticsSumTheClosedOrders() throws Exception {
		s = new Session();
		s.login();
		s.run("tap Меню");
		// The figures come from the one closed order in the default data file.
		assertShows(s.run("tap Статистика"), "Заказов: 1\nСумма: 730.00\nДоставка: 100.00\nСкидки: 20.00\nНаценки: 10.00\nБонусы: 50.00");
	}
}
