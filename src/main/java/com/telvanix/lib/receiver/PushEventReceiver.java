/*
 * Routes push-library broadcasts that pass the BaseEventReceiver gate. ACTION_SEND extras go to
 * PushManager, and start or wakeup actions start ALLIMService or the agent's client service. The
 * per-package receive action carries a data_type that selects register, message, deregister,
 * feedback or pass-through handling. Messages go out through PushManager.deliverPushMessage and
 * are deduplicated by message id in LocalSettings, taken either from the intent extras or from
 * MsgStore. Connection broadcasts become service status reports, and a disconnect also restarts
 * the service at once or through an alarm.
 */
package com.telvanix.lib.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvanix.lib.ALLIMService;
import com.telvanix.lib.LocalBroadcaster;
import com.telvanix.lib.PushApis;
import com.telvanix.lib.PushManager;
import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.conf.VersionInfo;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.db.MsgRecord;
import com.telvanix.lib.db.MsgStore;
import com.telvanix.lib.db.RegidManager;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

import java.util.List;

public class PushEventReceiver extends BaseEventReceiver {
   /**
    * Delivers the messages MsgStore holds for pkgName, opening the store under thisPackage. A null
    * list does nothing. Each record not yet seen is delivered with category 0, its id is saved and
    * it is deleted. Records whose id was already saved are deleted without delivery.
    */
   private static void getMsgAndDeliver(Context context, String thisPackage, String pkgName) {
      AppLog.debug(new StringBuilder("processEvent: getMsgAndDeliver() ").append(thisPackage).append(pkgName).toString());
      MsgStore msgStore = new MsgStore(context, thisPackage);
      List<MsgRecord> messages = msgStore.getMessages(pkgName);
      LocalSettings localSettings = new LocalSettings(context);

      try {
         if(messages != null) {
            MsgRecord msgRecord;
            for(int i = 0; i < messages.size(); ++i) {
               msgRecord = messages.get(i);
               // Duplicates are judged by msgId alone against the ids LocalSettings has saved.
               if(!localSettings.isDuplicated(msgRecord.msgId)) {
                  try {
                     PushManager.deliverPushMessage(context, msgRecord.packageName, msgRecord.msgId, msgRecord.msgType, msgRecord.senderPhone, msgRecord.title, 0, msgRecord.msgFormat, msgRecord.msgBody);
                     // Saving the id before deleting means a record whose delete fails is treated
                     // as a duplicate on the next pass and only deleted then.
                     localSettings.saveMessageId(msgRecord.msgId);
                     int deleteResult = msgStore.deleteMessage(msgRecord.packageName, msgRecord.msgId);
                     StringBuilder str = new StringBuilder("processEvent: delete() > ");
                     String string;
                     // A delete result of 0 is logged as SUCCESS; any other value is logged as its
                     // number.
                     if(deleteResult == 0) {
                        string = "SUCCESS";
                     } else {
                        string = Integer.valueOf(deleteResult).toString();
                     }

                     AppLog.debug(str.append(string).toString());
                     continue;
                  } catch (Exception e) {
                     AppLog.debug(new StringBuilder("processEvent: getMsgAndDeliver() ").append(e.toString()).toString());
                     continue;
                  }
               } else {
                  int deleteResult = msgStore.deleteMessage(msgRecord.packageName, msgRecord.msgId);
                  StringBuilder stringBuilder = new StringBuilder("processEvent: delete() > ");
                  String result;
                  if(deleteResult == 0) {
                     result = "SUCCESS";
                  } else {
                     result = Integer.valueOf(deleteResult).toString();
                  }

                  AppLog.debug(stringBuilder.append(result).toString());
               }
            }
         }
      } catch (Exception e) {
         AppLog.debug(new StringBuilder("processEvent: getMsgAndDeliver() ").append(e.toString()).toString());
      }

   }

   /**
    * Returns true whenever the agent package is installed, whether or not its client service had
    * to be started. Returns false only when the agent is absent.
    */
   private static boolean invokePushClient(Context context) {
      AppLog.debug("PushEventReceiver::invokePushClient()");
      boolean agentInstalled = false;
      if(DeviceUtil.isPackageExist(ServiceConstants.agentPackageName)) {
         agentInstalled = true;
         if(!DeviceUtil.isClientRunning()) {
            Intent intent = new Intent(ServiceConstants.clientStartAction);
            context.startService(intent);
         }
      }

      return agentInstalled;
   }

