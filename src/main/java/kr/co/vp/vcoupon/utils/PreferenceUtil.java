package kr.co.vp.vcoupon.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 이름으로 지정한 SharedPreferences 에 값을 읽고 쓰는 클래스.
 */
public class PreferenceUtil {

	private final SharedPreferences pref;

	public PreferenceUtil(Context context, String name) {
		pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean getValue(String key, boolean defValue) {
		return pref.getBoolean(key, defValue);
	}

	public void put(String key, boolean value) {
		pref.edit().putBoolean(key, value).apply();
	}
}
