/*
 * Stand-in for the Android device that runs the app: the host's part only. Under Robolectric it starts the
 * manifest's launcher activity the way Android does, plays the web renderer (a WebView's page start and finish
 * for each loaded URL), answers the permission prompt as a user who allows (or, with -Dhost.deny=true, denies),
 * fires alarms when due, has a phone id, starts the activities and services the app asks for, and prints what each screen shows: the activity, the URL
 * loaded in its WebViews, dialogs, toasts and the push state the app keeps in "PushPreferences".
 * It asserts nothing and creates none of the app's own classes. Run by the README's start command.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private final Map<WebView, String> shownUrls = new HashMap<>();
	private Object lastDialog, lastToast;
	private String lastPrefs = "";

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device: alarms fire when due, and the phone has an IMEI
		ShadowAlarmManager.setAutoSchedule(true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), 4096).requestedPermissions;
		if (!Boolean.getBoolean("host.deny") && asked != null)
			shadowOf(app).grantPermissions(asked);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(app, found.get(0).activityInfo.name);
		long seconds = Long.getLong("host.seconds", 20);
		// the user opens the app, uses it a while, then opens it again from the launcher
		for (int run = 1; run <= Integer.getInteger("host.launches", 2); run++) {
			Activity current = open(launch);
			for (long step = 0; step < seconds * 10; step++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
				render(current.getWindow().getDecorView());
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && next.getComponent() != null)
					current = open(next);
				Intent service = shadowOf(app).getNextStartedService();
				if (service != null && service.getComponent() != null) {
					System.out.println("[host] service " + service.getComponent().getClassName());
					Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
							.create().startCommand(0, 1);
				}
				report(app);
			}
			System.out.println("[host] launch " + run + " after " + seconds + " s; screen: " + current.getClass().getName()
					+ (current.isFinishing() ? " (finishing)" : ""));
		}
	}

	private Activity open(Intent intent) throws Exception {
		System.out.println("[host] activity " + intent.getComponent().getClassName() + " " + intent.toUri(0));
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		if (texts.length() > 0)
			System.out.println("[host] screen text" + texts);
		return activity;
	}

	private void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The renderer's part: each newly loaded URL starts and finishes its page. */
	private void render(View view) {
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			String url = shadowOf(web).getLastLoadedUrl();
			if (url == null && shadowOf(web).getLastLoadDataWithBaseURL() != null)
				url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
			if (url != null && !url.equals(shownUrls.get(web))) {
				shownUrls.put(web, url);
				System.out.println("[host] web page " + url);
				WebViewClient client = shadowOf(web).getWebViewClient();
				if (client != null) {
					client.onPageStarted(web, url, null);
					client.onPageFinished(web, url);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				render(((ViewGroup) view).getChildAt(i));
		}
	}

	private void report(Application app) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("[host] dialog " + shadowOf(dialog).getTitle() + ": " + (message != null ? message.getText() : ""));
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast) {
			lastToast = toast;
			System.out.println("[host] toast " + ShadowToast.getTextOfLatestToast());
		}
		String prefs = String.valueOf(app.getSharedPreferences("PushPreferences", 0).getAll());
		if (!prefs.equals(lastPrefs)) {
			lastPrefs = prefs;
			System.out.println("[host] push state " + prefs);
		}
	}
}
