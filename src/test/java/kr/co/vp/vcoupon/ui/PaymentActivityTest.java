package kr.co.vp.vcoupon.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentActivityTest.PostShadow.class)
public class PaymentActivityTest {

	/** Records WebView.postUrl, which Robolectric does not. */
	@Implements(WebView.class)
	public static class PostShadow extends ShadowWebView {
		static String url, body;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostShadow.url = url;
			body = new String(postData);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private PaymentActivity open(String key, String value) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return Robolectric.buildActivity(PaymentActivity.class, new Intent(app, PaymentActivity.class).putExtra(key, value)).setup().get();
	}

	private void send(PaymentActivity a, String message) {
		((PaymentActivity.AndroidBridgePayment) shadowOf(a.browser).getJavascriptInterface("vcoupon")).setMessage(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void postsPgUrlOrLoadsPageAndAnswersBridge() {
		PaymentActivity pg = open("pg_url", "https://pg.example/pay&amt=100&item=a");
		assertEquals("https://pg.example/pay", PostShadow.url);
		assertEquals("amt=100&item=a", PostShadow.body);
		send(pg, "giftInfo&image=i&text=t&data=5");
		assertEquals("선물하기", shadowOf(pg).getNextStartedActivity().getStringExtra("title"));
		send(pg, "app:finish");
		assertFalse(pg.isFinishing());
		send(pg, "app:close");
		assertTrue(pg.isFinishing());

		PaymentActivity page = open("move_url_string", "https://m.example/p");
		assertEquals("https://m.example/p", shadowOf(page.browser).getLastLoadedUrl());
		send(page, "app:mypage&url=https://m.example/my");
		Intent main = shadowOf(page).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("https://m.example/my", main.getStringExtra("move_url_string"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void withoutExtrasLoadsNothingAndDestroysThroughActivity() {
		ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class).setup();
		assertNull(c.get().browser);
		// the platform resets this flag before onDestroy and throws if Activity.onDestroy did not set it
		ReflectionHelpers.setField(c.get(), "mCalled", false);
		assertTrue((Boolean) ReflectionHelpers.getField(c.destroy().get(), "mCalled"));
	}
}
