/*
 * Helpers for TelvaNix push messages that share only the Context given at construction.
 * appendDeviceInfo adds encrypted device identifiers to a link URL. parsePushMessage turns a push
 * JSON object into a PushMsgInfo. shouldOverrideUrlLoading opens a link according to its scheme.
 * The Context serves the telephony lookups, the toasts and the startActivity calls.
 */
package kr.co.vp.vcoupon.push.telvanix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.Iterator;

import kr.co.vp.vcoupon.ui.MainActivity;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.Util;

import org.json.JSONObject;

public class PushMsgUtils {
	/**
	 * Every intent started through this context sets FLAG_ACTIVITY_NEW_TASK, because it need not
	 * be an Activity context.
	 */
	Context context;
	
	public PushMsgUtils(Context context) {
		this.context = context;
	}
	
	public PushMsgUtils(Context context,String sender) {
		this.context = context;
	}
	
	/**
	URL에 IMEI/핸드폰번호 정보를 TEA 암호화하여 붙인다.
	*/
	String appendDeviceInfo(String url, String strDeviceInfo) {
		String deviceInfoEnc = "";
		// Any exception below returns the URL unchanged, because url is reassigned only after
		// encryption has finished.
		try {
			//콜 URL영역에 IMEI영역이 필요없는경우 하기내용은 수행않함
			if (strDeviceInfo == null || "".equals(strDeviceInfo)
					|| "null".equals(strDeviceInfo))
				return url;

			// Matching is a case-insensitive substring search, so values such as "IMEI" or
			// "imei,hpnum" turn on the parts they contain.
			boolean use_imei = (strDeviceInfo.toLowerCase().indexOf("imei") >= 0);
			boolean use_hpnum = (strDeviceInfo.toLowerCase().indexOf("hpnum") >= 0);

			//IMEI 수집여부
			if (!use_imei && !use_hpnum)
				return url;

			//입력받은 context에서 imei값 추출
			String imeiValue = "error"; try { TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); imeiValue = telManager.getDeviceId(); } catch (Exception e) {imeiValue = "error"; }

			//입력받은 context에서 핸드폰번호 추출
			String strHpNum = "error"; try { strHpNum =  Util.getPhoneNumber(context); } catch (Exception e) {strHpNum = "error"; }

			//IMEI영역및 핸드폰번호 정보 만듬
			String buff = "";
			// With both flags the plain text is "imei=<device id>&hpnum=<number>"; a lookup that
			// failed puts "error" in place of its value.
			if (use_imei) buff = "imei=" + imeiValue;
			if (use_hpnum) buff += ((use_imei) ? "&" : "") + "hpnum=" + strHpNum;

			//입력받은 URL에 ?가없으면 ?가붙고 ?가있지만 마지막이 ?로 않끝난경우 & 붙음
			String strURL = url + ((url.indexOf("?") < 0) ? "?"	: ((!url.endsWith("?")) ? "&" : ""));

			//위정보를 암호화
			deviceInfoEnc = Util.encryptTEData(buff);

			url = strURL + deviceInfoEnc;
		} catch (Exception ex) {
		}

