package kr.co.vp.vcoupon.utils;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 인코딩 (줄바꿈 없음).
 */
public class Base64Util {

	public static byte[] encode(byte[] data) throws IOException {
		return Base64.encode(data, Base64.NO_WRAP);
	}
}
