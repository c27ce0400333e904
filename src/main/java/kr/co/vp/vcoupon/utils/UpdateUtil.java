package kr.co.vp.vcoupon.utils;

/**
 * 앱 버전 체크 결과를 받는 콜백.
 */
public class UpdateUtil {

	public interface VersionCheckCallback {
		/** isExist 가 true 면 앱을 종료해야 합니다. */
		void versionChecked(boolean isExist);
	}
}
