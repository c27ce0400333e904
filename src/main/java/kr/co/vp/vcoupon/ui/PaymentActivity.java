/*
 * Shows a payment page in a WebView and lets that page steer navigation through a script bridge.
 * onCreate loads either a POST built from the pg_url extra or, failing that, a GET of the
 * move_url_string extra. Both paths set up the WebView the same way and register
 * AndroidBridgePayment as vcoupon. The bridge posts each message to the main thread, where it can
 * close this activity, hand a URL back to MainActivity, record that payment ended, or open
 * BarcodeInfoActivity.
 */
package kr.co.vp.vcoupon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import kr.co.vp.vcoupon.AppInfo;
import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.VCouponActivity;
import kr.co.vp.vcoupon.ui.barcode.BarcodeInfoActivity;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.Util;

import org.apache.http.util.EncodingUtils;

public class PaymentActivity extends VCouponActivity {

	private Context context;

	public WebView browser = null;
	/**
	 * Set by the page's app:finish message and cleared on both create and destroy.
	 */
	private boolean isPaymentEnd = false;
	private final Handler bridgeHandler = new Handler();

	/**
	 * pgUrl is "url&postData": the part before the first '&' is posted to, the rest is the post body.
	 */
	private void setPostWebView(String pgUrl) {
		Logger.i("PaymentActivity", "setPostWebView() loadUrl=" + pgUrl);

		browser = (WebView) findViewById(R.id.webView);

		browser.setWebViewClient(new VCouponWebViewClient(this));
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setPluginState(WebSettings.PluginState.ON);
		browser.setWebChromeClient(new VCouponWebChromeClient(this));

		browser.addJavascriptInterface(new AndroidBridgePayment(), "vcoupon");
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setUseWideViewPort(true);

		// pgUrl must contain '&': when indexOf returns -1, substring(0, -1) throws. Only the first
		// '&' splits, so pay&a=1&b=2 gives url pay and postData a=1&b=2.
		int index = pgUrl.indexOf("&");

		String postData = pgUrl.substring(index + 1);
		String url = pgUrl.substring(0, index);

		Logger.i("PaymentActivity", "url=" + url + ", postData=" + postData);

		// postUrl sends the bytes as the body of a POST request, unlike setWebView's loadUrl,
		// which issues a GET.
		browser.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
	}

	/**
	 * Same WebView setup as setPostWebView, but it loads the URL directly instead of posting.
	 */
	private void setWebView(String loadUrl) {
		Logger.i("PaymentActivity", "setWebView() loadUrl=" + loadUrl);

		browser = (WebView) findViewById(R.id.webView);

		browser.setWebViewClient(new VCouponWebViewClient(this));
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setPluginState(WebSettings.PluginState.ON);
		browser.setWebChromeClient(new VCouponWebChromeClient(this));

		browser.addJavascriptInterface(new AndroidBridgePayment(), "vcoupon");
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setUseWideViewPort(true);
		browser.loadUrl(loadUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		isPaymentEnd = false;

		setContentView(R.layout.activity_main);
		
		Intent intent = getIntent();
		if (intent != null) {
			String pgUrl = intent.getStringExtra("pg_url");
			Logger.i("PaymentActivity", "pgUrl=" + pgUrl);

			// pg_url wins over move_url_string; if both are empty nothing loads and browser stays
			// null, which onDestroy's null check allows for.
			if(!Util.isEmpty(pgUrl)){
				setPostWebView(pgUrl);
			}else{
				String pageStringInfo = intent.getStringExtra("move_url_string");
				Logger.i("PaymentActivity", "pageStringInfo=" + pageStringInfo);
				
				if(!Util.isEmpty(pageStringInfo)){
					setWebView(pageStringInfo);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		isPaymentEnd = false;
		super.onDestroy();
		
		if(browser != null){
			browser.clearHistory();
			browser.clearCache(true);
			browser.clearView();
		}
	}

	@Override
	public void onPause() {
        super.onPause();
        AppInfo.activityPaused();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    AppInfo.activityResumed();
	}


	/**
	 * Each message is matched by prefix in the order below; a message matching none is ignored.
	 */
	public class AndroidBridgePayment {
		
		@JavascriptInterface
		public void setMessage(final String message) {
			bridgeHandler.post(new Runnable() {
				public void run() {
					Logger.i("PaymentActivity", "AndroidBridgePayment setMessage(" + message + ")");

					if (message.startsWith("app:close")) {
						finish();
					} else if (message.startsWith("app:index")) {
						// Skips the prefix and the 5-character &url= marker: app:index&url=page
						// gives substring(14) = page, passed to MainActivity, which CLEAR_TOP
						// brings forward by clearing activities above it; this activity then
						// finishes.
						String messageUrl = message.substring("app:index".length() + "&url=".length());

						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.putExtra("move_url_string", messageUrl);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						finish();
						
					} else if (message.startsWith("app:mypage")) {
						// Same handling as app:index; app:mypage is 10 characters long, so the URL
						// starts at index 15.
						String messageUrl = message.substring("app:mypage".length() + "&url=".length());

						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.putExtra("move_url_string", messageUrl);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						finish();
						
					} else if (message.startsWith("app:finish")) {
						// Only records that payment ended; the page stays open.
						isPaymentEnd = true;
					} else if (message.startsWith("giftInfo")) {
						// Same parsing as in MainActivity: skip the prefix and one separator, then
						// split pairs on & and =.
						String temp = message.substring("giftInfo".length() + 1);
						HashMap<String, String> params = Util.pairMapByStrictKey(temp, "&", "=");

						String image = params.get("image");
						String text = params.get("text");
						String data = params.get("data");

						Intent intent = new Intent(context, BarcodeInfoActivity.class);
						intent.putExtra("image", image);
						intent.putExtra("text", text);
						intent.putExtra("data", data);
						intent.putExtra("title", "선물하기");

						context.startActivity(intent);
					} else if (message.startsWith("barcodeInfo")) {
						// Identical to giftInfo apart from the 12-character prefix and the title
						// extra.
						String temp = message.substring("barcodeInfo".length() + 1);
						HashMap<String, String> params = Util.pairMapByStrictKey(temp, "&", "=");

						String image = params.get("image");
						String text = params.get("text");
						String data = params.get("data");

						Intent intent = new Intent(context, BarcodeInfoActivity.class);
						intent.putExtra("image", image);
						intent.putExtra("text", text);
						intent.putExtra("data", data);
						intent.putExtra("title", "사용하기");

						context.startActivity(intent);
					}
				}
			});
		}
	}

}
