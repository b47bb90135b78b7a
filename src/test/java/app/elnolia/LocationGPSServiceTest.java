/*
 * Checks how locationGPSService ranks a new fix against the current best, and when it keeps or
 * drops its latest fix. Fixes carry only provider, time and accuracy, set whole minutes apart, so
 * only the time gap, accuracy difference and provider decide.
 */
package app.elnolia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationGPSServiceTest {
	private static final long MINUTE = 60 * 1000;
	private final locationGPSService gps = new locationGPSService();

	private static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void ageDecidesFirstWhenTheFixesAreMoreThanTwoMinutesApart() {
		Location best = fix(LocationManager.GPS_PROVIDER, 10 * MINUTE, 20);
		// Any fix beats having none.
		assertTrue(gps.isBetterLocation(best, null));
		// Three minutes newer wins despite an accuracy of 900. Three minutes older loses despite
		// an accuracy of 1.
		assertTrue(gps.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 13 * MINUTE, 900), best));
		assertFalse(gps.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 7 * MINUTE, 1), best));
	}

	@Test
	public void withinTwoMinutesAccuracyAndProviderDecide() {
		Location best = fix(LocationManager.GPS_PROVIDER, 10 * MINUTE, 20);
		assertTrue("more accurate, though older", gps.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 9 * MINUTE, 10), best));
		assertTrue("newer, as accurate", gps.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 11 * MINUTE, 20), best));
		// Against a best of 20, an accuracy of 200 is 180 worse and still wins with the same
		// provider. An accuracy of 221 is 201 worse and loses, so the cut-off lies above 180 and
		// at most 201.
		assertTrue("newer, a little less accurate, same provider", gps.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 11 * MINUTE, 200), best));
		assertFalse("newer, a little less accurate, other provider", gps.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 11 * MINUTE, 200), best));
		assertFalse("newer, far less accurate, same provider", gps.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 11 * MINUTE, 221), best));
		assertFalse("older, less accurate", gps.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 9 * MINUTE, 30), best));
		assertFalse("same time, as accurate", gps.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 10 * MINUTE, 20), best));
	}

	@Test
	public void aFixIsKeptOnlyWhenBetterAndADisabledProviderDropsIt() {
		// Before init there is no fix, so the status is false.
		assertFalse(gps.getStatus());
		assertTrue(gps.init(RuntimeEnvironment.getApplication()));
		Location best = fix(LocationManager.GPS_PROVIDER, 10 * MINUTE, 20);
		gps.onLocationChanged(best);
		// The older, less accurate fix is ignored, so the first stays as latest.
		gps.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 9 * MINUTE, 30));
		assertSame(best, gps.getLatestLocation());
		assertTrue(gps.getStatus());
		// Disabling the network provider, though the fix came from GPS, still clears the fix and
		// the status.
		gps.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
		assertNull(gps.getLatestLocation());
		assertFalse(gps.getStatus());
	}
}
