package kr.co.vp.vcoupon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.vp.vcoupon.ui.MainActivity;
import kr.co.vp.vcoupon.ui.PaymentActivity;

@RunWith(RobolectricTestRunner.class)
public class SchemeRunActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent run(String uri) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(SchemeRunActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		SchemeRunActivity a = Robolectric.buildActivity(SchemeRunActivity.class, view).setup().get();
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void schemeDataOpensPaymentElseMain() {
		Intent pay = run("vcoupon://https%3A%2F%2Fa.example%2Fp%3Fx%3D1%26y%3D2");
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("https://a.example/p?x=1&y=2", pay.getStringExtra("move_url_string"));
		assertEquals(MainActivity.class.getName(), run("vcoupon://").getComponent().getClassName());
	}
}
