/*
 * Persists library state in two Android stores. Push, device and adaptive-rule objects are
 * serialized to JSON, encrypted through Crypto and written to Settings.System under keys from
 * KeyStrings; their getters read, decrypt and reparse, turning every failure into
 * SettingException. The library state int, the last ten message ids and a per-BSSID list of wifi
 * periods go to SharedPreferences files, the lists as strings joined with "@#". Everything uses
 * one static Context set by the constructor, so an instance must exist before any static method
 * runs; only the system-setting paths check that context for null.
 */
package com.telvanix.lib.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telvanix.lib.common.KeyStrings;
import com.telvanix.lib.common.LibInfo;
import com.telvanix.lib.crypto.Crypto;
import com.telvanix.lib.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class LocalSettings {
	/**
	 * Key names come from KeyStrings by index; the same key is used for writing and for reading
	 * each object.
	 */
	static final class SettingKeys {
		private static final String PUSH_INFO_KEY = KeyStrings.get(0);
		private static final String DEVICE_INFO_KEY = KeyStrings.get(1);
		private static final String ADAPTIVE_INFO_KEY = KeyStrings.get(2);
	}
	
	// Sync object.
	private static Object lock = new Object();
	
	/**
	 * Shared by every instance and by the static methods; the last constructor call wins for all
	 * of them.
	 */
	private static Context context = null;
	private static final String settingsPrefName = LibInfo.getPrefix() + "_settings";
	private static final String settingsVersionName = LibInfo.getPrefix() + "_settings_ver";
	/**
	 * Separate file, so clearing it after a failed message-id write does not touch lib_state or
	 * the wifi lists.
	 */
	private static final String preMsgPrefName = LibInfo.getPrefix() + "_settings_pre_msg";
	
	private static final String wifiPrefName = LibInfo.getPrefix() + "_settings_wifi_bssid_period";
	/**
	 * In-memory mirror of the stored id list; it is reloaded only by isDuplicated and written back
	 * by saveMessageId.
	 */
	private List<String> recentMessageIds = new ArrayList<String>();
	/**
	 * Parallel to wifiPeriods: the period at index i belongs to the BSSID at index i, so both
	 * lists must be removed from and appended to together.
	 */
	private List<String> wifiBssids = new ArrayList<String>();
	private List<String> wifiPeriods = new ArrayList<String>();
	
	public LocalSettings(Context context) {
		synchronized (lock) {
			LocalSettings.context = context;
		}
	}
	
	/**
	 * Returns the boolean from Settings.System.putString; the public setters turn false into
	 * SettingException. Writing Settings.System requires the app to hold permission to modify
	 * system settings.
	 */
	private static boolean setSystemSetting(String key, String value) throws SettingException {
		boolean retVal = false;
		
		synchronized (lock) {
			if (context == null) {
				throw new SettingException("context is null.");
			}
			
			retVal = Settings.System.putString(context.getContentResolver(), key, value);
			AppLog.debug("LocalSettings::setSystemSetting(" + key + ", " + value + ") return " + retVal);
		}
		return retVal;
	}
	
	/**
	 * Returns null when the key has never been written; the getters treat null and empty the same
	 * way.
	 */
	private static String getSystemSetting(String key)
			throws SettingException {
		String retVal = null;

		synchronized (lock) {
			if (context == null) {
				throw new SettingException("context is null.");
			}

			retVal = Settings.System.getString(context.getContentResolver(), key);
			AppLog.debug("LocalSettings::getSystemSetting(" + key
					+ ") return " + retVal);
		}
		return retVal;
	}
	
	/**
	 * 암호화
	 * @param orgValue 암호화 할 문자열
	 * @return 암호화 한 문자열
	 * @throws SettingException
	 */
	private static String encrypt(String orgValue) throws SettingException {
        // Uses the platform default charset for the bytes and wraps whatever Crypto.encrypt
        // returns in a String; a null orgValue throws inside the try and surfaces as
        // SettingException like any encryption failure.
        String retVal = "";
		try {
			retVal = new String(Crypto.encrypt(orgValue.getBytes()));
        } catch (Exception e) {
            throw new SettingException("encryption.");
        }
        return retVal;
	}
	
	/**
	 * 복호화
	 * @param orgValue 복호화 할 문자열
	 * @return 복호화한 문자열
	 * @throws SettingException
	 */
	private static String decrypt(String orgValue) throws SettingException {
		String retVal = "";
        try {
        	// Passes the stored string straight to Crypto.decrypt; any exception it throws is
        	// replaced by SettingException, dropping the original cause.
        	retVal =Crypto.decrypt(orgValue);
        } catch (Exception e) {
            throw new SettingException("decryption.");
        }
        return retVal;
	}
	
	/**
	 * Order is read, reject null or empty, decrypt, parse; an absent setting, a decryption failure
	 * and malformed JSON each end in SettingException.
	 */
	public static PushInfo getPushInfo() throws SettingException {
		PushInfo ret = null;
		
		String retStr = getSystemSetting(SettingKeys.PUSH_INFO_KEY);
		if (retStr == null || retStr.equals("")) {
			throw new SettingException("setting value is not exist.");
		}

		String dec = decrypt(retStr);   	

		try {
			ret = new PushInfo(dec);
		} catch (JSONException e) {
			AppLog.warn("LocalSettings::getPushInfo() " + e.toString());
			throw new SettingException("json object error.");
		}
		
		return ret;
	}

	public static void setPushInfo(PushInfo pushInfo) throws SettingException {
		// A PushInfo with null getLbInfos or getServerInfos, or a time range of 0, is refused
		// before anything is encrypted or written.
		if (pushInfo == null 
				|| pushInfo.getLbInfos() == null
				|| pushInfo.getServerInfos() == null
				|| pushInfo.getTimeRange() == 0)  {
			throw new SettingException("invalid argument.");
		}
		
		String jsonString = pushInfo.toJsonString(); 
		
		// 정보 암호화 후 저장
		if (!setSystemSetting(SettingKeys.PUSH_INFO_KEY, encrypt(jsonString))) {
			throw new SettingException("system setting error.");
		}
	}
	
	/**
	 * The rebuilt DeviceInfo has flags and status at 0, because toJsonString never wrote them.
	 */
	public static DeviceInfo getDeviceInfo() throws SettingException {
		DeviceInfo ret = null;
		
		String retStr = getSystemSetting(SettingKeys.DEVICE_INFO_KEY);
		if (retStr == null || retStr.equals("")) {
			throw new SettingException("setting value is not exist.");
		}

		String dec = decrypt(retStr);   	

		try {
			ret = new DeviceInfo(dec);
		} catch (JSONException e) {
			AppLog.warn("LocalSettings::getDeviceInfo() " + e.toString());
			throw new SettingException("json object error.");
		}
		
		return ret;
	}

	public static void setDeviceInfo(DeviceInfo deviceInfo) throws SettingException {
		if (deviceInfo == null) {
			throw new SettingException("invalid argument.");
		}
		
		// 정보 암호화 후 저장
		if (!setSystemSetting(SettingKeys.DEVICE_INFO_KEY, encrypt(deviceInfo.toJsonString()))) {
			throw new SettingException("system setting error.");
		}
	}
	
	public static com.telvanix.lib.db.AdaptRuleInfo getAdaptiveInfo() throws SettingException {
		com.telvanix.lib.db.AdaptRuleInfo ret = null;
		
		String retStr = getSystemSetting(SettingKeys.ADAPTIVE_INFO_KEY);
		if (retStr == null || retStr.equals("")) {
			throw new SettingException("setting value is not exist.");
		}

		String dec = decrypt(retStr);   	

		try {
			ret = new com.telvanix.lib.db.AdaptRuleInfo(dec);
		} catch (JSONException e) {
			AppLog.warn("LocalSettings::getAdaptiveInfo() " + e.toString());
			throw new SettingException("json object error.");
		}
		
		return ret;
	}

	/**
	 * Only null is rejected here; unlike setPushInfo, no field checks are made before storing.
	 */
	public static void setAdaptiveInfo(com.telvanix.lib.db.AdaptRuleInfo adaptiveInfo) throws SettingException {
		if (adaptiveInfo == null) {
			throw new SettingException("invalid argument.");
		}
		
		// 정보 암호화 후 저장
		if (!setSystemSetting(SettingKeys.ADAPTIVE_INFO_KEY, encrypt(adaptiveInfo.toJsonString()))) {
			throw new SettingException("system setting error.");
		}
	}
	
	/**
	 * Mode 0 opens the file privately. context is used without a null check, so calling this
	 * before any LocalSettings is constructed throws NullPointerException outside the try.
	 */
	public static boolean setLibState(int state) {
		boolean retVal = false;
		SharedPreferences.Editor editor = context.getSharedPreferences(settingsPrefName, 0).edit();

		try {
			editor.putInt("lib_state", state);
			retVal = editor.commit();
		} catch (Exception e) {
			AppLog.warn("LocalSettings::setLibState() " + e.toString());
			retVal = false;
		}
		
		// Editor.clear() followed by commit wipes the whole preference file, so after a failed
		// write getLibState returns its default 0.
		if (!retVal) {
			editor.clear();
			editor.commit();
		}
		
		AppLog.debug("LocalSettings::setLibState(" + state + ") return " + retVal);
		return retVal;
	}
	
	/**
	 * Returns 0 when lib_state was never written or the file was cleared after a failed
	 * setLibState.
	 */
	public static int getLibState() {
		int retVal = 0;
		
		retVal = context.getSharedPreferences(settingsPrefName, 0).getInt("lib_state", 0);
		
		AppLog.debug("LocalSettings::getLibState() return " + retVal);
		return retVal;
	}

	/**
	 * Ids are appended to the in-memory list, which only isDuplicated loads from storage. Call
	 * isDuplicated on the same instance first, or the stored ids are overwritten by this list
	 * alone.
	 */
	public final void saveMessageId(String msgId) {
		boolean retVal = false;
		SharedPreferences pref = context.getSharedPreferences(preMsgPrefName, 0);
		SharedPreferences.Editor editor = pref.edit();
		StringBuffer arrangedString = new StringBuffer();

		// Trims before appending so at most ten ids remain: with ten stored, the oldest at index 0
		// is dropped, leaving nine, and the new id makes ten again.
		while (recentMessageIds.size() >= 10){
			recentMessageIds.remove(0);
		}

		recentMessageIds.add(msgId);
		int size = recentMessageIds.size();

		for (int i = 0; i < size; i++) {
			// Ids are joined as id1@#id2@#id3, the same separator isDuplicated splits on.
			if (i > 0) arrangedString.append("@#");
			arrangedString.append(recentMessageIds.get(i));
		}

		String messages = arrangedString.toString();

		AppLog.debug("LocalSettings::saveMessageID() id > " + msgId + ", messages > " + messages);

		try {
			editor.putString("pre_msg", messages);
			retVal = editor.commit();
		} catch (Exception e) {
			AppLog.warn("LocalSettings::saveMessageID() " + e.toString());
			retVal = false;
		}

		// A failed write clears the message-id file, so isDuplicated afterwards reports every id
		// as new.
		if (!retVal) {
			editor.clear();
			editor.commit();
		}
	}
	
	public final void saveWifiPeriod(String BSSID, short period) {
		
		// Ignores null or empty BSSIDs and periods below 45, so every stored period is at least
		// 45.
		if ((BSSID == null) || (BSSID.length() <= 0) || (period < 45)) {
			return;
		}
		
		SharedPreferences pref = context.getSharedPreferences(wifiPrefName, 0);
		SharedPreferences.Editor editor = pref.edit();
		StringBuffer BSSID_buffer = new StringBuffer();
		StringBuffer period_buffer = new StringBuffer();
		String BSSID_str = "", period_str = "";
		
		// Unlike the message ids, the wifi lists are reloaded from storage on each call, so no
		// prior call is needed.
		String BSSID_current = pref.getString("wifi_bssid", "");
		String period_current = pref.getString("wifi_period", "");
		String[] BSSIDs, periods;
		
		wifiBssids.clear();
		wifiPeriods.clear();
		
		// Both stored strings must be non-empty; if either is empty the lists start empty and the
		// new entry replaces both keys.
		if ((BSSID_current != null) && (BSSID_current.length() > 0) && (period_current != null) && (period_current.length() > 0)) {
			BSSIDs = BSSID_current.split("@#");
			periods = period_current.split("@#");
			
			for (String storedBssid : BSSIDs) {
				wifiBssids.add(storedBssid);
			}
			
			for (String storedPeriod : periods) {
				wifiPeriods.add(storedPeriod);
			}
		}
		
		// A known BSSID is moved to the end with its new period; an unknown one evicts the oldest
		// entry once ten are stored. Example: stored aa,bb with 60,90, saving aa with 120 gives
		// bb,aa with 90,120.
		int idx = wifiBssids.indexOf(BSSID);
		
		try{
			if (idx >= 0) {
				wifiBssids.remove(idx);
				wifiPeriods.remove(idx);
				
			} else {
				if (wifiBssids.size() >= 10) {
					wifiBssids.remove(0);
				}
				
				if (wifiPeriods.size() >= 10) {
					wifiPeriods.remove(0);
				}
			}
			
			wifiBssids.add(BSSID);
			wifiPeriods.add(String.valueOf(period));
			
			int size = wifiBssids.size();
			
			for (int i = 0; i < size; i++) {
				BSSID_buffer.append(wifiBssids.get(i));
				if (i < size-1) BSSID_buffer.append("@#");
			}
			
			size = wifiPeriods.size();
			
			for (int i = 0; i < size; i++) {
				period_buffer.append(wifiPeriods.get(i));
				if (i < size-1) period_buffer.append("@#");
			}
			
			BSSID_str = BSSID_buffer.toString();
			period_str = period_buffer.toString();
			
			AppLog.debug("LocalSettings::saveWifiPeriod() BSSID >> " + BSSID_str + ", period >> " + period_str);
			
		} catch (Exception e) {
			// If anything above throws, both strings are still empty and the commit below writes
			// empty values, which getWifiPeriod reads as no stored periods.
			AppLog.warn("LocalSettings::saveWifiPeriod() " + e.toString());
		}
		
		boolean ret = false;
		
		try {
			editor.putString("wifi_bssid", BSSID_str);
			editor.putString("wifi_period", period_str);
			
			ret = editor.commit();
			
		} catch (Exception ex) {
			AppLog.warn("LocalSettings::saveMessageID() " + ex.toString());
			ret = false;
		}

		if (!ret) {
			editor.clear();
			editor.commit();
		}
	}
	
	/**
	 * Scans the whole stored list without stopping at a match, because the loop also refills
	 * recentMessageIds for a later saveMessageId. An empty or missing value returns false.
	 */
	public final boolean isDuplicated(String id) {
		boolean retVal = false;
		SharedPreferences pref = context.getSharedPreferences(preMsgPrefName, 0);
		String messages = pref.getString("pre_msg", "");
		String[] recentIds;

		recentMessageIds.clear();

		if (messages != null && messages.length() > 0) {
			recentIds = messages.split("@#");
			for (String storedId : recentIds) {
				recentMessageIds.add(storedId);
				if (storedId.equals(id)) {
					retVal = true;
				}
			}
		}

		AppLog.debug("LocalSettings::isDuplicated() " + retVal + " id > " + id
				+ ", messages > " + messages);
		return retVal;
	}

	/**
	 * BSSID를 기반으로 wifi period를 찾아서 리턴하는 함수 
	 * 해당 BSSID에 대한 period가 없는 경우 -1을 리턴한다.
	 * @param BSSID 
	 * @return period (short 범위 내에서 선언되어 있으므로 반드시 short 범위로 형변환 시켜야 함)
	 */
	public final short getWifiPeriod(String BSSID) {
		
		// Stays -1 when nothing is stored, the BSSID is unknown, or the stored text is not a valid
		// short. Values saved through saveWifiPeriod are at least 45.
		short period = -1;
		
		SharedPreferences pref = context.getSharedPreferences(wifiPrefName, 0);
		String BSSID_current = pref.getString("wifi_bssid", "");
		String period_current = pref.getString("wifi_period", "");
		String[] BSSIDs, periods;
		
		wifiBssids.clear();
		wifiPeriods.clear();
		
		if ((BSSID_current != null) && (BSSID_current.length() > 0) && (period_current != null) && (period_current.length() > 0)) {
			BSSIDs = BSSID_current.split("@#");
			periods = period_current.split("@#");
			
			for (String storedBssid : BSSIDs) {
				wifiBssids.add(storedBssid);
			}
			
			for (String storedPeriod : periods) {
				wifiPeriods.add(storedPeriod);
			}
			
			// Positions pair the lists: with wifi_bssid aa@#bb and wifi_period 60@#90, BSSID bb
			// gives index 1 and period 90; an index past the end of the period list is caught
			// below and leaves -1.
			int idx = wifiBssids.indexOf(BSSID);
			
			if (idx >= 0) {
				try {
					period = Short.parseShort(wifiPeriods.get(idx));
				} catch (Exception e) {
					AppLog.warn("LocalSettings::getWifiPeriod() " + e.toString());
					period = -1;
				}
			} 
		}
		
		AppLog.debug("LocalSettings::getWifiPeriod() BSSID_str >> " + BSSID_current + ", period_str >> " + period_current + ", BSSID >> " + BSSID + ", period >> " + period);
		
		return period;
	}
}
