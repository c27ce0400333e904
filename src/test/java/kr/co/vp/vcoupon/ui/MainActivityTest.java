package kr.co.vp.vcoupon.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.JsResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.vp.vcoupon.VCouponInfo;
import kr.co.vp.vcoupon.ui.barcode.BarcodeInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity a;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev 1");
		a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("push_msg", "event://7")).setup().get();
	}

	private Intent send(String message) {
		((MainActivity.AndroidBridgeMain) shadowOf(a.browser).getJavascriptInterface("vcoupon")).setMessage(message);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsJoinUrlAndAnswersBridge() {
		assertEquals(VCouponInfo.START_ARRANGE_URL + "uuid=dev+1&versionCode=1&push_msg=event%3A%2F%2F7", shadowOf(a.browser).getLastLoadedUrl());
		Intent gift = send("giftInfo&image=http://h/i.png&text=T&data=123");
		assertEquals(BarcodeInfoActivity.class.getName(), gift.getComponent().getClassName());
		assertEquals("선물하기|http://h/i.png|T|123", gift.getStringExtra("title") + "|" + gift.getStringExtra("image") + "|" + gift.getStringExtra("text") + "|" + gift.getStringExtra("data"));
		assertEquals("사용하기", send("barcodeInfo&image=i&text=t&data=9").getStringExtra("title"));
		Intent restart = send("restart");
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("market://details?id=kr.co.vp.vcoupon", send("market_update").getDataString());

		send("exit");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void loadsTheAskedPage() {
		a.onNewIntent(new Intent(app, MainActivity.class).putExtra(VCouponInfo.PAGE_STRING_INFO_KEY, "https://m.example/my"));
		assertEquals("https://m.example/my", shadowOf(a.browser).getLastLoadedUrl());
	}

	@Test
	public void javaScriptAlertAndConfirmAreDialogs() {
		boolean[] confirmed = new boolean[1];
		JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadowOf(a.browser).getWebChromeClient().onJsAlert(a.browser, "u", "hello", alert));
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed[0]);

		JsResult confirm = new JsResult(r -> { });
		assertTrue(shadowOf(a.browser).getWebChromeClient().onJsConfirm(a.browser, "u", "sure?", confirm));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
	}
}
