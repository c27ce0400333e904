/*
 * Routes push-library requests from the host app to handlers, runs the start, stop, register,
 * deregister, status and feedback flows, and reports each outcome back to the same app as a
 * package-restricted ACTION_RECEIVE broadcast whose "data_type" extra names the request.
 * dispatchAPKIntents reads that extra and calls the MessageHandler registered for it in the
 * constructor, and the handler drives the matching on* method. Those methods check the persisted
 * library state in LocalSettings and, for server work, the ServiceClient link state before acting.
 * The static state, the self-start alarm flag and the manifest-checked flag are shared by every
 * instance in the process. Incoming push payloads are unpacked into Bundle extras by
 * deliverPushMessage.
 */
package com.telvanix.lib;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.LocalServerSocket;
import android.os.Bundle;
import android.os.SystemClock;

import com.telvanix.lib.common.AppIdProvider;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.conf.VersionInfo;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.db.RegistrationSettings;
import com.telvanix.lib.internal.ActionNames;
import com.telvanix.lib.receiver.DeviceEventReceiver;
import com.telvanix.lib.receiver.PushEventReceiver;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushManager
{
	/**
	 * Keyed by the integer "data_type" of an incoming request; a ConcurrentHashMap so lookups from
	 * dispatchAPKIntents need no outside locking.
	 */
	private Map<Integer, MessageHandler> handlers;
	/**
	 * Used to build LocalSettings, start or stop the service and send result broadcasts; every
	 * result intent is aimed at packageName taken from it.
	 */
	Context context;
	String packageName = null;
	
	// 0 until it is loaded from the local settings
	public static int state = 0;
	/**
	 * Guards only the write of state 2 in start(); other reads and writes of state in this class
	 * take no lock.
	 */
	public static Object stateLock = new Object();
	
	/**
	 * True between registerSelfStartAlarm and unregisterSelfStartAlarm; within this class only
	 * unregisterSelfStartAlarm clears it, so a second register call is a no-op while it is set.
	 */
	private static boolean selfStartAlarmSet = false;
	private static Object alarmLock = new Object();
	
	/**
	 * Process-wide, so the manifest is inspected at most once per process after it first passes; a
	 * failed check leaves it false and the next start() checks again.
	 */
	private static boolean manifestChecked = false;
	
	/**
	 * Action of the self-start alarm intent; register and unregister must build the same intent
	 * for the cancel to match the pending alarm.
	 */
	public static final String selfStartAction = 
			AppIdProvider.getAppId() + "_PUSH_SELF_START";
	
	/**
	 * Caches the package name because every result broadcast is addressed to it.
	 */
	public PushManager(Context context)
	{
		this.context = context;

		packageName = context.getPackageName();
		
		AppLog.debug("PushManager::PushManager() package > " + packageName);

		handlers = new ConcurrentHashMap<Integer, MessageHandler>();
		
		// Keys match the request codes named in typeToString; codes 1, 3 and 20 get no handler, so
		// dispatchAPKIntents drops such bundles.
		handlers.put(5, new StartHandler(this));
		handlers.put(6, new StopHandler(this));
		handlers.put(0, new RegisterHandler(this));
		handlers.put(4, new DeregisterHandler(this));
		handlers.put(2, new ServiceStatusHandler(this));
		handlers.put(7, new MsgFeedbackHandler(this));
	}
    
	/**
	 * Used only for log text; any code not listed, for example 8, maps to "Unknown type.".
	 */
	public static String typeToString(int type)
	{
        String str;
        
        switch (type) {
		case 0:
			str = "REGISTER";
			break;

		case 4:
			str = "DEREGISTER";
			break;

		case 1:
			str = "MESSAGE";
			break;

		case 2:
			str = "SERVICE_STATUS";
			break;

		case 3:
			str = "UNREGISTERED";
			break;
			
		case 7:
			str = "MSGFEEDBACK";
			break;			

		case 5:
			str = "START";
			break;

		case 6:
			str = "STOP";
			break;
			
		case 20:
			str = "UPDATE";
			break;
			
		default:
			str = "Unknown type.";
			break;
		}
        
        return str;
	}

    /**
     * Holds one key/value length pair read from the payload header so the string bytes can be read
     * after all headers are consumed.
     */
    final static class KeyValueLengths
    {
    	int keyLength;
    	int valueLength;
    	
    	KeyValueLengths(int keyLength, int valueLength)
    	{
    		this.keyLength = keyLength;
    		this.valueLength = valueLength;
    	}
    }
    
    /**
     * Builds the extras for a received push message and broadcasts them to the target package as
     * data_type 1 (MESSAGE).
     */
    public static void deliverPushMessage(Context context, String packageName,
    		String pushMsgId,
    		int pushMsgType, String pushMsgSender, String pushMsgTitle,
    		int pushMsgCategory, int pushMsgFormat, byte [] pushMsgData)
    {
    	AppLog.debug("PushManager::deliverPushMessage(" + packageName + "," +
    			pushMsgId + ")");
    	
		Bundle bundle = new Bundle();
		bundle.putInt("data_type", 1);
		if (pushMsgId != null) {
			bundle.putString("push_msg_id", pushMsgId);
		}
		
		// Collapses sender-side types: 0 becomes type 0 with the "push_msg_cmd" flag, 1, 3, 4 and
		// 5 become 0, 6 to 9 become 1, and any other value, for example 12, is passed through
		// unchanged.
		switch (pushMsgType) 
		{
		case 0:
			bundle.putInt("push_msg_type", 0);
			bundle.putBoolean("push_msg_cmd", true);
			break;

		case 1:
		case 3:
		case 4:
		case 5:
			bundle.putInt("push_msg_type", 0);
			break;

		case 6:
		case 7:
		case 8:
		case 9:
			bundle.putInt("push_msg_type", 1);
			break;

		default:
			bundle.putInt("push_msg_type", pushMsgType);
			break;
		}

		// sender is optional
		if (pushMsgSender != null) {
				bundle.putString("push_msg_sender", pushMsgSender);
		}
		
		// title is optional
		if (pushMsgTitle != null) {
			bundle.putString("push_msg_title", pushMsgTitle);
		}
		
		bundle.putInt("push_msg_category", pushMsgCategory);
				
		// Format 0 spreads the payload into string extras and format 1 forwards the raw bytes; any
		// other format adds neither a format key nor the data, yet the broadcast is still sent.
		switch (pushMsgFormat)
		{
		case 0:
			bundle.putInt("push_msg_format", 0);
			
			// A malformed payload (too short, or a negative length) throws inside
			// unpackMessageData; the method then returns, so no broadcast is sent for that
			// message.
			if (pushMsgData != null) {
				try {
					unpackMessageData(bundle, pushMsgData);
				} catch (Exception ex) {
					return;
				}
			}
			break;
			
		case 1:
			bundle.putInt("push_msg_format", 1);
			bundle.putByteArray("push_msg_data", pushMsgData);
			break;
		}
		
		// Category and setPackage both use the target package, so only that app's receivers get
		// the message.
		Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
		DeviceUtil.applyIntentFlags(intent);

		intent.addCategory(packageName);
		intent.setPackage(packageName);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
    }

    /**
     * Parses a little-endian payload: a short count N, then N pairs of short key length and short
     * value length, then each key's bytes followed by its value's bytes in header order. Example:
     * bytes 01 00, 02 00, 03 00, "ab", "xyz" (11 bytes) give count 1, lengths 2 and 3, and the
     * extra "ab" = "xyz". Keys and values are decoded with the platform default charset, and a
     * repeated key overwrites the earlier one.
     */
    private static void unpackMessageData(Bundle bundle, byte[] data)
    {
    	AppLog.debug("PushManager::formattedToC2dmNotation()");
    	
    	// unpack data
    	short msgCount;
    	
    	ByteBuffer bb;
    	
    	ArrayList<KeyValueLengths> lengthsList = new ArrayList<KeyValueLengths>();
    	
    	DeviceUtil.dumpBytes(data);
    	
    	int length = data.length;

    	AppLog.debug("message data length > " + length);
    	
    	// The data is copied into a buffer with explicit byte order because ByteBuffer defaults to
    	// big-endian and the header shorts are little-endian.
    	bb = ByteBuffer.allocate(length);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	bb.put(data);
    	bb.position(0);
    					
    	// A zero or negative count skips both loops and adds no extras; reading past the end
    	// throws BufferUnderflowException to the caller.
    	msgCount = bb.getShort();

    	AppLog.debug("msg count > " + msgCount);
    	
    	// All headers come before any string bytes, so every length must be read first to reach
    	// the start of the data section.
    	for (int i = 0; i < msgCount; i++) 
    	{	    		    			    				   
			KeyValueLengths lengths = new KeyValueLengths(bb.getShort(),
					bb.getShort());
			
			lengthsList.add(lengths);
    	}
    	
    	for (int i = 0; i < msgCount; i++)
    	{
    		// Taking from the front keeps the header order, which is the order the key/value bytes
    		// appear in.
    		KeyValueLengths keyValueLengths = lengthsList.remove(0);

    		// unpack key-value data
    		byte keyBuffer[] = new byte[keyValueLengths.keyLength];
    		
    		bb.get(keyBuffer);
    		
    		byte valueBuffer[] = new byte[keyValueLengths.valueLength];
    		
    		bb.get(valueBuffer);

    		String strKey = new String(keyBuffer);
    		String strValue = new String(valueBuffer);

    		AppLog.debug("strKey = " + strKey + ", strValue = " + strValue);
    				
    		bundle.putString(strKey, strValue);
    	}
    	
    	return;
    }

	/**
	 * Handles a STOP request using the shared state, loading it from LocalSettings on first use;
	 * states 1 and 3 mean a start or stop is already in progress and the request fails.
	 */
	void onStop()
	{
		AppLog.debug("PushManager::onStop()");
		
		LocalSettings settings = new LocalSettings(context);
		
		if (state == 0)
			state = settings.getLibState();
		
		switch (state)
		{
		case 1:
			sendStopResult(0, "library is on starting");
			break;
			
		// Even while stopping, a still-running service is asked again to stop; the failure result
		// is sent first.
		case 3:
			sendStopResult(0, "library is on stopping");
			if (isLibraryServiceRunning())
				stopService();
			break;
			
		default:
			// Marks stopping before anything else so a concurrent start or stop sees state 3 and
			// backs off.
			state = 3;
			unregisterSelfStartAlarm();
			// When the service is running, stopping is handed to it and no result is broadcast
			// here; state stays 3.
			if (isLibraryServiceRunning()) {
				stopService();
				break;
			}
			
			// Only when the service is not running is stopped (4) persisted and success sent; if
			// persisting fails, state is reloaded from settings so memory and storage agree.
			if (settings.setLibState(4)) {
				state = 4;
				sendStopResult(1, null);
				ALLIMService.onLibraryStopped();
			} else {
				state = settings.getLibState();
				sendStopResult(0, "library internal error occurred");
			}
			break;
		} // end switch
	}
	
	/**
	 * Checks run in order: non-empty service ID, at most 20 chars, persisted state 2 (started),
	 * then a usable server link; each failure broadcasts result 0 with its reason.
	 */
	void onDeregister(String serviceId)
	{
		AppLog.debug("PushManager::onDeregister(" + serviceId + ")");
		
		if (serviceId != null && serviceId.length() > 0) {
			if (serviceId.length() > 20) {
				sendDeregisterResult(0, "Service ID is too long");
				return;
			}
			
			LocalSettings settings = new LocalSettings(context);
			
			if (settings.getLibState() != 2) {
				sendDeregisterResult(0, "library was not started");
				return;
			}
			
			ServiceClient serviceLink = new ServiceClient(packageName);
			
			// Link state -1 means disconnected and 0 means connecting; only other values reach
			// deregister, and no result is broadcast here in that case.
			switch (serviceLink.getState()) {
			case -1:
				sendDeregisterResult(0, "disconnected with server");
				return;
				
			case 0:
				sendDeregisterResult(0, "connecting to server");
				return;
				
			default:
				serviceLink.deregister(serviceId);
				return;
			}
		}
		
		sendDeregisterResult(0, "invalid parameter passed");
	}
	
	/**
	 * Validates in a fixed order and stops at the first failure: started library, CP ID present
	 * and at most 20 chars, service ID present and at most 20, additional info at most 128, public
	 * reg ID at most 255, a reject array of exactly 32 flags if given, phone number at most 20,
	 * then a usable server link.
	 */
	void onRegister(String cpId, String serviceId, String additionalInfo,
			String publicRegId, boolean[] categoryRejectSet, String phoneNumber)
	{
		int rejectFlags = 0;
		
		AppLog.debug("PushManager::onRegister(" + cpId + "," + serviceId + "," + 
				additionalInfo + "," + publicRegId + "," + phoneNumber + ")");
		
		if (categoryRejectSet != null)
			AppLog.debug("onRegister: cateRejectSetArry length > " + categoryRejectSet.length);
		
		LocalSettings settings = new LocalSettings(context);
		
		if (settings.getLibState() != 2) {
			sendRegisterResult(0, null, "library was not started");
			return;
		}
		
		if (cpId == null || cpId.length() <= 0) {
			sendRegisterResult(0, null, "invalid parameter passed");
			return;
		}
		
		if (cpId.length() > 20) {
			sendRegisterResult(0, null, "CP ID is too long");
			return;
		}
		
		if (serviceId == null || serviceId.length() <= 0) {
			sendRegisterResult(0, null, "invalid parameter passed");
			return;
		}
		
		if (serviceId.length() > 20) {
			sendRegisterResult(0, null, "Service ID is too long");
			return;
		}
		
		if (additionalInfo != null && additionalInfo.length() > 128) {
			sendRegisterResult(0, null, "Additional Info is too long");
			return;
		}
		
		if (publicRegId != null && publicRegId.length() > 255) {
			sendRegisterResult(0, null, "Public REG ID is too long");
			return;
		}
		
		// one flag per category
		if (categoryRejectSet != null && categoryRejectSet.length != 32) {
			sendRegisterResult(0, null, "invalid parameter passed");
			return;
		}
		
		if (phoneNumber != null && phoneNumber.length() > 20) {
			sendRegisterResult(0, null, "Phone number is too long");
			return;
		}
		
		ServiceClient serviceLink = new ServiceClient(packageName);
		
		switch (serviceLink.getState()) {
		case -1:
			sendRegisterResult(0, null, "disconnected with server");
			return;
			
		case 0:
			sendRegisterResult(0, null, "connecting to server");
			return;
			
		default:
			// Optional strings are sent as "" instead of null so the register call always receives
			// non-null values.
			String info = additionalInfo == null ? "" : additionalInfo;
			String regId = publicRegId == null ? "" : publicRegId;
			
			// Packs the flags into one int, bit i set when entry i is true; entries 0 and 3 give 1
			// | 8 = 9, and entry 31 sets the sign bit, making the int negative.
			if (categoryRejectSet != null) {
				for (int i = 0; i < 32; i++) {
					AppLog.debug("onRegister: cateRejectSetArry[" + i + "] = " + categoryRejectSet[i]);
					if (categoryRejectSet[i])
						rejectFlags |= 1 << i;
				}
			}
			
			String phone = phoneNumber == null ? "" : phoneNumber;
			
			new RegistrationSettings(context);
			
			// The accepted registration values are stored in static AppSettings fields before the
			// request goes to the server.
			AppSettings.cpId = cpId;
			AppSettings.serviceId = serviceId;
			AppSettings.additionalInfo = info;
			AppSettings.publicRegId = regId;
			AppSettings.categoryRejectFlags = rejectFlags;
			AppSettings.phoneNumber = phone;
			
			serviceLink.register(cpId, serviceId, info, regId, rejectFlags, phone);
			return;
		}
	}
	
	/**
	 * Reports library and link status as data_type 2: 0 with a reason unless started and
	 * connected; a link state other than -1, 0 or 1 sends nothing.
	 */
	void onServiceStatus()
	{
		AppLog.debug("PushManager::onServiceStatus()");
		
		LocalSettings settings = new LocalSettings(context);
		
		if (settings.getLibState() != 2) {
			sendServiceStatus(0, "library was not started");
		} else {
			int socketState = new ServiceClient(packageName).getState();
			
			AppLog.debug("onServiceStatus: state > " + socketState);
			
			switch (socketState) {
			case -1:
				sendServiceStatus(0, "disconnected with server");
				break;
				
			case 0:
				sendServiceStatus(0, "connecting to server");
				break;
				
			case 1:
				sendServiceStatus(1, "connected with server");
				break;
			}
		}
	}

    // here we schedule to relaunch the library
    public static void registerSelfStartAlarm(int delayMillis)
    {
    	AppLog.debug("PushManager::registerSelfStartAlarm(" + delayMillis + ")");
    	
    	// The lock makes the check of selfStartAlarmSet and its update atomic, so two callers
    	// cannot both schedule an alarm.
    	synchronized (alarmLock) 
    	{    		    		
    		if (selfStartAlarmSet) {    			
    			return;
    		}
    		
    		selfStartAlarmSet = true;
    		
    		Context ctx = DeviceUtil.getAppContext();
    		
    		Intent intent = new Intent(ctx, PushEventReceiver.class);
    		
    		intent.setAction(selfStartAction);
    		
    		// Request code 0 with an explicit component and action; unregisterSelfStartAlarm
    		// rebuilds the same intent so AlarmManager can match and cancel it.
    		PendingIntent operation = PendingIntent.getBroadcast(ctx, 0, intent,
    				PendingIntent.FLAG_ONE_SHOT);
    		
    		// Elapsed-realtime base ignores wall-clock changes and the WAKEUP type fires during
    		// sleep; a 5000 ms delay triggers five seconds after the call.
    		long triggerAtTime = SystemClock.elapsedRealtime() + delayMillis;
    		
    		AlarmManager alarm = (AlarmManager) ctx.getSystemService(
    				Context.ALARM_SERVICE);
    		
    		alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,	triggerAtTime,
    				operation);        
		}
    }
    
	/**
	 * Checks the host app's manifest declarations and returns true only if every check passes;
	 * each failed check broadcasts a start failure with its reason and returns false, as does any
	 * exception.
	 */
	private boolean isAndroidManifestOK()
	{
		AppLog.debug("PushManager::isAndroidManifestOK()");
		
		try {			
			PackageManager pkgMan = context.getPackageManager();
			
			// The start is refused when this package holds the receive permission.
			if (pkgMan.checkPermission(
					ServiceConstants.receivePermission, packageName) == 
					PackageManager.PERMISSION_GRANTED) {
				sendStartResult(0, "has client permission");
				return false;
			}
			
			boolean bRet = false;
			int versionCode = VersionInfo.getVersionCode();
			List<ResolveInfo> resolveList;
			
			// A boot receiver must be DeviceEventReceiver and declared with a priority equal to
			// the library version code.
			Intent intent = new Intent(
					"android.intent.action.BOOT_COMPLETED");
			
			intent.setPackage(packageName);
			resolveList = pkgMan.queryBroadcastReceivers(intent, 
					PackageManager.GET_RECEIVERS);
			for (int j = 0; j < resolveList.size(); j++) {
				ResolveInfo resolveInfo = resolveList.get(j);
				AppLog.debug("activityInfo.name: " + 
						(resolveInfo != null ? resolveInfo.activityInfo.name : ""));
				if (resolveInfo != null && DeviceEventReceiver.class.getName().equals(resolveInfo.activityInfo.name) && 
						resolveInfo.priority == versionCode) {
					bRet = true;
					break;
				}
			}
			
			if (!bRet) {
				sendStartResult(0, "DeviceEventReceiver priority is not equal");
				return false;
			}

			// The restart action must resolve to PushEventReceiver with the same version-code
			// priority.
			bRet = false;
			intent = new Intent("com.telvanix.lib_PUSH_SERVICE_RESTART");
			intent.setPackage(packageName);
			resolveList = pkgMan.queryBroadcastReceivers(intent,
					PackageManager.GET_RECEIVERS);
			for (int j = 0; j < resolveList.size(); j++) {
				ResolveInfo resolveInfo = resolveList.get(j);
				AppLog.debug("activityInfo.name: " + 
						(resolveInfo != null ? resolveInfo.activityInfo.name : ""));
				if (resolveInfo != null && PushEventReceiver.class.getName().equals(resolveInfo.activityInfo.name) && 
						resolveInfo.priority == versionCode) {
					bRet = true;
					break;
				}
			}
			
			if(!bRet) {
				sendStartResult(0, "PushEventReceiver priority is not equal");
				return false;
			}
		
		    // Each of the five action names from ActionNames must resolve to PushEventReceiver; a
		    // missing one leaves its slot false.
		    boolean actionResolved[] = new boolean[5];
		
		    AppLog.debug("isAndroidManifestOK: SERVICE FEATURE > _vp");
			
		    for (int i = 0; i < 5; i++) {
		    	String action = ActionNames.get(i);
		
		    	// Only the first action name is suffixed with the package name, making it specific
		    	// to this app.
		    	if (i == 0) {
		    		action += packageName;
		    	}
		
			    intent = new Intent(action);
			    intent.setPackage(packageName);
			    resolveList = pkgMan.queryBroadcastReceivers(intent, 
			    		PackageManager.GET_RECEIVERS);
			    for (int x = 0; x < resolveList.size(); x++) {
					ResolveInfo resolveInfo = resolveList.get(x);
					AppLog.debug("activityInfo.name: " + 
							(resolveInfo != null ? resolveInfo.activityInfo.name : ""));
					if (resolveInfo != null && PushEventReceiver.class.getName().equals(resolveInfo.activityInfo.name)) {
			    		actionResolved[i] = true;
			    		break;
			    	}
			    }
		    }
			
		    if(!actionResolved[0] || !actionResolved[1] || !actionResolved[2] || !actionResolved[3] || !actionResolved[4]) {
		        sendStartResult(0, "PushEventReceiver action name is wrong");
		        return false;
		    }
		    
		    bRet = false;
		    intent = new Intent(
		    		ServiceConstants.clientWakeupAction);
		    intent.setPackage(packageName);
		    resolveList = pkgMan.queryBroadcastReceivers(intent,
		    		PackageManager.GET_RECEIVERS);
			for (int x = 0; x < resolveList.size(); x++) {
				ResolveInfo resolveInfo = resolveList.get(x);
				AppLog.debug("activityInfo.name: " + 
						(resolveInfo != null ? resolveInfo.activityInfo.name : ""));
				if (resolveInfo != null && PushEventReceiver.class.getName().equals(resolveInfo.activityInfo.name)) {
		    		bRet = true;
		    		break;
		    	}
		    }

		    if (!bRet) {
		    	sendStartResult(0, "PushEventReceiver action name is wrong");
		    	return false;
		    }
			
			// The content provider must be declared under the authority formed from the package
			// name plus "_SPNS".
			String strAuthority = packageName + ("_SPNS");

			AppLog.debug("isAndroidManifestOK: PROVIDER AUTHORITY > " + 
						strAuthority);
				
			List<ProviderInfo> providers = pkgMan.queryContentProviders
					(packageName, android.os.Process.myUid(), 0);
		
			bRet = false;			
			for (int i = 0; i < providers.size(); i++) {
				ProviderInfo provInfo = providers.get(i);
				if (provInfo != null) {
					AppLog.debug(new StringBuilder("PushManager::isAndroidManifestOK: ")
						    .append("provInfo.authority = ").append(provInfo.authority).toString());

				   if (strAuthority.equals(provInfo.authority)) {
				      bRet = true;
				      break;
				    }
				}
			}
			
			if (!bRet) {
		        sendStartResult(0, "Authority of MsgProvider is not exist");
		        return false;
		    }
		} catch(Exception ex) {
			sendStartResult(0, "library internal error occurred");
			return false;
		}
		
		return true;
	}
    
    /* Class who extend this one should abstract their own handle method. */
	class MessageHandler
	{
		/**
		 * Gives handler subclasses access to the outer PushManager whose on* methods they call.
		 */
		final PushManager manager = PushManager.this;
		void handle(Bundle bundle) { }
	}
	
	/**
	 * Runs when the self-start alarm fires: if the client is not running and the IPC socket name
	 * can be bound, the service is started with the "self_start" extra; otherwise any running
	 * library service is asked to stop.
	 */
	public final void selfStart()
	{
		AppLog.debug("PushManager::onSelfStart()");
		
		if (!DeviceUtil.isClientRunning())
		{
			try {
				// just test server socket
				LocalServerSocket localServerSocket = new LocalServerSocket(ServiceConstants.ipcDescriptor);
				
				// The test socket is closed at once so the service can bind the same name after it
				// starts.
				localServerSocket.close();
				
				Intent intent = new Intent(context, ALLIMService.class);
				intent.putExtra("self_start", true);
				intent.setAction(ALLIMService.ACTION_START);
				context.startService(intent);
				return;
			} 
			catch (IOException e) 
			{
				AppLog.error("onStart: REQ Server Socket Open Error.");
			}
		}
		
		if (isLibraryServiceRunning())
			stopService();
	}
	
    /**
     * Clears the flag under the same lock and cancels the alarm through an intent equal to the one
     * registerSelfStartAlarm used; does nothing when no alarm is recorded.
     */
    static void unregisterSelfStartAlarm()
    {
    	AppLog.debug("PushManager::unregisterSelfStartAlarm()");
    	
    	synchronized (alarmLock) 
    	{    		    		
    		if (!selfStartAlarmSet) {    			
    			return;
    		}
    		
    		selfStartAlarmSet = false;

    		Context ctx = DeviceUtil.getAppContext();
    		
    		Intent intent = new Intent(ctx, PushEventReceiver.class);
    		 		
    		intent.setAction(selfStartAction);

    		PendingIntent operation = PendingIntent.getBroadcast(ctx, 0, intent,
    				PendingIntent.FLAG_ONE_SHOT);
    		
    		AlarmManager alarm = (AlarmManager) 
					ctx.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(operation);
		}
    }
	
	/**
	 * Handles a START request: manifest check, agent start, device ID check, then the state
	 * switch; only one outcome broadcast is sent per call, and none when the service is launched
	 * to finish the start.
	 */
	public final void start()
	{
		AppLog.debug("PushManager::onStart()");

		AppLog.info("Version Information: Code >> 4, Name >> "
				+ PushApis.VERSION_NAME);
		
		// The manifest check is skipped when the host app is the agent package and after it has
		// passed once in this process.
		if (!ServiceConstants.agentPackageName.equals(AppSettings.packageName) && !manifestChecked) {
			if(isAndroidManifestOK())
				manifestChecked = true;
			else
				return;
		}

		// When the agent package is installed but its client is not running, it is asked to start
		// first.
		if(DeviceUtil.isPackageExist(ServiceConstants.agentPackageName) && !DeviceUtil.isClientRunning()) {
			Intent intent = new Intent(
					ServiceConstants.clientStartAction);
			context.startService(intent);
			
			// Pauses 100 ms after requesting the agent start; an interruption is ignored and start
			// continues.
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}

		// A null package name also passes this check; only names longer than 128 chars are
		// refused.
		if (packageName == null || packageName.length() <= 128) {
			String deviceId;
			try {
				deviceId = DeviceUtil.getDeviceId(context);
			} catch (Exception ex) {
				AppLog.warn("PushManager::onStart: " + ex.toString());
				sendStartResult(0, "library internal error occurred");
			    return;
			}
			
			if(DeviceUtil.checkDeviceIdFormat(deviceId)) {
				LocalSettings settings = new LocalSettings(context);
		
				// State 0 means not loaded yet, so the persisted value is read on first use and
				// later calls reuse the static copy.
				if (state == 0) 
					state = settings.getLibState();
				
				switch (state) 
				{		
				case 1:
					sendStartResult(0, "library is on starting");
					break;
					
				case 3:
					sendStartResult(0, "library is on stopping");
					break;
					
				default:
					// Marks starting and cancels any pending self-start alarm so it cannot fire
					// while this start runs.
					state = 1;
					unregisterSelfStartAlarm();
					// If the IPC name binds, the service is launched and the switch exits with
					// state still 1; if binding throws, the code falls through and marks the
					// library started directly.
					if (!DeviceUtil.isClientRunning()) {
						try {						
							// just test server socket
							LocalServerSocket localServerSocket = 
									new LocalServerSocket(
									ServiceConstants.ipcDescriptor);
							
							localServerSocket.close();
							
							Intent intent = new Intent(context, 
											ALLIMService.class);
							intent.setAction(ALLIMService.ACTION_START);
							context.startService(intent);
							AppLog.debug("onStart: startService()...");
							// the start is left to the service, state stays at starting
							break;
						} catch (IOException e) {
							AppLog.info("onStart: REQ Server Socket Open Error.");
						}
					}								
					// Persists started (2) first; memory state and the success broadcasts follow
					// only if the write worked, otherwise state is reloaded and a failure is sent.
					if(settings.setLibState(2)) {
						synchronized (stateLock) {
							state = 2;
						}
						sendStartResult(1, null);
							
						LocalBroadcaster lb = LocalBroadcaster.getInstance(context);
							
						lb.send("broadcast_connected");
						ALLIMService.onLibraryStarted();
					} else {
						state = settings.getLibState();
						sendStartResult(0, "library internal error occurred");
					}
					
					break;
				} // end switch
			}
			else {
				AppLog.info("checkDeviceId() is false.");
				sendStartResult(0, "not supported device condition");
			}
		}
		else {
        	sendStartResult(0, "package name is too long");
		}
	}
    
    /**
     * Scans up to 1000 running services for one whose class name equals serviceAction and whose
     * package equals AppSettings.packageName.
     */
    final boolean isLibraryServiceRunning()
    {    	
		ActivityManager manager = (ActivityManager)this.context.getApplicationContext().
				getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> servs = 
				manager.getRunningServices(1000);
		
		boolean bRunning = false;

		for(int i = 0; i < servs.size(); i ++)
		{
			ActivityManager.RunningServiceInfo service=servs.get(i);

			String className = "";
			
			try{
				className = service.service.getClassName();
			}catch(Exception ex) {
				AppLog.warn("PushManager::isLibraryServiceRunning() " + ex.toString());
			}
	
			try{
				// A failed class-name lookup leaves className as "" and the entry is skipped;
				// exceptions here are swallowed so one bad entry does not stop the scan.
				if (ServiceConstants.serviceAction.equals(className) && 
						AppSettings.packageName.equals(service.service.getPackageName()))
				{
					bRunning = true;
					break;
				}
				
			}catch(Exception ex) {}
			
		}  // end for loop
		
		AppLog.debug("PushManager::isLibraryServiceRunning() return " + bRunning);
		return bRunning;
    }	

	/**
	 * Stopping is sent to ALLIMService as an ACTION_STOP start request.
	 */
	final void stopService()
	{
		AppLog.debug("PushManager::stopService()");
		
		Intent intent = new Intent(this.context, ALLIMService.class);
		intent.setAction(ALLIMService.ACTION_STOP);
		this.context.startService(intent);
	}
	
	/**
	 * Feedback must be 0, 1 or 2 and msgId non-empty; checks that fail before msgId is validated
	 * report "" as the message ID.
	 */
	public final void onMsgFeedback(int feedback, String msgId) {
		AppLog.debug("PushManager::onMsgFeedback(" + feedback + "," + msgId + ")");
		LocalSettings settings = new LocalSettings(context);
		
		// This reads the persisted state, not the static state field.
		if (settings.getLibState() != 2)
			sendMsgFeedbackResult(0, "", "library was not started");
		else if(!(feedback == 0 || feedback == 1 || feedback == 2))
			sendMsgFeedbackResult(0, "", "invalid parameter passed");
		else if (msgId != null && !"".equals(msgId)) {
			ServiceClient serviceLink = new ServiceClient(packageName);
			
			switch (serviceLink.getState()) {
			case -1:
				sendMsgFeedbackResult(0, msgId, "disconnected with server");
				break;
				
			case 0:
				sendMsgFeedbackResult(0, msgId, "connecting to server");
				break;
				
			default:
				serviceLink.sendMsgFeedback(feedback, msgId);
				break;
			}										
		} else {
			sendMsgFeedbackResult(0, "", "invalid parameter passed");
		}
	}
	
	/**
	 * Reports a deregister outcome as data_type 4; result 1 means success and 0 failure with an
	 * optional "detail".
	 */
	public final void sendDeregisterResult(int result, String detail)
    {
    	AppLog.debug("PushManager::sendDeregisterResult(" + result + "," + detail + ")");
    	
    	Bundle bundle = new Bundle();
    	bundle.putInt("data_type", 4);
    	bundle.putInt("result", result);
    	if (detail != null)
    		bundle.putString("detail", detail);
    	
    	// ACTION_RECEIVE with the package as both category and target is shared by every result
    	// broadcast in this class.
    	Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
    	DeviceUtil.applyIntentFlags(intent);

    	intent.addCategory(packageName);
    	intent.setPackage(packageName);
		intent.putExtras(bundle);
		
		context.sendBroadcast(intent);
    }
	
    public final void sendRegisterResult(int result, 
    		String registrationId, String detail)
    {
    	AppLog.debug("PushManager::sendRegisterResult(" + result + "," + 
    			registrationId + "," + detail + ")");
    	
    	Bundle bundle = new Bundle();
    	
    	bundle.putInt("data_type", 0);
    	bundle.putInt("result", result);
    	if (registrationId != null)
    		bundle.putString("reg_id", registrationId);
    	if (detail != null)
    		bundle.putString("detail", detail);
    	
    	Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
    	
    	DeviceUtil.applyIntentFlags(intent);
    	
    	intent.addCategory(packageName);
    	intent.setPackage(packageName);
		intent.putExtras(bundle);
		
		context.sendBroadcast(intent);
    }
    
    public final void sendUnregisteredEvent()
    {
    	AppLog.debug("PushManager::sendUnregisteredEvent()");
    	
    	Bundle bundle = new Bundle();
    	bundle.putInt("data_type", 3);
    	
    	Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
    	DeviceUtil.applyIntentFlags(intent);

    	intent.addCategory(packageName);
    	intent.setPackage(packageName);
		intent.putExtras(bundle);
		
		context.sendBroadcast(intent);
    }
    
    /**
     * Static, so the target package comes from the application context instead of an instance
     * field; synchronized on the class.
     */
    public final static synchronized void sendServiceStatus(int code, 
			String detail)
	{
		AppLog.debug("PushManager::sendServiceStatus(" + code + "," + detail + ")");
		
		Bundle bundle = new Bundle();
		bundle.putInt("data_type", 2);
		bundle.putInt("status", code);

		if (detail != null) 
				bundle.putString("detail", detail);

		Context ctx = DeviceUtil.getAppContext();
		Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
		DeviceUtil.applyIntentFlags(intent);
				
		intent.addCategory(ctx.getPackageName());
		intent.setPackage(ctx.getPackageName());
		intent.putExtras(bundle);
				
		ctx.sendBroadcast(intent);
	}
    
    public final void sendStartResult(int result, String detail)
    {
    	AppLog.debug("PushManager::sendStartResult(" + result + "," + detail + ")");
    	
    	Bundle bundle = new Bundle();
    	
    	bundle.putInt("data_type", 5);
    	bundle.putInt("result", result);
    	if (detail != null)
    		bundle.putString("detail", detail);
    	
    	Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
    	DeviceUtil.applyIntentFlags(intent);
    	
    	intent.addCategory(packageName);
    	intent.setPackage(packageName);
		intent.putExtras(bundle);
		
		context.sendBroadcast(intent);    	    	
    }

    public final void sendMsgFeedbackResult(int result, 
    		String msgId, String detail)
    {
    	AppLog.debug("PushManager::sendMsgFeedbackResult(" + result + "," + 
    			msgId + "," + detail + ")");
    	
    	Bundle bundle = new Bundle();
    	
    	bundle.putInt("data_type", 7);
    	bundle.putInt("result", result);
    	// Added even when msgId is null, unlike the optional "detail".
    	bundle.putString("push_msg_id", msgId);
    	if (detail != null)
    		bundle.putString("detail", detail);
    	
    	Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
    	DeviceUtil.applyIntentFlags(intent);
    	
    	intent.addCategory(packageName);
    	intent.setPackage(packageName);
		intent.putExtras(bundle);
		
		context.sendBroadcast(intent);    	    	
    }
    
    public final void sendStopResult(int result, String detail)
    {
    	AppLog.debug("PushManager::sendStopResult(" + result + "," + detail + ")");
    	
    	Bundle bundle = new Bundle();
    	
    	bundle.putInt("data_type", 6);
    	bundle.putInt("result", result);
    	if (detail != null)
    		bundle.putString("detail", detail);
    	
    	Intent intent = new Intent(PushApis.INTENT.ACTION_RECEIVE);
    	DeviceUtil.applyIntentFlags(intent);
    	
    	intent.addCategory(packageName);
    	intent.setPackage(packageName);
		intent.putExtras(bundle);
		
		context.sendBroadcast(intent); 
    }
    
    /**
     * Entry point for requests from the host app; a null bundle is ignored.
     */
    public final void dispatchAPKIntents(Bundle bundle)
    {
    	if (bundle != null) {
    		// A bundle without "data_type" reads as 0 and is dispatched to the REGISTER handler.
    		int dataType = bundle.getInt("data_type");
    		
    		AppLog.debug("dispatchAPKIntents: data type > " + 
    				typeToString(dataType));
    		
    		// Types with no registered handler, such as 1, 3 or 20, are dropped without a reply.
    		MessageHandler messageHandler = handlers.get(dataType);
    		
    		if (messageHandler != null) {
    			messageHandler.handle(bundle);
    		}
    	}
    }
}
