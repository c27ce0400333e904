package com.telvanix.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.receiver.PushEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		PushManager.state = 0;
		AppSettings.serviceId = "";
	}

	/** sends an app command as TelvaNixApis does and returns the library's last answer. */
	private Bundle command(Bundle extras) {
		Intent intent = new Intent(PushApis.INTENT.ACTION_SEND).addCategory(app.getPackageName()).putExtras(extras);
		new PushEventReceiver().onReceive(app, intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent answer = sent.get(sent.size() - 1);
		assertEquals(PushApis.INTENT.ACTION_RECEIVE, answer.getAction());
		assertEquals(app.getPackageName(), answer.getPackage());
		return answer.getExtras();
	}

	private static Bundle type(int dataType) {
		Bundle b = new Bundle();
		b.putInt("data_type", dataType);
		return b;
	}

	private String register(String cpId, String serviceId, String info, int categories) {
		Bundle b = type(0);
		b.putString("cp_id", cpId);
		b.putString("service_id", serviceId);
		b.putString("additional_info", info);
		b.putBooleanArray("cate_reject_set", new boolean[categories]);
		Bundle r = command(b);
		assertEquals(0, r.getInt("data_type"));
		assertEquals(0, r.getInt("result"));
		return r.getString("detail");
	}

	@Test
	public void registerChecksStateAndParametersBeforeAsking() {
		new LocalSettings(app);
		LocalSettings.setLibState(4);
		assertEquals("library was not started", register("vppush", "vp_s900", "", 32));
		LocalSettings.setLibState(2);
		String len21 = "123456789012345678901";
		assertEquals("invalid parameter passed", register("", "vp_s900", "", 32));
		assertEquals("CP ID is too long", register(len21, "vp_s900", "", 32));
		assertEquals("Service ID is too long", register("vppush", len21, "", 32));
		assertEquals("Additional Info is too long", register("vppush", "vp_s900", new String(new char[129]), 32));
		assertEquals("invalid parameter passed", register("vppush", "vp_s900", "", 31));
		// valid: the request goes to the push connection, which is not up
		assertEquals("disconnected with server", register("vppush", "vp_s900", "", 32));
	}

	@Test
	public void deregisterAndFeedbackCheckParameters() {
		new LocalSettings(app);
		LocalSettings.setLibState(2);
		Bundle b = type(4);
		// no service named and none registered
		assertEquals("invalid parameter passed", command(b).getString("detail"));
		b.putString("service_id", "123456789012345678901");
		assertEquals("Service ID is too long", command(b).getString("detail"));
		LocalSettings.setLibState(4);
		b.putString("service_id", "vp_s900");
		assertEquals("library was not started", command(b).getString("detail"));
		LocalSettings.setLibState(2);
		b = type(7);
		b.putInt("feedback", 3);
		b.putString("push_msg_id", "m1");
		assertEquals("invalid parameter passed", command(b).getString("detail"));
		b.putInt("feedback", 0);
		b.putString("push_msg_id", "");
		Bundle r = command(b);
		assertEquals("invalid parameter passed", r.getString("detail"));
		assertEquals(0, r.getInt("result"));
	}
}
