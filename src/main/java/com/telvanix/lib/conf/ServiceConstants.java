/*
 * Holds the intent action strings, agent package name and receive permission shared by the push
 * receivers and services. The agent-based names are built from agentPackageName, while
 * serviceAction is prefixed with whatever app id AppIdProvider reports when this class is first
 * loaded.
 */
package com.telvanix.lib.conf;

import com.telvanix.lib.common.AppIdProvider;
import com.telvanix.lib.internal.ActionNames;

public final class ServiceConstants {
   public static final String ipcDescriptor = "telvanix_vp.local.ipc.desc";
   public static final String pushReceiveAction = ActionNames.get(0);
   public static final String deliveryAction = ActionNames.get(1);
   public static final String disconnectAction = ActionNames.get(2);
   public static final String connectedAction = ActionNames.get(3);
   public static final String unregisterAction = ActionNames.get(4);
   public static final String agentPackageName = "com.telvanix_vp.agent";
   public static final String receivePermission = agentPackageName + ".permission.RECEIVE";
   public static final String serviceAction;
   public static final String clientStartAction;
   public static final String clientRunningAction;
   public static final String clientWakeupAction;

   static {
      // Computed once in the static block, so AppIdProvider must already return the right id the
      // first time ServiceConstants is touched; the value never changes afterwards.
      serviceAction = AppIdProvider.getAppId() + ".ALLIMService";
      clientStartAction = agentPackageName + ".send.CLIENT_START";
      clientRunningAction = agentPackageName + "_CLIENT_RUNNING";
      clientWakeupAction = agentPackageName + ".CLIENT_WAKEUP";
   }
}
