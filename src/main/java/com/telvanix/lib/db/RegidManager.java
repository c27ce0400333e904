package com.telvanix.lib.db;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import com.telvanix.lib.common.AppIdentity;
import com.telvanix.lib.util.AppLog;

/**
 * <b>RegID</b> repository
 * 
 */
public final class RegidManager 
{
	// context
	private Context context;
	
	// preference name
	private static final String prefsName = AppIdentity.getId() + "_regid";
	
	/**
	 * Constructor
	 * 
	 * @param context Context information
	 */
	public RegidManager(Context context)
	{
		AppLog.debug("RegidManager::RegidManager()");
		
		this.context = context;
	}
	
	/**
	 * get <b>SharePreferences</b>
	 * 
	 * @return preferences
	 */
	private SharedPreferences getPreferences()
	{
		// The file name is built from AppIdentity once at class load, so every instance shares one
		// file.
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Delete all client data
	 * 
	 * @return true: success false: fail
	 */
	public final boolean clearAll()
	{
		AppLog.debug("RegidManager::clearAll()");
		
		boolean returnValue = false;
		SharedPreferences prefs = this.getPreferences();
		
		
		// delete regid data
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key in this preferences file, not just regidata.
		editor.clear();
		returnValue = editor.commit();
		
		AppLog.debug("RegidManager::clearAll: return " + returnValue);
		
		return returnValue;
	}
	
	/**
	 * Service ID of the stored <b>RegID</b>
	 * 
	 * @return service ID, "" when none is stored
	 */
	public final String getServiceId()
	{
		try
		{
			return new JSONObject(this.getPreferences().getString("regidata", "{}")).optString("service");
		}
		catch (Exception e)
		{
			AppLog.warn("RegidManager::getServiceId: " + e.getMessage());
			
			return "";
		}
	}
	
	/**
	 * Save <b>RegID</b> to preference
	 * 
	 * @param cp 
	 * @param service
	 * @param pkg
	 * @param additional
	 * @param public_reg_id
	 * @param cate_rej_set
	 * @param phone_num
	 * @param id
	 * @return true: success false: fail
	 */
	public final boolean setId(String cp, String service, String pkg, 
									     String additional, String public_reg_id, 
									     int cate_rej_set, String phone_num, String id)
	{
		// cp and service must be non-empty. Otherwise nothing is written and false is returned.
		boolean retValue = false;
		
		AppLog.debug("RegidManager::setId(" 
						+ cp + "," 
						+ service + "," 
						+ pkg + ","
						+ additional + "," 
						+ public_reg_id + "," 
						+ cate_rej_set + ","
						+ phone_num + ","
						+ id + ")");
		
		if (cp == null || "".equals(cp))
		{
			AppLog.debug("RegidManager::setId: cp is invalid.");
		}
		else if (service == null || "".equals(service))
		{
			AppLog.debug("RegidManager::setId: service is invalid.");
		}
		else
		{	
			// save new regid data
			JSONObject object = new JSONObject();
			
			
			
			try
			{
				object.put("cp", cp);
				object.put("service", service);
				// JSONObject.put with a null value leaves the key out, so a null pkg or id is
				// absent from the stored record, while the other optional strings become "".
				object.put("pkg", pkg);
				object.put("additional", (additional == null) ? "" : additional);
				object.put("public_reg_id", (public_reg_id == null) ? "" : public_reg_id);
				object.put("cate_rej_set", cate_rej_set);
				object.put("phone_num", (phone_num == null) ? "" : phone_num);
				object.put("id", id);
			}
			catch (Exception e)
			{
				AppLog.warn("RegidManager::setId: " + e.getMessage());
				
				return retValue;
			}
			
			SharedPreferences prefs = this.getPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			
			String value = object.toString();
			AppLog.debug("RegidManager::setId: json string > " + value);
			
			try
			{
				// The whole record is one JSON string under a single key and replaces any earlier
				// record.
				editor.putString("regidata", value);
				
				retValue = editor.commit();
			}
			catch (Exception e)
			{
				AppLog.warn("RegidManager::setId: " + e.toString());
			}
			
			// if fail, clear data
			if (retValue == false)
			{
				// On failure the whole file is cleared. The result of that commit is ignored and
				// false is still returned.
				editor.clear();
				editor.commit();
			}
			
			AppLog.debug("RegidManager::setId: return " + retValue);
		}
		
		return retValue;
	}
	
	
}
