package kr.co.vp.vcoupon;

/**
 * 앱 화면이 보이는 중인지 기억합니다. 각 Activity 의 onResume / onPause 에서 알려줍니다.
 */
public class AppInfo {

	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
