/*
 * Keeps one screen-waking wake lock in a static field shared by every caller; wakeLock creates and
 * acquires it only when none is held, and releaseWakeLock releases it.
 */
package kr.co.vp.vcoupon.push.telvanix;

import android.content.Context;
import android.os.PowerManager;

public class AlarmWakeLock {
	
	private static PowerManager.WakeLock mWakeLock;
	private static final String TAG = "AlarmWakeLock";
	
	public static void releaseWakeLock() {
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
				// Clearing the field lets a later wakeLock call acquire a new lock.
				mWakeLock = null;
			}
		} catch (Exception e) {
		}
	}
    
	public static void wakeLock(Context ctx) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "mpop");
			mWakeLock.acquire();
		}
	}
	
}
