package com.telvanix.lib.comm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.telvanix.lib.client.ConnectionListener;
import com.telvanix.lib.client.ServiceMessage;
import com.telvanix.lib.common.AppIdentity;
import com.telvanix.lib.common.KeyStrings;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.packet.PushSession;
import com.telvanix.lib.util.DeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** Calls on the push session (one per packet sent) and results handed to the listener. */
	private final List<String> sent = new ArrayList<>();
	private final List<Bundle> results = new ArrayList<>();
	private ConnectionManager cm;

	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getName().equals("sendResult")) results.add((Bundle) a[1]);
			else if (type == PushSession.class) sent.add(m.getName() + Arrays.toString(a));
			return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
		});
	}

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		DeviceUtil.setAppContext(app);
		AppSettings.packageName = app.getPackageName();
		cm = new ConnectionManager(app, recorder(ConnectionListener.class));
		cm.workHandler = cm.new WorkHandler(Looper.getMainLooper());
		cm.registerTimers = new TimerMap(cm.workHandler);
		cm.unregisterTimers = new TimerMap(cm.workHandler);
		cm.pushSession = recorder(PushSession.class);
		cm.clientState = ConnectionHandler.ClientState.PUSH_CONNECTED;
	}

	private void command(String appId, String command, Object... fields) throws Exception {
		ServiceMessage msg = new ServiceMessage(appId, command);
		for (int i = 0; i < fields.length; i += 2) msg.put((String) fields[i], fields[i + 1]);
		assertTrue(cm.onServiceMessage(msg));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void post(int what, String key, int value, long delay) {
		Message m = Message.obtain();
		m.what = what;
		Bundle b = new Bundle();
		b.putInt(key, value);
		m.setData(b);
		cm.workHandler.sendMessageAtTime(m, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
	}

	@Test
	public void appCommandsReachTheirRequests() throws Exception {
		command("a.app", "MQTT_REGISTER", "CP_ID", "cp", "SERVICE_ID", "sv", "PHONE_NUM", "010");
		command("a.app", "MQTT_UNREGISTER", "SERVICE_ID", "sv");
		command("a.app", "AT_MSGFEEDBACK", "FEEDBACK_STATUS", 2, "FEEDBACK_MSGID", "m1");
		assertEquals(Arrays.asList("sendRegister[1, cp, sv, a.app, , , 0, 010]", "sendRegister[2, , sv, a.app, , , 0, ]",
				"sendFeedback[2, m1]"), sent);
		assertEquals(7, results.get(0).getInt("data_type"));
		assertEquals(1, results.get(0).getInt("result"));
	}

	@Test
	public void oneRegisterInFlightPerApp() throws Exception {
		command("a.app", "MQTT_REGISTER", "CP_ID", "cp", "SERVICE_ID", "sv");
		command("b.app", "MQTT_REGISTER", "CP_ID", "cp", "SERVICE_ID", "sv");
		command("a.app", "MQTT_REGISTER", "CP_ID", "cp", "SERVICE_ID", "sv");
		assertEquals(2, sent.size());
		assertEquals("waiting for the previous response", results.get(0).getString("detail"));

		Bundle reply = new Bundle();
		reply.putInt("regires_reg_type", 1);
		reply.putString("regires_app_id", "a.app");
		reply.putByteArray("regires_reg_id", "R1".getBytes());
		Message m = Message.obtain();
		m.what = 3;
		m.setData(reply);
		cm.workHandler.sendMessageAtTime(m, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("R1", results.get(1).getString("reg_id"));
		command("a.app", "MQTT_REGISTER", "CP_ID", "cp", "SERVICE_ID", "sv");
		assertEquals(3, sent.size());
	}

	@Test
	public void failedRepliesRetryTheirOwnPacket() {
		post(6, "devinfoack_return_code", -50, 299000);
		assertTrue(sent.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).startsWith("sendDeviceInfo[2, "));

		app.getSharedPreferences(AppIdentity.getStoragePrefix() + "_defect", 0).edit().putString("CONNECTION", "lost").commit();
		post(8, "defack_return_code", -100, 300000);
		assertEquals(2, sent.size());
		assertTrue(sent.get(1), sent.get(1).startsWith("sendDefects[1, "));
	}

	@Test
	public void aFailedDeliveryEndsTheSessionWithoutPinging() throws Exception {
		cm.pushSession = (PushSession) Proxy.newProxyInstance(PushSession.class.getClassLoader(),
				new Class<?>[] { PushSession.class }, (p, m, a) -> {
					if (m.getName().equals("toString")) return "session";
					throw new IOException("broken pipe");
				});
		Bundle publish = new Bundle();
		publish.putString("publish_app_id", "a.app");
		publish.putBoolean("publish_overflow", true);
		cm.handlePublishArrived(publish);
		assertNull(cm.pushSession);
		assertEquals(ConnectionHandler.ClientState.PUSH_DISCONNECTED, cm.clientState);
	}

	@Test
	public void theDeviceIsRecordedByItsCipheredIdAndRoutableIp() throws Exception {
		DeviceIdStore ids = new DeviceIdStore(app);
		assertTrue(ids.saveId("490154203237518"));
		String stored = Settings.System.getString(app.getContentResolver(), KeyStrings.get(3));
		assertFalse(stored.isEmpty() || stored.equals("490154203237518"));
		assertFalse(ids.isIdChanged("490154203237518"));
		assertTrue(ids.isIdChanged("490154203237519"));

		String ip = DeviceUtil.getMobileIpAddress();
		InetAddress address = ip.isEmpty() ? null : InetAddress.getByName(ip);
		assertFalse(ip, address != null && (address.isLoopbackAddress() || address.isLinkLocalAddress()));
	}

	@Test
	public void keepAliveGrowsInModeSixUpToItsCeiling() {
		AdaptiveRules rules = new AdaptiveRules(app);
		rules.mKeepAliveTime = 300;
		rules.increasePingTime(6);
		assertEquals(360, rules.mKeepAliveTime);
	}

	@Test
	public void lbRetriesWaitOnTheConnectSchedule() {
		AdaptiveRules rules = new AdaptiveRules(app);
		assertEquals(0, rules.getDelayForIndex(-1));
		assertEquals(64 * 60000, rules.getDelayForIndex(9));
		int attempts = 0;
		while (!rules.updateLBConnectTime()) {
			assertEquals("127.0.0.1", rules.getLbHost());
			rules.advanceLBIndex();
			attempts++;
		}
		assertTrue(attempts > 0);
		assertEquals(2 * 60000, rules.lbDelayMs);
		rules.advanceLBDelayIndex();
		while (!rules.updateLBConnectTime()) rules.advanceLBIndex();
		assertEquals(4 * 60000, rules.lbDelayMs);
	}
}
