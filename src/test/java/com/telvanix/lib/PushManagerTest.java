package com.telvanix.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.receiver.PushEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderListShadow.class)
public class PushManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		PushManager.state = 0;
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

	@Test
	public void startCommandStartsTheLibrary() {
		Bundle r = command(type(5));
		assertEquals(5, r.getInt("data_type"));
		assertEquals(r.getString("detail"), 1, r.getInt("result"));
		new LocalSettings(app);
		assertEquals(2, LocalSettings.getLibState());
	}
}
