/*
 * Fetches a GCM token for the configured sender ID on the IntentService worker thread, registers
 * it with TelvaNix through TelvaNixApis along with the trimmed phone number, then subscribes it to
 * each entry of TOPICS. The result is written to default SharedPreferences under the
 * QuickstartPreferences keys. A REGISTRATION_COMPLETE local broadcast follows whether the steps
 * succeeded or not, so IntroActivity's receiver always hears back.
 * MyInstanceIDListenerService.onTokenRefresh starts this service after removing the old TelvaNix
 * registration.
 */
package kr.co.vp.vcoupon.push.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.push.telvanix.TelvaNixApis;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.Util;

/**
 * SenderID로 구글 서버로 Token을 요청한다.
 * 또한 Token을 서버로 전송하고, subscribe 한다.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locks on the interned TAG literal, so concurrent token fetches in this process run
            // one at a time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                Logger.i(TAG, "GCM Registration Token: " + token);

                // 앱 서버에 토큰값을 전송하고 토픽 리스트를 구독한다.
                sendRegistrationToServer(token);
                subscribeTopics(token);

                // Reached only if fetching, server registration and every topic subscription
                // succeeded, so a stored token always comes with the sent flag set to true.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
                sharedPreferences.edit().putString(QuickstartPreferences.GCM_RECEIVED_TOKEN_ID, token).apply();
            }
        } catch (Exception e) {
            Logger.d(TAG, "Failed to complete token refresh" + e);
            // Any exception from those steps, including one from the phone-number lookup, leaves
            // the flag false and keeps the last stored token unchanged.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void sendRegistrationToServer(String token) {
        String lgu_id = "vppush";
        String product_id = "vp_s900";
        String swversion = "";


        TelvaNixApis telvaNixApis = new TelvaNixApis();
        telvaNixApis.TelvaNixRegistID(getApplicationContext(),lgu_id, product_id, swversion, token, Util.getPhoneNumber(getApplicationContext()).trim(),false);
    }

    /**
     * A failed subscribe throws out of the loop, so the remaining topics are skipped and the catch
     * above records failure.
     */
    private void subscribeTopics(String token) {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
