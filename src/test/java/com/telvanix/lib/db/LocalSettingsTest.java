package com.telvanix.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {
	private final LocalSettings settings = new LocalSettings(RuntimeEnvironment.getApplication());

	@Test
	public void recentMessageIdsKeepTheLastTen() {
		for (int i = 0; i <= 10; i++) {
			assertFalse(settings.isDuplicated("m" + i));
			settings.saveMessageId("m" + i);
		}
		LocalSettings other = new LocalSettings(RuntimeEnvironment.getApplication());
		assertFalse(other.isDuplicated("m0"));
		assertTrue(other.isDuplicated("m1"));
		assertTrue(other.isDuplicated("m10"));
	}

	@Test
	public void wifiPeriodsKeepTenBssidsByLastSave() {
		settings.saveWifiPeriod("b0", (short) 44);
		assertEquals(-1, settings.getWifiPeriod("b0"));
		for (int i = 0; i <= 10; i++)
			settings.saveWifiPeriod("b" + i, (short) (45 + i));
		assertEquals(-1, settings.getWifiPeriod("b0"));
		assertEquals(46, settings.getWifiPeriod("b1"));
		// a saved BSSID moves to the end, so the next eviction takes b2
		settings.saveWifiPeriod("b1", (short) 100);
		settings.saveWifiPeriod("b11", (short) 60);
		assertEquals(100, settings.getWifiPeriod("b1"));
		assertEquals(-1, settings.getWifiPeriod("b2"));
		assertEquals(60, settings.getWifiPeriod("b11"));
	}
}
