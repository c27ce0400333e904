/*
 * Forwards device broadcasts that pass the BaseEventReceiver gate to LocalBroadcaster, then
 * triggers ALLIMService.checkService. Package added, changed, removed, replaced and restarted
 * actions are handed to a DelayedEventThread, so both steps run two seconds later off the receiver
 * thread; every other action is handled at once.
 */
package com.telvanix.lib.receiver;

import android.content.Context;
import android.content.Intent;

import com.telvanix.lib.ALLIMService;
import com.telvanix.lib.LocalBroadcaster;
import com.telvanix.lib.util.AppLog;

public class DeviceEventReceiver extends BaseEventReceiver {
   @Override
   public final void processEvent(Context context, String action, Intent intent) {
      AppLog.debug("DeviceEventReceiver::processEvent()");
      if("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_CHANGED".equals(action) || "android.intent.action.PACKAGE_REMOVED".equals(action) || "android.intent.action.PACKAGE_REPLACED".equals(action) || "android.intent.action.PACKAGE_RESTARTED".equals(action)) {
         (new DelayedEventThread(context, action)).start();
      } else {
         LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(context);
         localBroadcaster.broadcast(action);
         ALLIMService.checkService();
      }

   }
}
