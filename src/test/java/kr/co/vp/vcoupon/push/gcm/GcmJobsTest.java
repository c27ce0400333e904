package kr.co.vp.vcoupon.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.telvanix.lib.PushApis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<Intent> pushCommands = new ArrayList<>();
    private int completed;

    @Before
    public void listen() throws Exception {
        // LocalBroadcastManager is a process-wide singleton that outlives each test's application: start afresh
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed++;
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    private List<Integer> sentTypes() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> types = new ArrayList<>();
        pushCommands.clear();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (PushApis.INTENT.ACTION_SEND.equals(i.getAction())) {
                pushCommands.add(i);
                types.add(i.getIntExtra("data_type", -1));
            }
        }
        return types;
    }

    @Test
    public void tokenRefreshDeregistersThenRegistersNewToken() {
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), next.getComponent().getClassName());
        Robolectric.setupService(RegistrationIntentService.class).onHandleIntent(next);

        assertEquals(Arrays.asList(4, 0), sentTypes());
        String token = prefs.getString(QuickstartPreferences.GCM_RECEIVED_TOKEN_ID, "");
        assertFalse(token.isEmpty());
        assertEquals(token, pushCommands.get(1).getStringExtra("public_reg_id"));
        assertTrue(prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertTrue(app.getSharedPreferences("gcm_pubsub", 0).getStringSet(token, Collections.<String>emptySet()).contains("/topics/global"));
        assertEquals(1, completed);
    }

    @Test
    public void failedTokenFetchStoresFalseAndStillBroadcasts() {
        prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.setupService(RegistrationIntentService.class).onHandleIntent(new Intent());

        assertTrue(sentTypes().isEmpty());
        assertFalse(prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
        assertFalse(prefs.contains(QuickstartPreferences.GCM_RECEIVED_TOKEN_ID));
        assertEquals(1, completed);
    }

    @Test
    public void gcmMessageStartsPushServiceOnlyWithMessageField() {
        Intent plain = new Intent().putExtra("from", "/topics/global");
        Robolectric.buildService(MyGcmListenerService.class, plain).create().startCommand(0, 1);
        assertTrue(sentTypes().isEmpty());

        Robolectric.buildService(MyGcmListenerService.class, new Intent(plain).putExtra("message", "{}")).create().startCommand(0, 2);
        assertEquals(Arrays.asList(5), sentTypes());
    }
}
