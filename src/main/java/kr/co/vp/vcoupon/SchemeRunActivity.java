/*
 * Entry point for links that use the app's custom scheme. It strips the scheme prefix from the
 * incoming data, then opens the payment screen with the URL-decoded remainder, or the main screen
 * when nothing follows the prefix, and then closes itself.
 */
package kr.co.vp.vcoupon;

import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;

import kr.co.vp.vcoupon.ui.MainActivity;
import kr.co.vp.vcoupon.ui.PaymentActivity;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.Util;

/**
 *
 * Scheme에 의해서 해당 App이 구동되면, scheme 뒤에 데이터가 있으면 PaymentActivity로,
 * 없으면 MainActivity로 이동하게 됩니다.
 *
 */
public class SchemeRunActivity extends VCouponActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent) {
            String intentData = intent.getDataString();
            if (!Util.isEmpty(intentData)) {
                Logger.i("SchemeRunActivity", "intentData=" + intentData);
                if (intentData.startsWith(VCouponInfo.scheme)) {
                    String data = intentData.substring(VCouponInfo.scheme.length());
                    Logger.i("SchemeRunActivity", "data=" + data);
                    if (!Util.isEmpty(data)) {
                        Intent payIntent = new Intent(getApplicationContext(), PaymentActivity.class);
                        payIntent.putExtra(VCouponInfo.PAGE_STRING_INFO_KEY, URLDecoder.decode(data));
                        payIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(payIntent);
                    } else {
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }

                    // Reached only when the data begins with the scheme; other intents leave this
                    // activity open.
                    finish();
                }
            }
        }
    }

}
