/*
 * Receives every broadcast from the push library and dispatches on its data_type code:
 * registration results set the static registration_id, start and stop results store a started flag
 * under PREFNAME, and pushed messages (code 1) go to handlePushBundle. For a notice or ad, the
 * bundle is copied to JSON and parsed by PushMsgUtils into a PushMsgInfo, shown at once as
 * PushDialogActivity if AppInfo reports a visible screen, then posted as a notification whose tap
 * opens the message link. onReceive must set ctx first, because the intent builders and
 * showNotification read it.
 */
package kr.co.vp.vcoupon.push.telvanix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.vp.vcoupon.AppInfo;
import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.ui.MainActivity;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TelvaNixReceiver extends BroadcastReceiver{
	
	public static final String PREFNAME = "PushPreferences";    
    public static final String REGID_TELVANIX = "REGID_TELVANIX";
    public static final String REGID_GCM = "REGID_GCM";
    public static final String IS_SERVICE_STARTED = "isServiceStarted";
	
	/**
	 * Static so other classes can read the last registration result: the reg_id on success, an
	 * empty string after a failure or a data_type 3 broadcast, null before any result.
	 */
	public static String registration_id = null;
	/**
	 * Set by onReceive on each broadcast and read by the helper methods below.
	 */
	public Context ctx;
	private PushMsgUtils pushMsgUtils;
	private PreferenceUtil prefUtil;
	
	/**
	 * Keeps the screen on for a push: the shared wake lock is acquired and a one-shot Timer
	 * releases it 6000 ms later, then cancels its own thread. If two pushes arrive 2 s apart, the
	 * second acquire does nothing because the lock is held, the first timer releases at 6 s, and
	 * the second timer finds no lock and does nothing.
	 */
	private void wakeUp(Context context) {
        
        AlarmWakeLock.wakeLock(context);

        // 6초 이후로는 WakeLock을 반환합니다.

        final Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
          @Override
          public void run() {
            AlarmWakeLock.releaseWakeLock();
            timer.cancel();
          }
        };
        timer.schedule(tt, 1000 * 6); // 6초 후 ReleaseWakeLock
    }
	
	 /**
	  * Builds the notification's tap action by testing prefixes in turn: http/https view, tel:
	  * dialer, intent: parsed as in PushDialogActivity, event-prefixed strings open MainActivity
	  * with the whole string in push_msg, and null, unknown or malformed links get an empty
	  * intent. Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent only once.
	  */
	 PendingIntent createUrlIntent(String urlString){
		Intent webIntent;
		if(urlString == null){
			webIntent = new Intent();
		}else if(urlString.startsWith("http")){
			webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlString));
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if(urlString.startsWith("tel:")){
			webIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}else if(urlString.startsWith("intent")){
			try {
				webIntent = Intent.parseUri(urlString,Intent.URI_INTENT_SCHEME);
				webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				webIntent.setComponent(null);
				webIntent.setSelector(null);
				webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (URISyntaxException e) {
				webIntent = new Intent();
				e.printStackTrace();
			}
		}else if(urlString.startsWith("event")){
			webIntent = new Intent(ctx,MainActivity.class);
			webIntent.putExtra("push_msg",urlString);
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			webIntent = new Intent();
		}
		return PendingIntent.getActivity(ctx, 0, webIntent,PendingIntent.FLAG_ONE_SHOT);	    
	}
	
    PendingIntent createDialogIntent(PushMsgInfo pushMsgInfo){
         // Packs the message into the extras PushDialogActivity.onCreate reads, so the key names
         // on both sides must match; CLEAR_TOP removes activities stacked above an existing dialog
         // instance.
         final Intent intent = new Intent();
         intent.setClass(ctx.getApplicationContext(),PushDialogActivity.class);
         intent.putExtra("url", pushMsgInfo.urlLink);
         intent.putExtra("title", pushMsgInfo.title);
    	 intent.putExtra("alert", pushMsgInfo.alert);
    	 intent.putExtra("type", pushMsgInfo.type);
    	 intent.putExtra("msgCategory", pushMsgInfo.category);
         intent.putExtra("urlLinkParam", pushMsgInfo.urlLinkParam); 
         intent.putExtra("pushMsgID", pushMsgInfo.pushMsgId); 
         intent.setAction(Intent.ACTION_VIEW);
    	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         return PendingIntent.getActivity(ctx,0,intent,PendingIntent.FLAG_ONE_SHOT);
    }
    
	/**
	 * Posts one notification under the given id, and a later call with the same id replaces it;
	 * the message is rendered as HTML, with fixed text if that throws. On Android O and later the
	 * channel is registered before notify with the same id the builder uses, and registering an
	 * existing id again does not create a second channel.
	 */
	void showNotification(PendingIntent pIntent,String title,String message,int id){		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		
		try {
			builder.setContentText(Html.fromHtml(message));
		} catch (Exception e) {
			builder.setContentText("메세지가 도착했습니다.");
		}
		builder.setContentIntent(pIntent);
		builder.setAutoCancel(true);   // Dismiss the notification from the notification area when the user clicks on it
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setVibrate(new long[]{500,500,500});
		builder.setChannelId(ctx.getString(R.string.notification_channel_id));
		
		Notification noti = builder.build();
		
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notificationChannelName = ctx.getString(R.string.notification_channel_name);
			String notificationChannelId = ctx.getString(R.string.notification_channel_id);
			NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("알림 내용 표시");
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200, 100, 200});
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			nm.createNotificationChannel(channel);
		}

		nm.notify(id,noti);

		wakeUp(ctx);
	}
   
	/**
	 * Handles one pushed message; the receive time and the unread flag go into the bundle before
	 * it is copied, so they appear in the JSON too.
	 */
	void handlePushBundle(Bundle pushMsgBundle){
		pushMsgUtils = new PushMsgUtils(ctx);
		
		// 수신 시간과 읽음 상태를 번들에 추가합니다.
		pushMsgBundle.putLong(PushMsgInfo.KEY_NAME_PUSH_MSG_RECEIVETIME, System.currentTimeMillis() ); 
		pushMsgBundle.putBoolean(PushMsgInfo.KEY_NAME_PUSH_MSG_ISREAD, false);
		
		JSONObject pushMsgJSONObject = new JSONObject(); //푸시메세지를 담을 jsonObject 객체
    	
    	// Every bundle entry becomes a JSON member; an entry that JSONObject rejects is skipped
    	// without a log line.
    	for(String key : pushMsgBundle.keySet()) { // 번들의 key 값의 Set을 가져옵니다.
    		try {
    			pushMsgJSONObject.put(key, pushMsgBundle.get(key));
    			Logger.d("TelvaNixReceiver", "TelvaNixReceiver key : " + key + "\t\t\t\t value : " + pushMsgBundle.get(key) );
			} catch (JSONException e) {
			} 
    	}
    	
    	PushMsgInfo tempPushMsgInfo;
    	// A missing category reads as 0 and falls to default, so nothing is shown.
    	int category = pushMsgBundle.getInt("push_msg_category");
    	switch(category) {
    	case PushMsgInfo.PUSH_MSG_TYPE_VP_NOTICE :
    	case PushMsgInfo.PUSH_MSG_TYPE_VP_AD	: 	
    							tempPushMsgInfo = pushMsgUtils.parsePushMessage(pushMsgJSONObject);// 파싱된 객체를 받는다.
    								
    							Logger.i("TelvaNixReceiver", "TelvaNixReceiver AppInfo.isActivityVisible() : " + AppInfo.isActivityVisible());
    								
    							switch(category) {
	    						case PushMsgInfo.PUSH_MSG_TYPE_VP_NOTICE :
	    						case PushMsgInfo.PUSH_MSG_TYPE_VP_AD :
	    							// Any exception here, including one from send(), ends handling
	    							// silently and skips the later steps.
	    							try {
	    								// When a screen is visible the dialog opens immediately;
	    								// the notification is posted either way, with adMsg as its
	    								// body and the link with device info appended as its tap
	    								// action.
	    								if (AppInfo.isActivityVisible()) {
	    									createDialogIntent(tempPushMsgInfo).send();
	    								}
	    								// Fixed id 103 makes a newer notice or ad replace the
	    								// previous notification instead of stacking beside it.
	    								showNotification(createUrlIntent(pushMsgUtils.appendDeviceInfo(tempPushMsgInfo.urlLink, tempPushMsgInfo.urlLinkParam)), tempPushMsgInfo.title, tempPushMsgInfo.adMsg, PushMsgInfo.PUSH_MSG_CATEGORY_AD);

	    								Logger.i("TelvaNixReceiver", "tempPushMsgInfo.urlLink : " + tempPushMsgInfo.urlLink);
									    Logger.i("TelvaNixReceiver", "tempPushMsgInfo.pushMsgTitle : " + tempPushMsgInfo.title);
									    Logger.i("TelvaNixReceiver", "tempPushMsgInfo.alert : " + tempPushMsgInfo.alert);
									    Logger.i("TelvaNixReceiver", "tempPushMsgInfo.adMsg : " + tempPushMsgInfo.adMsg);
									    Logger.i("TelvaNixReceiver", "tempPushMsgInfo.msg : " + tempPushMsgInfo.message);
									    Logger.i("TelvaNixReceiver", "tempPushMsgInfo PushMsgInfo.PUSH_MSG_CATEGORY_SH900 hashcode : " + PushMsgInfo.PUSH_MSG_CATEGORY_SH900);
	    							} catch (Exception e) {
	    							}
	    							break;
	    						default:
	    							break;
    							}
    							break;
		default: break;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		// Stored first because the helpers called below read ctx.
		ctx = context;
		Bundle intentBundle = intent.getExtras();
		// The codes match the commands TelvaNixApis sends; outcomes are read from result, where 1
		// is success, and from detail on failure.
		int dataType = intentBundle.getInt("data_type");
		
		switch(dataType){
			case 0 : { // 등록 결과
				if(intentBundle.getInt("result") == 1){
					registration_id = intentBundle.getString("reg_id");
					System.out.println(" RegistID 성공: " + registration_id);
					Logger.i("TelvaNixReceiver", "TelvaNixReceiver regist success registration_id : " + registration_id);
				}else{
					String detail = intentBundle.getString("detail");
					System.out.println(" RegistID 실패: " + detail);
					Logger.i("TelvaNixReceiver", "TelvaNixReceiver regist fail  : " + detail);
					registration_id = "";
				}
			}break;
			case 7:
				if(intentBundle.getInt("result") == 1){
				}
				break;
			case 4:
				if(intentBundle.getInt("result") == 1){
				}
				break;
			case 3:
				// Clears the registration id the same way a failed registration does.
				registration_id = "";
				break;
			case 1: // 푸시 메세지 수신
				handlePushBundle(intentBundle);
				break;
			case 2:
				if(intentBundle.getInt("status") == 1){
				}
				break;				
			case 5:
				if(intentBundle.getInt("result") == 1){
					Logger.d("TelvaNixReceiver", "TelvaNixReceiver PushApis.DATA_TYPE.START SUCCESS");
					// Start and stop results persist IS_SERVICE_STARTED under PREFNAME, so the
					// state outlives this receiver instance.
					prefUtil = new PreferenceUtil(ctx,PREFNAME);
					prefUtil.put(IS_SERVICE_STARTED, true);
				}else{
					String detail = intentBundle.getString("detail");
					System.out.println( " START 실패: " + detail);
					
				};	
				break;
			case 6:
				if(intentBundle.getInt("result") == 1){
					Logger.d("TelvaNixReceiver", "TelvaNixReceiver PushApis.DATA_TYPE.STOP SUCCESS");
					prefUtil = new PreferenceUtil(ctx,PREFNAME);
					prefUtil.put(IS_SERVICE_STARTED, false);
				}else{
					String detail = intentBundle.getString("detail");
					System.out.println(" STOP 실패: " + detail);
					
				};	
				break;
		default:
			break;
		}	
	
	}

}
