/*
 * Runs a package-change broadcast two seconds late on its own thread: after sleeping 2000 ms, with
 * any interruption ignored, it forwards the action through LocalBroadcaster and asks ALLIMService
 * to check the service.
 */
package com.telvanix.lib.receiver;

import android.content.Context;

import com.telvanix.lib.ALLIMService;
import com.telvanix.lib.LocalBroadcaster;

final class DelayedEventThread extends Thread {
   private final Context appContext;
   private final String action;

   DelayedEventThread(Context context, String action) {
      this.appContext = context;
      this.action = action;
   }

   @Override
   public final void run() {
      try {
         sleep(2000L);
      } catch (Exception ignored) {
      }

      LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(this.appContext);
      localBroadcaster.broadcast(this.action);
      ALLIMService.checkService();
   }
}
