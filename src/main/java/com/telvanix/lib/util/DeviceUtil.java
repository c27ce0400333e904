/*
 * Static Android helpers that collect device, telephony, Wi-Fi, storage and network facts, and
 * validate publish requests and device identifiers. Most methods read system services through the
 * static appContext, so setAppContext must run before any of them. getDeviceInfo assembles a
 * DeviceInfo from telephony values, a Wi-Fi MAC (from LocalSettings storage or MacAddress),
 * AppSettings properties filled by a background PropertyLoader, and the private screen, battery,
 * storage and network-support helpers. AppSettings.manufacturer, swVersion and networkSpec are
 * read under syncLock. checkPublishErrorCode combines checkPermission, isPackageExist, PushManager
 * state and MsgStore to produce an error code.
 */
package com.telvanix.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.telvanix.lib.common.ConnectedNetwork;
import com.telvanix.lib.PushManager;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.db.DeviceInfo;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.db.MsgStore;
import com.telvanix.lib.db.SettingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import org.json.JSONException;

public final class DeviceUtil
{
	/**
	 * Connection state reported by getNetworkStatus: DISABLE when there is no active network,
	 * otherwise DISCONNECTED or CONNECTED according to NetworkInfo.isConnected().
	 */
	public enum NetworkState {
		DISABLE,
		DISCONNECTED,
		CONNECTED
	}
	
	/**
	 * Snapshot of the active network filled by getNetworkStatus; when there is no active network
	 * only status (DISABLE) and type (-1) are set, the strings stay null and isOlleh stays false.
	 */
	public static final class NetworkStatus {
		public NetworkState status;  // 연결(CONNECTED) 여부
		/**
		 * ConnectivityManager type of the active network, or -1 when none is active.
		 */
		public int type;
		public String typeName;
		public int subtype;
		public String subtypeName;
		public String extraInfo;	// 네트워크 타입이 MOBILE(type = 0)일때 APN이름을 타나냄
		/**
		 * True only for a mobile network whose TelephonyManager network operator string equals
		 * "45008".
		 */
		public boolean isOlleh;
	}
	
	/**
	 * Out-parameter for checkPublishErrorCode; an errorCode of 0 means every check passed.
	 */
	public static final class PublishResult {
		public int errorCode = 0;
		/**
		 * Whether the target app holds ServiceConstants.receivePermission.
		 */
		public boolean matched = false;
	}
	
	/**
	 * Process-wide context set by setAppContext; methods that call appContext.getSystemService or
	 * getPackageManager directly throw NullPointerException if it is still null.
	 */
	private static Context appContext = null;
	
	/**
	 * Package-private lock around the AppSettings property fields, so the manufacturer, software
	 * version and network spec read here are taken together.
	 */
	static Object syncLock = new Object();
	
	public static Context getAppContext() {
		// Returns the application context rather than the stored one, or null before setAppContext
		// has run.
		return (appContext != null) ? appContext.getApplicationContext() : null;
	}
	
	// 정수형 IP 를 상위 바이트부터 점 표기 문자열로 변환함.
	public static String intToIpAddress(int ip)
	{
		return String.valueOf(ip >>> 24) + "." + String.valueOf((ip >> 16) & 0xFF) + "." + String.valueOf((ip >> 8) & 0xFF)
			+ "." + String.valueOf(ip & 0xFF);
	}
	
