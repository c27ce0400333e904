/*
 * Base activity that the app's screens extend for shared device and display helpers. onCreate
 * fills versionCode, the device ID in uuid (except in IntroActivity), domain and the list of
 * MMS-capable packages. The brightness helpers share two fields: checkBrightnessMode must run
 * first, so that setMaximumBrightness knows whether to switch off automatic mode and
 * setPreviousBrightness has the saved level to restore. popupAlertDialog builds a non-cancelable
 * dialog with an optional second button.
 */
package kr.co.vp.vcoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import kr.co.vp.vcoupon.ui.IntroActivity;
import kr.co.vp.vcoupon.utils.Logger;
import kr.co.vp.vcoupon.utils.Util;

/**
 *
 * 기본이 되는 Activity입니다.
 * activity에 공통적으로 필요한 기능들은 아래와 같습니다.
 * 1. 디바이스 고유코드(uuid)
 * 2. 앱버전 코드
 * 3. 기본 도메인명
 * 4. AlertDialog를 쉽게 띄울 수 있는 기능
 * 5. 화면 최대 밝기
 * 6. 기존 화면 밝기로 복원
 * 7. 핸드폰에 설치된 MMS Application 패키지명 가져오기
 */
public class VCouponActivity extends Activity {

    /**
     * Stays null in IntroActivity, where the device ID is never read.
     */
    public String uuid;
    public int versionCode ;
    private String domain;
    /**
     * Filled in onCreate; empty when no matching app is found.
     */
    protected ArrayList<String> mmsPkgNames;
    /**
     * Both are written only by checkBrightnessMode and read by the two brightness setters, so that
     * check has to come first; until then they hold false and 0.
     */
    private boolean isAutoBrightnessMode = false;
    /**
     * System brightness on the 0 to 255 scale.
     */
    private float curBrightnessValue;

    /**
     * MMS를 가진 애플리케이션의 packagName을 가져오는 함수
     */
    private void getMMSPackageNames(){

        final PackageManager packageManager = getPackageManager();

        final Uri uri = Uri.parse("mmsto:");
        // Lists every activity able to view an "mmsto:" URI. Only packages whose name contains
        // "mms" are kept, so a messaging app with another package name is left out.
        final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0);

        final ArrayList<String> arrayList = new ArrayList<String>();

        for (int i = 0; i < resInfo.size(); i++) {

            final ResolveInfo ri = resInfo.get(i);

            final String packageName = ri.activityInfo.applicationInfo.packageName;

            if (packageName.contains("mms")) {
                arrayList.add(packageName);
                Logger.i("VCouponActivity", "VCouponActivity getMMSPackageNames() packageName : " + packageName);
            }
        }

        mmsPkgNames = arrayList;

    }



    /**
     * 화면의 밝기가 자동인지, 수동인지 판단한 후
     * 자동이면 true, 수동이면 false를 리턴합니다.
     */
    protected boolean checkBrightnessMode() {

        try {
            int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (brightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                isAutoBrightnessMode = false;
            } else {
                isAutoBrightnessMode = true;
            }

            // If either setting is missing, the exception skips the rest, leaving both fields at
            // their earlier values.
            curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        Logger.i("VCouponActivity", "checkBrightnessMode() isAutoBrightnessMode : " + isAutoBrightnessMode);
        Logger.i("VCouponActivity", "checkBrightnessMode() curBrightnessValue : " + curBrightnessValue);

        return isAutoBrightnessMode;
    }

    /**
     * MMS 사용 가능 여부 (항상 false를 리턴합니다)
     */
    protected boolean checkEnableMMS(){
        return false;
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        try {
            // If the package lookup fails, versionCode keeps its default of 0.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Logger.i("VCouponActivity", "versionCode : " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!(this instanceof IntroActivity)) {
            Logger.i("asdf", "IntroActivity not enter");
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            uuid = tm.getDeviceId();
        }
		// Drops the last character of START_ARRANGE_URL, its trailing '?', leaving the login
		// address without a query marker.
		domain = VCouponInfo.START_ARRANGE_URL.substring(0, VCouponInfo.START_ARRANGE_URL.length() - 1);
		Logger.i("VCouponActivity","domain : " + domain);

        getMMSPackageNames();

	}

    @Override
    protected void onPause() {

        super.onPause();

    }

    /**
     * Activity 이동 시 애니메이션 효과를 없앱니다.
     */
	@Override
	protected void onResume() {
        overridePendingTransition(0, 0);
		super.onResume();

	}

	/**
	 * 일관적으로 AlertDialog를 띄우기 위해 만든 메소드
	 */
	public void popupAlertDialog(Context context, String title, String msg, String confirmText, String cancelBtnText, DialogInterface.OnClickListener confirmClickListener, DialogInterface.OnClickListener cancelClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);

		builder.setPositiveButton(confirmText, confirmClickListener);

		// With an empty or null cancel text only the confirm button is added, so the
		// non-cancelable dialog can be left only through that button.
		if (!Util.isEmpty(cancelBtnText)) {
			builder.setNegativeButton(cancelBtnText, cancelClickListener);
		}

		builder.show();

	}

    /**
     * 화면 밝기를 최대로 하는 function입니다.
     */
    protected void setMaximumBrightness() {

        Logger.i("VCouponActivity", "setMaximumBrightness() called !!");

        // 화면 밝기 자동조절일 경우 수동으로 바꿈.
        if (isAutoBrightnessMode) {
            // Automatic mode would override a manual level, so it is switched off first;
            // setPreviousBrightness switches it back on.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }

        // 화면밝기 최대로
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 1f is the window's maximum, applied at once to this window alongside the system-wide
        // setting of 255.
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);

    }

    /**
     * checkBrightnessMode()에서 저장한 이전 화면 밝기로 돌아가는 function입니다.
     */
    protected void setPreviousBrightness() {

        Logger.i("VCouponActivity", "setPreviousBrightness() called !!");
        // 화면밝기 본래대로
        if (isAutoBrightnessMode) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)curBrightnessValue);

        // 창 밝기는 0~1 범위이므로 시스템 밝기(0~255)를 변환
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // For a saved level of 128 this gives about 0.502.
        lp.screenBrightness = curBrightnessValue / 255f;
        getWindow().setAttributes(lp);
    }

}
