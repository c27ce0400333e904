package kr.co.vp.vcoupon.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.telvanix.lib.PushApis;

import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.VCouponInfo;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void grantedRegistersWithSavedTokenThenOpensMain() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gcmReceivedTokenId", "tok1").commit();
		IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webView);
		assertEquals(VCouponInfo.INTRO_URL, shadowOf(web).getLastLoadedUrl());
		Intent reg = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (PushApis.INTENT.ACTION_SEND.equals(i.getAction()) && i.getIntExtra("data_type", -1) == 0) reg = i;
		}
		assertEquals("tok1", reg.getStringExtra("public_reg_id"));
		assertEquals("vppush", reg.getStringExtra("cp_id"));
		assertNull(shadowOf(a).peekNextStartedActivity());

		shadowOf(web).getWebViewClient().onPageFinished(web, VCouponInfo.INTRO_URL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void deniedNamesTheDeniedAndEnds() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
		IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.contains(WRITE_EXTERNAL_STORAGE) && toast.contains(ACCESS_FINE_LOCATION));
		assertFalse(toast.contains(READ_PHONE_STATE));
		assertTrue(a.isFinishing());
	}
}
