/*
 * Gates every push broadcast before a subclass's processEvent sees it. Intents with no action are
 * dropped, and the shared app context and package name are filled in on first use. Outside the
 * agent app, every action except ACTION_SEND is passed on only when the library state is 2. That
 * state is loaded from LocalSettings while it is still 0.
 */
package com.telvanix.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvanix.lib.PushApis;
import com.telvanix.lib.PushManager;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.db.RegidManager;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

public abstract class BaseEventReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      String action = null;
      if(intent != null) {
         action = intent.getAction();
      }

      AppLog.debug(new StringBuilder("BaseEventReceiver::onReceive() action = ").append(action).toString());
      if(intent != null && action != null && !"".equals(action)) {
         if(DeviceUtil.getAppContext() == null) {
            DeviceUtil.setAppContext(context.getApplicationContext());
         }

         if(AppSettings.packageName == null || AppSettings.packageName.equals("")) {
            AppSettings.packageName = context.getPackageName();
         }

         if(!ServiceConstants.agentPackageName.equals(context.getPackageName()) && !PushApis.INTENT.ACTION_SEND.equals(action)) {
            // Registration ids are cleared before the state check, so an unregister broadcast
            // wipes them even when the library is not started.
            if(ServiceConstants.unregisterAction.equals(action)) {
               RegidManager regidManager = new RegidManager(context);
               regidManager.clearAll();
            }

            // PushManager.state is reloaded from LocalSettings only while it is 0, so any other
            // value stays cached across later broadcasts.
            if(PushManager.state == 0) {
               new LocalSettings(context);
               PushManager.state = LocalSettings.getLibState();
            }

            if(PushManager.state != 2) {
               AppLog.debug("BaseEventReceiver: library state is not started, return...");
               return;
            }
         }

         this.processEvent(context, action, intent);
      }

   }

   public abstract void processEvent(Context context, String action, Intent intent);
}