		return url;
	}
	
	/**
	 * Copies the recognised keys of the push JSON into the locals below, then picks a PushMsgInfo
	 * constructor by category and format; unlisted keys are ignored and missing keys keep their
	 * defaults.
	 */
	PushMsgInfo parsePushMessage(JSONObject json) {

		Logger.i("PushMsgUtils", "PushMsgUtils json : "+json.toString());

		long AndroidMsgReceiveTime = 0; // 푸시정보 수신시간(long)
		boolean AndroidMsgisRead = false; // 읽었는지 아닌지여부

		int push_msg_category = 0; // 푸시유형
		int push_msg_type = 0; // 푸시서비스 타입
		String push_msg_id = ""; // [full]푸시메시지 ID(PK)
		String push_msg_sender = ""; // [full]보낸 전화번호
		String push_msg_title = ""; // [full]메시지타이틀
		int push_msg_format = 0; // [full]메시지 포맷
		byte[] push_msg_data = null; // [full]메시지내용

		String alert = ""; // [linkmsg]이벤트명
		int event_code = 0; // [linkmsg]이벤트 코드
		String card_code = ""; // [linkmsg]업체코드
		String phone_link = ""; // [linkmsg]전화번호 스킴
		String url_link = ""; // [linkmsg]URL 스킴

		String etc1 = ""; // 예비1
		String etc2 = ""; // 예비2

		Iterator<String> iterator = json.keys();

		while (iterator.hasNext()) {
			String key = iterator.next();

			// A value of the wrong type drops only that one field, and the loop goes on reading
			// the remaining keys.
			try {
				if ("AndroidMsgReceiveTime".equals(key)) {
					AndroidMsgReceiveTime = json.getLong("AndroidMsgReceiveTime");
				} else if ("AndroidMsgisRead".equals(key)) {
					AndroidMsgisRead = json.getBoolean("AndroidMsgisRead");
				} else if ("push_msg_category".equals(key)) {
					push_msg_category = json.getInt("push_msg_category");
				} else if ("push_msg_type".equals(key)) {
					push_msg_type = json.getInt("push_msg_type");
				} else if ("push_msg_id".equals(key)) {
					push_msg_id = json.getString("push_msg_id");
				} else if ("push_msg_sender".equals(key)) {
					push_msg_sender = json.getString("push_msg_sender");
				} else if ("push_msg_title".equals(key)) {
					push_msg_title = json.getString("push_msg_title");
				} else if ("push_msg_format".equals(key)) {
					push_msg_format = json.getInt("push_msg_format");
				} else if ("push_msg_data".equals(key)) {
					// Accepts any JSON value: it is turned into text with String.valueOf and then
					// into bytes in the platform default charset.
					push_msg_data = String.valueOf(json.get("push_msg_data")).getBytes();
				}
				
				// ================================LINK MESSAGE PROPERTY=================================  
				else if ("alert".equals(key)) {
					alert = json.getString("alert");
				} else if ("event_code".equals(key)) {
					event_code = json.getInt("event_code");
				} else if ("card_code".equals(key)) {
					card_code = json.getString("card_code");
				} else if ("phone_link".equals(key)) {
					phone_link = json.getString("phone_link");
				} else if ("url_link".equals(key)) {
					url_link = json.getString("url_link");
				}else if ("etc1".equals(key)) {
					etc1 = json.getString("etc1");
					// The literal text "null" is replaced by the default notice text; if the key
					// is absent, etc1 stays empty.
					if(etc1 == null || "null".equals(etc1)){
						etc1 = "메세지가 도착했습니다.";
					}
				} else if ("etc2".equals(key)) {
					etc2 = json.getString("etc2");
				}
			} catch (Exception e) {
			}

		}

		PushMsgInfo data = null;
		// Notice and ad categories use the two shorter constructors; any other category value goes
		// to default, which also passes the sender and the data bytes.
		switch (push_msg_category) {
		case PushMsgInfo.PUSH_MSG_TYPE_VP_NOTICE:
		case PushMsgInfo.PUSH_MSG_TYPE_VP_AD:
			// Format 1 keeps the raw push_msg_data bytes and etc1; any other format takes the
			// alert, phone_link and url_link fields plus etc2 instead of the data.
			if (push_msg_format == 1) {
				data = new PushMsgInfo(AndroidMsgReceiveTime, event_code, card_code, push_msg_category, push_msg_title, push_msg_type,
						push_msg_format, push_msg_data, push_msg_id, AndroidMsgisRead, etc1);
			} else {
				data = new PushMsgInfo(AndroidMsgReceiveTime, event_code, card_code, push_msg_category, push_msg_title, push_msg_type,
						push_msg_format, push_msg_id, AndroidMsgisRead, alert, phone_link, url_link, etc1, etc2);
			}
			break;

		default:
			data = new PushMsgInfo(AndroidMsgReceiveTime, event_code, card_code, push_msg_category, alert, push_msg_type,
					push_msg_format, push_msg_id, AndroidMsgisRead, push_msg_title, phone_link, url_link, push_msg_data, push_msg_sender, etc1, etc2);
			break;
		}
		return data;

	} 
	
	// URL 스킴별로 처리
	public boolean shouldOverrideUrlLoading(String url) {
		// Returns true for every handled prefix, even when a caught exception stopped the launch,
		// and false only for an unrecognised scheme.
		boolean bRet = true;
		// This prefix test also matches https URLs.
		if (url.startsWith("http")) {
			Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		} else if (url.startsWith("market:")) {
			try {
				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
			} catch (Exception e) {
				Toast.makeText(context, "구글 Play스토어가 설치되어있는지 확인해주십시오.", Toast.LENGTH_SHORT).show();
			}
		} else if (url.startsWith("tel:")) {
			Intent mIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		} else if (url.startsWith("intent")) {
			try {
				Intent mIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// Adding CATEGORY_BROWSABLE and clearing the component and selector stop the
				// parsed URI from naming one exact component; only activities that accept
				// browsable intents can resolve it.
				mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				mIntent.setComponent(null);
				mIntent.setSelector(null);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(mIntent);
				} catch (ActivityNotFoundException e) {
					// If no app handles the intent, the store page for its package, if it names one,
					// is opened instead.
					if (mIntent.getPackage() != null) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ mIntent.getPackage()));
						marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(marketIntent);
						} catch (ActivityNotFoundException e2) {
							Toast.makeText(context, "구글 Play스토어가 설치되어있는지 확인해주십시오.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (URISyntaxException e) {
			}
		} else if (url.startsWith("event")) {
			// MainActivity receives the whole URL, scheme included, as the "push_msg" extra.
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("push_msg", url);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else
			bRet = false;

		return bRet;

	} 

}
