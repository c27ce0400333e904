package kr.co.vp.vcoupon.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kr.co.vp.vcoupon.push.telvanix.TelvaNixApis;
import pushstub.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TelvaNixApis apis = new TelvaNixApis();
	private PushServer server;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("355000000000001");
		server = new PushServer().start(Integer.getInteger("telvanix.lb.port"), Integer.getInteger("telvanix.push.port"), 15003);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper and the services it starts until a broadcast matches or ms pass. */
	private Intent await(Predicate<Intent> match, long ms) throws Exception {
		int seen = 0;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) {
				System.out.println("TEST start service " + s);
				try {
					Robolectric.buildService((Class) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1);
				} catch (Exception e) {
					throw e;
				}
			}
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (; seen < sent.size(); seen++) {
				System.out.println("TEST broadcast " + sent.get(seen) + " " + sent.get(seen).getExtras());
				if (match.test(sent.get(seen))) return sent.get(seen);
			}
		}
		return null;
	}

	@Test
	public void startStatusStop() throws Exception {
		apis.TelvaNixServiceStart(app);
		Intent r = await(i -> "com.telvanix.lib.intent.RECEIVE".equals(i.getAction()) && i.getIntExtra("data_type", -1) == 5, 5000);
		assertNotNull(r);
		assertNotNull(server.await("PINGREQ", 10000));
		System.out.println("TEST received " + server.received);
	}
}
