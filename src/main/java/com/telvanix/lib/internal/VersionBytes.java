package com.telvanix.lib.internal;

/**
 * The library version (1.0.0: version code 100) and the market version it reports in test mode.
 */
public final class VersionBytes {
	private static final byte[] MARKET_VERSION = { 1, 0, 0 };
	private static final byte[] VERSION = { 1, 0, 0 };

	public static byte marketVersionByte(int index) {
		return MARKET_VERSION[index];
	}

	public static byte versionByte(int index) {
		return VERSION[index];
	}
}
