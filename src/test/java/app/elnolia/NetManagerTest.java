/*
 * Feeds commands to netManager.checkNetCommand as if from the server, then checks the command it
 * returns and the state left in initClass. The setup sets the driver id to ME, adds warehouse 1
 * and service 1, and calls setStarting(true) before each test.
 */
package app.elnolia;

import static app.elnolia.OrderManagerTest.ME;
import static app.elnolia.OrderManagerTest.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {
	private initClass init;
	private netManager manager;
	private NetClass client;

	@Before
	public void loggedIn() {
		init = new initClass(RuntimeEnvironment.getApplication());
		init.setMyID(ME);
		init.getWarehouses().addWarehouse(new warehouseClass(1, "Север", null, 0, 0));
		init.getServices().addService(new serviceClass(1, "Пицца"));
		manager = new netManager(init);
		client = new NetClass(null, manager, RuntimeEnvironment.getApplication());
		init.setStarting(true);
	}

	@After
	public void stopClient() {
		client.stop();
	}

	/**
	 * Builds a code 502 command with 24 operands. It sets id (1), number id + 1000 (2), address
	 * (4), warehouse (7), status (9), operand 15 to 1, and driver (16), and the other operands
	 * read as 0 or null.
	 */
	private CommandClass order(long id, int status, long driver, long warehouse) {
		CommandClass c = new CommandClass(1, 502, 0, 24);
		c.setop(1, id);
		c.setop(2, (int) id + 1000);
		c.setop(4, "ул. Ленина, 5");
		c.setop(7, warehouse);
		c.setop(9, status);
		c.setop(15, 1L);
		c.setop(16, driver);
		return manager.checkNetCommand(c, client);
	}

	@Test
	public void anOrderIsFiledByItsStatus() {
		assertEquals(99995, order(1, 4, 0, 1).getCode());
		assertEquals(4, init.getOrderForID(1).getStatus());
		// Status 3, and a new status 5 order for another driver, are not stored, and the command
		// comes back unchanged as 502.
		assertEquals(502, order(2, 3, 0, 1).getCode());
		assertNull(init.getOrderForID(2));
		assertEquals(502, order(3, 5, OTHER, 1).getCode());
		assertNull(init.getOrderForID(3));
		// An update of the known order 1 answers 99995, and list 0 still holds one order.
		assertEquals(99995, order(1, 5, OTHER, 1).getCode());
		assertEquals(1, init.getListOrdersLength(0));
		CommandClass mine = order(4, 6, ME, 1);
		// Status 6 for ME answers 99993, carrying number 1004 and the address.
		assertEquals(99993, mine.getCode());
		assertEquals(1004, mine.getopI(1));
		assertEquals("ул. Ленина, 5", mine.getopS(2));
		assertEquals(99995, order(4, 7, ME, 1).getCode());
		assertEquals(99995, order(4, 9, ME, 1).getCode());
		// After statuses 7 and 9, order 4 is the one order in list 3.
		assertEquals(1, init.getListOrdersLength(3));
		// Status 6 for another driver removes order 1.
		assertEquals(99995, order(1, 6, OTHER, 1).getCode());
		assertNull(init.getOrderForID(1));
		assertEquals(99995, order(5, 4, 0, 99).getCode());
		assertEquals(99995, order(6, 4, OTHER, 99).getCode());
		// Warehouse 99 is not in init's list, and the order for another driver there is not
		// stored.
		assertNull(init.getOrderForID(6));
	}

	@Test
	public void cancellingTheDriversOpenOrderAsksForTheDialog() {
		order(7, 6, ME, 1);
		CommandClass c = order(7, 10, ME, 1);
		// Status 10 on the driver's status 6 order answers 99994 with its number and removes it.
		assertEquals(99994, c.getCode());
		assertEquals(1007, c.getopI(1));
		assertNull(init.getOrderForID(7));
		order(8, 6, ME, 1);
		CommandClass cancel = new CommandClass(1, 552, 0, 1);
		cancel.setop(1, 8L);
		// A 552 naming the driver's open order does the same. For a free order it answers 99995.
		assertEquals(99994, manager.checkNetCommand(cancel, client).getCode());
		assertNull(init.getOrderForID(8));
		order(9, 4, 0, 1);
		cancel.setop(1, 9L);
		assertEquals(99995, manager.checkNetCommand(cancel, client).getCode());
	}

	@Test
	public void aChatLineIsKeptAndCounted() {
		CommandClass c = new CommandClass(1, 553, 0, 1);
		c.setop(1, "Привет");
		// The chat command comes back as the same object, counted once and labelled as the
		// dispatcher's.
		assertSame(c, manager.checkNetCommand(c, client));
		assertEquals(1, init.getChatMessages());
		assertTrue(init.getChatText().contains("Диспетчер (") && init.getChatText().contains("Привет"));
	}

	@Test
	public void theNextSoundReleasesThePlayerBefore() {
		// Registers 500 ms of media for the chat sound, so Robolectric's player can prepare and
		// start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.elnolia/" + R.raw.chat),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		CommandClass c = new CommandClass(1, 553, 0, 1);
		c.setop(1, "Привет");
		manager.checkNetCommand(c, client);
		MediaPlayer first = manager.mp;
		manager.checkNetCommand(c, client);
		// On the second line, the first player has reached END before the new one starts.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(manager.mp).getState());
	}

	@Test
	public void moveGoesToTheGivenServerOrRefuses() {
		CommandClass c = new CommandClass(1, 5000, 0, 3);
		c.setop(1, 0);
		c.setop(2, "127.0.0.1");
		c.setop(3, 10000);
		// Operand 1 of 0 gives null, and 1 gives 99998.
		assertNull(manager.checkNetCommand(c, client));
		c.setop(1, 1);
		assertEquals(99998, manager.checkNetCommand(c, client).getCode());
	}

	@Test
	public void soundComesBackOnWith557() {
		init.setPlaySound(false);
		manager.checkNetCommand(new CommandClass(1, 557, 0, 0), client);
		assertTrue(init.getPlaySound());
	}
}
