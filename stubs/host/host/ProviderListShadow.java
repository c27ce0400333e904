package host;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the device stand-in (the host): the platform's queryContentProviders, which Robolectric answers
 * with null, gives the providers the manifest declares for the package (PushManager's manifest check reads them).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ProviderListShadow extends ShadowApplicationPackageManager {
	@Implementation
	protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
		try {
			ProviderInfo[] providers = RuntimeEnvironment.getApplication().getPackageManager()
					.getPackageInfo(processName, PackageManager.GET_PROVIDERS).providers;
			return providers == null ? new ArrayList<ProviderInfo>() : Arrays.asList(providers);
		} catch (PackageManager.NameNotFoundException e) {
			return new ArrayList<ProviderInfo>();
		}
	}
}
