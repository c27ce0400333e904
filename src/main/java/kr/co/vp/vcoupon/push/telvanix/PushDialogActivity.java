/*
 * Shows a received notice or ad push as a dialog-style screen, reading the extras that
 * TelvaNixReceiver.createDialogIntent packs: title, alert text or HTML, link, link parameter,
 * category and message id. The confirm button opens the link through PushMsgUtils and then
 * broadcasts read feedback for the message id via TelvaNixApis. The other two buttons just close
 * with a fade. Links tapped inside HTML content are handed to outside apps by the inner
 * WebViewClient, and the back key asks for confirmation before closing.
 */
package kr.co.vp.vcoupon.push.telvanix;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;

import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.VCouponActivity;

public class PushDialogActivity extends VCouponActivity{
	
	/**
	 * Kept from the launching intent because the click listener still needs them after onCreate
	 * returns.
	 */
	private String mUrl;
	private int mMsgCategory;
	private String mUrlLinkParam;
	private String mPushMsgID;
	private PushMsgUtils pushMsgUtils;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pushMsgUtils = new PushMsgUtils(getApplicationContext());
		setContentView(R.layout.push_dialog_2);
		
		mUrl = getIntent().getStringExtra("url");
        String mTitle = getIntent().getStringExtra("title");
        String mAlert = getIntent().getStringExtra("alert");
        int mType = getIntent().getIntExtra("type",0);
        
        mMsgCategory = getIntent().getIntExtra("msgCategory",0);
        mUrlLinkParam = getIntent().getStringExtra("urlLinkParam");
        mPushMsgID = getIntent().getStringExtra("pushMsgID");
		
		TextView noticeTitle = (TextView) findViewById(R.id.tv_push_dialog_title);
		TextView noticeMsg = (TextView) findViewById(R.id.tv_push_dialog_msg);
		WebView webView = (WebView) findViewById(R.id.webView);
		// The WebView stays hidden unless a notice or ad of type 1 arrives, in which case it
		// replaces the plain-text message view.
		webView.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new pushWebViewClient());
		
        
		ImageView btn_push_x = (ImageView) findViewById(R.id.btn_push_dialog_x);
		Button btn_push_check = (Button) findViewById(R.id.btn_push_dialog_check);
		Button btn_push_close = (Button) findViewById(R.id.btn_push_dialog_close);
		
		noticeTitle.setText(mTitle);
		
		if(!(mTitle == null) && mTitle.length() > 10 ) { //넘어온 타이틀이 10자가 넘는 경우에는 13dp로 글씨를 줄인다. 
			noticeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13); 
		}
		
		// Only categories 20 and 21 fill the message area; for any other category the alert is not
		// set and the message view keeps what the layout gives it.
		switch(mMsgCategory) {
		case PushMsgInfo.PUSH_MSG_TYPE_VP_NOTICE : //공지(20), 광고(21)는 동일하게 처리한다.
		case PushMsgInfo.PUSH_MSG_TYPE_VP_AD	:
			// Example: type 1 with alert "<b>Sale</b>" renders bold HTML in the WebView and hides
			// the TextView; type 0, also the default when the extra is missing, sets the same
			// string as literal text.
			if (mType == 1) {
				webView.loadData(mAlert, "text/html; charset=utf-8", "utf-8");
				webView.setVisibility(View.VISIBLE);
				noticeMsg.setVisibility(View.GONE);
			} else {
			 	noticeMsg.setText(mAlert);			
			}
		}
		
		btn_push_x.setOnClickListener(pushDialogOnClickListener);
		btn_push_check.setOnClickListener(pushDialogOnClickListener);
		btn_push_close.setOnClickListener(pushDialogOnClickListener);
	}
	
	/**
	 * Shared by all three buttons and dispatched on the clicked view's id.
	 */
	private View.OnClickListener pushDialogOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case	R.id.btn_push_dialog_x	:
			case	R.id.btn_push_dialog_close	:
				finish();
				// Called right after finish so the fade applies to this screen's exit.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				break;
				
			case	R.id.btn_push_dialog_check	:
				// For notices and ads the link, with device info appended by PushMsgUtils, is
				// opened and the screen closed; a failure while opening is only printed, so the
				// screen still closes.
				switch(mMsgCategory) {
				case PushMsgInfo.PUSH_MSG_TYPE_VP_NOTICE : 
				case PushMsgInfo.PUSH_MSG_TYPE_VP_AD :
					try {
						pushMsgUtils.shouldOverrideUrlLoading(pushMsgUtils.appendDeviceInfo(mUrl, mUrlLinkParam));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					// This break leaves only the inner switch, so the feedback broadcast below
					// still runs for notices and ads; other categories reach it without opening
					// anything or closing.
					break;
				}
				// Broadcasts a data_type 7 feedback request with the message id; it still runs
				// after finish() because finish only schedules the close.
				TelvaNixApis telvaNixApis = new TelvaNixApis();
				telvaNixApis.TelvaNixFeedbackMsg(PushDialogActivity.this.getApplicationContext(),mPushMsgID);
				break;
			}			
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and turned into a confirm dialog; only the positive button finishes,
		// the negative one leaves the screen open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			popupAlertDialog(this, getString(R.string.notice), getString(R.string.exit_popup_msg), getString(R.string.button_ok),
					getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}	
	
	/**
	 * Keeps links in HTML alerts out of this WebView: known schemes are launched in other apps as
	 * new tasks and return true so the WebView does not load them, while any other URL returns
	 * false and loads in place.
	 */
	private class pushWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A prefix test, so both http and https go to the external browser.
			if (url.startsWith("http")) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(webIntent);
				return true;
			} 
			else if (url.startsWith("market:")) { // Google Play Link
				// If no app takes the link, a toast asks the user to check that the store app is
				// installed, and true is still returned so the WebView never tries the scheme
				// itself.
				try {
					Intent marIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					marIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(marIntent);
					return true;
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "구글 Play스토어가 설치되어있는지 확인해주십시오.", Toast.LENGTH_SHORT).show();
					return true;
				}
			} 
			else if (url.startsWith("cstore:")) { // 올레 마켓 링크

				try {
					Intent cstoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					cstoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(cstoreIntent);
					return true;
				} catch (Exception e) {

					Toast.makeText(getApplicationContext(), "올레 마켓이 설치되어있는지 확인해주십시오.", Toast.LENGTH_SHORT).show();
					return true;
				}
			} 
			else if (url.startsWith("tel:")) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(telIntent);
				return true;
			} 
			else if (url.startsWith("intent"))
			{
				try {
					// intent: URIs are parsed, limited to browsable activities and stripped of any
					// explicit component and selector, so the target app is found by matching
					// rather than by a named class.
					Intent chromeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					chromeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					chromeIntent.setComponent(null);
					chromeIntent.setSelector(null);
					chromeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(chromeIntent);
						return true;
					} catch (ActivityNotFoundException e) {
						Intent marIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + chromeIntent.getPackage()));
						marIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(marIntent);
						return true;
					}
				} catch (URISyntaxException e) {
					// A malformed intent URI is dropped silently; returning true keeps the WebView
					// from loading it.
					return true;
				}
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A bad-URL error closes the whole dialog instead of showing an error page; other
			// error codes are ignored.
			if (errorCode == ERROR_BAD_URL) {
				finish();
			}
		}
	}	
	
}
