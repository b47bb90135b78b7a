/*
 * Checks initClass persistence under Robolectric. Values that are set and saved come back in a
 * fresh instance after loadData, but both host and port slots always load as the fixed server,
 * whatever was set. It also checks the device id, CID parsing, defaults when nothing is stored,
 * and which sound and push slots are accepted.
 */
package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitClassTest {
	private final initClass init = new initClass(RuntimeEnvironment.getApplication());

	/**
	 * A new instance that reads back what was saved, as a restart would.
	 */
	private initClass reloaded() {
		initClass r = new initClass(RuntimeEnvironment.getApplication());
		r.loadData();
		return r;
	}

	@Test
	public void savedSettingsLoadBackWithTheFixedServer() {
		init.setCID("7");
		init.setUsername("ivan");
		init.setPassword("secret");
		init.setHost(1, "elsewhere.example");
		init.setPort(1, 1);
		init.setSound(initClass.ORDER_SOUND, "content://media/internal/audio/media/3");
		init.setPushStatus(initClass.PUSH_ORDER, true);
		init.saveData();
		initClass r = reloaded();
		assertEquals("7", r.getCID());
		assertEquals("ivan", r.getUsername());
		assertEquals("secret", r.getPassword());
		assertEquals("content://media/internal/audio/media/3", r.getSound(initClass.ORDER_SOUND));
		assertTrue(r.getPushStatus(initClass.PUSH_ORDER));
		assertFalse(r.getPushStatus(initClass.PUSH_NEW_ORDER));
		// Both slots load as app.server.example on port 10000, though slot 1 was set to another
		// host and to port 1.
		for (int slot = 1; slot <= 2; slot++) {
			assertEquals("app.server.example", r.getHost(slot));
			assertEquals(10000, r.getIPort(slot));
		}
	}

	@Test
	public void aDeviceIdIsMadeOnceAndKept() {
		initClass first = reloaded();
		// With nothing stored, the first load makes an id. Saving and loading again must give the
		// same one.
		assertFalse(first.getIMEI().isEmpty());
		first.saveData();
		assertEquals(first.getIMEI(), reloaded().getIMEI());
	}

	@Test
	public void nonNumericCidKeepsTheOldOne() {
		init.setCID("7");
		try {
			// An empty CID throws NumberFormatException, and the earlier value stays.
			init.setCID("");
			fail();
		} catch (NumberFormatException e) {
			assertEquals("7", init.getCID());
		}
	}

	@Test
	public void nothingStoredMeansCidZeroAndNoCredentials() {
		initClass r = reloaded();
		assertEquals("0", r.getCID());
		assertEquals("", r.getUsername());
		assertNull(r.getSound(initClass.CHAT_SOUND));
	}

	@Test
	public void onlyKnownSoundAndPushSlotsAreKept() {
		// Sound slot 5 and push slot 4 are outside the known slots, so both sets are ignored.
		init.setSound(5, "content://x");
		init.setPushStatus(4, true);
		assertNull(init.getSound(5));
		assertFalse(init.getPushStatus(4));
		// Empty sound text gives no Uri, while a content address gives one with the same text.
		init.setSound(initClass.CANCEL_SOUND, "");
		assertNull(init.getSoundUri(initClass.CANCEL_SOUND));
		init.setSound(initClass.CANCEL_SOUND, "content://media/internal/audio/media/9");
		assertEquals("content://media/internal/audio/media/9", init.getSoundUri(initClass.CANCEL_SOUND).toString());
		// CHAT_SOUND was never set, so it reads null.
		assertNull(init.getSound(initClass.CHAT_SOUND));
	}
}
