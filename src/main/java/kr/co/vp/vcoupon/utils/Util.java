package kr.co.vp.vcoupon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import kr.co.vp.vcoupon.VCouponInfo;

/**
 * 앱 공통 유틸 클래스.
 */
public class Util {

	/** TEA 암호화 키 (16 bytes) */
	private static final byte[] TEA_KEY = "vcoupon_tea_key!".getBytes(StandardCharsets.US_ASCII);
	private static final int TEA_DELTA = 0x9E3779B9;

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 핸드폰 번호. 얻을 수 없으면 "" (null 을 돌려주지 않습니다). */
	public static String getPhoneNumber(Context context) {
		String number = null;
		try {
			number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
			Logger.i("Util", "getPhoneNumber() " + e);
		}
		return number == null ? "" : number;
	}

	/**
	 * "k1=v1&k2=v2" 를 pairDelim, keyDelim 으로 나누어 map 으로 돌려줍니다. 키는 적힌 그대로이며,
	 * 값은 첫 keyDelim 뒤의 전부입니다. keyDelim 이 없거나 키가 빈 조각은 버립니다.
	 */
	public static HashMap<String, String> pairMapByStrictKey(String str, String pairDelim, String keyDelim) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (isEmpty(str)) {
			return map;
		}
		for (String pair : str.split(java.util.regex.Pattern.quote(pairDelim))) {
			int index = pair.indexOf(keyDelim);
			if (index > 0) {
				map.put(pair.substring(0, index), pair.substring(index + keyDelim.length()));
			}
		}
		return map;
	}

	/** 시작 주소 뒤에 붙일 쿼리: 디바이스 아이디, 버전 코드, 푸시 메세지 (URL 인코딩). */
	public static String getJoinParameter(Context context, String uuid, int versionCode, String pushMsg) {
		return "uuid=" + encode(uuid) + "&versionCode=" + versionCode + "&" + VCouponInfo.PUSH_MSG + "=" + encode(pushMsg);
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** src 를 width x height 로 맞춘 비트맵. src 가 null 이면 null. */
	public static Bitmap makeBitmap(Bitmap src, int width, int height) {
		if (src == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/** URL 의 이미지를 받아 비트맵으로 돌려줍니다. 실패하면 null. */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			Logger.i("Util", "getBitmapFromURL() " + e);
			return null;
		}
	}

	/**
	 * TEA 로 암호화한 16진수 문자열 (UTF-8, PKCS#5 패딩, 8바이트 블록, 32라운드, big-endian).
	 */
	public static String encryptTEData(String data) {
		byte[] plain = data.getBytes(StandardCharsets.UTF_8);
		int pad = 8 - plain.length % 8;
		byte[] buf = java.util.Arrays.copyOf(plain, plain.length + pad);
		java.util.Arrays.fill(buf, plain.length, buf.length, (byte) pad);
		int[] k = new int[4];
		for (int i = 0; i < 4; i++) {
			k[i] = readInt(TEA_KEY, i * 4);
		}
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < buf.length; off += 8) {
			int v0 = readInt(buf, off), v1 = readInt(buf, off + 4), sum = 0;
			for (int r = 0; r < 32; r++) {
				sum += TEA_DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
			sb.append(String.format("%08X%08X", v0, v1));
		}
		return sb.toString();
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}
}
