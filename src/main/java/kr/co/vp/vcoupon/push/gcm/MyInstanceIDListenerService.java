package kr.co.vp.vcoupon.push.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import kr.co.vp.vcoupon.push.telvanix.TelvaNixApis;

public class MyInstanceIDListenerService extends InstanceIDListenerService{

    /**
     * Token값이 refresh되면 호출된다.
     * 기존 등록을 해제하고 RegistrationIntentService에서
     * InstanceID.getToken()을 호출하여 Token값을 다시 받아온다.
     */
    @Override
    public void onTokenRefresh() {
        // The old registration is removed before RegistrationIntentService fetches and registers
        // the new token.
        new TelvaNixApis().TelvaNixUnRegistID(getApplicationContext());

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
