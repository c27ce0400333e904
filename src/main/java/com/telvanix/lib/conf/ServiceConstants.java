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
   public static final String receivePermission = new StringBuilder(String.valueOf(agentPackageName)).append(".permission.RECEIVE").toString();
   public static final String serviceAction;
   public static final String clientStartAction;
   public static final String clientRunningAction;
   public static final String clientWakeupAction;

   static {
      new StringBuilder(String.valueOf(agentPackageName)).append(".ALLIMService");
      serviceAction = new StringBuilder(String.valueOf(AppIdProvider.getAppId())).append(".ALLIMService").toString();
      clientStartAction = new StringBuilder(String.valueOf(agentPackageName)).append(".send.CLIENT_START").toString();
      clientRunningAction = new StringBuilder(String.valueOf(agentPackageName)).append("_CLIENT_RUNNING").toString();
      clientWakeupAction = new StringBuilder(String.valueOf(agentPackageName)).append(".CLIENT_WAKEUP").toString();
      new StringBuilder(String.valueOf(agentPackageName)).append(".CLIENT_UPDATE");
      new StringBuilder(String.valueOf(agentPackageName)).append(".CLIENT_NOTICE");
   }
}
