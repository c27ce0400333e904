/*
 * Exposes the library's market and internal versions as byte triples and derives a dotted name and
 * an integer code from the internal triple.
 */
package com.telvanix.lib.conf;

import com.telvanix.lib.internal.VersionBytes;

public final class VersionInfo {
   public static final byte marketVersionMajor = VersionBytes.marketVersionByte(0);
   public static final byte marketVersionMinor = VersionBytes.marketVersionByte(1);
   public static final byte marketVersionPatch = VersionBytes.marketVersionByte(2);
   public static final byte versionMajor = VersionBytes.versionByte(0);
   public static final byte versionMinor = VersionBytes.versionByte(1);
   public static final byte versionPatch = VersionBytes.versionByte(2);

   public static final String getVersionName() {
      return String.format("%d.%d.%d", versionMajor, versionMinor, versionPatch);
   }

   public static final int getVersionCode() {
      // Joins the three bytes as decimal text before parsing, so 2, 1 and 5 give "215" and code
      // 215; PushEventReceiver compares this code with a server-sent terminate version.
      return Integer.parseInt(new StringBuffer().append(versionMajor).append(versionMinor).append(versionPatch).toString());
   }
}
