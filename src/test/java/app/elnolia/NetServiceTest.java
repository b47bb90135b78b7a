/*
 * Creates netService under Robolectric, takes its timer thread by reflection, and destroys the
 * service. Destroying must return within five seconds, the timer thread must end within three
 * more, and Session must then report no network thread alive.
 */
package app.elnolia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** netService's end: its threads stop, and the main thread waits only for the network thread. */
@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {
	@Test
	public void destroyingTheServiceStopsItsTimerWithoutHoldingTheMainThread() throws Exception {
		ServiceController<netService> service = Robolectric.buildService(netService.class).create();
		Field timer = netService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Thread ticks = (Thread) timer.get(service.get());
		long start = System.currentTimeMillis();
		service.destroy();
		assertTrue(System.currentTimeMillis() - start < 5000);
		ticks.join(3000);
		assertFalse(ticks.isAlive());
		Session.awaitNetworkThreadsEnd();
		assertFalse(Session.networkThreadsAlive());
	}
}
