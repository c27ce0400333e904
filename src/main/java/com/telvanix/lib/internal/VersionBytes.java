package com.telvanix.lib.internal;

/**
 * The library version (1.0.0: version code 100) and the market version it reports as its seed.
 */
public final class VersionBytes {
	private static final byte[] SEED = { 1, 0, 0 };
	private static final byte[] VERSION = { 1, 0, 0 };

	public static byte seedByte(int index) {
		return SEED[index];
	}

	public static byte versionByte(int index) {
		return VERSION[index];
	}
}
