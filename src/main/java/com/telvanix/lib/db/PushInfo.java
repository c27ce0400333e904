package com.telvanix.lib.db;

import org.json.JSONException;
import org.json.JSONObject;

import com.telvanix.lib.util.AppLog;

/**
 * Push Server information.
 */
public final class PushInfo extends JSONObject
{
	
	
	/**
	 * Create Empty Push Server Infomation 
	 */
	public PushInfo() 
	{
		super();
	}
	
	/**
	 * Create Push Server Infomation from pushInfo
	 * 
	 * @param pushInfo Push Server Info String
	 */
	public PushInfo(String pushInfo) throws JSONException 
	{
		super(pushInfo);
	}
	
	/**
	 * Create Push Server Infomation from lbInfos, pushInfos, timeRange
	 * 
	 * @param lbInfos lbInfo
	 * @param serverCount number of pushInfos entries to store
	 * @param pushInfos pushInfo
	 * @param timeRange connect interval time
	 */
	public PushInfo(String[] lbInfos, int serverCount, int[][] pushInfos, int timeRange) throws JSONException
	{
		// serverCount must be nonzero but may be negative, which gives an empty info string. It must
		// not exceed pushInfos.length.
		if (lbInfos == null || lbInfos.length <= 0 || serverCount == 0 || pushInfos == null || pushInfos.length <= 0 || timeRange == 0)
		{
			// invalid argument
			throw new JSONException("invalid argument.");
		}
		
		// build lb info string
		StringBuffer strBuf = new StringBuffer();
		// {"a","b"} gives "a;b". An entry containing ';' splits into extra entries when read back.
		for (int i = 0; i < lbInfos.length; i++)
		{
			strBuf.append(lbInfos[i]);
			if (i < lbInfos.length - 1)
			{
				strBuf.append(";");
			}
		}
        String lbInfoStr = strBuf.toString();
        AppLog.debug("PushInfo: lbInfoStr = " + lbInfoStr);
		
		// build push info string: value pairs separated by ';'
		strBuf = new StringBuffer();
		for (int i = 0; i < serverCount; i++)
		{
			// Each row needs at least two ints, and only [0] and [1] are stored. {{1,2},{3,4}}
			// with serverCount 2 gives "1;2;3;4".
			strBuf.append(pushInfos[i][0]);
			strBuf.append(";");
			strBuf.append(pushInfos[i][1]);
			if (i < serverCount - 1)
			{
				strBuf.append(";");
			}
		}
		String pushInfoStr = strBuf.toString();
		AppLog.debug("PushInfo: pushInfoStr = " + pushInfoStr);
		
		super.put("lb", lbInfoStr);
		super.put("info", pushInfoStr);
		super.put("tr", timeRange);
	}
	
	public final String[] getLbInfos()
	{
		String[] retVal = null;
		
		// Returns null when lb is missing, empty, or holds only separators.
		if (this.isNull("lb") == false)
		{
			String infoString = null;
			try 
			{
				infoString = super.getString("lb");
			} 
			catch (JSONException e)
			{
				AppLog.warn("PushInfo::getLbInfos() " + e.toString());
				return retVal;
			}
			
			AppLog.debug("getLbInfos: infoString = " + infoString);
			if (infoString != null && "".equals(infoString) == false)
			{
				// split drops trailing empty strings, so "a;b;" yields two entries.
				String[] infos = infoString.split(";");
				if (infos != null)
				{
				    int size = infos.length;
					if (size > 0)
					{
						retVal = new String[size];
						
						for (int i = 0; i < size; i++)
						{
							retVal[i] = infos[i];
						}
					}
				} //~if
			}//~if
		}//~if
		
		return retVal;
	}
	
	/**
	 * get serverInfos with order from <b>info</b>
	 * 
	 * @return [][] ServerInfos
	 */
	public final int[][] getServerInfos()
	{
		int[][] retVal = null;
		int i = 0;
		
		if (this.isNull("info") == false)
		{
			String infoString = null;
			try 
			{
				infoString = super.getString("info");
			}
			catch (JSONException e)
			{
				AppLog.warn("PushInfo::getServerInfos() " + e.toString());
				return retVal;
			}
			
			AppLog.debug("getServerInfos: infoString = " + infoString);
			if (infoString != null && "".equals(infoString) == false)
			{
				String[] infos = infoString.split(";");
				if (infos != null && infos.length >= 2)
				{
					// An odd count drops the last value: "1;2;3" gives {{1,2}}.
					int size = infos.length / 2;
					retVal = new int[size][2];
					
					try
					{
						for (i = 0; i < size; i++)
						{
							retVal[i][0] = Integer.valueOf(infos[i * 2]);
							retVal[i][1] = Integer.valueOf(infos[(i * 2) + 1]);
						}
					}
					catch (Exception e)
					{
						// One non-integer value discards the whole result.
						AppLog.warn("PushInfo::getServerInfos()2 " + e.toString());
						retVal = null;
					}
				} //~if
			}//~if
		}
		
		return retVal;
	}
	
	public final int getTimeRange()
	{
		// 3 is used when tr is missing or not numeric.
		int retVal = 3;
		
		if (this.isNull("tr") == false)
		{
			try
			{
				retVal = super.getInt("tr");
			}
			catch(JSONException e)
			{
				AppLog.warn("PushInfo::getTimeRange() " + e.toString());
				// nothing to do.
			}
		}
		
		return retVal;
	}
	
	/**
	 * Convert <b>Json Object</b> to <b>Json String</b>
	 * 
	 * @return <b>Json String</b>
	 */
	public final String toJsonString()
	{
	    String strRet = super.toString();
		return strRet;
	}
}
