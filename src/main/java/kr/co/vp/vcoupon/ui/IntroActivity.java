/*
 * Startup screen: starts the TelvaNix service when the "isServiceStarted" preference is false,
 * shows an intro web page and asks for phone, storage and location permissions in parallel. Moving
 * to MainActivity needs both the page load and the permission grant, so whichever of
 * onPageFinished and onPermissionGranted comes second calls configurationUrl. The registration
 * receiver may call it again. hasNavigated lets only the first call schedule the move, which runs
 * three seconds later on the main thread through startHandler.
 */
package kr.co.vp.vcoupon.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.VCouponActivity;
import kr.co.vp.vcoupon.VCouponInfo;
import kr.co.vp.vcoupon.push.telvanix.TelvaNixApis;
import kr.co.vp.vcoupon.push.gcm.QuickstartPreferences;
import kr.co.vp.vcoupon.push.gcm.RegistrationIntentService;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.PreferenceUtil;
import kr.co.vp.vcoupon.utils.UpdateUtil;
import kr.co.vp.vcoupon.utils.Util;

public class IntroActivity extends VCouponActivity implements UpdateUtil.VersionCheckCallback {

	private final String TAG = "IntroActivity";

	/**
	 * Set by onPageFinished and onPermissionGranted; each callback checks the other flag, so
	 * navigation starts once both events have happened, in either order.
	 */
	private boolean onPageFinishFlag;
	private boolean permissionFlag;
	private String nonUse = "";
	private String nonUseUrl = "";
	private Context mContext;
	/**
	 * Shared by configurationUrl's thread and timer and by repeated configurationUrl calls;
	 * compareAndSet lets exactly one of them post to startHandler.
	 */
	final AtomicBoolean hasNavigated = new AtomicBoolean(false); // 화면 중복 체크
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private boolean isGCMRegStartedTwoSecondsAgo = false;
	boolean isReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		mContext = this;

		PreferenceUtil preferenceUtil = new PreferenceUtil(this, "PushPreferences");
		Boolean isServiceStarted = preferenceUtil.getValue("isServiceStarted", false);
		Logger.i(TAG, "TelvaNixReceiver.IS_SERVICE_STARTED : " + isServiceStarted);
		if (!isServiceStarted) {
			new TelvaNixApis().TelvaNixServiceStart(getApplicationContext());
		}

		loadIntro();

		callPermissionCheck();

	}

	@Override
	public void onPause() {
		// The receiver is registered only while the activity is resumed, so a
		// REGISTRATION_COMPLETE broadcast sent while paused does not reach it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		Logger.i(TAG, "onPause() gcm unregisterReceiver!!");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
		Logger.i(TAG, "onResume() gcm registerReceiver!!");
	}

	// 퍼미션 체크
	private void callPermissionCheck() {
		// If any of the three permissions is denied, permissionListener finishes the activity;
		// only a full grant lets startup continue.
		TedPermission.with(this)
				.setPermissionListener(permissionListener)
				.setDeniedMessage("앱을 사용하기 위해서는 권한을 허용하여야 합니다. 앱을 종료합니다.")
				.setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
				.check();
	}

	private void loadIntro() {
		// 웹뷰 설정
		WebView mMainWebView = (WebView) findViewById(R.id.webView);
		mMainWebView.setWebViewClient(new IntroWebViewClient());
		mMainWebView.getSettings().setJavaScriptEnabled(true);
		mMainWebView.getSettings().setLoadWithOverviewMode(true);
		mMainWebView.getSettings().setUseWideViewPort(true);

		mMainWebView.loadUrl(VCouponInfo.INTRO_URL);

	}

	// 메인화면으로 이동
	private void configurationUrl() {
		// 3초뒤 이동하도록
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This thread runs at once, so it normally wins the flag and the timer below finds
				// it already set; the visible wait comes from the 3000 ms delay inside
				// startHandler.
				if (hasNavigated.compareAndSet(false, true)) { // hasNavigated as false:중복방지
					startHandler.sendMessage(startHandler.obtainMessage());
				}
			}

		}).start();
		// Backup path: if the thread has not claimed hasNavigated within 5000 ms, this timer's
		// onFinish posts instead.
		new CountDownTimer(5000, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (hasNavigated.compareAndSet(false, true)) { // hasNavigated as false:중복방지
					startHandler.sendMessage(startHandler.obtainMessage());
				}
			}
		}.start();

	}

	private class IntroWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			if (permissionFlag) {
				configurationUrl();
			}
			onPageFinishFlag = true;
		}
	}

	PermissionListener permissionListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			// Runs before permissionFlag is set, so the receiver object and the TelvaNix
			// registration exist before navigation can start.
			initGCMRegBroadcastReceiver();
			permissionFlag = true;
			if (onPageFinishFlag) {
				configurationUrl();
			}
		}

		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			Toast.makeText(IntroActivity.this, "권한 거부\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}

	};

	// version 체크
	@Override
	public void versionChecked(boolean isExist) {
		// When isExist is true the activity ends; when false the intro page loads again, which
		// brings another onPageFinished.
		if (isExist) {
			// 앱 종료
			finish();
		}
		else{
			loadIntro();
		}
	}

	// GCM 리시버
	private void initGCMRegBroadcastReceiver() {
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean sentToken = sharedPreferences.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
				String token = sharedPreferences.getString(QuickstartPreferences.GCM_RECEIVED_TOKEN_ID, "");

				if (sentToken) {
					Logger.i(TAG, "gcm mRegistrationBroadcastReceiver GCM 등록이 정상적으로 이루어졌습니다");
					Logger.i(TAG, "gcm 토큰값 : " + token);
				} else {
					Logger.i(TAG, "gcm mRegistrationBroadcastReceiver GCM 등록 실패");
				}

				// Fires on success and failure alike; hasNavigated stops this extra
				// configurationUrl call from starting MainActivity a second time.
				configurationUrl();

			}
		};

		// The else branch sends the same fixed ids as
		// RegistrationIntentService.sendRegistrationToServer, using the token that service last
		// saved, or "" if it never saved one.
		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}else {
			// 앱 token 값, 핸드폰번호 불러오기
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			String token = sharedPreferences.getString(QuickstartPreferences.GCM_RECEIVED_TOKEN_ID, "");
			Logger.i(TAG, "gcm mRegistrationBroadcastReceiver token 토큰 : " + token);
			new TelvaNixApis().TelvaNixRegistID(getApplicationContext(), "vppush", "vp_s900", "", token, Util.getPhoneNumber(getApplicationContext()).trim(), false);
		}
	}

	// Play 서비스 확인 (항상 false를 반환하여 저장된 토큰으로 등록)
	private boolean checkPlayServices() {
		return false;
	}

	/**
	 * Created on the main thread as a field initialiser, so messages posted from
	 * configurationUrl's background thread are handled on the main thread.
	 */
	private Handler startHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A second handler delays the start by 3000 ms; MainActivity opens with CLEAR_TOP and
			// gets move_url_string only when nonUse is "Y", and then this activity finishes.
			new Handler() {
				public void handleMessage(Message msg) {
					Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
					// 이동할 URL이 있는경우
					if (nonUse.equals("Y")) {
						mainIntent.putExtra("move_url_string", nonUseUrl);
					}
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					finish();
				}
			}.sendEmptyMessageDelayed(0, 3000);
		}
	};

}
