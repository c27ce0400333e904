/*
 * Records when the connection was last validated and reports whether a day has passed since.
 * updateValidation stores the given time in a private shared-preferences file, and
 * isCheckTimeExpired compares a later time against it; a missing or cleared entry always counts as
 * expired.
 */
package com.telvanix.lib.comm;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvanix.lib.common.AppIdentity;
import com.telvanix.lib.util.AppLog;

/**
 * 접속유효성을 갱신하는 클래스
 * 
 */
public final class ConnValidChecker {

	/**
	 * One preferences file per application id.
	 */
	private static final String prefsName = AppIdentity.getId()
			+ "_validcheck";

	private Context context;

	public ConnValidChecker(Context c) {
		this.context = c;
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(prefsName, 0);
	}

	private boolean putCheckedTime(long time) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor edit = prefs.edit();
		boolean result;
		try {
			edit.putLong("CHECK_TIME", time);
			result = edit.commit();
		} catch (Exception e) {
            AppLog.warn("ConnValidChecker::putCheckedTime: exception = "
					+ e.toString());
			result = false;
		}

		// On a failed write the whole preferences file is emptied, so isCheckTimeExpired reports
		// expired on its next call.
		if (!result) {
			edit.clear();
			edit.commit();
		}

        AppLog.debug("ConnValidChecker::putCheckedTime: return " + result);
        return result;
	}

	public final boolean isCheckTimeExpired(long curTime) {
        AppLog.debug("ConnValidChecker::isCheckTimeExpired(" + curTime + ")");
        long prevTime = getPrefs().getLong("CHECK_TIME", 0L);
        AppLog.debug("ConnValidChecker::isCheckTimeExpired: saved utc = "
                + prevTime);
        boolean result = true;
        if (prevTime != 0L) {
            // The saved time must be more than 86,400,000 ms older; for a saved time of 1,000, a
            // current time of 86,401,000 is not expired but 86,401,001 is.
            result = prevTime + 24 * 60 * 60 * 1000 < curTime;
            AppLog.debug("ConnValidChecker::isCheckTimeExpired: return "
                    + result);
        }
        return result;
    }

	public final boolean updateValidation(long curTime) {
        AppLog.debug("ConnValidChecker::updateValidation(" + curTime + ")");
        boolean putRet = putCheckedTime(curTime);
        AppLog.debug("ConnValidChecker::updateValidation: return " + putRet);
        return putRet;

	}
}
