package kr.co.vp.vcoupon.push.telvanix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.utils.Util;

@RunWith(RobolectricTestRunner.class)
public class PushDialogActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("355000");
		shadowOf(tm).setLine1Number("01012345678");
	}

	private PushDialogActivity open(int type) {
		Intent i = new Intent(app, PushDialogActivity.class).putExtra("url", "https://push.example/e").putExtra("title", "공지")
				.putExtra("alert", "<b>본문</b>").putExtra("type", type).putExtra("msgCategory", 20)
				.putExtra("urlLinkParam", "IMEI,HPNUM").putExtra("pushMsgID", "m1");
		return Robolectric.buildActivity(PushDialogActivity.class, i).setup().get();
	}

	@Test
	public void confirmOpensLinkWithDeviceInfoAndSendsFeedback() {
		PushDialogActivity a = open(0);
		assertEquals("공지", ((TextView) a.findViewById(R.id.tv_push_dialog_title)).getText().toString());
		assertEquals("<b>본문</b>", ((TextView) a.findViewById(R.id.tv_push_dialog_msg)).getText().toString());
		a.findViewById(R.id.btn_push_dialog_check).performClick();
		assertEquals("https://push.example/e?" + Util.encryptTEData("imei=355000&hpnum=01012345678"),
				shadowOf(app).getNextStartedActivity().getDataString());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent feedback = sent.get(sent.size() - 1);
		assertEquals(7, feedback.getIntExtra("data_type", -1));
		assertEquals("m1", feedback.getStringExtra("push_msg_id"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void htmlTypeShowsWebViewAndBackAsksFirst() {
		PushDialogActivity a = open(1);
		WebView web = a.findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("<b>본문</b>", shadowOf(web).getLastLoadData().data);
		assertEquals(View.GONE, a.findViewById(R.id.tv_push_dialog_msg).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		PushDialogActivity b = open(1);
		b.findViewById(R.id.btn_push_dialog_x).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void appendDeviceInfoRules() {
		PushMsgUtils u = new PushMsgUtils(app);
		assertEquals("page?x=1", u.appendDeviceInfo("page?x=1", null));
		assertEquals("page?x=1", u.appendDeviceInfo("page?x=1", "none"));
		assertEquals("page?x=1&" + Util.encryptTEData("hpnum=01012345678"), u.appendDeviceInfo("page?x=1", "hpnum"));
		assertEquals("page?" + Util.encryptTEData("imei=355000"), u.appendDeviceInfo("page?", "imei"));
	}

	@Test
	public void intentLinkWithoutHandlerFallsBackToStore() {
		shadowOf(app).checkActivities(true);
		PushMsgUtils u = new PushMsgUtils(app);
		String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end";
		assertTrue(u.shouldOverrideUrlLoading(link));
		assertEquals("구글 Play스토어가 설치되어있는지 확인해주십시오.", ShadowToast.getTextOfLatestToast());
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
		assertTrue(u.shouldOverrideUrlLoading("intent://scan/#Intent;scheme=zxing;end"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(u.shouldOverrideUrlLoading(link));
		assertEquals("market://details?id=com.example.scan", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
