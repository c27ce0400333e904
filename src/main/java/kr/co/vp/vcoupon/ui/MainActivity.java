/*
 * Hosts the app's main web page in a WebView and lets page script drive the native side. On
 * create, and again on each new intent, getLoadUrl picks the page: a page string passed in the
 * intent wins, otherwise a start URL built from join parameters that include any push message.
 * setWebView then configures the WebView and registers AndroidBridgeMain under the script name
 * vcoupon. The bridge's setMessage posts its work to bridgeHandler so that dialogs and activity
 * starts run on the main thread. The back key, like the page's exit message, asks for confirmation
 * before finishing.
 */
package kr.co.vp.vcoupon.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import kr.co.vp.vcoupon.AppInfo;
import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.VCouponActivity;
import kr.co.vp.vcoupon.VCouponInfo;
import kr.co.vp.vcoupon.ui.barcode.BarcodeInfoActivity;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.Util;

public class MainActivity extends VCouponActivity {
	private Context context;

	public WebView browser = null;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper; bridge calls arrive on a WebView background thread and use it to get back to the UI
	 * thread.
	 */
	private final Handler bridgeHandler = new Handler();
	
	boolean isEnabled = false;

	/**
	 * The intent's page string takes priority: an intent carrying one skips the token lookup and
	 * the join-parameter URL entirely. It reads getIntent(), so onNewIntent must call setIntent
	 * first for a new intent to count.
	 */
	private String getLoadUrl() {
		String pageStringInfo = getIntent().getStringExtra(VCouponInfo.PAGE_STRING_INFO_KEY);
		if (!Util.isEmpty(pageStringInfo)) return pageStringInfo;

		// context is assigned in onCreate before the first call here; the stored token is only
		// logged and defaults to empty when none was saved.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String receivedTokenId = sharedPreferences.getString("gcmReceivedTokenId", "");
		
		String pushMsg = "";
		// getExtras() is null when the intent has no extras at all, as with the restart intent;
		// the NullPointerException is caught and pushMsg stays empty rather than null.
		try {
			pushMsg = getIntent().getExtras().getString("push_msg");
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		Logger.i("MainActivity", "MainActivity uuid : " + uuid);
		Logger.i("MainActivity", "MainActivity versionCode : " + versionCode);
		Logger.i("MainActivity", "MainActivity receivedTokenId : " + receivedTokenId);
		Logger.i("MainActivity", "MainActivity pushMsg : " + pushMsg);

		String returnUrl = VCouponInfo.START_ARRANGE_URL + Util.getJoinParameter(context, uuid, versionCode, pushMsg);
		Logger.i("MainActivity", "getLoadUrl() returnUrl : " + returnUrl);

		return returnUrl;
	}

	/**
	 * Binds the layout's WebView on each call, sets its clients, settings and the vcoupon bridge
	 * again, then loads, so a second call from onNewIntent replaces the page in place. JavaScript
	 * must be enabled for the page to reach the bridge.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView(String url) {
		Logger.i("MainActivity", "loadUrl=" + url);

		browser = (WebView) findViewById(R.id.webView);

		browser.setWebViewClient(new VCouponWebViewClient(this));
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setPluginState(WebSettings.PluginState.ON);
		browser.setWebChromeClient(new VCouponWebChromeClient(this));

		browser.addJavascriptInterface(new AndroidBridgeMain(), "vcoupon");
		// Overview mode with a wide viewport fits the page to the screen width when it loads.
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setUseWideViewPort(true);

		browser.loadUrl(url);

		Logger.i("MainActivity", "browser.getSettings().getUserAgentString() : " + browser.getSettings().getUserAgentString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		context = this;
		setWebView(getLoadUrl());
		
	}

	@Override
	protected void onDestroy() {
		if (browser != null) {
			super.onDestroy();
			browser.clearHistory();
			browser.clearCache(true);
			browser.clearView();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;

		// Consumes the back key whenever the WebView exists: OK finishes the activity and the
		// other button only closes the dialog, so the WebView's own history is never used for back
		// navigation.
		if (keyCode == KeyEvent.KEYCODE_BACK && browser != null) {
			popupAlertDialog(this, getString(R.string.notice), getString(R.string.exit_popup_msg), getString(R.string.button_ok), getString(R.string.button_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getLoadUrl reads this intent's extras instead of the ones
		// that first created the activity.
		setIntent(intent);

		setWebView(getLoadUrl());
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
	 * Exposed to page script as vcoupon; the page calls setMessage with a command string whose
	 * prefix selects the action, and a message matching no prefix does nothing.
	 */
	public class AndroidBridgeMain {
		@JavascriptInterface	
		public void setMessage(final String message) {
			bridgeHandler.post(new Runnable() {
				public void run() {
					Logger.i("MainActivity", "AndroidBridgeMain setMessage(" + message + ")");

					if (message.startsWith("exit")) {
						popupAlertDialog(MainActivity.this, getString(R.string.notice), getString(R.string.exit_popup_msg), getString(R.string.button_ok), getString(R.string.button_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}
					else if (message.startsWith("restart")) {
						// Starts this activity with no extras and CLEAR_TOP, dropping any
						// activities above it in the task; with no page string or push_msg,
						// getLoadUrl falls back to the start URL.
						Intent restartIntent = new Intent(context, MainActivity.class);
						restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(restartIntent);
					}
					else if (message.startsWith("giftInfo")) {
						// Skips the prefix plus one separator character: for
						// giftInfo?image=a&text=b&data=c, substring(9) yields
						// image=a&text=b&data=c, which is split into pairs on & and =. A message
						// that is exactly giftInfo throws, so the separator is required.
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
					}
					else if (message.startsWith("barcodeInfo")) {
						// Same layout as giftInfo; barcodeInfo.length() + 1 = 12 characters are
						// skipped, and only the title extra differs.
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
					else if (message.startsWith("market_update")) {
						// Opens this package's store page through the market: scheme;
						// startActivity throws ActivityNotFoundException if no app handles that
						// scheme.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id="+getPackageName()));
						startActivity(intent);
					}
				}
			});
		}
	}

}