   @Override
   public final void processEvent(Context context, String action, Intent intent) {
      AppLog.debug("PushEventReceiver::processEvent()");
      // ACTION_SEND reaches here even when the library state is not 2, because BaseEventReceiver
      // exempts it from the gate.
      if(PushApis.INTENT.ACTION_SEND.equals(action)) {
         PushManager pushManager = new PushManager(context);
         Bundle bundle = intent.getExtras();
         pushManager.dispatchAPKIntents(bundle);
      } else {
         Intent outIntent;
         if(ALLIMService.selfStartAction.equals(action)) {
            // Starts ALLIMService explicitly, marking the start with the self_start extra.
            outIntent = new Intent(context, ALLIMService.class);
            outIntent.setAction(ALLIMService.selfStartAction);
            outIntent.putExtra("self_start", true);
            context.startService(outIntent);
         } else if(ALLIMService.clientCheckAction.equals(action)) {
            // With no agent installed, the check answers locally with the action "none".
            if(!invokePushClient(context)) {
               LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(context);
               localBroadcaster.broadcast("none");
            }
         } else if(ServiceConstants.clientWakeupAction.equals(action)) {
            invokePushClient(context);
         } else {
            String pkgName;
            String thisPackage;
            // The receive action is pushReceiveAction with this app's package name appended, so an
            // app whose AppSettings.packageName is "com.example.app" only accepts
            // pushReceiveAction + "com.example.app".
            if((new StringBuilder(String.valueOf(ServiceConstants.pushReceiveAction))).append(AppSettings.packageName).toString().equals(action)) {
               thisPackage = context.getPackageName();
               pkgName = intent.getStringExtra("ID");
               AppLog.debug(new StringBuilder("processEvent: thisPackage > ").append(thisPackage).append(", pkgName > ").append(pkgName).toString());
               // Inside the agent app every package's data is handled; in any other app only data
               // whose ID extra names this package.
               if(ServiceConstants.agentPackageName.equals(thisPackage) || thisPackage.equals(pkgName)) {
                  Bundle bundle = intent.getExtras();
                  // Bundle.getInt returns 0 for a missing key, so a bundle without data_type is
                  // handled as a register result.
                  int dataType = bundle.getInt("data_type");
                  AppLog.debug(new StringBuilder("processEvent: package > ").append(pkgName).append(", type > ").append(PushManager.typeToString(dataType)).toString());
                  dataTypeSwitch:
                  switch(dataType) {
                  case 0:
                     int result = bundle.getInt("result");
                     AppLog.debug(new StringBuilder("processEvent: REGISTER result > ").append(result).toString());
                     String regId = null;
                     // A result of 1 stores the new reg id with the current AppSettings values.
                     // The result is reported either way, with a null regId on any other result.
                     if(result == 1) {
                        regId = bundle.getString("reg_id");
                        RegidManager regidManager = new RegidManager(context);
                        regidManager.setId(AppSettings.cpId, AppSettings.serviceId, pkgName, AppSettings.additionalInfo, AppSettings.publicRegId, AppSettings.categoryRejectFlags, AppSettings.phoneNumber, regId);
                     }

                     PushManager resultManager = new PushManager(context);
                     resultManager.sendRegisterResult(result, regId, bundle.getString("detail"));
                     break;
                  case 1:
                     boolean dbSaved = bundle.getBoolean("push_db_saved");
                     int msgType;
                     Intent receiveIntent;
                     byte[] msgBody;
                     // When the agent says the message was saved in its database, types 4, 5, 8
                     // and 9 are dropped. The agent app rebroadcasts the whole bundle as
                     // ACTION_RECEIVE under its own category. Other apps pull stored messages
                     // through getMsgAndDeliver. Every branch here leaves the outer switch.
                     if(dbSaved) {
                        msgType = bundle.getInt("push_msg_type");
                        AppLog.debug(new StringBuilder("processEvent: message type > ").append(msgType).toString());
                        switch(msgType) {
                        case 4:
                        case 5:
                        case 8:
                        case 9:
                           break dataTypeSwitch;
                        default:
                           if(ServiceConstants.agentPackageName.equals(thisPackage)) {
                              outIntent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
                              DeviceUtil.applyIntentFlags(outIntent);
                              outIntent.addCategory(thisPackage);
                              outIntent.putExtras(bundle);
                              context.sendBroadcast(outIntent);
                              break dataTypeSwitch;
                           }

                           getMsgAndDeliver(context, thisPackage, pkgName);
                           break dataTypeSwitch;
                        }
                     }

                     // The inner break only leaves this switch, so types 4, 5, 8 and 9 fall
                     // through to inline delivery below, even in the agent app. The agent
                     // rebroadcasts every other type instead.
                     msgType = bundle.getInt("push_msg_type");
                     switch(msgType) {
                     case 4:
                     case 5:
                     case 8:
                     case 9:
                        break;
                     default:
                        if(ServiceConstants.agentPackageName.equals(thisPackage)) {
                           receiveIntent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
                           DeviceUtil.applyIntentFlags(receiveIntent);
                           receiveIntent.addCategory(thisPackage);
                           receiveIntent.putExtras(bundle);
                           context.sendBroadcast(receiveIntent);
                           break dataTypeSwitch;
                        }
                     }

                     LocalSettings localSettings = new LocalSettings(context);
                     String msgId = bundle.getString("push_msg_id");
                     // The id is saved only after deliverPushMessage returns. A failure just logs
                     // a warning, so the same id is delivered again if it arrives later. Unlike
                     // stored messages, the category here comes from the extras.
                     if(!localSettings.isDuplicated(msgId)) {
                        try {
                           String pushMsgId = bundle.getString("push_msg_id");
                           msgType = bundle.getInt("push_msg_type");
                           String sender = bundle.getString("push_msg_sender");
                           String title = bundle.getString("push_msg_title");
                           int msgCategory = bundle.getInt("push_msg_category");
                           int msgFormat = bundle.getInt("push_msg_format");
                           msgBody = bundle.getByteArray("push_msg_data");
                           PushManager.deliverPushMessage(context, thisPackage, pushMsgId, msgType, sender, title, msgCategory, msgFormat, msgBody);
                           localSettings.saveMessageId(msgId);
                        } catch (Exception e) {
                           AppLog.warn(new StringBuilder("processEvent: ").append(e.toString()).toString());
                        }
                     }
                     break;
                  case 4:
                     result = bundle.getInt("result");
                     AppLog.debug(new StringBuilder("processEvent: DEREGISTER result > ").append(result).toString());
                     // Only a result of 1 clears the stored registration ids; the deregister
                     // result is reported in every case.
                     if(result == 1) {
                        RegidManager regidManager = new RegidManager(context);
                        regidManager.clearAll();
                     }

                     PushManager deregisterManager = new PushManager(context);
                     deregisterManager.sendDeregisterResult(result, bundle.getString("detail"));
                     break;
                  case 7:
                     result = bundle.getInt("result");
                     AppLog.debug(new StringBuilder("processEvent: MSGFEEDBACK result > ").append(result).toString());
                     PushManager feedbackManager = new PushManager(context);
                     feedbackManager.sendMsgFeedbackResult(result, bundle.getString("push_msg_id"), bundle.getString("detail"));
                     break;
                  // Pass-through data is rebroadcast only inside the agent app; other apps ignore
                  // it, as they ignore any data_type not listed.
                  case 20:
                     if(ServiceConstants.agentPackageName.equals(thisPackage)) {
                        outIntent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
                        DeviceUtil.applyIntentFlags(outIntent);
                        outIntent.addCategory(thisPackage);
                        outIntent.putExtras(bundle);
                        context.sendBroadcast(outIntent);
                     }
                  }
               }
            } else if(!ServiceConstants.deliveryAction.equals(action)) {
               if(ServiceConstants.disconnectAction.equals(action)) {
                  // A missing err_code reads as 0, which matches none of the four codes below.
                  int errCode = intent.getIntExtra("err_code", 0);
                  AppLog.debug(new StringBuilder("processEvent: disconnection error code = ").append(PingLocSensor.describeError(errCode)).toString());
                  pkgName = intent.getStringExtra("ID");
                  AppLog.debug(new StringBuilder("processEvent: disconnection package name = ").append(pkgName).toString());
                  // For this app's own package, these four codes report status 0 with a reason and
                  // return early. That skips the restart and the generic disconnected status;
                  // other codes or packages fall through.
                  if(AppSettings.packageName.equals(pkgName)) {
                     switch(errCode) {
                     case -65:
                        PushManager.sendServiceStatus(0, "Service ID is not exist");
                        return;
                     case -62:
                        PushManager.sendServiceStatus(0, "CP ID is withdrawal");
                        return;
                     case -57:
                        PushManager.sendServiceStatus(0, "APP is not exist");
                        return;
                     case -55:
                        PushManager.sendServiceStatus(0, "CP ID is not exist");
                        return;
                     default:
                        break;
                     }
                  }

                  int terminateVer = intent.getIntExtra("terminate_ver", 0);
                  AppLog.debug(new StringBuilder("processEvent: terminate_ver = ").append(terminateVer).toString());
                  PushManager pushManager = new PushManager(context);
                  // A terminate_ver above this library's version code schedules a self-start alarm
                  // with 2000 instead of starting now. For example, a server value of 300 against
                  // code 215 takes the alarm path. A missing value reads as 0 and starts
                  // immediately.
                  if(terminateVer > VersionInfo.getVersionCode()) {
                     PushManager.registerSelfStartAlarm(2000);
                  } else {
                     pushManager.selfStart();
                  }

                  // Sent after the restart is arranged, for every disconnect that did not return
                  // early above.
                  PushManager.sendServiceStatus(0, "disconnected with server");
               } else if(ServiceConstants.connectedAction.equals(action)) {
                  PushManager.sendServiceStatus(1, "connected with server");
               } else if(ServiceConstants.unregisterAction.equals(action)) {
                  // For apps other than the agent, BaseEventReceiver has already cleared the
                  // registration ids before this event is sent.
                  PushManager pushManager = new PushManager(context);
                  pushManager.sendUnregisteredEvent();
               } else if(PushManager.selfStartAction.equals(action)) {
                  PushManager pushManager = new PushManager(context);
                  pushManager.selfStart();
               }
            }
         }
      }

   }
}
