package kr.co.vp.vcoupon.utils;

import android.util.Log;

/**
 * 로그 출력용 클래스.
 */
public class Logger {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
