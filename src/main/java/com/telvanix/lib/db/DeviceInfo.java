/*
 * Wraps a JSONObject of device attributes, each stored as a string under a fixed key, plus two int
 * bitmasks kept in plain fields. Setters log the value and store an empty string in place of null.
 * Getters return an empty string when the key is missing, holds JSON null or cannot be read, so
 * callers never see null. LocalSettings persists an instance through toJsonString and rebuilds it
 * with the string constructor, so only the JSON keys survive that round trip and flags and status
 * come back as 0.
 */
package com.telvanix.lib.db;

import com.telvanix.lib.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo extends JSONObject {
	/**
	 * Bitmask held outside the JSON map, so toJsonString does not include it; addFlags ORs bits in
	 * and nothing here clears them.
	 */
	private int flags = 0;
	/**
	 * Held outside the JSON like flags; setStatus overwrites it while addStatus only ORs bits in.
	 */
	private int status = 0;
	
	/**
	 * Seeds all fourteen keys with empty strings so a fresh instance serializes every field even
	 * if its setter is never called.
	 */
	public DeviceInfo() throws JSONException {
		super();
		
		super.put("model", "");
		super.put("phonenum", "");
		super.put("osver", "");
		super.put("manufac", "");
		super.put("netop", "");
		super.put("swver", "");
		super.put("simop", "");
		super.put("wifimac", "");
		super.put("devid", "");
		super.put("networksupport", "");
		super.put("apn", "");
		super.put("lcdsize", "");
		super.put("battery", "");
		super.put("memory", "");
	}
	
	/**
	 * Parses the given JSON text as is; keys absent from the text are not added, and the getters
	 * report them as empty strings through isNull. Throws JSONException on malformed input.
	 */
	public DeviceInfo(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	public final int getFlags() {
		return flags;
	}
	
	/**
	 * Bitwise OR, so repeated calls accumulate: with flags 0x1, addFlags(0x4) leaves 0x5, and
	 * adding 0x1 again changes nothing.
	 */
	public final void addFlags(int f) {
		flags |= f;
	}
	
	/**
	 * Each setter follows this pattern: log, then put the value with null mapped to an empty
	 * string, replacing any earlier value under the key.
	 */
	public final void setModel(String model) throws JSONException {
		AppLog.debug("DeviceInfo::setModel() value = " + model);
		super.put("model", (model==null) ? "" : model);
	}

	public final int getStatus() {
		return status;
	}
	
	/**
	 * Same OR accumulation as addFlags: status 0x2 plus addStatus(0x2) stays 0x2.
	 */
	public final void addStatus(int s) {
		this.status |= s;
	}
	
	public final void setPhoneNumber(String phonenum) throws JSONException {
		AppLog.debug("DeviceInfo::setPhoneNumber() value = " + phonenum);
		super.put("phonenum", (phonenum==null)? "":phonenum);
	}

	/**
	 * Each getter follows this pattern: isNull is true both for a missing key and for JSON null,
	 * and any JSONException from getString is logged and turned into an empty string, so the
	 * result is never null.
	 */
	public final String getModel() {
		String retVal = "";
		
		if (super.isNull("model")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("model");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::setModel() " + e.toString());
				retVal = "";
			}
		}
		return retVal;
	}
	
	/**
	 * Replaces every status bit at once, unlike addStatus.
	 */
	public final void setStatus(int status) {
		this.status = status;
	}
	
	public final void setOsVersion(String osver) throws JSONException {
		AppLog.debug("DeviceInfo::setOsVersion() value = " + osver);
		super.put("osver", (osver==null)? "":osver);		
	}
	
	public final String getPhoneNumber() {
		String retVal = "";
		
		if (super.isNull("phonenum")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("phonenum");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getPhoneNumber() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setManufacturer(String manufacturer) throws JSONException {
		AppLog.debug("DeviceInfo::setManufacturer() value = " + manufacturer);
		super.put("manufac", (manufacturer==null)? "":manufacturer);		
	}
	
	public final String getOsVersion() {
		String retVal = "";
		
		if (super.isNull("osver")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("osver");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getOsVersion() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setNetOperator(String netop) throws JSONException {
		AppLog.debug("DeviceInfo::setNetOperator() value = " + netop);
		super.put("netop", (netop==null)? "":netop);		
	}
	
	public final String getManufacturer() {
		String retVal = "";
		
		if (super.isNull("manufac")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("manufac");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getManufacturer() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setSwVersion(String swver) throws JSONException {
		AppLog.debug("DeviceInfo::setSwVersion() value = " + swver);
		super.put("swver", (swver==null)? "":swver);		
	}
	
	public final String getNetOperator() {
		String retVal = "";
		
		if (super.isNull("netop")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("netop");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getNetOperator() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setSimOperator(String simop) throws JSONException {
		AppLog.debug("DeviceInfo::setSimOperator() value = " + simop);
		super.put("simop", (simop==null)? "":simop);		
	}
	
	public final String getSwVersion() {
		String retVal = "";
		
		if (super.isNull("swver")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("swver");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getSwVersion() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	/**
	 * Stores the MAC string as given; no format check is made.
	 */
	public final void setWifiMac(String mac) throws JSONException {
		AppLog.debug("DeviceInfo::setWifiMac() value = " + mac);
		super.put("wifimac", (mac==null)? "":mac);		
	}
	
	public final String getSimOperator() {
		String retVal = "";
		
		if (super.isNull("simop")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("simop");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getSimOperator() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setDeviceId(String deviceId) throws JSONException {
		AppLog.debug("DeviceInfo::setDeviceId() value = " + deviceId);
		super.put("devid", (deviceId==null)? "":deviceId);		
	}
	
	public final String getWifiMac() {
		String retVal = "";
		
		if (super.isNull("wifimac")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("wifimac");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getWifiMac() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setNetworkSupport(String ns) throws JSONException {
		AppLog.debug("DeviceInfo::setNetworkSupport() value = " + ns);
		super.put("networksupport", (ns==null)? "":ns);		
	}
	
	/**
	 * Reads devid; an instance parsed from JSON without that key yields an empty string here, the
	 * same as one whose id was never set.
	 */
	public final String getDeviceId() {
		String retVal = "";
		
		if (super.isNull("devid")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("devid");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getDeviceId() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}
	
	/**
	 * Logs under the name setAPN but writes the lowercase apn key that getApn reads.
	 */
	public final void setApn(String apn) throws JSONException {
		AppLog.debug("DeviceInfo::setAPN() value = " + apn);
		super.put("apn", (apn==null)? "":apn);		
	}
	
	public final String getNetworkSupport() {
		String retVal = "";
		
		if (super.isNull("networksupport")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("networksupport");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getNetworkSupport() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setLcdSize(String lcdsize) throws JSONException {
		AppLog.debug("DeviceInfo::setLcdSize() value = " + lcdsize);
		super.put("lcdsize", (lcdsize==null)? "":lcdsize);
	}
	
	public final String getApn() {
		String retVal = "";
		
		if (super.isNull("apn")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("apn");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getAPN() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setBattery(String battery) throws JSONException {
		AppLog.debug("DeviceInfo::setBattery() value = " + battery);
		super.put("battery", (battery==null)? "":battery);
	}
	
	public final String getLcdSize() {
		String retVal = "";
		
		if (super.isNull("lcdsize")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("lcdsize");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getLcdSize() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}

	public final void setMemory(String memory) throws JSONException {
		AppLog.debug("DeviceInfo::setMemory() value = " + memory);
		super.put("memory", (memory==null)? "":memory);		
	}
	
	public final String getBattery() {
		String retVal = "";
		
		if (super.isNull("battery")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("battery");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getBattery() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}
	
	/**
	 * Last of the getters; memory is seeded by the default constructor like the others, so only
	 * parsed instances can lack it.
	 */
	public final String getMemory() {
		String retVal = "";
		
		if (super.isNull("memory")) {
			retVal = "";
		} else {
			try {
				retVal = super.getString("memory");
			} catch (JSONException e) {
				AppLog.warn("DeviceInfo::getMemory() " + e.toString());
				retVal = "";
			}
		}
		
		return retVal;
	}
	
	/**
	 * JSONObject.toString may escape a forward slash as a backslash followed by a slash; the regex
	 * matches that two-character pair and restores a bare slash, so a value a/b is written as a/b
	 * rather than a\/b. This is the string LocalSettings encrypts and stores.
	 */
	public final String toJsonString() {
		return super.toString().replaceAll("\\\\/", "/");
	}
}
