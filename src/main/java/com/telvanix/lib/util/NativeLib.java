/*
 * Java entry points into the native library telvanix-native100, which is loaded when the class is
 * first initialized. getFixedKey passes a fixed two-byte seed to GenKey with mode 0 and rejects a
 * null or empty result. The other public methods log the length and pass their arguments unchanged
 * to the matching native method.
 */
package com.telvanix.lib.util;

public final class NativeLib {
	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError during class
		// initialization.
		System.loadLibrary("telvanix-native100");
	}

	public static byte[] getFixedKey() throws Exception {
		AppLog.debug("NativeUtil::getFixedKey()");
		// seed passed to the native key generator
		byte[] keySeed = { 0x00, 0x00 };
		byte[] generatedKey = GenKey(keySeed, keySeed.length, 0);
		if ((generatedKey == null) || (generatedKey.length <= 0))
			throw new Exception("native generate key function.");
		return generatedKey;
	}

	/**
	 * Length is only logged here and then passed through; the native code decides how it relates
	 * to data.length.
	 */
	public static byte[] encrypt(byte[] data,
			byte[] key, int length) {
		AppLog.debug("NativeUtil::encrypt() len = " + length);
		return Encrypt(data, key, length);
	}

	public static byte[] decrypt(byte[] data,
			byte[] key, int length) {
		AppLog.debug("NativeUtil::decrypt() len = " + length);
		return Decrypt(data, key, length);
	}

	public static byte[] encryptB64FX(byte[] data,
			byte[] key, int length) {
		AppLog.debug("NativeUtil::encryptB64FX() len = " + length);
		return EncryptB64FX(data, key, length);
	}

	private static native byte[] GenKey(byte[] seed,
			int seedLength, int mode);

	private static native byte[] Encrypt(byte[] data,
			byte[] key, int length);

	private static native byte[] Decrypt(byte[] data,
			byte[] key, int length);

	private static native byte[] EncryptB64FX(byte[] data,
			byte[] key, int length);
}