	// getprop 명령으로 시스템 속성값을 읽어옴.
	public static String getSystemProperty(String name)
	{
		AppLog.debug("Util::getProp(" + name + ")");
		// A null or empty name returns "" without starting a process.
		if (name == null || "".equals(name)) {
			return "";
		}
		
		String value = "";
		BufferedReader reader = null;
		try {
			Process process = Runtime.getRuntime().exec("getprop " + name);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Only the first output line is kept; BufferedReader.readLine returns null when
			// getprop prints nothing, so the result can be null as well as "".
			value = reader.readLine();
		} catch (Exception e) {
			AppLog.debug("getProp() exception : " + e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
		
		return value;
	}
	
	public static String getPhoneNumber(Context context) {
		
		String retPhone = "";
		String phone = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		// Null becomes "" first, so normalizePhoneNumber never gets null here and the result is
		// never null.
		if (phone == null || "".equals(phone)) {
			retPhone = "";
		} else {
			retPhone = phone;
		}
		
		retPhone = normalizePhoneNumber(retPhone);
		
		AppLog.debug("Util::getPhoneNum() return " + retPhone);
		return retPhone;
	}
	
	public static String getDeviceId(Context context) {
		AppLog.debug("Util::getDeviceId()");
		
		String tmpDeviceId = "";
		
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Falls back to a Wi-Fi MAC only when the telephony device ID is null or empty.
		tmpDeviceId = telMgr.getDeviceId();
		if (tmpDeviceId == null || tmpDeviceId.equals("")) {

			// The LocalSettings instance is created before the static getDeviceInfo call and is
			// not kept.
			new LocalSettings(context);
			String mac = "";
			DeviceInfo deviceInfo = null;
			
			try {
				// A MAC saved in LocalSettings is preferred; MacAddress is queried only when no
				// DeviceInfo is stored or its saved MAC is empty.
				deviceInfo = LocalSettings.getDeviceInfo();
			} catch (SettingException e) {
				AppLog.warn("Util::getDeviceInfo() " + e.getMessage());
			}
			
			if (deviceInfo != null) {
				mac = deviceInfo.getWifiMac();
				
				if ("".equals(mac)) {
					MacAddress macAddr = new MacAddress(context);
					try
					{
						mac = macAddr.getMacAddress(); // wifi mac
					} catch(Exception e)
					{
						AppLog.warn("Util::getDeviceInfo()2 " + e.toString());
					}
				}
			} else {
				MacAddress macAddr = new MacAddress(context);
				try
				{
					mac = macAddr.getMacAddress(); // wifi mac
				} catch(Exception e)
				{
					AppLog.warn("Util::getDeviceInfo()2 " + e.toString());
				}
			}
			
			// The result is "" or null when both the stored MAC and the MacAddress lookup give
			// nothing.
			tmpDeviceId = mac;
			if (mac != null && !"".equals(mac)) {
				AppLog.info("getDeviceId: MAC is exist.");
			}
		}

		return tmpDeviceId;
	}
	
	public static DeviceInfo getDeviceInfo(Context context) throws JSONException {
		AppLog.debug("Util::getDeviceInfo()");
		
		DeviceInfo deviceInfo = new DeviceInfo();	

		deviceInfo.setModel(Build.MODEL);
		
		// A false result means a PropertyLoader thread was just started and the AppSettings fields
		// were still empty.
		boolean isOk = loadProperties();
		
		// 속성값을 읽어오는 중이면 잠시 대기함.
		if (isOk == false) {
			try {
				AppLog.debug("UTIL::getDeviceInfo() sleep...for get properties.");
				// A fixed wait, not a join: the fields below are read in whatever state the loader
				// has reached after 500 ms.
				Thread.sleep(500);
			} catch (Exception e) {}
		}
		
		synchronized(syncLock) {
			deviceInfo.setManufacturer(AppSettings.manufacturer); 
			deviceInfo.setSwVersion(AppSettings.swVersion);
		}
		
		deviceInfo.setOsVersion(Build.VERSION.RELEASE);
		
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// 전화번호
		String phoneNum = normalizePhoneNumber(telMgr.getLine1Number());
		
		deviceInfo.setPhoneNumber(phoneNum);

		// 맥주소
		String mac = "";
		
		// DB에 저장된 값이 없으면 MacAddress 에서 가져옴
		new LocalSettings(context);
		// Same MAC lookup order as getDeviceId: stored MAC first, MacAddress only when there is
		// none.
		DeviceInfo localDeviceInfo = null;
		
		try {
			localDeviceInfo = LocalSettings.getDeviceInfo();
		} catch (SettingException e) {
			AppLog.warn("Util::getDeviceInfo() " + e.getMessage());
		}
		
		if (localDeviceInfo != null) {
			mac = localDeviceInfo.getWifiMac();
			
			if ("".equals(mac)) {
				MacAddress macAddr = new MacAddress(context);
				try
				{
					mac = macAddr.getMacAddress(); // wifi mac
				} catch(Exception e)
				{
					AppLog.warn("Util::getDeviceInfo()2 " + e.toString());
				}
			}
		} else {
			MacAddress macAddr = new MacAddress(context);
			try
			{
				mac = macAddr.getMacAddress(); // wifi mac
			} catch(Exception e)
			{
				AppLog.warn("Util::getDeviceInfo()2 " + e.toString());
			}
		}
		
		deviceInfo.setWifiMac(mac);
		
		// 단말기 식별자
		// 기기 식별자가 없으면 MAC 주소로 대체함.
		
		String deviceId = telMgr.getDeviceId();
		
		if (deviceId != null && !deviceId.equals("")) {
			deviceInfo.setDeviceId(deviceId);
		} else {
			// Same fallback as getDeviceId: the MAC replaces a missing IMEI-style identifier.
			deviceInfo.setDeviceId(mac);
		}
		
		// 통신사식별자
		deviceInfo.setNetOperator(telMgr.getNetworkOperator());
		
		// MVNO 식별자
		deviceInfo.setSimOperator(telMgr.getSimOperator());
		
		// 네트워크 스펙
		deviceInfo.setNetworkSupport(getNetworkSupport());
		
		// APN
		deviceInfo.setApn("");
		
		// Resolution is "width|height", for example "1080|1920"; each helper returns "" when its
		// system query throws.
		deviceInfo.setLcdSize(getScreenResolution());
		deviceInfo.setBattery(getBatteryInfo());
		// Gives "freeMB|totalMB|freeMB|totalMB", internal storage first, for example
		// "1024MB|8192MB|2048MB|16384MB".
		deviceInfo.setMemory(getInternalStorageInfo() + "|" + getExternalStorageInfo());
		return deviceInfo;
	}
	
	public static void applyIntentFlags(Intent toIntent)
	{
		// Applies from API level 12 upward. setFlags replaces every flag already on the intent
		// instead of adding to them.
		if (Build.VERSION.SDK_INT > 11) {
			toIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
	}
	
	public static void setAppContext(Context context)
	{
		appContext = context;
	}		
	
	public static String getMobileIpAddress()
	{
		String tmpIp = "";
		boolean ok = false;
		try
		{
			// Returns the first address that is not loopback, link-local or the wildcard, in
			// interface enumeration order, so it can be IPv4 or IPv6 depending on that order.
			for (Enumeration<NetworkInterface> en =NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress addr = enumIpAddr.nextElement();
					tmpIp = addr.getHostAddress();
					if (tmpIp == null) { tmpIp = ""; continue; }
					if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && !addr.isAnyLocalAddress()) { ok = true; break; }
				}
				
				if (ok) { break; }
			}
			
		} catch (Exception e)
		{
			AppLog.warn("Util::getMobileIP() " + e.toString());
		}
		// When no usable address is found or enumeration throws, the last inspected address is
		// discarded and "" is returned.
		if (!ok) { tmpIp = ""; }
		
		AppLog.debug("Util::getMobileIP() return " + tmpIp);
		return tmpIp;
	}
	
	public static String getWifiIpAddress()
	{
		String wifiIp = "";
		
		WifiManager wifiMgr =(WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		if (wifiInfo == null)
		{
			wifiIp = "";
		} else
		{
			int nIp = wifiInfo.getIpAddress();
			wifiIp = String.valueOf(nIp & 0xFF) + "." + String.valueOf((nIp >> 8) & 0xFF) + "." + String.valueOf((nIp >> 16) & 0xFF)
				+ "." + String.valueOf(nIp >>> 24);
		}
		
		AppLog.debug("Util::getWifiIP() return " + wifiIp);
		return wifiIp;
	}
	
	public static String getWifiBssid()
	{
		String bssid = "";
		WifiManager wifiMgr =(WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		if (wifiInfo == null)
		{
			bssid = "";
		} else
		{
			// getBSSID can be null when not associated, so null is turned into "".
			bssid = wifiInfo.getBSSID();
			if (bssid == null) bssid = "";
		}
		
		AppLog.debug("Util::getWifiBSSID() return " + bssid);
		return bssid;
	}
	
	public static String getWifiSsid()
	{
		String ssid = "";
		WifiManager wifiMgr =(WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		if (wifiInfo == null)
		{
			ssid = "";
		} else
		{
			// The SSID is returned as WifiInfo gives it, without stripping any surrounding quotes.
			ssid = wifiInfo.getSSID();
			if (ssid == null) ssid = "";
		}
		
		AppLog.debug("Util::getWifiSSID() return " + ssid);
		return ssid;
	}
	
	public static long getCurrentUtcTime()
	{
		// Milliseconds since the epoch; the Calendar time zone does not affect this value.
		long ret = new GregorianCalendar().getTime().getTime();
		AppLog.debug("Util::getCurrentUtcTime() return " + ret);
		return ret;
	}
	
	public static short[] getCellInfo()
	{
		// Index 0 holds the cell ID and index 1 the LAC; both stay 0 unless a GSM location is
		// available.
		short[] cellInfo = new short[2];
		
		TelephonyManager telMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telMgr.getPhoneType();
		
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_NONE:
			AppLog.error("getCellInfo: phone type is none.");
			break;
			
		case TelephonyManager.PHONE_TYPE_GSM: {
			try {
				GsmCellLocation loc = (GsmCellLocation) telMgr.getCellLocation();
				if (loc != null)
				{
					// The casts to short keep only the low 16 bits, so cell IDs above 32767 wrap
					// to negative values.
					cellInfo[0] = (short) loc.getCid();
					cellInfo[1] = (short) loc.getLac();
				}
			} catch (Exception e) {
				AppLog.warn("Util::getCellInfo() GSM " + e.toString());
			}
			} break;	

		case TelephonyManager.PHONE_TYPE_CDMA: {
			try {
				// For CDMA the location values are only logged; the returned array stays {0, 0}.
				CdmaCellLocation loc = (CdmaCellLocation) telMgr.getCellLocation();
				if (loc != null) {
					AppLog.debug("getCellInfo: BaseStationId = " + loc.getBaseStationId());
					AppLog.debug("getCellInfo: BaseStationLatitude = " + loc.getBaseStationLatitude());
					AppLog.debug("getCellInfo: BaseStationLongitude = " + loc.getBaseStationLongitude());
					AppLog.debug("getCellInfo: NetworkId = " + loc.getNetworkId());
					AppLog.debug("getCellInfo: SystemId = " + loc.getSystemId());
				}
			} catch (Exception e) {
				AppLog.warn("Util::getCellInfo() CDMA " + e.toString());
			}
			} break;
		}
		
		AppLog.debug("Util::getCellInfo() return cid=" + cellInfo[0] + ",lac=" + cellInfo[1]);
		return cellInfo;
	}
	
	public static int getNetworkType()
	{
		int networkType = 1;
		
		NetworkStatus networkStatus = getNetworkStatus();
		
		int type = networkStatus.type;
		int subType = networkStatus.subtype;

		// Mapping: mobile on LTE gives 3, any other mobile subtype gives 0, WiMAX gives 2, and
		// everything else gives 1, including Wi-Fi and no active network (type -1).
		switch(type) {
		case ConnectivityManager.TYPE_MOBILE:	
			switch(subType) {
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = 3;
				break;
				
			default:
				networkType = 0;
				break;
			}
			break;
			
		case ConnectivityManager.TYPE_WIMAX:
			networkType = 2;
			break;
			
		default:
			networkType = 1;
			break;
		}
		
		return networkType;
	}
	
	public static NetworkStatus getNetworkStatus()
	{
		ConnectivityManager connMgr =(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
		NetworkStatus ret = new NetworkStatus();
		
		if (netinfo == null)
		{
			ret.status = NetworkState.DISABLE;
			ret.type = -1;
		} else
		{
			NetworkState status = NetworkState.DISCONNECTED;
			
			// Extra info is read before the connected test and turned into "" when null, so
			// callers can use extraInfo without a null check.
			String extraInfo = netinfo.getExtraInfo();
			
			if (netinfo.isConnected())
			{
				status = NetworkState.CONNECTED;
			} else
			{
				status = NetworkState.DISCONNECTED;
			}
			
			ret.status = status;
			ret.type = netinfo.getType();
			ret.typeName = netinfo.getTypeName();
			ret.subtype = netinfo.getSubtype();
			ret.subtypeName = netinfo.getSubtypeName();
			
			if (extraInfo != null)
			{
				ret.extraInfo = extraInfo;
			} else
			{
				ret.extraInfo = "";
			}
			
			// isOlleh depends on the network operator reported by TelephonyManager, not on the APN
			// in extraInfo.
			switch(ret.type) {
			case ConnectivityManager.TYPE_MOBILE: {
				TelephonyManager telMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				String netOperator = telMgr.getNetworkOperator();
				
				if ("45008".equals(netOperator)) {
					ret.isOlleh = true;
				} else {
					ret.isOlleh = false;
				}
				break;
				}
			default:
				ret.isOlleh = false;
				break;
			}
		}
		
		AppLog.info("########## CURRENT NETWORK INFO ##########");
		AppLog.info("status  : " + ret.status);
		AppLog.info("type    : " + ret.type);
		AppLog.info("name    : " + ret.typeName);
		AppLog.info("subtype : " + ret.subtype);
		AppLog.info("subname : " + ret.subtypeName);
		AppLog.info("extra   : " + ret.extraInfo);
		AppLog.info("olleh   : " + ret.isOlleh);
		AppLog.info("##########################################");
		
		return ret;
	}
	
	public static void dumpBytes(byte[] data)
	{
		try {
			if (data == null) return;
			
			// The capacity is only an initial size; the buffer grows to about three characters per
			// byte.
			StringBuffer buf = new StringBuffer(data.length << 1);
			int i = 0;
			
			for (; i < data.length; i++) {
				// Prefixing "0" and keeping the last two characters pads each byte to two hex
				// digits: 0x0A gives "00a", then "0A"; 0xFF gives "0ff", then "FF".
				String tmp = "0" + Integer.toHexString(((int) data[i]) & 0xff);
				
				// Bytes on a line are joined by single spaces and each group of 16 ends with a
				// newline, so every dump line holds at most 16 bytes.
				if (i != 0 && i % 16 != 0) {
					buf.append(" ");
				}
				
				buf.append(tmp.substring(tmp.length()-2).toUpperCase());
				
				if ((i+1) % 16 == 0) {
					buf.append("\n");
				}
			}
			
			AppLog.debug("******************** DUMP *********************");
			AppLog.debug(buf.toString());
			AppLog.debug("***********************************************");
		} catch (Exception e) {
			AppLog.warn("Util::dump() " + e.toString());
		}
	}
	
	private static String normalizePhoneNumber(String raw) {
		int len;
		String targetTel;
		// A null input gives length 0, skips all rewriting and returns null.
		if (raw != null) {
			targetTel = raw.trim();
			len = targetTel.length();
		} else {
			targetTel = raw;
			len = 0;
		}
		String searchTel = targetTel;
		
		// Numbers shorter than 8 characters after trimming are returned trimmed but otherwise
		// unchanged.
		if (len >= 8) {
			if (searchTel.contains("+")) {
				int index = searchTel.indexOf("+");
				if (index >= 0) {
					// Drops anything before the first "+", so the country-code test below sees the
					// number from "+" onward.
					searchTel = searchTel.substring(index, len);
				}
			}
			
			if(searchTel.startsWith("+82")) {
				// Removes the "+82" prefix. Example: "+821012345678" (length 13) becomes
				// "1012345678" and then "01012345678" after the next step.
				targetTel = searchTel.substring(3, len);
			}
			
			// Runs even without "+82", so "1012345678" also becomes "01012345678"; numbers already
			// starting with 0 are kept.
			if (!targetTel.startsWith("0")) {
				targetTel = "0" + targetTel;
			}
		}
		
		AppLog.debug("Util::convertCTN() return " + targetTel);
		
		return targetTel;
	}
	
	public static boolean isClientRunning()
	{
		boolean bRet = true;
		try {
			// Binding a local socket under this name succeeds only when no other process holds it;
			// success means no client is running, so the socket is closed at once and false is
			// returned.
			LocalServerSocket localSocket = new LocalServerSocket(ServiceConstants.clientRunningAction);
			if (localSocket != null) {
				localSocket.close();
				bRet = false;
			}
			
		} catch(Exception e) {
			// Any exception, including the name being in use, leaves the result as true.
			AppLog.warn("Util::IsClientRunning() " + e.toString());
		}
		
		AppLog.debug("Util::IsClientRunning() return " + bRet);
		return bRet;
	}
	
	/**
	 * Checks run in this order, and the first failure sets errorCode and returns. If every check
	 * passes, errorCode keeps its value of 0. An overflow returns before matched is set.
	 */
	public static void checkPublishErrorCode(int messageType, String appId, MsgStore msgStore, PublishResult publishResult, boolean overflow)
	{
		
		if (overflow) {
			publishResult.errorCode = -6;
			return;
		}
		
		// matched is set before the publishAllowed test because that test also blocks any app
		// holding the receive permission.
		publishResult.matched = checkPermission(ServiceConstants.receivePermission, appId);
		
		// Message types 4, 5, 8 and 9 are blocked while publishing is disallowed even when the app
		// lacks the permission.
		if (AppSettings.publishAllowed == false
				&& (publishResult.matched || messageType == 4 || messageType == 5 || messageType == 8 || messageType == 9)) {
			publishResult.errorCode = -53;
			return;
		}
		// 대상앱이 설치되어 있지 않은 경우
		if (!isPackageExist(appId))
		{
			publishResult.errorCode = -57;
			return;
		}
		// 권한 할당 정보가 없는 경우
		if (!publishResult.matched)
		{
			AppLog.error("Util::checkPublishErrorCode: THIS_PACKAGE = " + AppSettings.packageName + ", appId = " + appId);

			// When the target is this package itself, or its own name is unknown, the library
			// state decides; for other apps the MsgStore start record decides.
			if (AppSettings.packageName == null || AppSettings.packageName.equals(appId)) {
				boolean isWorking = false;
				// PushManager.state is read under PushManager.stateLock, and only the value 2
				// counts as working.
				synchronized(PushManager.stateLock) {
					int currentState = PushManager.state;
					AppLog.error("Util::checkPublishErrorCode: CURRENT LIB STATE = " + ConnectedNetwork.toStateString(currentState));
					if ( currentState == 2) {
						isWorking = true;
					}
				}
				
				if (!isWorking) {
					publishResult.errorCode = -54;
					return;
				}
			} else {
				if (!msgStore.isStarted(appId)) {
					publishResult.errorCode = -54;
					return;
				}
			}
		}
	}
	
	public static boolean checkDeviceIdFormat(String deviceId)
	{
		boolean ok = false;
		
		AppLog.debug("PushManager::checkDeviceId(" + deviceId + ")");
		
		// Null or empty IDs are rejected.
		if (deviceId != null && !"".equals(deviceId)) {
			int deviceIdLength = deviceId.length();
			
			AppLog.debug("device id length > " + deviceIdLength);
			
			// 생성규칙에 맞게 체크
			switch (deviceIdLength) {
			// 14 characters must all be hex digits; 15 characters must be decimal digits with a
			// valid check digit; every other non-empty length is accepted without checks.
			case 14:
				if (deviceId.matches("[a-fA-F0-9]{" + deviceIdLength + "}")) {
					ok = true;
				}
				break;
			case 15:
				if (verifyImeiCheckDigit(deviceId)) {
					ok = true;
				}
				break;
			default:
				ok = true;
				break;
			}
		}
				
		return ok;
	}
	
	private static boolean verifyImeiCheckDigit(String imei)
	{
		boolean success = true;
		int len = imei.length();
		
		// Non-digit input fails before any parsing, so parseByte below only sees digits.
		if (imei.matches("[0-9]{" + len + "}")) {
			int temp=0;
			int sum = 0;
			final int m = 10;	 // IMEI 체크로직
			
			String body = imei.substring(0, 14);
			String cd = null;
			// Luhn-style sum over the first 14 digits, counting positions from 1 at the left; even
			// positions are doubled and a result over 9 adds 1 plus the value minus 10, which
			// equals its digit sum.
			for (int i = 14; i > 0; i --) {
				temp = Byte.parseByte(body.substring(i-1, i));
				if ((i % 2)==0) { //짝수 자리일 때...
					temp <<=1;	//베이스10, 2배... 만일 2배 했을 때...
					if (temp>9) { temp-=10; ++sum; }// 10 보다 크다면...
				}
				sum += temp;
			}
			
			// The check digit is the amount that brings the sum up to the next multiple of 10. For
			// "123456789012347" the body sum is 34 (doubled) plus 29 = 63, so cd = 70 - 63 = 7,
			// which matches the last digit.
			if ((byte)(sum%10) == 0){cd= Byte.toString((byte)(sum%10));}
			else {cd = Byte.toString((byte)(((sum/10)+1)*m-sum));}		
			
			String imeiCd = imei.substring(14, 15);

			AppLog.debug("imei check digit : input > " + imeiCd + ", output > " + cd);
			
			if (!imeiCd.equals(cd)) {
				success = false;
			}
		} else {
			success = false;
		}
		
		return success;
	}
	
	public static boolean checkPermission(String permissionName, String packageName){
		boolean ok = false;
		try {
			// Returns false when the permission is not granted or when the lookup throws, for
			// example on a null package name.
			int result = appContext.getPackageManager().checkPermission(permissionName, packageName);
			AppLog.debug("checkPermission: > " + result);
			if (result == PackageManager.PERMISSION_GRANTED) {
				ok = true;
			}
		} catch (Exception e) {
			AppLog.warn("Util::checkPermission() " + e.toString());
		}
		
		AppLog.debug("Util::checkPermission(" + permissionName + ", " + packageName + ") return " + ok);
		
		return ok;
	}
	
	public static boolean isPackageExist(String packageName) {
		boolean ok = true;
		try {
			// getPackageInfo throws when the package is not installed, which is the only way the
			// result becomes false.
			appContext.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			ok = false;
		}
		AppLog.debug("Util::isExistPackage(" + packageName + ") return " + ok);
		return ok;
	}
	
	public static boolean isIpAddressExist(String ip) {
		AppLog.debug("Util::isExistIP(" + ip + ")");
		// A null or empty address returns true without checking any interface.
		boolean ok = true;
		
		if (ip != null && !"".equals(ip)) {
			try
			{
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
				{
					NetworkInterface netFace = en.nextElement();
					for (Enumeration<InetAddress> address = netFace.getInetAddresses(); address.hasMoreElements();) {
						String addr = address.nextElement().getHostAddress();
						if (addr != null) {
							// Exact string comparison with getHostAddress, so the textual form
							// must match, which matters for IPv6 notation.
							if (addr.equals(ip)) {
								ok = true;
								AppLog.debug("isExistIP >> identical is exist.");
								return ok;
							}
						}
					}
				}
			} catch (Exception e)
			{
				AppLog.warn("Util::isExistIP() " + e.toString());
			}
			// Reached when no interface matches or enumeration throws; both cases return false.
			ok = false;
			AppLog.debug("isExistIP >> identical is not exist.");
		}
		
		return ok;
	}
	
	private static boolean loadProperties() {
		AppLog.debug("Util::getProperties()");
		
		boolean isSame = false;
		
		// 속성값이 이미 있거나 로딩이 막혀 있으면 true 를 리턴하고, 아니면 백그라운드에서 로딩을 시작함.
		synchronized(syncLock) {
			// Properties count as loaded only when all three fields are non-empty strings.
			if (!"".equals(AppSettings.manufacturer) && !"".equals(AppSettings.swVersion) && !"".equals(AppSettings.networkSpec)) {
				AppLog.info("getProperties: exists and return true.");
				isSame = true;  
			} else if(AppSettings.loadPropertiesEnabled == false) {
				AppLog.info("getProperties: block and return true.");
				isSame = true;
			}
		}
		
		if (!isSame) {
			// A new loader thread starts on every call that finds the fields empty, so repeated
			// calls before loading finishes can start several threads.
			new Thread(new PropertyLoader()).start();
		}
		
		return isSame;
	}
	
	private static String getNetworkSupport()
	{
		String phoneStatus = "";
		String wifiStatus = "";
		
		try {
			TelephonyManager telMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			switch(telMgr.getPhoneType())
			{
			case TelephonyManager.PHONE_TYPE_NONE:
				phoneStatus = "none";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				phoneStatus = "gsm";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				phoneStatus = "cdma";
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				phoneStatus = "sip";
				break;
			default:
				phoneStatus = "";
				break;
			}
		} catch (Exception e) { }
		
		try {
			ConnectivityManager connMgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// "true" means the system knows a Wi-Fi network type, whether or not Wi-Fi is
			// connected.
			NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo == null) {
				wifiStatus = "false";
			} else {
				wifiStatus = "true";
			}
		} catch (Exception e) { }

		String returnString;
		synchronized(syncLock) {
			// Result looks like networkSpec|gsm|true; a part whose service lookup threw is left as
			// "".
			returnString = AppSettings.networkSpec + "|" + phoneStatus + "|" + wifiStatus;
		}
		
		return returnString;
	}
	
	private static String getScreenResolution() {
		String resolution = "";
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager winMgr = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
			winMgr.getDefaultDisplay().getMetrics(displayMetrics);
			
			String width = String.format("%d", displayMetrics.widthPixels);
			String height = String.format("%d", displayMetrics.heightPixels);
			
			resolution = width + "|" + height;
		} catch (Exception e) { }
		return resolution;
	}
	
	private static String getBatteryInfo() {
		StringBuffer buffer = new StringBuffer();
		String battery = "";
		try {
			// Registering a null receiver for the sticky battery broadcast returns its last intent
			// without listening; if that intent is null the resulting exception leaves the result
			// "".
			Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra("level", 0);
			int voltage = batteryIntent.getIntExtra("voltage", 0);
			buffer.append(Integer.toString(voltage) + "mV|");
			// Result looks like "4200mV|85|100%": voltage, then the raw level extra followed by a
			// constant "|100%".
			buffer.append(Integer.toString(level) + "|100%");
			battery = buffer.toString();
		} catch (Exception e) { }
		return battery;
	}
	
	private static String getInternalStorageInfo() {
		String storage = "";
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			// Block counts are widened to long before multiplying, so large volumes do not
			// overflow int. Example: 4096-byte blocks times 2,097,152 blocks is 8,589,934,592
			// bytes, which is 8192 MB.
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();

			long totalStorage = ((totalBlocks * blockSize) / 1024) / 1024;
			long freeStorage = ((availableBlocks * blockSize) / 1024) / 1024;
			String totalStorageString = Long.toString(totalStorage);
			String freeStorageString = Long.toString(freeStorage);
			
			storage = freeStorageString + "MB|" + totalStorageString + "MB";
		} catch (Exception e) { }
		
		return storage;
	}
	
	private static String getExternalStorageInfo() {
		String storage = "";
		try {
			File path = Environment.getExternalStorageDirectory();
			// The same arithmetic as the internal helper is applied to the external storage
			// directory; when it is not available, the StatFs error leaves the result "".
			StatFs stat = new StatFs(path.getAbsolutePath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();

			long totalStorage = ((totalBlocks * blockSize) / 1024) / 1024;
			long freeStorage = ((availableBlocks * blockSize) / 1024) / 1024;
			String totalStorageString = Long.toString(totalStorage);
			String freeStorageString = Long.toString(freeStorage);
			
			storage = freeStorageString + "MB|" + totalStorageString + "MB";
		} catch (Exception e) { }
		
		return storage;
	}
}
