/* Stand-in for TedPermission's PermissionListener (com.gun0912.tedpermission 1.x/2.x API; not served in that form). */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

	void onPermissionGranted();

	void onPermissionDenied(ArrayList<String> deniedPermissions);
}
