package app.elnolia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import dispatch.DispatchServer;
import phone.Phone;

/**
 * The app on the phone stand-in against the dispatch stand-in, as the jobs' tests drive it.
 */
class Session {
	private final String data;
	DispatchServer server;
	final Phone phone = new Phone();
	private Socket other;

	Session() throws Exception {
		this("stubs/dispatch-data.txt");
	}

	Session(String data) throws Exception {
		this.data = data;
		startServer();
		phone.boot();
	}

	/** Starts the dispatch stand-in afresh from its data file. */
	void startServer() throws Exception {
		server = new DispatchServer(new File(data));
		// Port 10000 is also where anotherDriverViews connects and where the move command points
		// the app.
		server.start(10000);
	}

	String run(String command) throws Exception {
		return phone.run(command);
	}

	/** Lets time run until the screen shows the text; fails after 30 seconds. */
	String waitFor(String text) throws Exception {
		// 150 pumps of 200 ms make the 30 seconds; the screen is checked before each pump.
		for (int i = 0; i < 150; i++) {
			String s = phone.screen();
			if (s.contains(text)) return s;
			phone.pump(200);
		}
		throw new AssertionError("never shown: " + text + "\n" + phone.screen());
	}

	/** Driver petr, on a connection of his own, opens the order, so that nobody else may. */
	void anotherDriverViews(long order) throws Exception {
		other = new Socket("127.0.0.1", 10000);
		DialogClass petr = new DialogClass(other, true);
		// Login carries four operands: user, password, an empty third and the cid.
		CommandClass login = new CommandClass(1, 1, 1, 4);
		login.setop(1, "petr");
		login.setop(2, "qwerty");
		login.setop(3, "");
		login.setop(4, "7");
		petr.sendCommand(login);
		CommandClass c;
		// Other messages may come first; only 505 ends the login wait.
		do {
			c = petr.readCommand();
		} while (c.getCode() != 505);
		CommandClass view = new CommandClass(1, 506, 1, 1);
		view.setop(1, order);
		petr.sendCommand(view);
		// The view must be answered with 506 before the app's driver tries the order.
		assertTrue(petr.readCommand().getCode() == 506);
	}

	/** Lets time run until the dispatch stand-in has printed the text; fails after 30 seconds. */
	void waitForServer(String text) throws Exception {
		for (int i = 0; i < 150 && !server.log.toString().contains(text); i++) phone.pump(200);
		assertShows(server.log.toString(), text);
	}

	void settings(String cid, String user, String password) throws Exception {
		run("tap setSettings");
		run("type cid " + cid);
		run("type user " + user);
		run("type password " + password);
		run("tap Сохранить");
	}

	/** Saves the credentials of driver ivan, logs in and waits for the warehouse picker's data. */
	String login() throws Exception {
		settings("7", "ivan", "secret");
		run("tap button1");
		return waitFor("0: ВСЕ ТОЧКИ | 3");
	}

	/** Lets time run until the app holds the order with that status; fails after 30 seconds. */
	void waitForStatus(long order, int status) throws Exception {
		for (int i = 0; i < 150; i++) {
			orderClass o = clientNetClass.getInstance().getOrderForID(order);
			if (o != null && o.getStatus() == status) return;
			phone.pump(200);
		}
		throw new AssertionError("order " + order + " never reached status " + status);
	}

	/** Lets time run until the phone has printed the text; fails after 30 seconds. */
	void waitForPhone(String text) throws Exception {
		for (int i = 0; i < 150 && phone.log.indexOf(text) < 0; i++) phone.pump(200);
		assertShows(phone.log.toString(), text);
	}

	/**
	 * Ends the app's network side by its own quit path, which clears the static state the next
	 * test would see, and stops the server.
	 */
	void close() throws Exception {
		try {
			if (clientNetClass.getInstance().initialized()) clientNetClass.getInstance().quiting();
			// Waits after quitting so that no network thread of this test outlives it.
			awaitNetworkThreadsEnd();
		} finally {
			if (other != null) other.close();
			server.stop();
		}
	}

	static void awaitNetworkThreadsEnd() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Waits up to 15 seconds for each matching thread.
			if (t.getName().equals("netServiceBackground") || t.getName().equals("netClientManager")) t.join(15000);
		}
	}

	static boolean networkThreadsAlive() {
		// getAllStackTraces lists only live threads, so a match means one is still running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("netServiceBackground") || t.getName().equals("netClientManager")) return true;
		}
		return false;
	}

	static void assertShows(String screen, String... texts) {
		for (String t : texts) assertTrue("not shown: " + t + "\n" + screen, screen.contains(t));
	}
}
