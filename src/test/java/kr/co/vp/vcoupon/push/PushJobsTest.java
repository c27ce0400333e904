package kr.co.vp.vcoupon.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telvanix.lib.PushApis;
import com.telvanix.lib.PushManager;
import com.telvanix.lib.ServiceClient;
import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.common.AppIdentity;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.db.MsgStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.vp.vcoupon.AppInfo;
import kr.co.vp.vcoupon.R;
import kr.co.vp.vcoupon.push.telvanix.PushDialogActivity;
import kr.co.vp.vcoupon.push.telvanix.TelvaNixApis;
import kr.co.vp.vcoupon.push.telvanix.TelvaNixReceiver;
import kr.co.vp.vcoupon.utils.PreferenceUtil;
import pushstub.PushServer;

/** The push jobs end to end: app API -> library -> the server stand-in on loopback, and back. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();
	private final TelvaNixApis apis = new TelvaNixApis();
	private final Map<String, ServiceController<Service>> services = new HashMap<>();
	private PushServer server;
	private int seen;
	/** simulated milliseconds per 20 ms of real waiting */
	private long tick = 20;

	@Before
	public void setUp() throws Exception {
		PushManager.state = 0;
		ShadowAlarmManager.setAutoSchedule(true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		server = new PushServer().start(Integer.getInteger("telvanix.lb.port"), Integer.getInteger("telvanix.push.port"), 0);
	}

	@After
	public void tearDown() throws Exception {
		AppInfo.activityPaused();
		apis.TelvaNixServiceStop(app); // no connection outlives its test
		answer(6, 5000);
		server.stop();
	}

	/**
	 * Plays the device until done or ms pass: the main looper follows the clock (alarms fire, broadcasts are
	 * delivered), started services run, and the running ones are listed as running.
	 */
	@SuppressWarnings("unchecked")
	private boolean run(BooleanSupplier done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms;; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				String name = i.getComponent().getClassName();
				ServiceController<Service> c = services.get(name);
				if (c == null || shadowOf(c.get()).isStoppedBySelf())
					services.put(name, c = Robolectric.buildService((Class<Service>) Class.forName(name), i).create());
				c.withIntent(i).startCommand(0, 1);
				List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
				services.forEach((n, s) -> {
					ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
					r.service = new ComponentName(pkg, n);
					if (!shadowOf(s.get()).isStoppedBySelf()) running.add(r);
				});
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
			}
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
		}
	}

	/** The library's next answer to the app of dataType, or null after ms. */
	private Bundle answer(int dataType, long ms) throws Exception {
		Bundle[] found = new Bundle[1];
		run(() -> {
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (; found[0] == null && seen < sent.size(); seen++) {
				Intent i = sent.get(seen);
				if (PushApis.INTENT.ACTION_RECEIVE.equals(i.getAction()) && i.getIntExtra("data_type", -1) == dataType)
					found[0] = i.getExtras();
			}
			return found[0] != null;
		}, ms);
		return found[0];
	}

	private Bundle answer(int dataType) throws Exception {
		Bundle b = answer(dataType, 10000);
		assertNotNull("no answer of data_type " + dataType, b);
		return b;
	}

	/** Waits until the server has received n packets whose record starts with prefix. */
	private void received(String prefix, int n) throws Exception {
		assertTrue(prefix + " x" + n + " in " + server.received,
				run(() -> server.received.stream().filter(r -> r.startsWith(prefix)).count() >= n, 15000));
	}

	private void start() throws Exception {
		apis.TelvaNixServiceStart(app);
		assertEquals(1, answer(5).getInt("result"));
		connected();
	}

	/** Waits for the push connection and the exchange that follows CONNACK (device info, validity check). */
	private void connected() throws Exception {
		assertTrue(run(() -> new ServiceClient(pkg).getState() == 1, 10000));
		received("CONNVALID", 1);
		run(() -> false, 200);
	}

	private Bundle register(String cpId) throws Exception {
		apis.TelvaNixRegistID(app, cpId, "vp_s900", "", "", "01012345678", false);
		return answer(0);
	}

	@Test
	public void startStatusStop() throws Exception {
		apis.TelvaNixServiceStart(app);
		apis.TelvaNixServiceStart(app);
		assertEquals("library is on starting", answer(5).getString("detail"));
		assertEquals(1, answer(5).getInt("result"));
		PreferenceUtil prefs = new PreferenceUtil(app, TelvaNixReceiver.PREFNAME);
		assertTrue(prefs.getValue(TelvaNixReceiver.IS_SERVICE_STARTED, false));
		connected();
		received("PUSHINFOREQ 355000000000001", 1);
		received("CONNECT 355000000000001", 1);
		tick = 15000; // the first keep-alive ping follows the mobile period, 49 minutes (steps under the 20 s reply wait)
		received("PINGREQ", 1);
		tick = 20;

		apis.TelvaNixServiceStart(app); // on the running connection
		assertEquals(1, answer(5).getInt("result"));
		apis.TelvaNixServiceStatus(app);
		assertEquals("connected with server", answer(2).getString("detail"));

		apis.TelvaNixServiceStop(app);
		assertEquals(1, answer(6).getInt("result"));
		assertFalse(prefs.getValue(TelvaNixReceiver.IS_SERVICE_STARTED, true));
		assertTrue(run(() -> server.connections() == 0, 5000));
	}

	@Test
	public void registerAndDeregister() throws Exception {
		assertEquals("library was not started", register("vppush").getString("detail"));
		start();
		Bundle r = register("vppush");
		assertEquals(1, r.getInt("result"));
		assertEquals(server.regIdOf(pkg), r.getString("reg_id"));
		assertEquals(r.getString("reg_id"), TelvaNixReceiver.registration_id);
		String stored = app.getSharedPreferences(AppIdentity.getId() + "_regid", 0).getString("regidata", "");
		assertTrue(stored, stored.contains(r.getString("reg_id")));

		Bundle refused = register("nocp");
		assertEquals(0, refused.getInt("result"));
		assertEquals("CP ID is not exist", refused.getString("detail"));

		AppSettings.serviceId = ""; // a new process: the service is the stored registration's
		apis.TelvaNixUnRegistID(app);
		assertEquals(1, answer(4).getInt("result"));
		received("REGIREQ 2  vp_s900 " + pkg, 1);
		assertNull(server.regIdOf(pkg));
		assertTrue(app.getSharedPreferences(AppIdentity.getId() + "_regid", 0).getAll().isEmpty());

		apis.TelvaNixUnRegistID(app);
		assertEquals("invalid parameter passed", answer(4).getString("detail"));
	}

	@Test
	public void messageIsAcknowledgedShownOnceAndFedBack() throws Exception {
		start();
		assertEquals(1, register("vppush").getInt("result"));
		AppInfo.activityResumed();
		String json = "{\"title\":\"공지\",\"alert\":\"쿠폰이 도착했습니다\",\"url_link\":\"https://vp.example/e\",\"etc1\":\"새 쿠폰\"}";
		assertTrue(server.publish(pkg, "m1", 20, json));
		Bundle msg = answer(1);
		assertEquals("m1", msg.getString("push_msg_id"));
		assertEquals(20, msg.getInt("push_msg_category"));
		assertEquals("쿠폰이 도착했습니다", msg.getString("alert"));
		received("PUBACK m1 0", 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		assertNotNull(nm.getNotificationChannel(app.getString(R.string.notification_channel_id)));
		assertEquals(app.getString(R.string.notification_channel_id), shadowOf(nm).getAllNotifications().get(0).getChannelId());
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(PushDialogActivity.class.getName(), dialog.getComponent().getClassName());

		assertTrue(server.publish(pkg, "m1", 20, json));
		received("PUBACK m1", 2);
		assertNull(answer(1, 500));

		PushDialogActivity a = Robolectric.buildActivity(PushDialogActivity.class, dialog).setup().get();
		a.findViewById(R.id.btn_push_dialog_check).performClick();
		received("MSGFEEDBACK m1", 1);
		Bundle fb = answer(7);
		assertEquals(1, fb.getInt("result"));
		assertEquals("m1", fb.getString("push_msg_id"));

		nm.cancelAll();
		assertTrue(server.publish(pkg, "m2", 20, "쿠폰이 도착했습니다")); // plain text: no link
		assertEquals(1, answer(1).getInt("push_msg_format"));
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void controlDisconnectAndDrop() throws Exception {
		start();
		server.control(1, "2", "KC5,10,15,20:B5,10,15,20");
		received("CTRLACK 1 0", 1);
		received("DEVICEINFO 1", 1);
		server.control(2, "1");
		received("CTRLACK 2 0", 1);
		assertEquals(1, new PingLocSensor(app).getValue());
		server.control(3);
		received("CTRLACK 3 0", 1);

		server.disconnect(-51);
		received("DISCONNACK", 1);
		received("PUSHINFOREQ", 2);
		received("CONNECT", 2);

		tick = 1000; // the reconnect after a lost socket waits a random part of the time range (1 minute)
		server.drop();
		received("CONNECT", 3);
	}

	@Test
	public void messageStoreThroughProvider() throws Exception {
		start();
		ContentValues v = new ContentValues();
		v.put("package", pkg);
		v.put("msgid", "s1");
		v.put("msg", "hi".getBytes());
		v.put("sender", "");
		v.put("msgtype", 0);
		v.put("title", "t");
		v.put("msgformat", 1);
		v.put("category", 20);
		app.getContentResolver().insert(Uri.parse("content://" + pkg + "_SPNS/message_insert"), v);

		MsgStore store = new MsgStore(app, pkg);
		assertTrue(store.isStarted(pkg));
		assertEquals("s1", store.getMessages(pkg).get(0).msgId);
		assertEquals(0, store.deleteMessage(pkg, "s1"));
		assertTrue(store.getMessages(pkg).isEmpty());
		apis.TelvaNixServiceStop(app);
		answer(6);
		assertFalse(store.isStarted(pkg));
	}
}
