/*
 * Exercises NetClass under Robolectric with a real locationGPSService. Ticks come from calling the
 * TimeNotification receiver directly. Commands queued for the server are read from NetClass's
 * static out vector by reflection, so a test removes each command it checks. One test runs the
 * network thread against a local DispatchServer.
 */
package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;

/** NetClass's alarm tick, a GPS position when there is a fix and a ping otherwise, and its network thread. */
@RunWith(RobolectricTestRunner.class)
public class NetClassTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final locationGPSService gps = new locationGPSService();
	private NetClass client;

	@Before
	public void start() {
		gps.init(app);
		client = new NetClass(gps, null, app);
	}

	@After
	public void stopClient() {
		// Stopping ends the tick's rescheduling, as the first test shows.
		client.stop();
	}

	@SuppressWarnings("unchecked")
	private static Vector<CommandClass> sent() throws Exception {
		Field out = NetClass.class.getDeclaredField("out");
		out.setAccessible(true);
		// The field is static, shared by every NetClass, so it is read with null.
		return (Vector<CommandClass>) out.get(null);
	}

	private void tick() {
		new NetClass.TimeNotification().onReceive(app, new Intent(NetClass.TimeNotification.ACTION_REFRESH_MAIN_ALARM));
	}

	/** Ticks once and returns the one command the tick queued for the server. */
	private CommandClass sentOnTick() throws Exception {
		tick();
		// Fails if a tick queued anything but one command. Removing it leaves the shared queue
		// empty for the next check.
		assertEquals(1, sent().size());
		return sent().remove(0);
	}

	@Test
	public void beforeTheDataIsLoadedTheTickSendsNothingButComesAgainUntilTheClientStops() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Building the client schedules the first tick 2000 ms ahead. A tick schedules the next
		// one 7500 ms ahead.
		assertEquals(SystemClock.elapsedRealtime() + 2000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
		tick();
		assertTrue(sent().isEmpty());
		assertEquals(SystemClock.elapsedRealtime() + 7500, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
		// Even with ping set, a stopped client neither sends nor schedules another tick.
		client.setPing();
		client.stop();
		tick();
		assertTrue(sent().isEmpty());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void aDownFirstHostGivesWayToTheSecondAndCloseAwaitsTheThread() throws Exception {
		DispatchServer server = new DispatchServer(new File("stubs/dispatch-data.txt"));
		server.start(10000);
		try {
			client.setHost(1, "app.server.example");
			// Nothing listens on 10001, so connecting through slot 1 fails and the client must
			// fall back to slot 2 on 10000, where the server listens.
			client.setPort(1, 10001);
			client.setHost(2, "app.server.example");
			client.setPort(2, 10000);
			client.startConnection();
			Thread thread = new Thread(client);
			thread.start();
			// Polls 100 times at 100 ms, up to ten seconds, for the connection.
			for (int i = 0; i < 100 && !client.isConnected(); i++) Thread.sleep(100);
			assertTrue(client.isConnected());
			assertEquals(99990, client.readCommand().getCode());
			// close sets the ending flag, and the thread must then exit within a second.
			client.close();
			Field ending = NetClass.class.getDeclaredField("ending");
			ending.setAccessible(true);
			assertTrue(ending.getBoolean(client));
			thread.join(1000);
			assertFalse(thread.isAlive());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theTickSendsThePositionWhileThereIsAFixAndAPingOtherwise() throws Exception {
		client.setPing();
		// With no fix yet, the tick queues a ping with code 4.
		assertEquals(4, sentOnTick().getCode());

		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.75);
		l.setLongitude(37.61);
		gps.onLocationChanged(l);
		CommandClass position = sentOnTick();
		assertEquals(82, position.getCode());
		assertEquals(55.75, position.getopD(1), 0);
		assertEquals(37.61, position.getopD(2), 0);
		assertEquals(1, position.getopI(3));
		// The position command is also expected back through readCommand.
		assertEquals(82, client.readCommand().getCode());

		// Disabling GPS drops the fix, so the tick falls back to a ping and readCommand has
		// nothing.
		gps.onProviderDisabled(LocationManager.GPS_PROVIDER);
		assertEquals(4, sentOnTick().getCode());
		assertNull(client.readCommand());
	}
}
