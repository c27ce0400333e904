package com.telvanix.lib.crypto;

import android.util.Base64;

import com.telvanix.lib.util.NativeLib;

/**
 * Ciphers stored settings with NativeLib's fixed key; the cipher text is kept as Base64 text.
 */
public final class Crypto {
	public static byte[] encrypt(byte[] data) throws Exception {
		return NativeLib.encryptB64FX(data, NativeLib.getFixedKey(), data.length);
	}

	public static String decrypt(String data) throws Exception {
		byte[] cipher = Base64.decode(data, Base64.NO_WRAP);
		return new String(NativeLib.decrypt(cipher, NativeLib.getFixedKey(), cipher.length));
	}
}
