package kr.co.vp.vcoupon.push.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import kr.co.vp.vcoupon.push.telvanix.TelvaNixApis;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.PreferenceUtil;

/**
 * 푸시 서비스 처리
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * 푸시 메시지 처리
     *
     * @param from SenderID 값을 받아온다.
     * @param data GCM으로 받은 데이터 payload이다.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Only the "message" field is read, and here it is just logged. When it is present,
        // receiving it restarts the TelvaNix service if "isServiceStarted" in "PushPreferences"
        // is false.
        String strJson = data.getString("message");
        Logger.d(TAG, "MyGcmListenerService From: " + from);
        Logger.d(TAG, "MyGcmListenerService Message: " + strJson);
        if(strJson != null) {
            try {
                PreferenceUtil preferenceUtil = new PreferenceUtil(this, "PushPreferences");
                Boolean isServiceStarted = preferenceUtil.getValue("isServiceStarted",false);
                if (!isServiceStarted) {
                    new TelvaNixApis().TelvaNixServiceStart(getApplicationContext());
                }
            } catch (Exception ex) {
            }
        }
    }
}
