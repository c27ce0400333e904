/*
 * Reads and clears two defect strings kept in a private SharedPreferences file named from the
 * storage prefix plus "_defect", with type 1 under key CONNECTION and type 2 under key KEEPALIVE.
 * getAllDefects collects the non-empty ones into a map keyed by type, and clearDefects overwrites
 * both with empty strings through putValue.
 */
package com.telvanix.lib.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.telvanix.lib.common.AppIdentity;
import com.telvanix.lib.util.AppLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefectStore {

	private static final String defectPrefsName = AppIdentity.getStoragePrefix()
			+ "_defect";

	private Context context;

	public DefectStore(Context context) {
		this.context = context;
	}

	/**
	 * Any type other than 1 or 2 logs an error and returns "", which getAllDefects treats as no
	 * defect.
	 */
	private String getDefects(int type) {
		AppLog.debug("DefectStore::getDefects(" + type + ")");

		String ret = "";
		switch (type) {
		case 1: // connection defects
			ret = getValue("CONNECTION");
			break;
		case 2: // keep-alive defects
			ret = getValue("KEEPALIVE");
			break;
		default:
			AppLog.error("getDefects: invalid type.");
		}

		return ret;
	}

	private String getValue(String key) {
		SharedPreferences prefs = context.getSharedPreferences(defectPrefsName,
				Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	/**
	 * Returns true for any input, so callers cannot tell from the result that nothing was written.
	 */
	public static boolean saveDefects(int type, String defects) {
		AppLog.debug("DefectStore::saveDefects(" + type + "," + defects + ")");

		boolean ret = true;

		// saving defects is disabled; nothing is stored
		AppLog.error("saveDefects: DEFECT_INFO_ENABLE is false.");

		return ret;
	}

	private boolean putValue(String key, String value) {
		boolean ret = false;

		SharedPreferences prefs = context.getSharedPreferences(defectPrefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		try {
			// A null value is stored as an empty string; if the re-encoding throws, the edit is
			// dropped and false is returned without committing.
			editor.putString(key, (value != null) ? new String(
					value.getBytes(), "utf-8") : "");
		} catch (Exception e) {
			AppLog.warn("DefectStore::putValue() " + e.toString());
			return ret;
		}

		// commit writes synchronously and reports whether the write reached storage.
		ret = editor.commit();

		return ret;
	}

	@SuppressLint("UseSparseArrays")
	public final Map<Integer, String> getAllDefects() {
		// ConcurrentHashMap rejects null values, which the checks below keep out along with empty
		// strings.
		Map<Integer, String> defects = new ConcurrentHashMap<Integer, String>();
		String connDefect = getDefects(1);
		String kaDefect = getDefects(2);

		if (connDefect != null && connDefect.length() > 0) {
			defects.put(1, connDefect);
		}

		if (kaDefect != null && kaDefect.length() > 0) {
			defects.put(2, kaDefect);
		}

		return defects;
	}

	/**
	 * Results of putValue are ignored, so a failed write leaves the old defect in place with no
	 * signal.
	 */
	public final void clearDefects() {
		putValue("CONNECTION", "");
		putValue("KEEPALIVE", "");
	}
}
