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
      String str = "%d.%d.%d";
      Object[] args = new Object[3];
      args[0] = versionMajor;
      args[1] = versionMinor;
      args[2] = versionPatch;
      return String.format(str, args);
   }

   public static final int getVersionCode() {
      return Integer.valueOf(new StringBuffer().append(versionMajor).append(versionMinor).append(versionPatch).toString()).intValue();
   }
}
